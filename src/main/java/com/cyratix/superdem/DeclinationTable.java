/*
 * Builds a lookup of declination values by grid cell, read from the declination.txt asset on a
 * background HandlerThread that quits after its one load. Callers use declinationAt with a
 * latitude and longitude; key turns the point into a cell number, and the result is 0.0 until
 * loading finishes or when the cell has no row.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class DeclinationTable
{
  /**
   * Set only after every line is parsed; a thrown parse or I/O error leaves it false, so
   * declinationAt keeps returning 0.0.
   */
  volatile boolean loaded = false;
  HashMap<Long, Double> declinations = new HashMap<Long, Double>();
  private HandlerThread thread = new HandlerThread("magneticThread");
  private Handler handler;

  public DeclinationTable()
  {
    thread.start();
    this.handler = new Handler(thread.getLooper());
    handler.post(new Runnable()
    {
      //the table is loaded on a background thread
      public void run()
      {
        loadTable();
        thread.quit();
      }
    });
  }
  
  /**
   * Cells are 5 minutes of latitude by 7.5 minutes of longitude, grouped in 8x8 blocks; e.g. lat
   * 35.0, lon 139.0 gives x 420, y 1112, so 520000 + 3900 + 40 + 0 = 523940.
   */
  long key(double lat, double lon)
  {
    long result = 0;
    // The tiny offset keeps a value that lands just below a whole cell count from truncating into
    // the cell beneath.
    long x = (long)((lat / (5.0/60.0))+.000001);
    long y = (long)((lon / (7.5/60.0))+.000001);

    result += (x / 8) * 10000;
    result += (y / 8 - 100) * 100;
    result += (x % 8) * 10;
    result += y % 8;

    return result;
  }
  
  double declinationAt(double lat, double lon)
  {
    if (loaded && declinations.containsKey(key(lat, lon)))
    {
      return declinations.get(key(lat, lon));
    }
    
    return 0.0;
  }

  void loadTable()
  {
    InputStream ins = null;
    BufferedReader buf = null;
    
    try
    {
      loaded = false;
      declinations.clear();

      ins = AppContext.getInstance().getContext().getAssets().open("declination.txt");

      buf = new BufferedReader(new InputStreamReader(ins));
      String line = buf.readLine();

      while (line != null)
      {
        String[] segs = line.split("[ \t]+", 0);

        if (segs.length >= 4)
        {
          int field = 0;
          long key = -1;
          double declination = -9999.0;

          //the third field holds the declination, the fourth the key
          for (int e = 0; e < segs.length; e++)
          {
            // Only non-empty segments advance field, so leading whitespace does not shift the
            // column count.
            if (!segs[e].equals(""))
            {
              if (field == 2)
              {
                // e.g. 7°30′ splits into 7 and 30, giving 7.5 degrees; empty pieces are skipped.
                String[] dmsParts = segs[e].split("[°′]+", 0); //splits on the degree & minute symbols

                if (dmsParts.length > 0)
                {
                  declination = 0.0;
                  int g = 0;

                  for (int h = 0; h < dmsParts.length; h++)
                  {
                    if (dmsParts[h].equals(""))
                      continue;

                    if (g == 0)
                      declination += Double.parseDouble(dmsParts[h]); //degrees
                    else if (g == 1)
                      declination += Double.parseDouble(dmsParts[h]) / 60.0; //minutes

                    g ++;
                  }
                }
              }
              else if (field == 3)
                key = Long.parseLong(segs[e]);

              field ++;
            }
          }

          //store table value
          if ((key >= 0) && (declination > -9999.0))
            declinations.put(key, declination);
        }

        line = buf.readLine();
      }

      loaded = true;
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        if (ins != null)
          ins.close();

        if (buf != null)
          buf.close();
      }
      catch (Exception e)
      {
      }
    }
  }
}
