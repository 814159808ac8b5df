package com.cyratix.superdem;

/**
 * Load callbacks: a start notice, and one carrying a size as an IntPair2.
 */
interface LoadListener{
	void onLoadStart();
	void onLoadData(IntPair2 size);
}
