package com.cyratix.superdem;

//
// Callback with two int values
//
interface PairCallback { void onPairSelected(int row, int column); }
