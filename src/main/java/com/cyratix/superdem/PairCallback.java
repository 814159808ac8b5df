package com.cyratix.superdem;

//
// Callback with two int values
//
interface PairCallback { void onPairSelected(int lat, int lon); }
