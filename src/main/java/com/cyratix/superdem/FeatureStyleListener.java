/*
 * Callback carrying a success flag together with a FeatureIndex and a FeatureStyle.
 */
package com.cyratix.superdem;

public interface FeatureStyleListener {
	public void onResult(boolean success,FeatureIndex fromTiles,FeatureStyle si);
}
