/*
 * Menu entry that hands the track at parent.index back through returnGraph with true, then closes
 * TrackViewActivity.
 */
package com.cyratix.superdem;

class TrackListShowGraphAction implements ValueProvider<Boolean>
{
    final TrackListGraphDataEditMenuAction parent;
    TrackListShowGraphAction(final TrackListGraphDataEditMenuAction parent)
    {
        this.parent = parent;
    }
    @Override
    public Boolean get()
    {
        parent.owner.returnGraph(parent.index, true);
        parent.owner.finish();
        return true;
    }
}
