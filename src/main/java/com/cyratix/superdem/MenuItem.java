package com.cyratix.superdem;

/**
 * One row of the map menu in MapMenuDialog: its label, whether it is a separator line, whether
 * it shows a check mark, the view id of the row and the index of the entry it stands for.
 */
final class MenuItem {
    String label;
    boolean separator;
    boolean checked;
    int id;
    int index;

    public MenuItem(String label, boolean separator, boolean checked, int id, int index) {
        this.label = label;
        this.separator = separator;
        this.checked = checked;
        this.id = id;
        this.index = index;
    }
}
