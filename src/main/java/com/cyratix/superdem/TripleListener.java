package com.cyratix.superdem;

//
// Event listener interface with three int values
//
public interface TripleListener {
        /**
         * Reports a change at the given table, row and column indices.
         */
        void onTripleChanged(int table, int row, int column);
        }
