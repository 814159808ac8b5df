package com.cyratix.superdem;

//
// Event listener interface with two int values
//
public interface PairListener {
        /**
         * Reports a change at the given table and row indices.
         */
        void onPointChanged(int table, int row);
        }
