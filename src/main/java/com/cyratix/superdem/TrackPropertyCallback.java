/*
 * Declares four no-argument notifications for editing, confirming, dismissing and cancelling.
 */
package com.cyratix.superdem;

interface TrackPropertyCallback {
    void onEdit();
    void onConfirm();
    void onDismiss();
    void onCancel();
}
