/*
 * Public class that declares no fields or methods.
 */
package com.cyratix.superdem;

public class TileMarker
{
}
