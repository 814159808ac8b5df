/*
 * Shows the track menu offering a graph view, graph-based data editing and map-based data editing;
 * each entry's action keeps this object to reach the activity and the track index.
 */
package com.cyratix.superdem;

class GraphDataEditMenuAction implements ValueProvider<java.lang.Boolean> {
    final MapsActivity activity;
    final android.content.Context context;
    /**
     * index selects the track that the actions built below work on.
     */
    final int index;

    GraphDataEditMenuAction(final MapsActivity activity, final android.content.Context context, final int index) {
        this.activity = activity;
        this.context = context;
        this.index = index;
    }

    @Override
    public java.lang.Boolean get() {
        final ChoiceDialog choiceDialog = new ChoiceDialog(context, "グラフとデータ編集");
        final ShowGraphAction showGraphAction = new ShowGraphAction(this);
        final EditGraphSegmentAction editGraphSegmentAction = new EditGraphSegmentAction(this);
        final EditGraphMapAction editGraphMapAction = new EditGraphMapAction(this);
        final NoOpGraphAction noop = new NoOpGraphAction(this);
        choiceDialog.addItem("グラフ表示", showGraphAction);
        choiceDialog.addItem("データ編集（グラフ）", editGraphSegmentAction);
        choiceDialog.addItem("データ編集（地図）", editGraphMapAction);
        choiceDialog.show();
        return true;
    }
}
