/*
 * Holds a new list of markers, each rebuilt from its title, snippet and position, together with an
 * index and a timestamp.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

class  TrackSnapshot{
  ArrayList<MarkerInfo> points;
  int index;
  long timestamp;
  public TrackSnapshot(ArrayList<MarkerInfo> input,int replaceIndex,long time){
    points=new ArrayList<MarkerInfo>();
    index=replaceIndex;
    timestamp=time;
    for(int i=0;i<input.size();i++)
      points.add(new MarkerInfo(input.get(i).title,input.get(i).snippet,input.get(i).position));
  }
}
