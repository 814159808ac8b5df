package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * One line or point group of a GDB file: name, visibility, point count, flags, kind (the GDB
 * type byte), colour packed as 0xBBGGRR, style, line width, the file's folder id, its position
 * in the file, and the points.
 */
final class Block {
    String name;
    boolean visible;
    int count;
    int flags;
    byte kind;
    int color;
    int style;
    int lineWidth;
    int folderId;
    int index;
    ArrayList<GdbPoint> items = new ArrayList<GdbPoint>();

    public Block(String name, boolean visible, int count, int flags, byte kind, int color, int style, int lineWidth,
                 int folderId, int index) {
        this.name = name;
        this.visible = visible;
        this.count = count;
        this.flags = flags;
        this.kind = kind;
        this.color = color;
        this.style = style;
        this.lineWidth = lineWidth;
        this.folderId = folderId;
        this.index = index;
    }
}
