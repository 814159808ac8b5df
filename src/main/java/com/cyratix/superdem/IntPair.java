/*
 * A mutable holder for two ints, set at construction and changeable afterward.
 */
package com.cyratix.superdem;

//整数のペア
final class IntPair {
	int first;
	int second;
	
	//----------------------------------------------------------
	public IntPair(int first, int second) {
		super();
		this.first = first;
		this.second = second;
	}
}
