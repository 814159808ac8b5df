package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * Thins a track in two steps: filterPoints drops points that sit too far from where the recent
 * speed predicts, then insertMidpoints merges neighbours that lie too close together.
 */
public class TrackSmoother
{
  int maxSpacing = 15;    //points whose weight is above this are dropped when they are far from the previous point
  double minSpeed = 25.0/30.0; //lower bound for the speed estimate used while filtering
  double densityFactor = 1.0; //scales the speed into the minimum spacing between points
  int maxPasses = 10;     //the max total number of midpoint passes
  int passesLeft = 0;     //remaining midpoint passes
  double multiplier = 2.0;
  ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
  GeoCalculator geo = new GeoCalculator();

  public TrackSmoother()
  {
    reset();
  }

  /**
   * False for a disabled track, and false when the point list is empty or no point has a weight
   * above 0.
   */
  static boolean hasPositivePoint(Track track)
  {
    boolean result = false;

    if (!track.hasTimestamps)
      return false;

    for (int i = 0; i < track.points.size(); i++)
    {
      if (track.points.get(i).accuracy > 0)
      {
        result = true;

        break;
      }
    }

    return result;
  }
  
  Track smoothTrack(Track t)
  {
    // Copies the descriptive fields of t; the point list is replaced below.
    Track filteredTrack = new Track(false, false, t.category, t.type, t.hasTimestamps, t.fileName, true, t.name, t.red, t.green, t.blue, t.alpha, t.lineWidth, t.startTime, t.endTime, t.memo, t.rate, 0.0, 0, new FileNames.DoublePair(-9999.0, -9999.0), new ArrayList<TrackPoint>());
    ArrayList<TrackPoint> pts;
    
    // insertMidpoints counts this down, so it must be set before every call or later tracks get
    // fewer passes.
    passesLeft = maxPasses;

    //Before smoothing try to eliminate the points that are not needed.
    filteredTrack.points.clear();
    pts = filterPoints(t.points);
    
    //Then apply the smoothing
    filteredTrack.points = insertMidpoints(pts);

    return filteredTrack;
  }

  //Replaces pairs of neighbouring points that lie closer than a speed dependent spacing by their midpoint,
  //repeating the pass while points were merged and passes are left
  ArrayList<TrackPoint> insertMidpoints(ArrayList<TrackPoint> pts)
  {
    ArrayList<TrackPoint> result = new ArrayList<TrackPoint>();
    boolean madeChange = false;
    boolean midpointInserted = false;
    
    for (int i = 0; i < pts.size(); i++)
    {
      TrackPoint p = null;
      
      // Points with flag bit 1 or 2 set are never merged, so they stay where they are.
      if ((i == 0) || (i == pts.size() - 1) || ((pts.get(i).flags & 1) == 1) || ((pts.get(i).flags & 2) == 2))
      {
        //first, last and flagged points are always copied
        p = new TrackPoint(pts.get(i).latitude, pts.get(i).longitude, pts.get(i).altitude, pts.get(i).heading, pts.get(i).speed, pts.get(i).time, pts.get(i).accuracy, pts.get(i).name, pts.get(i).reading, pts.get(i).memo, pts.get(i).icon, pts.get(i).flags, pts.get(i).comment);
      }
      else if (!midpointInserted && (i < pts.size() - 1))
      {
        // Halving means a weight of 1 gives 0, and such a point is never merged.
        int weight = pts.get(i).accuracy / 2;
        int nextWeight = pts.get(i + 1).accuracy / 2;
        
        if ((weight > 0) && (nextWeight > 0) && (i + 1 < pts.size() - 1) && ((pts.get(i + 1).flags & 1) != 1) && ((pts.get(i + 1).flags & 2) != 2))
        {
          double d = geo.distance(pts.get(i).latitude, pts.get(i).longitude, pts.get(i + 1).latitude, pts.get(i + 1).longitude);
          double speed = 0.0;
          // With a zero time difference the speed stays 0, so only the weights set the spacing.
          double timeDiff = (pts.get(i + 1).time - pts.get(i).time) / 1000.0;
          int minimumSpacing = 0;
          
          if (timeDiff != 0.0)
          {
            speed = d / timeDiff;
          }
          
          // The spacing is the larger of speed*densityFactor and weight+nextWeight, e.g. weights 10 and 6
          // give 8, speed 20 gives 20, so the pair merges when d truncates below 20.
          minimumSpacing = (int)(speed * densityFactor);
          
          if ((weight + nextWeight) >= minimumSpacing)
          {
            minimumSpacing = weight + nextWeight;
          }
          
          if (((int)(d)) >= minimumSpacing)
          {
            p = new TrackPoint(pts.get(i).latitude, pts.get(i).longitude, pts.get(i).altitude, pts.get(i).heading, pts.get(i).speed, pts.get(i).time, pts.get(i).accuracy, pts.get(i).name, pts.get(i).reading, pts.get(i).memo, pts.get(i).icon, pts.get(i).flags, pts.get(i).comment);
          }
          else
          {
            // time and weight are halved with integer division; type, segment, group, status,
            // flags and extra come from the first point.
            p = new TrackPoint((pts.get(i).latitude + pts.get(i + 1).latitude)/2.0, (pts.get(i).longitude + pts.get(i + 1).longitude)/2.0, (pts.get(i).altitude + pts.get(i + 1).altitude)/2.0, (pts.get(i).heading + pts.get(i + 1).heading)/2.0, (pts.get(i).speed + pts.get(i + 1).speed)/2.0, (pts.get(i).time + pts.get(i + 1).time)/2, (pts.get(i).accuracy + pts.get(i + 1).accuracy)/2, pts.get(i).name, pts.get(i).reading, pts.get(i).memo, pts.get(i).icon, pts.get(i).flags, pts.get(i).comment);
            
            madeChange = true;
            // The next point is absorbed into this midpoint, so the next iteration skips it.
            midpointInserted = true;
          }
        }
        else
        {
          p = new TrackPoint(pts.get(i).latitude, pts.get(i).longitude, pts.get(i).altitude, pts.get(i).heading, pts.get(i).speed, pts.get(i).time, pts.get(i).accuracy, pts.get(i).name, pts.get(i).reading, pts.get(i).memo, pts.get(i).icon, pts.get(i).flags, pts.get(i).comment);
        }
      }
      else
      {
        //this point has already been merged into the previous midpoint
        midpointInserted = false;
        continue;
      }

      result.add(p);
    }
    
    // Runs again on its own output until a pass merges nothing or maxPasses passes have been made.
    if (madeChange)
    {
      passesLeft--;
      
      if (passesLeft > 0)
      {
        return insertMidpoints(result);
      }
    }
    
    return result;
  }

