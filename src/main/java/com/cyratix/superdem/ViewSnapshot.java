/*
 * Holds a view's index, vertex style, visibility, bounds and zoom. Both constructors build new
 * ProjectedVertex and RectF objects, so a snapshot does not share those with its source.
 */
package com.cyratix.superdem;

import android.graphics.RectF;

final class ViewSnapshot{
    int index;
    ProjectedVertex style;
    boolean visible;
    RectF bounds;
    int zoom;
    public ViewSnapshot(int i, ProjectedVertex s, boolean isVisible, RectF r, int z){
        index = i;
        style = new ProjectedVertex(s.x, s.y, s.depth, s.w, s.value);
        visible = isVisible;
        bounds = new RectF(r);
        zoom = z;
    }
    public ViewSnapshot(ViewSnapshot r){
            index = r.index;
            style = new ProjectedVertex(r.style.x, r.style.y, r.style.depth, r.style.w, r.style.value);
            visible = r.visible;
            bounds = new RectF(r.bounds);
        zoom = r.zoom;
    }
}
