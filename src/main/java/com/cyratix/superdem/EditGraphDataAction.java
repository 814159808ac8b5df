/*
 * Opens the segment editor for one track: the track's points are loaded, saved as the edit track,
 * then unloaded, and the editor is started through the owner's launcher so its result comes back
 * there.
 */
package com.cyratix.superdem;

import android.content.Intent;

class EditGraphDataAction implements ValueProvider<Boolean>
{
    final TrackListGraphDataEditMenuAction parent;

    EditGraphDataAction(final TrackListGraphDataEditMenuAction parent)
    {
        this.parent = parent;
    }

    @Override
    public Boolean get()
    {
        // Loading must come before saveEditTrack so the points list it receives is filled.
        parent.owner.app.trackStore.ensureLoaded(parent.index);
        parent.owner.app.trackStore.saveEditTrack(parent.owner.app.trackStore.tracks.get(parent.index).points);

        final Intent intent = new Intent(
                parent.owner.getApplicationContext(),
                TrackSegViewActivity.class
        );

        // The extras tell the editor whether the track has timestamps, which index to replace, to
        // return to the track view, and that nothing is selected (-1).
        intent.putExtra("recorded", parent.owner.app.trackStore.tracks.get(parent.index).hasTimestamps);
        intent.putExtra("replace_index", parent.index);
        intent.putExtra("returnToTrackView", true);
        intent.putExtra("selectedIndex", -1);
        intent.putExtra("isAllowedExternalWrite", parent.owner.allowExternalWrite[0]);

        // Unloading follows the save, so the points are released only after they have been copied
        // out.
        parent.owner.app.trackStore.unloadTrackPoints(parent.index);

        parent.owner.editLauncher.launch(intent);
        return true;
    }
}