  /**
   * Tolerance factor for filterPoints, by speed in m/s, e.g. 5 m/s gives 10.
   */
  double speedScale(double speed)
  {
    if (speed <= 2.7777777777777777) //10 km/h
    {
      return 2.0;
    }
    else if (speed <= 27.77777777777778) //100 km/h
    {
      return 10.0;
    }
    else if (speed <= 55.55555555555556) //200 km/h
    {
      return 50.0;
    }
    
    return 100.0;
  }

  void reset()
  {
    points.clear();
  }

  //Removes points not needed before line smoothing.
  ArrayList<TrackPoint> filterPoints(ArrayList<TrackPoint> pts)
  {
    ArrayList<TrackPoint> result = new ArrayList<TrackPoint>();
    
    for (int i = 0; i < pts.size(); i++)
    {
      TrackPoint p = null;

      if ((i == 0) || (i == pts.size() - 1) || ((pts.get(i).flags & 1) == 1) || ((pts.get(i).flags & 2) == 2)) //first, last and flagged points are always kept
      {
        p = new TrackPoint(pts.get(i).latitude, pts.get(i).longitude, pts.get(i).altitude, pts.get(i).heading, pts.get(i).speed, pts.get(i).time, pts.get(i).accuracy, pts.get(i).name, pts.get(i).reading, pts.get(i).memo, pts.get(i).icon, pts.get(i).flags, pts.get(i).comment);
      }
      else if ((result.size() - 1) > 1)
      {
        // A point following a kept point with flag bit 1 set is always kept.
        if ((result.get(result.size() - 1).flags & 1) != 1) //last kept point does not have flag bit 1 set
        {
          double speed = 0.0;
          double previousDistance = geo.distance(result.get(result.size() - 1).latitude, result.get(result.size() - 1).longitude, result.get(result.size() - 2).latitude, result.get(result.size() - 2).longitude);
          double timeDiff = (result.get(result.size() - 1).time - result.get(result.size() - 2).time) / 1000.0;
          
          if (timeDiff != 0.0)
          {
            speed = previousDistance / timeDiff;
          }
          
          // The floor keeps a stationary stretch from allowing a zero distance, which would drop
          // every point.
          if (speed < minSpeed)
          {
            speed = minSpeed;
          }
          
          // Kept when closer than speed*elapsed*scale, e.g. 2 m/s over 10 s with scale 2 allows
          // 40.
          if (geo.distance(pts.get(i).latitude, pts.get(i).longitude, result.get(result.size() - 1).latitude, result.get(result.size() - 1).longitude) < (speed * ((pts.get(i).time - result.get(result.size() - 1).time) / 1000.0) * speedScale(speed)))
          {
            //the point is within the distance expected from the previous speed
            p = new TrackPoint(pts.get(i).latitude, pts.get(i).longitude, pts.get(i).altitude, pts.get(i).heading, pts.get(i).speed, pts.get(i).time, pts.get(i).accuracy, pts.get(i).name, pts.get(i).reading, pts.get(i).memo, pts.get(i).icon, pts.get(i).flags, pts.get(i).comment);
          }
          else
          {
            // A far point survives only with a weight from 1 to maxSpacing.
            if ((pts.get(i).accuracy > 0) && (pts.get(i).accuracy <= maxSpacing))
            {
              p = new TrackPoint(pts.get(i).latitude, pts.get(i).longitude, pts.get(i).altitude, pts.get(i).heading, pts.get(i).speed, pts.get(i).time, pts.get(i).accuracy, pts.get(i).name, pts.get(i).reading, pts.get(i).memo, pts.get(i).icon, pts.get(i).flags, pts.get(i).comment);
            }
            else
            {
              // A dropped point is not added, so the next point is still compared with the same
              // last kept point.
              continue;
            }
          }
        }
        else
        {
          p = new TrackPoint(pts.get(i).latitude, pts.get(i).longitude, pts.get(i).altitude, pts.get(i).heading, pts.get(i).speed, pts.get(i).time, pts.get(i).accuracy, pts.get(i).name, pts.get(i).reading, pts.get(i).memo, pts.get(i).icon, pts.get(i).flags, pts.get(i).comment);
        }
      }
      else
      {
        p = new TrackPoint(pts.get(i).latitude, pts.get(i).longitude, pts.get(i).altitude, pts.get(i).heading, pts.get(i).speed, pts.get(i).time, pts.get(i).accuracy, pts.get(i).name, pts.get(i).reading, pts.get(i).memo, pts.get(i).icon, pts.get(i).flags, pts.get(i).comment);
      }

      result.add(p);
    }
    
    return result;
  }
}
