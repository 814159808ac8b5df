package com.cyratix.superdem;

/**
 * Computes points along the great circle set by setEndpoints, taking and returning degrees.
 */
public class GreatCircle
{
  boolean valid = false;
  double cosTerm = 0.0;
  double bearing = 0.0;
  double lat1 = 0.0;
  double lat2 = 0.0;
  double pi = Math.PI;
  
  double tan(double x)
  {
    return Math.sin(x)/Math.cos(x);
  }
  
  double latitudeAt(double longitude)
  {
    // When both endpoints have the same longitude, valid is true and the result is -9999.0.
    if (valid)
      return -9999.0;
    
    double latitude = 0.0;
    
    if (cosTerm != 0.0)
      latitude = Math.atan(Math.cos(bearing - longitude*pi/180.0)/cosTerm);
    else
      latitude = lat1;
    
    return latitude*180.0/pi;
  }
  
  double longitudeAt(double latitude)
  {
    if (valid)
      return -9999.0;
    
    double angle = 0.0;
    
    if (bearing < lat2)   
      angle = bearing + Math.acos(tan(latitude*pi/180.0)*cosTerm);   
    else if (bearing > lat2)   
      angle = bearing - Math.acos(tan(latitude*pi/180.0)*cosTerm);    
    else   
    {
      angle = lat2;    
      return angle*180.0/pi;
    }
    
    return angle*180.0/pi;
  }
  
  /**
   * A and C are used as latitudes and B and D as longitudes; the values are converted to radians.
   */
  void setEndpoints(double A, double B, double C, double D)
  {
    valid = false;
    
    // Returns before any field is updated, so the previous lat1, lat2, bearing and cosTerm are
    // kept.
    if (B == D)
    {
      valid = true;
      
      return;
    }
    
    A = (A*(pi/180.0));
    B = (B*(pi/180.0));
    C = (C*(pi/180.0));
    D = (D*(pi/180.0));
    
    double tanlatA = 1.0;
    double toadd = 0.0;
    
    lat1 = A;
    lat2 = B;
    
    if (B!= D)
    {
      tanlatA = tan(A);
      toadd = Math.atan2((tanlatA/tan(C) - Math.cos(B-D)), Math.sin(B-D));
    }
    
    bearing = D + toadd;

    if (B!= D)
      cosTerm = Math.cos(B - bearing)/tanlatA;
    else
      cosTerm = 0.0;
  }
}
