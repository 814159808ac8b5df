package com.cyratix.superdem;

/**
 * Callbacks for an index value change and a reset request.
 */
interface PdfModeListener {
    /**
     * 値が変化したことを通知します。
     * @param value 現在の値
     */
    void onIndexChanged(int value);

    /**
     * リセット要求を通知します。
     */
    void onReset();
}
