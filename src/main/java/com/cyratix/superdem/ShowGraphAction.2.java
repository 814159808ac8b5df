package com.cyratix.superdem;

class ShowGraphAction implements ValueProvider<Boolean>
{
    final GraphDataEditMenuAction parent;
    ShowGraphAction(final GraphDataEditMenuAction parent)
    {
        this.parent = parent;
    }
    @Override
    public Boolean get()
    {
        parent.owner.showGraph(parent.index, true);
        // The track view closes once the graph for this index is requested.
        parent.owner.finish();
        return true;
    }
}
