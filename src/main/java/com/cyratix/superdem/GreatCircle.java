/*
 * Describes the great circle through two points given in degrees: setEndpoints converts them to
 * radians and derives the vertex longitude and a scale term, then latitudeAt and longitudeAt solve
 * the circle for one coordinate from the other, returning degrees. Both return -9999.0 when the
 * two endpoints share a longitude.
 */
package com.cyratix.superdem;

public class GreatCircle
{
  boolean sameLongitude = false;
  double cosTerm = 0.0;
  double vertexLon = 0.0;
  double lat1 = 0.0;
  double lon1 = 0.0;
  double pi = Math.PI;
  
  double tan(double x)
  {
    return Math.sin(x)/Math.cos(x);
  }
  
  double latitudeAt(double longitude)
  {
    // When both endpoints have the same longitude, sameLongitude is true and the result is -9999.0.
    if (sameLongitude)
      return -9999.0;
    
    double latitude = 0.0;
    
    // Solves tan(lat) = tan(lat1)·cos(lon − vertexLon)/cos(lon1 − vertexLon), which gives lat1
    // back at lon1.
    if (cosTerm != 0.0)
      latitude = Math.atan(Math.cos(vertexLon - longitude*pi/180.0)/cosTerm);
    else
      latitude = lat1;
    
    return latitude*180.0/pi;
  }
  
  double longitudeAt(double latitude)
  {
    if (sameLongitude)
      return -9999.0;
    
    double angle = 0.0;
    
    // Picks the root of acos on the side of the vertex where the first endpoint lies.
    if (vertexLon < lon1)   
      angle = vertexLon + Math.acos(tan(latitude*pi/180.0)*cosTerm);   
    else if (vertexLon > lon1)   
      angle = vertexLon - Math.acos(tan(latitude*pi/180.0)*cosTerm);    
    else   
    {
      angle = lon1;    
      return angle*180.0/pi;
    }
    
    return angle*180.0/pi;
  }
  
  void setEndpoints(double A, double B, double C, double D)
  {
    sameLongitude = false;
    
    // Returns before any field is updated, so the previous lat1, lon1, vertexLon and cosTerm are
    // kept.
    if (B == D)
    {
      sameLongitude = true;
      
      return;
    }
    
    A = (A*(pi/180.0));
    B = (B*(pi/180.0));
    C = (C*(pi/180.0));
    D = (D*(pi/180.0));
    
    double tanlatA = 1.0;
    double lonOffset = 0.0;
    
    lat1 = A;
    lon1 = B;
    
    if (B!= D)
    {
      tanlatA = tan(A);
      lonOffset = Math.atan2((tanlatA/tan(C) - Math.cos(B-D)), Math.sin(B-D));
    }
    
    vertexLon = D + lonOffset;

    if (B!= D)
      cosTerm = Math.cos(B - vertexLon)/tanlatA;
    else
      cosTerm = 0.0;
  }
}
