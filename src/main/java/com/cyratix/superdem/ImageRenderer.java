/*
 * Draws a track profile chart into an Android bitmap. render stores a list of samples and a list
 * of track points, sizes a bitmap to the requested area and calls draw. draw first recomputes the
 * data ranges and tick steps, then paints a transparent background, optional vertical marker
 * lines, grid lines with axis labels, and the filled profile curve. graphType picks the axes: 0/1
 * use the sample's first value on x, 2/3 use the record time, and 4/5 use the sample's second
 * value; even types plot the sample's third value on y, and odd types plot the record speed times
 * 3600. samples and records are read in parallel by the same index, so the two lists must line up
 * entry for entry.
 */
package com.cyratix.superdem;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SizeF;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Chart state lives in package-visible fields. The range and tick fields are overwritten on every
 * draw, so any values set on them directly are lost.
 */
public class ImageRenderer {
    RectF bounds;
    private UnitFormatter units = UnitFormatter.getInstance();
    GeoCalculator geoMath = new GeoCalculator();
    double PI = Math.PI;
    int tickDensity = 4;
    boolean dirty = false;
    /**
     * Candidate steps in a 1-2-5 pattern. updateTicks picks the largest one that still leaves
     * enough intervals; the value and grade axes pick from the matching valueSteps list.
     */
    int[] distanceSteps = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000};
    int[] valueSteps = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000};
    /**
     * Steps in seconds, from 1 s up through 60, 3600 and 86400. They are used for both the time
     * axis and the second-value axis.
     */
    int[] timeSteps = {1, 2, 5, 10, 20, 30, 60, 120, 300, 600, 1200, 1800, 3600, 7200, 18000, 36000, 86400, 172800, 259200, 345600};
    double[] zoomLevels = {0.5D, 1.0D, 2.0D, 5.0D, 10.0D, 20.0D, 50.0D, 100.0D};
    boolean hideLine = false;
    boolean showProfile = true;
    /**
     * Chooses both axes: 0/1 are distance-based, 2/3 time-based and 4/5 based on the sample's
     * second value. Even numbers plot the third value and odd numbers plot speed (grade).
     */
    int graphType = 0;
    int minValue = 0;
    int maxValue = 0;
    int minDistance = 0;
    int maxDistance = 0;
    int minGrade = 0;
    int maxGrade = 0;
    int minTime = 0;
    int maxTime = 0;
    int minSpeed = 0;
    int maxSpeed = 0;
    int valueTickStep = 0;
    int gradeTickStep = 0;
    int distanceTickStep = 0;
    int timeTickStep = 0;
    int speedTickStep = 0;
    double zoomX = 1.0D;
    /**
     * Multiplied by 3 and truncated to give the minimum number of distance, time and speed
     * intervals; at 1.0 at least 3 are required.
     */
    double zoom = 1.0D;
    double minX = 0.0D;
    double maxX = 0.0D;
    double minY = 0.0D;
    double maxY = 0.0D;
    double panX = 0.0D;
    double panY = 0.0D;
    double pinchStartX = 0.0D;
    double pinchStartY = 0.0D;
    double pinchDistance = 0.0D;
    long lastTimestamp = 0L;
    long firstTimestamp = 0L;
    double cursorX = 0.0D;
    double cursorY = 0.0D;
    double cursorValue = 0.0D;
    RectF plotArea = new RectF();
    float xScale = 0.0F;
    float yScale = 0.0F;
    RectF fullArea = new RectF();
    RectF viewArea = new RectF();
    RectF labelArea = new RectF();
    int selectedIndex = -1;
    /**
     * Read only for the vertical marker lines in draw, which are placed where an entry's fifth
     * field differs from the one before it.
     */
    ArrayList<FileNames.MixedRecord> distancePoints = new ArrayList<>();
    /**
     * Per-point data: first gives the distance x, second gives the x for types 4/5, and third is
     * the plotted value, with -999900 or less meaning missing.
     */
    ArrayList<FileNames.LongMixedRecord> samples = new ArrayList<>();
    /**
     * Indexed in step with samples: time is in milliseconds, speed at -9999 or below means
     * missing, and bit 2 of flags ends a drawn segment.
     */
    ArrayList<TrackPoint> records = new ArrayList<>();
    ArrayList<FileNames.MixedRecord> sourcePoints = new ArrayList<>();
    boolean autoScale = true;
    boolean flagged = false;
    int markerIndex = -1;
    String title = "";
    Bitmap bitmap = null;
    boolean focused = true;
    /**
     * Multiplies the text size and stroke widths in draw.
     */
    private double scale = 1.0D;

    public ImageRenderer() {
        init();
    }

    void init() {}

    void updateRanges() {
        int maxS = 0;
        // With a fixed scale (autoScale off), the time-based types 2 and 3 fall back to type 0.
        // The change is written to default shared preferences, so it outlasts this render; this
        // needs AppContext to supply a context.
        if (this.showProfile && !this.autoScale && (this.graphType == 2 || this.graphType == 3)) {
            this.graphType = 0;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("SmartGraphView.graphType", this.graphType);
            editor.apply();
        }

        double maxD = 0.0D;
        int minV;
        int maxV;
        int minG;
        int maxG;
        long minT;
        long maxT;
        if (this.showProfile) {
            minV = 999999;
            maxV = 0;
            minG = 0;
            maxG = 0;
            minT = 0L;
            maxT = 0L;

            // Loops over samples but also reads records.get(idx), so records must have at least as
            // many entries as samples or get throws IndexOutOfBoundsException.
            for (int idx = 0; idx < this.samples.size(); ++idx) {
                long seconds;
                // Converts milliseconds to whole seconds, for example 90500 ms becomes 90. Times
                // that are negative or too large for an int count as 0, so the later (int) casts
                // cannot overflow.
                if (this.records.get(idx).time / 1000L >= 0L && this.records.get(idx).time / 1000L <= Integer.MAX_VALUE) {
                    seconds = this.records.get(idx).time / 1000L;
                } else {
                    seconds = 0L;
                }

                if (idx == 0) {
                    minT = seconds;
                }

                // Missing values are skipped. minV starts at 999999 so the first valid value
                // replaces it, while maxV starts at 0, so maxValue never falls below 0 when any
                // value is valid.
                if (this.samples.get(idx).third > -999900) {
                    if (minV >= this.samples.get(idx).third) {
                        minV = this.samples.get(idx).third;
                    }

                    if (maxV <= this.samples.get(idx).third) {
                        maxV = this.samples.get(idx).third;
                    }
                }

                if (maxD <= this.samples.get(idx).first) {
                    maxD = this.samples.get(idx).first;
                }

                if (this.records.get(idx).speed > -9999.0D) {
                    if (idx == 0) {
                        minT = seconds;
                    }

                    // Grade bounds start at 0, so the speed range always includes zero. A speed of
                    // 2.5 gives (int)(2.5 × 3600) = 9000.
                    if (minG >= (int) (this.records.get(idx).speed * 3600.0D)) {
                        minG = (int) (this.records.get(idx).speed * 3600.0D);
                    }

                    if (maxG <= (int) (this.records.get(idx).speed * 3600.0D)) {
                        maxG = (int) (this.records.get(idx).speed * 3600.0D);
                    }
                }

                if (minT >= seconds) {
                    minT = seconds;
                }

                if (maxT <= seconds) {
                    maxT = seconds;
                }

                // The second value is truncated toward zero before comparing, so 12.9 counts as
                // 12.
                if (maxS <= (int) this.samples.get(idx).second) {
                    maxS = (int) this.samples.get(idx).second;
                }
            }
        } else {
            // With no profile shown, every range collapses to zero; updateTicks then pads them so
            // the scales stay finite.
            minV = 999999;
            maxV = 0;
            minG = 0;
            maxG = 0;
            minT = 0L;
            maxT = 0L;
            maxS = 0;
        }

        // Still 999999 means no sample had a valid value, either because the list was empty or
        // every value was missing, so the value range becomes 0..0.
        if (minV == 999999) {
            minV = 0;
            maxV = 0;
        }

        this.minValue = minV;
        this.maxValue = maxV;
        // The distance and speed axes always start at zero, while the time axis starts at the
        // earliest record time.
        this.minDistance = 0;
        this.maxDistance = (int) maxD;
        this.minGrade = minG;
        this.maxGrade = maxG;
        this.minTime = (int) minT;
        this.maxTime = (int) maxT;
        this.minSpeed = 0;
        this.maxSpeed = maxS;
    }

    /**
     * Must run after updateRanges: it widens minValue, maxValue, minGrade and maxGrade in place,
     * so calling it twice would lower minValue by another step.
     */
    void updateTicks() {
        this.distanceTickStep = this.distanceSteps[0];

        // Scans from the largest step down and keeps the first one giving at least (int)(zoom × 3)
        // whole intervals. With maxDistance 12000 and zoom 1, 5000 gives 2 intervals and fails,
        // while 2000 gives 6 and is chosen. If none qualifies, the step stays at 1.
        for(int i = this.distanceSteps.length - 1; i >= 0; --i) {
            if (this.units.distanceSystem == 0) {
                if (this.maxDistance / this.distanceSteps[i] >= (int)(this.zoom * 3.0D)) {
                    this.distanceTickStep = this.distanceSteps[i];
                    break;
                }
            } else if (this.units.convertDistanceInt(this.maxDistance / 1000, 0) / this.distanceSteps[i] >= (int)(this.zoom * 3.0D)) {
                this.distanceTickStep = this.distanceSteps[i];
                break;
            }
        }

        this.timeTickStep = this.timeSteps[0];

        for(int i = this.timeSteps.length - 1; i >= 0; --i) {
            // For a time span of 3000 s, 1200 gives 2 intervals and fails, while 600 gives 5 and
            // is chosen.
            if ((this.maxTime - this.minTime) / this.timeSteps[i] >= (int)(this.zoom * 3.0D)) {
                this.timeTickStep = this.timeSteps[i];
                break;
            }
        }

        // The second-value axis reuses the time steps, so its ticks fall on round durations.
        this.speedTickStep = this.timeSteps[0];

        for(int i = this.timeSteps.length - 1; i >= 0; --i) {
            if ((this.maxSpeed - this.minSpeed) / this.timeSteps[i] >= (int)(this.zoom * 3.0D)) {
                this.speedTickStep = this.timeSteps[i];
                break;
            }
        }

        this.valueTickStep = this.valueSteps[0];

        for(int i = this.valueSteps.length - 1; i >= 0; --i) {
            // Compares in display altitude units, needing at least 3 intervals whatever the zoom,
            // then converts the chosen step back to stored units so the grid lands on round
            // display values.
            if (this.units.convertAltitudeInt(this.maxValue - this.minValue, 1) / this.valueSteps[i] >= 3) {
                this.valueTickStep = this.units.fromDisplayAltitudeRounded(this.valueSteps[i], 1);
                break;
            }
        }

        this.gradeTickStep = this.valueSteps[0];

        for(int i = this.valueSteps.length - 1; i >= 0; --i) {
            if (this.units.convertDistanceInt(this.maxGrade - this.minGrade, 1) / this.valueSteps[i] >= 3) {
                this.gradeTickStep = this.units.fromDisplayDistanceRounded(this.valueSteps[i], 1);
                break;
            }
        }

        // Converting back can round a step down to 0. These clamps keep the draw loops advancing
        // and the divisions below from dividing by zero.
        if (this.distanceTickStep < 1) {
            this.distanceTickStep = 1;
        }

        if (this.timeTickStep < 1) {
            this.timeTickStep = 1;
        }

        if (this.speedTickStep < 1) {
            this.speedTickStep = 1;
        }

        if (this.valueTickStep < 1) {
            this.valueTickStep = 1;
        }

        if (this.gradeTickStep < 1) {
            this.gradeTickStep = 1;
        }

        int minV;
        // Rounds the lower bound down to a step multiple and then subtracts one more step. With
        // step 100, a minimum of 250 becomes 200 then 100, and -250 becomes -300 then -400. A
        // minimum of 0 gives -1 × 100 and then -200.
        if (this.minValue > 0) {
            minV = this.minValue / this.valueTickStep;
        } else {
            minV = (-1) * (-this.minValue / this.valueTickStep + 1);
        }

        this.minValue = minV * this.valueTickStep;
        this.minValue -= this.valueTickStep;
        // Always moves strictly above the maximum: 940 and 900 both become 1000 with step 100.
        this.maxValue = (this.maxValue / this.valueTickStep + 1) * this.valueTickStep;
        // Integer division truncates toward zero, so with step 100 a minGrade of -250 becomes
        // -200.
        this.minGrade = this.minGrade / this.gradeTickStep * this.gradeTickStep;
        this.maxGrade = (this.maxGrade / this.gradeTickStep + 1) * this.gradeTickStep;
        // Keeps the distance span nonzero for the x scale in draw.
        if (this.maxDistance == 0) {
            this.maxDistance = 1;
        }

        // Guarantees a nonzero span before yScale divides by it.
        if (this.maxValue - this.minValue == 0) {
            this.maxValue = this.minValue + 10000;
        }

        if (this.maxGrade - this.minGrade == 0) {
            this.maxGrade = this.minGrade + 1000;
        }

        this.tickDensity = this.showProfile ? 5 : 4;
    }

    /**
     * Recomputes ranges and ticks, lays out margins, sets the pixel-per-unit scales and paints in
     * layers: background, marker lines, x labels, y labels, grid, then the profile. It returns a
     * rectangle built from the plot's left, top and width, with the height of the plot plus one
     * x-label row.
     */
    RectF draw(Canvas c) {
        String label = "";
        Paint p = new Paint();
        int trailColor1 = Color.argb(178, 74, 115, 254);
        int trailColor2 = Color.argb(51, 74, 115, 254);
        int baseColor = Color.argb(0, 255, 255, 255);
        int bgColor = Color.argb(0, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        int fillColor = Color.argb(0, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        baseColor = Color.argb(255, 0, 0, 0);
        int gridColor = Color.argb(32, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        int textColor = Color.argb(255, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        int markerColor = Color.argb(255, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        baseColor = Color.argb(255, 255, 107, 96);
        int lineColor = Color.argb(127, 255, 10, 10);
        int color = Color.argb(204, 0, 0, 0);
        int flatLineColor = Color.argb(204, 0, 0, 0);
        int fillColor1 = Color.argb(102, 0, 0, 0);
        int fillColor2 = Color.argb(102, 0, 0, 0);
        // At scale 1.0 the text is 30 pixels.
        float textSize = (float) this.getScale() * 30.0F;
        Typeface typeface = Typeface.DEFAULT;
        // Formats epoch seconds as a time of day in the device time zone; Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss", Locale.US);
        timeFormat.setTimeZone(TimeZone.getDefault());
        // Must come before the scale calculations below, which divide by the freshly computed
        // ranges.
        this.update();
        this.fullArea = FileNames.makeRectF((float)0, (float)0, this.viewArea.width(), this.viewArea.height());
        // Margins are sized from the measured width and height of the sample text "8888m". For a
        // 100 × 40 pixel measure, left is 150, right 33, top 80 and bottom 100.
        FileNames.Bounds textSizeObj = FileNames.measureTextWithFont(p, "8888m", typeface, textSize);
        int labelWidth = textSizeObj.width;
        int leftMargin = labelWidth * 3 / 2;
        int rightMargin = labelWidth / 3;
        int labelHeight = textSizeObj.height;
        int topMargin = labelHeight * 2;
        int bottomMargin = (int)((double)labelHeight * 2.5D);
        this.plotArea = FileNames.makeRectF((float)(0 + leftMargin), (float)(0 + topMargin), this.viewArea.width() - (float)(leftMargin + rightMargin), this.viewArea.height() - (float)(topMargin + bottomMargin));
        this.labelArea = FileNames.makeRectF((float)0, (float)0, this.viewArea.width(), (float)topMargin);
        RectF resultArea = FileNames.makeRectF((float)(0 + leftMargin), (float)(0 + topMargin), this.viewArea.width() - (float)(leftMargin + rightMargin), this.viewArea.height() - (float)(topMargin + bottomMargin));
        // xScale is pixels per x unit. An empty span uses 1 instead of dividing by zero, and a
        // graphType outside 0..5 leaves the previous xScale in place.
        if (this.graphType != 0 && this.graphType != 1) {
            if ((this.graphType == 2 || this.graphType == 3) &&  this.maxTime == this.minTime) {
                this.xScale = 1.0F;
            } else if  ((this.graphType == 2 || this.graphType == 3) && this.maxTime != this.minTime) {
                this.xScale = this.plotArea.width() / (float)( this.maxTime - this.minTime);
            } else if ((this.graphType == 4 || this.graphType == 5) && this.maxSpeed == this.minSpeed) {
                this.xScale = 1.0F;
            } else if ((this.graphType == 4 || this.graphType == 5) &&  this.maxSpeed != this.minSpeed) {
                this.xScale = this.plotArea.width() / (float)( this.maxSpeed - this.minSpeed);
            }
        } else if (maxDistance == 0) {
            this.xScale = 1.0F;
        } else {
            this.xScale = this.plotArea.width() / (float) maxDistance;
        }

        // yScale is pixels per y unit: even types use the value range, odd types the grade range.
        if (this.graphType != 0 && this.graphType != 2 && this.graphType != 4) {
            if (this.graphType == 1 || this.graphType == 3 || this.graphType == 5) {
                if (this.maxGrade == this.minGrade) {
                    this.yScale = 1.0F;
                } else {
                    this.yScale = this.plotArea.height() / (float)(this.maxGrade - this.minGrade);
                }
            }
        } else if (this.maxValue == this.minValue) {
            this.yScale = 1.0F;
        } else {
            this.yScale = this.plotArea.height() / (float)(this.maxValue - this.minValue);
        }

        p.setStrokeWidth(0.0F);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        // bgColor has alpha 0, so the background rectangle leaves the ARGB bitmap transparent.
        p.setColor(bgColor);
        c.drawRect(this.fullArea, p);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeWidth(0.0F);
        Path linePath = new Path();
        Path fillPath = new Path();
        if (!this.hideLine && this.graphType == 0) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth((float) this.getScale() * 0.5F);
            byte nsFlag;
            if (this.distancePoints.size() > 1) {
                nsFlag = 1;
            } else {
                nsFlag = 0;
            }

            if (nsFlag != 0) {
                for(int i = 1; i < this.distancePoints.size(); ++i) {
                    // Draws a full-height line wherever fifth changes between neighbors. Fifth
                    // values 1, 1, 2 give one line at the third point's distance.
                    if (this.distancePoints.get(i).fifth != this.distancePoints.get(i - 1).fifth) {
                        float x = (float) (this.distancePoints.get(i).first * (double)this.xScale) + this.plotArea.left;
                        int deg = this.distancePoints.get(i).second;
                        linePath.moveTo(x, this.plotArea.top);
                        linePath.lineTo(x, this.plotArea.top + this.plotArea.height());
                    }
                }
            }

            p.setColor(baseColor);
            c.drawPath(linePath, p);
            linePath.reset();
        }

        // Starts far off to the left so the first label always passes the overlap test below.
        RectF lastLabel = new RectF(-2000.0F, 0.0F, -1999.0F, 1.0F);
        p.setStyle(Paint.Style.STROKE);
        Path gridPath = new Path();
        p.setTypeface(typeface);
        p.setTextSize(textSize);
        p.setTextAlign(Paint.Align.LEFT);
        p.setAntiAlias(true);
        p.setColor(textColor);
        p.setStrokeWidth(0.0F);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        float transparentArea = 0.0F;
        if (this.graphType == 0 || this.graphType == 1) {
            // the step is re-read from the unit setting on every iteration
            for(int i = 0; i <= this.maxDistance; i += this.units.distanceSystem == 0 ? this.distanceTickStep : (int)(this.units.distanceFromDisplay(this.distanceTickStep, 0) * 1000.0D)) {
                // Zero is skipped because it coincides with the plot's left edge.
                if (i > 0) {
                    gridPath.moveTo(this.xScale * (float)i + resultArea.left, resultArea.top);
                    gridPath.lineTo(this.xScale * (float)i + resultArea.left, resultArea.top + resultArea.height());
                    if (this.units.distanceSystem == 0) {
                        // Metric labels switch to km once the step reaches 1000 m: i = 2000 with
                        // step 2000 reads "2km", and i = 500 with step 500 reads "500m".
                        if (this.distanceTickStep < 1000) {
                            label = String.format(Locale.US, "%d", i) + "m";
                        } else {
                            label = String.format(Locale.US, "%d", i / 1000) + "km";
                        }
                    } else {
                        label = String.format(Locale.US, "%d", (int) Math.round(this.units.convertDistance(i / 1000.0D, 0))) + this.units.distanceUnit("km");
                    }

                    FileNames.Bounds ts = FileNames.measureText(p, label, textSize);
                    PointF location = new PointF((float)i * this.xScale + resultArea.left - (float)ts.width / 2.0F, resultArea.top + resultArea.height() + 3.0F);
                    // A label is drawn only if it starts at or right of the last drawn label's
                    // right edge, so crowded labels are dropped rather than overlapping.
                    if (location.x >= lastLabel.right) {
                        c.drawText(label, location.x, location.y + (float)ts.height, p);
                        lastLabel = new RectF(location.x, location.y, (float)ts.width + location.x, (float)ts.height + location.y);
                    }

                    // Ends as the plot height plus the height of the last measured label and
                    // becomes the height of the returned rectangle; it stays 0 when no tick is
                    // drawn.
                    transparentArea = resultArea.height() + (float)ts.height;
                }
            }
        } else if (this.graphType == 2 || this.graphType == 3) {
            // Aligns ticks to absolute multiples of the step. With minTime 1000 and step 600, i
            // runs 600, 1200, 1800…, and 600 is skipped because it lies before the start.
            int timeOffset = this.minTime / this.timeTickStep * this.timeTickStep;

            for(int i = timeOffset; i <= this.maxTime; i += this.timeTickStep) {
                if (i > this.minTime) {
                    gridPath.moveTo((float)(i - this.minTime) * this.xScale + resultArea.left, resultArea.top);
                    gridPath.lineTo((float)(i - this.minTime) * this.xScale + resultArea.left, resultArea.top + resultArea.height());
                    // The tick is treated as epoch seconds, so the label is that time of day in
                    // H:mm:ss.
                    label = timeFormat.format(new Date((long)i * 1000L));
                    FileNames.Bounds ts = FileNames.measureText(p, label, textSize);
                    PointF location = new PointF((float)(i - this.minTime) * this.xScale + resultArea.left - (float)ts.width / 2.0F, resultArea.top + resultArea.height() + 3.0F);
                    if (location.x >= lastLabel.right) {
                        c.drawText(label, location.x, location.y + (float)ts.height, p);
                        lastLabel = new RectF(location.x, location.y, (float)ts.width + location.x, (float)ts.height + location.y);
                    }

                    transparentArea = resultArea.height() + (float)ts.height;
                }
            }
        } else if (this.graphType == 4 || this.graphType == 5) {
            // Ticks are offsets from zero along the second-value axis; each is multiplied by 1000
            // before being formatted as an elapsed duration.
            for(int i = 0; i <= this.maxSpeed - this.minSpeed; i += this.speedTickStep) {
                if (i > 0) {
                    gridPath.moveTo(this.xScale * (float)i + resultArea.left, resultArea.top);
                    gridPath.lineTo(this.xScale * (float)i + resultArea.left, resultArea.top + resultArea.height());
                    label = FileNames.formatElapsed(i * 1000);
                    FileNames.Bounds ts = FileNames.measureText(p, label, textSize);
                    PointF location = new PointF((float)i * this.xScale + resultArea.left - (float)ts.width / 2.0F, resultArea.top + resultArea.height() + 3.0F);
                    if (location.x >= lastLabel.right) {
                        c.drawText(label, location.x, location.y + (float)ts.height, p);
                        lastLabel = new RectF(location.x, location.y, (float)ts.width + location.x, (float)ts.height + location.y);
                    }

                    transparentArea = resultArea.height() + (float)ts.height;
                }
            }
        }

        gridPath.reset();
        p.setTypeface(typeface);
        p.setTextSize(textSize);
        p.setTextAlign(Paint.Align.LEFT);
        p.setAntiAlias(true);
        p.setColor(textColor);
        p.setStrokeWidth(0.0F);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        int offset;
        PointF location;
        if (this.graphType == 0 || this.graphType == 2 || this.graphType == 4) {
            // Walks from the padded minimum to the maximum. No grid line is drawn at the bottom
            // tick, but every tick gets a label.
            for(int i = this.minValue; i <= this.maxValue; i += this.valueTickStep) {
                offset = (int)((float)(i - this.minValue) * this.yScale);
                if (i > this.minValue && offset >= 0) {
                    gridPath.moveTo(resultArea.left, resultArea.top + resultArea.height() - (float)offset);
                    gridPath.lineTo(resultArea.left + resultArea.width(), resultArea.top + resultArea.height() - (float)offset);
                }

                // Stored values are in hundredths of the unit, so i / 100 gives whole units: 25000
                // reads "250m" in the metric system.
                if (this.units.altitudeSystem != 0) {
                    label = String.format(Locale.US, "%d", this.units.roundAltitude(this.units.convertAltitudeInt(i / 100, 1))) + this.units.altitudeUnit("m");
                } else {
                    label = String.format(Locale.US, "%d", i / 100) + "m";
                }

                // Steps under one whole unit need decimals. The sign is taken separately and the
                // digits come from |i| because Java's % keeps the dividend's sign, which would
                // print text like "2.-50".
                if (this.valueTickStep < 100) {
                    label = (i < 0 ? "-" : "") + String.format(Locale.US, "%d.%02d", this.units.convertAltitudeInt(Math.abs(i), 1) / 100, this.units.convertAltitudeInt(Math.abs(i), 1) % 100) + this.units.altitudeUnit("m");
                }

                FileNames.Bounds ts = FileNames.measureText(p, label, textSize);
                // Right-aligned 2 pixels left of the plot and vertically centered on the grid
                // line; drawText takes a baseline, hence adding the height back.
                location = new PointF(resultArea.left - (float)ts.width - 2.0F, resultArea.top + resultArea.height() - (float)ts.height / 2.0F - (float)offset);
                c.drawText(label, location.x, location.y + (float)ts.height, p);
            }
        } else if (this.graphType == 1 || this.graphType == 3 || this.graphType == 5) {
            // Same layout as the value axis, but labelled in speed units.
            for(int i = this.minGrade; i <= this.maxGrade; i += this.gradeTickStep) {
                offset = (int)((float)(i - this.minGrade) * this.yScale);
                if (i > this.minGrade && offset >= 0) {
                    gridPath.moveTo(resultArea.left, resultArea.top + resultArea.height() - (float)offset);
                    gridPath.lineTo(resultArea.left + resultArea.width(), resultArea.top + resultArea.height() - (float)offset);
                }

                // Grade values are divided by 1000 before conversion. When the step is below one
                // display unit, two decimals are shown.
                double speed = (double)i / 1000.0D;
                label = String.format(Locale.US, "%.0f", this.units.convertDistance(speed, 0)) + this.units.distanceUnit("km/h");
                if (this.units.convertDistance(this.gradeTickStep / 1000.0D, 0) < 1.0D) {
                    label = String.format(Locale.US, "%.2f", this.units.convertDistance(speed, 0)) + this.units.distanceUnit("km/h");
                }

                FileNames.Bounds ts = FileNames.measureText(p, label, textSize);
                location = new PointF(resultArea.left - (float)ts.width - 2.0F, resultArea.top + resultArea.height() - (float)ts.height / 2.0F - (float)offset);
                c.drawText(label, location.x, location.y + (float)ts.height, p);
            }
        }

        // All grid lines were gathered into one path and are stroked in a single call in the faint
        // grid color.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth((float) this.getScale() * 1.0F);
        p.setColor(gridColor);
        c.drawPath(gridPath, p);
        gridPath.reset();
        // Clears the text settings, so the profile is drawn without the anti-aliasing turned on
        // for labels.
        p.reset();
        if (this.showProfile) {
            p.setStrokeWidth((float) this.getScale() * 1.0F);
            p.setStrokeMiter(1.0F);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(color);
            if (this.samples.size() > 0) {
                p.setStrokeWidth((float) this.getScale() * 1.0F);
                p.setStrokeMiter(1.0F);
                float lastGoodX = 0.0F;
                boolean isFirst = true;
                int segmentIndex = 0;
                int lastPixel = -1;

                for(int idx = 0; idx < this.samples.size(); ++idx) {
                    float screenX;
                    if (this.graphType == 0 || this.graphType == 1) {
                        // The distance axis places a point at first × xScale from the plot's left
                        // edge.
                        screenX = (float)this.samples.get(idx).first * this.xScale + this.plotArea.left;
                        if (lastPixel != -1) {
                            int px = (int)screenX;
                            int halfPixel = lastPixel / 2;
                            int gap = (px - halfPixel) / 2;
                            int mid = gap + halfPixel;
                            int plotLeft = (int)this.plotArea.left;
                            if (gap + px > (int)(this.plotArea.left + this.plotArea.width())) {
                                float edge = this.plotArea.left;
                                this.plotArea.width();
                            }
                        }
                    } else if (this.graphType == 2 || this.graphType == 3) {
                        TrackPoint record = this.records.get(idx);
                        // Uses the same millisecond-to-second conversion and out-of-range fallback
                        // as updateRanges, measured from minTime.
                        screenX = (float)((record.time / 1000L >= 0L && record.time / 1000L <= Integer.MAX_VALUE ? (int)(record.time / 1000L) : 0) - this.minTime) * this.xScale + this.plotArea.left;
                        if (lastPixel != -1) {
                            int px = (int)screenX;
                            int halfPixel = lastPixel / 2;
                            int gap = (px - halfPixel) / 2;
                            int mid = halfPixel + gap;
                            int plotLeft = (int)this.plotArea.left;
                            if (gap + px > (int)(this.plotArea.left + this.plotArea.width())) {
                                float edge = this.plotArea.left;
                                this.plotArea.width();
                            }
                        }
                    } else if (this.graphType == 4 || this.graphType == 5) {
                        // Types 4/5 place each point by its second value, matching the range taken
                        // from second in updateRanges.
                        screenX = this.samples.get(idx).second * this.xScale + this.plotArea.left;
                        if (lastPixel != -1) {
                            int px = (int)screenX;
                            int halfPixel = lastPixel / 2;
                            int gap = (px - halfPixel) / 2;
                            int mid = gap + halfPixel;
                            int plotLeft = (int)this.plotArea.left;
                            if (gap + px > (int)(this.plotArea.left + this.plotArea.width())) {
                                float edge = this.plotArea.left;
                                this.plotArea.width();
                            }
                        }
                    } else {
                        screenX = 0.0F;
                    }

                    // points falling on the same half pixel are skipped
                    int pixel = (int)(screenX * 2.0D);
                    // Doubling before truncating gives half-pixel buckets: x 10.2 and 10.4 both
                    // give 20, so the second point is skipped, while 10.6 gives 21 and is drawn.
                    if (lastPixel != pixel) {
                        float screenY;
                        if (this.graphType == 0 || this.graphType == 2 || this.graphType == 4) {
                            int value = this.samples.get(idx).third;
                            // A missing value is drawn at minValue, the bottom edge of the plot.
                            if (value <= -999900) {
                                value = this.minValue;
                            }

                            screenY = this.plotArea.top + this.plotArea.height() - (float)(value - this.minValue) * this.yScale;
                        } else if (this.graphType == 1 || this.graphType == 3 || this.graphType == 5) {
                            // Odd types use the raw record speed times 3600, in the same units as
                            // the grade range.
                            double speed = this.records.get(idx).speed * 3600.0D;
                            screenY = this.plotArea.top + this.plotArea.height() - (float)(speed - (double)this.minGrade) * this.yScale;
                        } else {
                            screenY = 0.0F;
                        }

                        // The fill outline starts on the plot bottom and rises to the first point,
                        // so closing it later encloses the area under the curve.
                        if (isFirst) {
                            linePath.moveTo(screenX, screenY);
                            fillPath.moveTo(screenX, this.plotArea.bottom);
                            fillPath.lineTo(screenX, screenY);
                            isFirst = false;
                        } else {
                            linePath.lineTo(screenX, screenY);
                            fillPath.lineTo(screenX, screenY);
                        }

                        lastGoodX = screenX;
                        lastPixel = pixel;
                    }

                    // flag 2 ends a segment; segments alternate their colors
                    if ((this.records.get(idx).flags & 2) == 2) {
                        // Drops the fill back to the bottom at the last drawn x before closing,
                        // then fills and strokes this segment. Resetting lastPixel ensures the
                        // next segment's first point is always drawn.
                        fillPath.lineTo(lastGoodX, this.plotArea.bottom);
                        int parity = segmentIndex % 2;
                        if (parity == 0) {
                            p.setColor(fillColor1);
                        } else {
                            p.setColor(fillColor2);
                        }

                        p.setStyle(Paint.Style.FILL);
                        fillPath.close();
                        c.drawPath(fillPath, p);
                        fillPath.reset();
                        if (parity == 0) {
                            p.setColor(color);
                        } else {
                            p.setColor(flatLineColor);
                        }

                        p.setStyle(Paint.Style.STROKE);
                        c.drawPath(linePath, p);
                        linePath.reset();
                        ++segmentIndex;
                        isFirst = true;
                        lastPixel = -1;
                    }
                }

                // Flushes the open segment; if no record carries flag 2, the whole track is one
                // segment in the first color pair.
                fillPath.lineTo(lastGoodX, this.plotArea.bottom);
                int parity = segmentIndex % 2;
                if (parity == 0) {
                    p.setColor(fillColor1);
                } else {
                    p.setColor(fillColor2);
                }

                p.setStyle(Paint.Style.FILL);
                fillPath.close();
                c.drawPath(fillPath, p);
                fillPath.reset();
                if (parity == 0) {
                    p.setColor(color);
                } else {
                    p.setColor(flatLineColor);
                }

                p.setStyle(Paint.Style.STROKE);
                c.drawPath(linePath, p);
                linePath.reset();
            }
        }

        // Built from the plot origin and width, with the height covering the plot plus the x
        // labels.
        return FileNames.makeRectF(this.plotArea.left, this.plotArea.top, this.plotArea.width(), transparentArea);
    }

    /**
     * Stores both lists, draws into a new bitmap sized to area and passes it to callback when one
     * is given; the bitmap is also kept in the bitmap field. viewArea becomes the same object as
     * bounds.
     */
    void render(SizeF area, ArrayList<FileNames.LongMixedRecord> points, ArrayList<TrackPoint> pointsPL, ResultCallback<Bitmap> callback) {
        this.bounds = FileNames.makeRectF(0.0F, 0.0F, area.getWidth(), area.getHeight());
        this.viewArea = this.bounds;
        this.samples = points;
        this.records = pointsPL;
        // Sizes are truncated to int, and Bitmap.createBitmap throws IllegalArgumentException when
        // either one is 0 or less.
        this.bitmap = Bitmap.createBitmap((int)this.bounds.width(), (int)this.bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(this.bitmap);
        this.draw(c);
        if (callback != null) {
            callback.onResult(this.bitmap);
        }

    }

    double getScale() {
        return this.scale;
    }

    /**
     * Ranges must come first because updateTicks reads and then pads them.
     */
    void update() {
        this.updateRanges();
        this.updateTicks();
    }

    /**
     * Read by draw, so it must be set before render for scaled output.
     */
    void setScale(double s) {
        this.scale = s;
    }
}
