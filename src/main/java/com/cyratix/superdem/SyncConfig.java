/*
 * Holds one mutable static default interval, computed as 10 * 60 = 600.
 */
package com.cyratix.superdem;

public class SyncConfig {
    public static long defaultInterval = 10 * 60;

}
