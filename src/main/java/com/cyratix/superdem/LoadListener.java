package com.cyratix.superdem;

/**
 * Load callbacks: a start notice, and one carrying SmartFeatureView's selected feature.
 */
interface LoadListener{
	void onLoadStart();
	void onLoadData(FeatureIndex feature);
}
