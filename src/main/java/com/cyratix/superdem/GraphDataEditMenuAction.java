package com.cyratix.superdem;

/**
 * Dialog of graph and edit actions for the track at index. Each action gets this as owner to reach
 * activity and index.
 */
class GraphDataEditMenuAction implements ValueProvider<java.lang.Boolean> {
    final MapsActivity activity;
    final android.content.Context context;
    final int index;

    GraphDataEditMenuAction(final MapsActivity activity, final android.content.Context context, final int index) {
        this.activity = activity;
        this.context = context;
        this.index = index;
    }

    @Override
    public java.lang.Boolean get() {
        final ChoiceDialog choiceDialog = new ChoiceDialog(context, "グラフとデータ編集");
        final ShowGraphAction onClick_graph = new ShowGraphAction(this);
        final EditGraphSegmentAction onClick_graphSeg = new EditGraphSegmentAction(this);
        final EditGraphMapAction onClick_map = new EditGraphMapAction(this);
        final NoOpGraphAction noop = new NoOpGraphAction(this);
        // The item order fixes what the user sees: show graph, edit by graph, edit on map.
        choiceDialog.addItem("グラフ表示", onClick_graph);
        choiceDialog.addItem("データ編集（グラフ）", onClick_graphSeg);
        choiceDialog.addItem("データ編集（地図）", onClick_map);
        choiceDialog.show();
        return true;
    }
}
