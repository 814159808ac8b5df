/*
 * Menu action that does nothing and reports true; it holds its parent menu action but never reads
 * it.
 */
package com.cyratix.superdem;

class TrackListGraphNoOpAction implements ValueProvider<Boolean>
{
    final TrackListGraphDataEditMenuAction parent;

    TrackListGraphNoOpAction(final TrackListGraphDataEditMenuAction parent)
    {
        this.parent = parent;
    }

    @Override
    public Boolean get()
    {
        return true;
    }
}
