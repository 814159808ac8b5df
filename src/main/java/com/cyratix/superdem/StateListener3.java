package com.cyratix.superdem;

/**
 * Single callback taking an int and a boolean; nothing here constrains either value.
 */
interface StateListener3
{
    void onChanged(final int p0, final boolean p1);
}
