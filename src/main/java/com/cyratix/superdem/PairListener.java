package com.cyratix.superdem;

//
// Event listener interface with two int values
//
public interface PairListener {
        /**
         * Reports a new strength for the given palette index.
         */
        void onPointChanged(int paletteIndex, int strength);
        }
