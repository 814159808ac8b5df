package com.cyratix.superdem;

/**
 * A folder of the GPS data folder tree. In the tree (FolderTree) it holds its name, its parent's
 * id and whether its contents are shown. As a row of the folder list (FolderListController) it
 * holds the label shown, its depth, the folder's id, its open/closed state and whether the row is
 * hidden.
 */
final class FolderItem {
    String name;
    int parent;
    boolean visible;

    String label;
    int level;
    int folderId;
    int state;
    boolean hidden;

    public FolderItem(String name, int parent, boolean visible) {
        this.name = name;
        this.label = name;
        this.parent = parent;
        this.visible = visible;
    }

    public FolderItem(String label, int level, int folderId, int state, boolean hidden) {
        this.label = label;
        this.name = label;
        this.level = level;
        this.folderId = folderId;
        this.state = state;
        this.hidden = hidden;
    }
}
