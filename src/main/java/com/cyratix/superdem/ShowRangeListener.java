/*
 * Turns the dialog choice into a range for showRangeInfo. Item 0 covers the first point through
 * index, item 1 covers index through the last point, and the cancel item matches no case and does
 * nothing.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ShowRangeListener  implements DialogInterface.OnClickListener {
    final ShowRangeAction owner;

    ShowRangeListener(ShowRangeAction action) {
        this.owner = action;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        switch (i) {
            case 0:
                owner.activity.showRangeInfo(0, owner.index);
            break;
            case 1:
                owner.activity.showRangeInfo(owner.index, owner.activity.trackPoints.size() - 1);
            break;
        }
    }
}
