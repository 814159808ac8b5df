/*
 * Checks GreatCircle.latitudeAt, the latitude at a given longitude on the circle through two
 * endpoints: it gives back each endpoint's latitude, and -9999.0 when both endpoints share one
 * longitude.
 */
package com.cyratix.superdem;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GreatCircleTest
{
  @Test
  public void passesThroughBothEndpoints()
  {
    GreatCircle circle = new GreatCircle();
    circle.setEndpoints(35.0, 139.0, 36.0, 140.5);

    assertEquals(35.0, circle.latitudeAt(139.0), 1e-9);
    assertEquals(36.0, circle.latitudeAt(140.5), 1e-9);
  }

  @Test
  public void meridianHasNoLatitudeByLongitude()
  {
    GreatCircle circle = new GreatCircle();
    circle.setEndpoints(35.0, 139.0, 36.0, 139.0);

    assertEquals(-9999.0, circle.latitudeAt(139.0), 0.0);
  }
}
