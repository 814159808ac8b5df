/*
 * Holds a global grid of geoid heights read from the geoiddata.txt asset and answers height
 * queries by bilinear interpolation. The constructor starts a one-shot background thread that runs
 * loadGrid and then quits. Until loaded turns true, getGeoidHeight returns 0.0. The grid is stored
 * row-major, with row 0 at the northern edge and columns running east from longitude 0.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class GeoidModel {
    ArrayList<Double> grid = new ArrayList<Double>();
    /**
     * Volatile, so a reader that sees true also sees every grid value the loader thread added
     * before setting it.
     */
    volatile boolean loaded = false;
    private double minLat = -90.0;
    private double maxLat = 90.0;
    private double minLon = 0.0;
    private double maxLon = 360.0;
    /**
     * With these bounds and steps the grid is 1441 columns by 721 rows.
     */
    private double latStep = 0.25;
    private double lonStep = 0.25;
    private HandlerThread loaderThread = new HandlerThread("geoidThread");
    private Handler loaderHandler;

    public GeoidModel() {
        super();
        loaderThread.start();
        loaderHandler = new Handler(loaderThread.getLooper());
        loaderHandler.post(new Runnable() {
            @Override
            public void run() {
                GeoidModel.this.loadGrid();
                loaderThread.quit();
            }
        });
    }

    double getGeoidHeight(double lat, double lon) {
        if (loaded) {
            // Negative longitudes are moved into the 0 to 360 range; for example, -10 becomes 350.
            if (lon < 0.0)
                lon += 360.0;
            int cols = (int)((maxLon - minLon) / lonStep + 0.1) + 1;
            int rows = (int)((maxLat - minLat) / latStep + 0.1) + 1;
            // The + 0.1 absorbs rounding error but can round up. A position of 10.95 steps gives
            // col0 = 11 and dx = -0.05, which the dx check below sends to the single-cell return.
            // For latitude 45.1, row0 = (int)(179.6 + 0.1) = 179 and dy = 0.6.
            int col0 = (int)((lon - minLon) / lonStep + 0.1);
            int row0 = (int)((maxLat - lat) / latStep + 0.1);
            int col1 = col0 + 1;
            int row1 = row0 + 1;
            double dx = (lon - minLon) / lonStep - col0;
            double dy = (maxLat - lat) / latStep - row0;
            if (col0 < 0 || col0 >= cols || row0 < 0 || row0 >= rows)
                return 0.0;
            // At latitude -90, row0 is 720 and row1 is 721, which is outside the grid, so the
            // single cell value is returned without interpolation.
            if (col1 < 0 || col1 >= cols || row1 < 0 || row1 >= rows || dx < 0.0 || dx > 1.0 || dy < 0.0 || dy > 1.0)
                return grid.get(row0 * cols + col0);
            double v00 = grid.get(row0 * cols + col0);
            double v01 = grid.get(row0 * cols + col1);
            double v10 = grid.get(row1 * cols + col0);
            double v11 = grid.get(row1 * cols + col1);
            // Blends along the column at col0 and at col1 by dy, then across the two results by
            // dx.
            double interp = v00 * (1.0 - dy) + v10 * dy;
            double interpOpp = v01 * (1.0 - dy) + v11 * dy;
            return interp * (1.0 - dx) + interpOpp * dx;
        }
        return 0.0;
    }

    void loadGrid() {
        int cols = (int)((maxLon - minLon) / lonStep + 0.1) + 1;
        int rows = (int)((maxLat - minLat) / latStep + 0.1) + 1;
        // A reload first marks the model unloaded and empties the grid, so queries return 0.0
        // until it finishes.
        loaded = false;
        grid.clear();
        InputStream stream = null;
        BufferedReader reader = null;
        String line = null;
        String[] tokens;
        tokens = null;
        try {
            try {
                stream = AppContext.getInstance().getContext().getAssets().open("geoiddata.txt");
                reader = new BufferedReader(new InputStreamReader(stream));
                int lineIndex = 0;
                int colCount = 0;
                int rowCount = 0;
                while (true) {
                    line = reader.readLine();
                    if (line == null)
                        break;
                    // The first two lines are skipped; values start on the third line.
                    if (lineIndex >= 2) {
                        // Splitting on single spaces yields empty tokens for runs of spaces, and
                        // the equals check skips them.
                        tokens = line.split(" ", 0);
                        if (tokens.length > 0)
                            for (int i = 0; i < tokens.length; ++i)
                                if (!tokens[i].equals("")) {
                                    Double value = Double.parseDouble(tokens[i]);
                                    grid.add(value);
                                    ++colCount;
                                    // colCount wraps to 0 after each full row of cols values, and
                                    // rowCount advances.
                                    if (colCount >= cols) {
                                        if (rowCount >= rows)
                                            break;
                                        colCount = 0;
                                        ++rowCount;
                                    }
                                }
                    }
                    ++lineIndex;
                }
                grid.size();
                loaded = true;
            } finally {
                if (stream != null)
                    stream.close();
                if (reader != null)
                    reader.close();
            }
        } catch (Exception exception) {
            // a missing or malformed asset leaves the model unloaded
        }
    }
}
