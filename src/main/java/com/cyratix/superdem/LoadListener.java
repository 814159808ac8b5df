package com.cyratix.superdem;

/**
 * Load callbacks: a start notice, and one carrying a size as an FeatureIndex.
 */
interface LoadListener{
	void onLoadStart();
	void onLoadData(FeatureIndex size);
}
