package com.cyratix.superdem;

/**
 * Receives action messages and the fields of each item added.
 */
public interface ItemListener {
    public void onMessage(String action);
    public void onItemAdded(int type, String name, double lon, double lat, double height, double date, int iconID, double angle, boolean show, int id);
}
