package com.cyratix.superdem;

//
// Event listener interface with three int values
//
public interface TripleListener {
        /**
         * Reports the action chosen in PanoramaWptPropDialog (0 move, 1 close, 2 profile, 3 edit)
         * with the type and index of the item it applies to.
         */
        void onTripleChanged(int action, int type, int index);
        }
