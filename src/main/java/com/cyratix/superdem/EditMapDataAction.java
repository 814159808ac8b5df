/*
 * Menu entry that hands the chosen track index to the owner's returnSegmentManager and reports
 * true.
 */
package com.cyratix.superdem;

class EditMapDataAction implements ValueProvider<Boolean>
{
    final TrackListGraphDataEditMenuAction parent;

    EditMapDataAction(final TrackListGraphDataEditMenuAction parent)
    {
        this.parent = parent;
    }

    @Override
    public Boolean get()
    {
        parent.owner.returnSegmentManager(parent.index);
        return true;
    }
}
