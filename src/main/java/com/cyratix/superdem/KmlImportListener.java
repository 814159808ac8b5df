/*
 * Single-method callback that receives an index and a boolean show flag.
 */
package com.cyratix.superdem;

interface KmlImportListener
{
    void onChanged(final int index, final boolean show);
}
