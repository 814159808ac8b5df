// Stand-in support for Google Maps (play-services-maps is not served here): what every shape and marker on the map shares.
package com.google.android.gms.maps.model;

import java.util.List;

/** A shape, marker or overlay added to a map; it sits in the map's list until removed. */
public abstract class MapObject {
    private List<? super MapObject> owner;
    private Object tag;
    boolean visible = true;
    float zIndex;

    /** Called by the map when it adds this object to one of its lists. */
    public void attach(List<? super MapObject> owner) {
        this.owner = owner;
        owner.add(this);
    }

    public void remove() {
        if (owner != null) {
            owner.remove(this);
            owner = null;
        }
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }
}
