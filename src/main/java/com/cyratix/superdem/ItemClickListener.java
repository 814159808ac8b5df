/*
 * Callback receiving an integer action code and the MapLayer it applies to.
 */
package com.cyratix.superdem;

public interface ItemClickListener {
	public void onItemClick(int action,MapLayer layer);
}
