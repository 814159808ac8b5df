package com.cyratix.superdem;

/**
 * A folder read from an imported folder .json: its name, its id and parent id in that file, and
 * itemId, the id of the folder made for it in the folder tree (-1 until made).
 */
final class GpxFolder {
    String name;
    int parent;
    int id;
    int itemId;

    public GpxFolder(String name, int parent, int id, int itemId) {
        this.name = name;
        this.parent = parent;
        this.id = id;
        this.itemId = itemId;
    }
}
