/*
 * Holds an int index paired with a long time, both set at construction.
 */
package com.cyratix.superdem;

final class TimedIndex
{

    int index;
    long time;

    public TimedIndex(
            int _index,long _time ){
        index=_index;
        time= _time;
    }

}
