/*
 * Opens the graph and data-editing submenu for the track at index in TrackViewActivity. The
 * submenu has three entries: show graph, edit data by graph and edit data by map. Each entry's
 * action is given this object as its parent and reads owner and index from it.
 */
package com.cyratix.superdem;

import android.app.Activity;

class TrackListGraphDataEditMenuAction implements ValueProvider<Boolean>
{

    final TrackViewActivity owner;
    final Activity activity;
    final int index;

    TrackListGraphDataEditMenuAction(
            final TrackViewActivity owner,
            final Activity activity, final int index
    )
    {
        this.owner = owner;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public Boolean get()
    {

        final ChoiceDialog menu = new ChoiceDialog(activity, "グラフとデータ編集");
        final TrackListShowGraphAction showGraphAction = new TrackListShowGraphAction(this);
        final EditGraphDataAction editGraphAction = new EditGraphDataAction(this);
        final EditMapDataAction editMapAction = new EditMapDataAction(this);
        final TrackListGraphNoOpAction noOpAction = new TrackListGraphNoOpAction(this);

        menu.addItem("グラフ表示", showGraphAction);
        menu.addItem("データ編集（グラフ）", editGraphAction);
        menu.addItem("データ編集（地図）", editMapAction);

        menu.showLocked(activity);

        // Returns true as soon as the submenu is shown; the chosen entry runs its own action
        // later.
        return true;
    }
}
