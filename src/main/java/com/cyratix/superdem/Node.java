package com.cyratix.superdem;

/**
 * A folder of a GDB file being imported or exported: its name, the file id of its parent folder
 * (level), its own id, whether it is shown, whether it is expanded in the tree, and the app
 * folder id it was turned into (parentId, -1 before that).
 */
final class Node {
    String name;
    int level;
    int id;
    boolean visible;
    boolean expanded;
    int parentId;

    public Node(String name, int level, int id, boolean visible, boolean expanded, int parentId) {
        this.name = name;
        this.level = level;
        this.id = id;
        this.visible = visible;
        this.expanded = expanded;
        this.parentId = parentId;
    }
}
