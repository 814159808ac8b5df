package com.cyratix.superdem;

/**
 * Does nothing and reports success: get() always returns true.
 */
class NoOpAction implements ValueProvider<Boolean>
{
    final GraphDataEditMenuAction parent;

    NoOpAction(final GraphDataEditMenuAction parent)
    {
        this.parent = parent;
    }

    @Override
    public Boolean get()
    {
        return true;
    }
}
