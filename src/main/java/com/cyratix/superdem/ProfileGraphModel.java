/*
 * Turns one track of a TrackStore into per-point profile data and value ranges for a graph.
 * setGraphMode is the entry point: it stores the graph type, palette and flip flag, rebuilds
 * points with buildPoints, fills smoothedValues through computeSmoothedSpeeds or computeSlopes for
 * averaged types, then sets xRange as the (max, min) of the chosen quantity, a preset yRange, and
 * xScale, yScale and divisor. points begins with a zero placeholder and lines up index for index
 * with the track's points, which both smoothing methods check. The constructor fills palettes
 * once; slot 0 takes the track's colour when palette 0 is chosen.
 */
package com.cyratix.superdem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ProfileGraphModel
{
	/**
	 * Colour-stop arrays of 2, 3 or 5 RGB triples, indexed by paletteIndex.
	 */
	ArrayList<FileNames.IntTriple[]> palettes = new ArrayList<FileNames.IntTriple[]>();
	int paletteIndex = 1;
	int graphType = 1;
	/**
	 * Both ranges keep the upper bound in first and the lower in second; xRange is rebuilt on
	 * every setGraphMode call, yRange only for types 1 to 14 with a valid track.
	 */
	DoublePair xRange = new DoublePair(1.0, 0.0);
	DoublePair yRange = new DoublePair(1.0, 0.0);
	boolean flipped = false;
	/**
	 * Spans of xRange and yRange, set to 1 instead of 0 when a range is flat.
	 */
	double xScale = 0.0;
	double yScale = 0.0;
	/**
	 * Track duration, endTime minus startTime, truncated to int and never left at 0.
	 */
	int divisor = 0;
	ArrayList<ProfilePoint> points = new ArrayList<ProfilePoint>();
	/**
	 * One value per point, overwritten by whichever smoothing method ran last: radians from
	 * computeSlopes, speeds from computeSmoothedSpeeds.
	 */
	ArrayList<Double> smoothedValues = new ArrayList<Double>();

	private GeoCalculator geoCalculator = new GeoCalculator();
	private TrackStore track = null;

	/**
	 * Display names indexed by graphType, one for each value 0 to 14.
	 */
	String[] graphTypeNames = { "なし", "経過時間", "速度", "標高", "距離", "勾配", "時刻", "季節", "速度（平均10秒）", "速度（平均60秒）", "速度（平均5分）", "勾配（平均100m）", "勾配（平均1km）", "勾配（平均10km）", "衛星精度" };
	/**
	 * Listing order for graphTypeNames: a permutation of 0 to 14 with each type once, placing the
	 * averaged variants right after their plain type.
	 */
	int[] graphTypeOrder = { 0, 1, 2, 8, 9, 10, 3, 4, 5, 11, 12, 13, 6, 7, 14 };
	/**
	 * Aligned by index with palettes; both lists have 19 entries.
	 */
	String[] paletteNames = { "なし", "黒と白", "黒と白(逆)", "レインボー", "レインボー(逆)", "蒔絵", "蒔絵(逆)", "赤と黄", "赤と黄(逆)", "赤と青", "赤と青(逆)", "赤と白", "赤と白(逆)", "赤と黄と青", "赤と黄と青(逆)", "赤と黄と緑", "赤と黄と緑(逆)", "夜と昼", "夜と昼(逆)" };

	/**
	 * initPalettes appends, so running it only here keeps exactly 19 palettes.
	 */
	public ProfileGraphModel(TrackStore _track)
	{
		track = _track;
		initPalettes();
	}



	/**
	 * trackIndex is read without a bounds check. A track with 0 or 1 points still yields just the
	 * placeholder, so only tracks of two or more points get one entry per track point.
	 */
	void buildPoints(int trackIndex)
	{
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		points.clear();
		points.add(new ProfilePoint(0.0, 0.0, 0.0, 0.0, 0.0, 0, 0, 0.0));
		if (track.tracks.get(trackIndex).points.size() > 1)
		{
			double cumulativeDistance = 0.0;
			double segmentDistance = 0.0;
			double altitudeDelta = 0.0;
			double speedDelta = 0.0;
			double timeDelta = 0.0;
			double slope = 0.0;

			for (int idx = 1; idx < track.tracks.get(trackIndex).points.size(); idx++)
			{
				cal1.setTime(new Date(track.tracks.get(trackIndex).points.get(idx).time));
				cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				cal2.set(Calendar.MILLISECOND, 0);
				// Seconds since local midnight: a point at 14:30:05 gives 52205.
				int timeOfDay = (int)((cal1.getTimeInMillis() - cal2.getTimeInMillis() ) / 1000);
				// Only the date fields change, so cal2 keeps its zeroed time and becomes midnight
				// on 1 January; noon on 1 February gives 31 after integer division.
				cal2.set(cal1.get(Calendar.YEAR), 0, 1);
				int timeOfYear = (int)((cal1.getTimeInMillis() - cal2.getTimeInMillis() ) / 1000) / 60 / 60 / 24;

				// Bit 2 of the previous point's flags marks a break in the track
				if ((track.tracks.get(trackIndex).points.get(idx - 1).flags & 2) != 2)
				{
					// Entry idx describes the segment from point idx-1 to idx, in the units
					// GeoCalculator.distance returns; timeDelta is in milliseconds, matching the
					// Date built from time.
					segmentDistance = geoCalculator.distance(track.tracks.get(trackIndex).points.get(idx - 1).latitude, track.tracks.get(trackIndex).points.get(idx - 1).longitude, track.tracks.get(trackIndex).points.get(idx).latitude, track.tracks.get(trackIndex).points.get(idx).longitude);
					altitudeDelta = track.tracks.get(trackIndex).points.get(idx).altitude - track.tracks.get(trackIndex).points.get(idx - 1).altitude;
					speedDelta = track.tracks.get(trackIndex).points.get(idx).speed - track.tracks.get(trackIndex).points.get(idx - 1).speed;
					timeDelta = track.tracks.get(trackIndex).points.get(idx).time - track.tracks.get(trackIndex).points.get(idx - 1).time;
					cumulativeDistance = cumulativeDistance + segmentDistance;
					// Raw slope in radians; a zero-length segment with a rise gives π/2, and with
					// no rise 0.
					slope = Math.atan2(altitudeDelta, segmentDistance);
				}
				else
				{
					// Across a break the deltas are zeroed and cumulativeDistance does not
					// advance, while slope keeps the previous segment's value.
					segmentDistance = 0.0;
					altitudeDelta = 0.0;
					speedDelta = 0.0;
					timeDelta = 0.0;
				}
				points.add(new ProfilePoint(cumulativeDistance, segmentDistance, altitudeDelta, speedDelta, timeDelta, timeOfDay, timeOfYear, slope));
			}
		}
	}

	/**
	 * Slope over a window about pointDistance long centred on each point: each side walks until it
	 * covers half, then atan2 of the altitude difference over all distance walked. With
	 * pointDistance 100 and 30-unit segments, each side stops after two segments (60 ≥ 50), giving
	 * atan2(alt[i+2] − alt[i−2], 120).
	 */
	void computeSlopes(int trackIndex, double pointDistance)
	{
		double d = pointDistance / 2;
		smoothedValues.clear();
		for (int i = 0; i < points.size(); i++)
			smoothedValues.add(points.get(i).slope);
		// When points was built for this track, only an empty track fails this, leaving the raw
		// per-segment slopes.
		if (smoothedValues.size() != track.tracks.get(trackIndex).points.size())
			return;
		for (int i = 0; i < points.size(); i++)
		{
			double accumulatedDistance = 0.0;
			// If the track ends before half the window is covered, the point's own altitude stays
			// in use while the walked distance still counts.
			double aheadAltitude = track.tracks.get(trackIndex).points.get(i).altitude;
			if (i + 1 <= points.size() - 1)
			{
				double sideDistance = 0.0;
				for (int j = i + 1; j <= points.size() - 1; j++)
				{
					sideDistance += points.get(j).segmentDistance;
					accumulatedDistance += points.get(j).segmentDistance;
					if (sideDistance >= d)
					{
						aheadAltitude = track.tracks.get(trackIndex).points.get(j).altitude;
						break;
					}
				}
			}

			double behindAltitude = track.tracks.get(trackIndex).points.get(i).altitude;
			if (i != 0)
			{
				double sideDistance = 0.0;
				for (int j = i - 1; j >= 0; j--)
				{
					// Entry j+1 is the segment between points j and j+1, the one just crossed
					// going backward.
					sideDistance += points.get(j + 1).segmentDistance;
					accumulatedDistance += points.get(j + 1).segmentDistance;
					if (sideDistance >= d)
					{
						behindAltitude = track.tracks.get(trackIndex).points.get(j).altitude;
						break;
					}
				}
			}

			// A single-point track walks nothing and gives atan2(0, 0), which is 0.
			double a = Math.atan2(aheadAltitude - behindAltitude, accumulatedDistance);
			smoothedValues.set(i, a);
		}
	}

	/**
	 * Replaces each speed by the mean of itself and neighbours within pointDistance/2 milliseconds
	 * each side, summing timeDelta to measure the window. With d = 5000 and points 1000 ms apart,
	 * five are taken each way, so eleven speeds are averaged.
	 */
	void computeSmoothedSpeeds(int trackIndex, double pointDistance)
	{
		double d = pointDistance / 2;
		smoothedValues.clear();
		for (int i = 0; i < track.tracks.get(trackIndex).points.size(); i++)
			smoothedValues.add(track.tracks.get(trackIndex).points.get(i).speed);
		// When points was built for this track, only an empty one fails this, since points then
		// holds just the placeholder.
		if (smoothedValues.size() != points.size())
			return;
		for (int i = 0; i < points.size(); i++)
		{
			double accumulator = smoothedValues.get(i);
			double accumulatedDistance = 0.0;
			double count = 1.0;
			if (i + 1 <= points.size() - 1)
			{
				count = 1.0;
				for (int j = i + 1; j <= points.size() - 1; j++)
				{
					// Break entries have timeDelta 0, so the walk crosses a break without using up
					// window time.
					accumulatedDistance += points.get(j).timeDelta;
					accumulator += smoothedValues.get(j);
					count += 1.0;
					if (accumulatedDistance >= d)
						break;
				}
			}
			if (i != 0)
			{
				accumulatedDistance = 0.0;
				for (int j = i - 1; j >= 0; j--)
				{
					accumulatedDistance += points.get(j + 1).timeDelta;
					// Values are replaced in place, so for later points the backward entries read
					// here are already averaged.
					accumulator += smoothedValues.get(j);
					count += 1.0;
					if (accumulatedDistance >= d)
						break;
				}
			}
			smoothedValues.set(i, accumulator / count);
		}
	}

	/**
	 * Indices 1 to 16 come in pairs whose second array lists the first's stops in reverse; 17 and
	 * 18 are each symmetric, and 0 is replaced by setGraphMode.
	 */
	void initPalettes()
	{
		FileNames.IntTriple[] p0 = new FileNames.IntTriple[] { new FileNames.IntTriple(0, 0, 0),
										 new FileNames.IntTriple(0, 0, 0) };
		FileNames.IntTriple[] p1 = new FileNames.IntTriple[] { new FileNames.IntTriple(0, 0, 0),
										 new FileNames.IntTriple(255, 255, 255) };
		FileNames.IntTriple[] p2 = new FileNames.IntTriple[] { new FileNames.IntTriple(255, 255, 255),
										 new FileNames.IntTriple(0, 0, 0) };
		FileNames.IntTriple[] p3 = new FileNames.IntTriple[] { new FileNames.IntTriple(255, 0, 0),
										 new FileNames.IntTriple(255, 255, 0),
										 new FileNames.IntTriple(0, 255, 0),
										 new FileNames.IntTriple(0, 255, 255),
										 new FileNames.IntTriple(0, 0, 255) };
		FileNames.IntTriple[] p4 = new FileNames.IntTriple[] { new FileNames.IntTriple(0, 0, 255),
										 new FileNames.IntTriple(0, 255, 255),
										 new FileNames.IntTriple(0, 255, 0),
										 new FileNames.IntTriple(255, 255, 0),
										 new FileNames.IntTriple(255, 0, 0) };
		FileNames.IntTriple[] p5 = new FileNames.IntTriple[] { new FileNames.IntTriple(0, 0, 0),
										 new FileNames.IntTriple(235, 174, 15),
										 new FileNames.IntTriple(251, 237, 202) };
		FileNames.IntTriple[] p6 = new FileNames.IntTriple[] { new FileNames.IntTriple(251, 237, 202),
										 new FileNames.IntTriple(235, 174, 15),
										 new FileNames.IntTriple(0, 0, 0) };
		FileNames.IntTriple[] p7 = new FileNames.IntTriple[] { new FileNames.IntTriple(255, 0, 0),
										 new FileNames.IntTriple(255, 255, 0) };
		FileNames.IntTriple[] p8 = new FileNames.IntTriple[] { new FileNames.IntTriple(255, 255, 0),
										 new FileNames.IntTriple(255, 0, 0) };
		FileNames.IntTriple[] p9 = new FileNames.IntTriple[] { new FileNames.IntTriple(255, 0, 0),
										 new FileNames.IntTriple(0, 0, 255) };
		FileNames.IntTriple[] p10 = new FileNames.IntTriple[] { new FileNames.IntTriple(0, 0, 255),
										  new FileNames.IntTriple(255, 0, 0) };
		FileNames.IntTriple[] p11 = new FileNames.IntTriple[] { new FileNames.IntTriple(255, 0, 0),
										  new FileNames.IntTriple(255, 255, 255) };
		FileNames.IntTriple[] p12 = new FileNames.IntTriple[] { new FileNames.IntTriple(255, 255, 255),
										  new FileNames.IntTriple(255, 0, 0) };
		FileNames.IntTriple[] p13 = new FileNames.IntTriple[] { new FileNames.IntTriple(255, 0, 0),
										  new FileNames.IntTriple(255, 255, 0),
										  new FileNames.IntTriple(0, 0, 255) };
		FileNames.IntTriple[] p14 = new FileNames.IntTriple[] { new FileNames.IntTriple(0, 0, 255),
										  new FileNames.IntTriple(255, 255, 0),
										  new FileNames.IntTriple(255, 0, 0) };
		FileNames.IntTriple[] p15 = new FileNames.IntTriple[] { new FileNames.IntTriple(255, 0, 0),
										  new FileNames.IntTriple(255, 255, 0),
										  new FileNames.IntTriple(0, 255, 0) };
		FileNames.IntTriple[] p16 = new FileNames.IntTriple[] { new FileNames.IntTriple(0, 255, 0),
										  new FileNames.IntTriple(255, 255, 0),
										  new FileNames.IntTriple(255, 0, 0) };
		FileNames.IntTriple[] p17 = new FileNames.IntTriple[] { new FileNames.IntTriple(0, 0, 255),
										  new FileNames.IntTriple(255, 0, 0),
										  new FileNames.IntTriple(255, 255, 0),
										  new FileNames.IntTriple(255, 0, 0),
										  new FileNames.IntTriple(0, 0, 255) };
		FileNames.IntTriple[] p18 = new FileNames.IntTriple[] { new FileNames.IntTriple(255, 255, 0),
										  new FileNames.IntTriple(255, 0, 0),
										  new FileNames.IntTriple(0, 0, 255),
										  new FileNames.IntTriple(255, 0, 0),
										  new FileNames.IntTriple(255, 255, 0) };
	    // The order of these calls fixes each palette's index and must match paletteNames.
	    palettes.add(p0);
		palettes.add(p1);
		palettes.add(p2);
		palettes.add(p3);
		palettes.add(p4);
		palettes.add(p5);
		palettes.add(p6);
		palettes.add(p7);
		palettes.add(p8);
		palettes.add(p9);
		palettes.add(p10);
		palettes.add(p11);
		palettes.add(p12);
		palettes.add(p13);
		palettes.add(p14);
		palettes.add(p15);
		palettes.add(p16);
		palettes.add(p17);
		palettes.add(p18);
	}

	/**
	 * Ranges and scales are derived only here, from the track as it stands at the call. Graph type
	 * 0 or any value outside 1 to 14 leaves xRange at (0, 0) and yRange as it was.
	 */
	void setGraphMode(int _graphType, int _paletteIndex, boolean _flipped, int trackIndex)
	{
		// Reset so types that find no points keep an empty range, which xScale then turns into 1.
		xRange = new DoublePair(0.0, 0.0);
		graphType = _graphType;
		paletteIndex = _paletteIndex;
		flipped = _flipped;
		if (trackIndex >= 0 && trackIndex < track.tracks.size())
		{
			if (paletteIndex == 0)
			{
				// Each channel keeps its low 8 bits, giving 0 to 255; both stops match, so the
				// palette is one solid colour.
				FileNames.IntTriple[] custom = new FileNames.IntTriple[] { new FileNames.IntTriple(track.tracks.get(trackIndex).red & 0xff, track.tracks.get(trackIndex).green & 0xff, track.tracks.get(trackIndex).blue & 0xff),
													 new FileNames.IntTriple(track.tracks.get(trackIndex).red & 0xff, track.tracks.get(trackIndex).green & 0xff, track.tracks.get(trackIndex).blue & 0xff) };
				palettes.set(0, custom);
			}
			// Runs before the switch because distance, slope and the averaged types read points.
			buildPoints(trackIndex);
			switch(graphType)
			{
			// Elapsed time spans the track's own start and end, with no y band.
			case 1:
				xRange.first = track.tracks.get(trackIndex).endTime;
				xRange.second = track.tracks.get(trackIndex).startTime;
				yRange = new DoublePair(0.0, 0.0);
				break;
			case 2:
				for (int i = 0; i < track.tracks.get(trackIndex).points.size(); i++)
				{
					// The first point seeds both bounds so the scan finds the true extremes rather
					// than comparing against the reset zeros.
					if (i == 0)
					{
						xRange.first = track.tracks.get(trackIndex).points.get(i).speed;
						xRange.second = xRange.first;
					}
					if (xRange.first < track.tracks.get(trackIndex).points.get(i).speed)
						xRange.first = track.tracks.get(trackIndex).points.get(i).speed;
					if (xRange.second > track.tracks.get(trackIndex).points.get(i).speed)
						xRange.second = track.tracks.get(trackIndex).points.get(i).speed;
				}
				yRange = new DoublePair(1.11, -1.11);
				break;
			case 3:
				for (int i = 0; i < track.tracks.get(trackIndex).points.size(); i++)
				{
					if (i == 0)
					{
						xRange.first = track.tracks.get(trackIndex).points.get(i).altitude;
						xRange.second = xRange.first;
					}
					if (xRange.first < track.tracks.get(trackIndex).points.get(i).altitude)
						xRange.first = track.tracks.get(trackIndex).points.get(i).altitude;
					if (xRange.second > track.tracks.get(trackIndex).points.get(i).altitude)
						xRange.second = track.tracks.get(trackIndex).points.get(i).altitude;
				}
				yRange = new DoublePair(50.0, -50.0);
				break;
			case 4:
				if (points.size() > 0)
				{
					// cumulativeDistance only grows, so the last entry holds the total length and
					// the placeholder's 0 is the minimum.
					xRange.first = points.get(points.size() - 1).cumulativeDistance;
					xRange.second = points.get(0).cumulativeDistance;
				}
				yRange = new DoublePair(100.0, -100.0);
				break;
			case 5:
				for (int i = 0; i < points.size(); i++)
				{
					// Recomputed from the deltas rather than read from slope, so break entries and
					// the placeholder give 0 and the range always includes 0.
					double a = Math.atan2(points.get(i).altitudeDelta, points.get(i).segmentDistance);
					if (i == 0)
					{
						xRange.first = a;
						xRange.second = a;
					}
					if (xRange.first < a)
						xRange.first = a;
					if (xRange.second > a)
						xRange.second = a;
				}
				// Fixed y band of ±π/4 radians.
				yRange = new DoublePair(0.7853981633974483, -0.7853981633974483);
				break;
			case 6:
				if (points.size() > 0)
				{
					// Matches the range of timeOfDay, seconds in one day.
					xRange.first = 86400.0;
					xRange.second = 0.0;
				}
				yRange = new DoublePair(0.0, 0.0);
				break;
			case 7:
				if (points.size() > 0)
				{
					// Matches timeOfYear, counted in whole days from 1 January.
					xRange.first = 365.0;
					xRange.second = 0.0;
				}
				yRange = new DoublePair(0.0, 0.0);
				break;
			case 8:
				// Windows are in milliseconds: 10 s, 60 s and 300 s for types 8, 9 and 10.
				computeSmoothedSpeeds(trackIndex, 10 * 1000);
				for (int i = 0; i < track.tracks.get(trackIndex).points.size(); i++)
				{
					if (i == 0)
					{
						xRange.first = smoothedValues.get(i);
						xRange.second = smoothedValues.get(i);
					}
					if (xRange.first < smoothedValues.get(i))
						xRange.first = smoothedValues.get(i);
					if (xRange.second > smoothedValues.get(i))
						xRange.second = smoothedValues.get(i);
				}
				yRange = new DoublePair(1.11, -1.11);
				break;
			case 9:
				computeSmoothedSpeeds(trackIndex, 60 * 1000);
				for (int i = 0; i < track.tracks.get(trackIndex).points.size(); i++)
				{
					if (i == 0)
					{
						xRange.first = smoothedValues.get(i);
						xRange.second = smoothedValues.get(i);
					}
					if (xRange.first < smoothedValues.get(i))
						xRange.first = smoothedValues.get(i);
					if (xRange.second > smoothedValues.get(i))
						xRange.second = smoothedValues.get(i);
				}
				yRange = new DoublePair(1.11, -1.11);
				break;
			case 10:
				computeSmoothedSpeeds(trackIndex, 300 * 1000);
				for (int i = 0; i < track.tracks.get(trackIndex).points.size(); i++)
				{
					if (i == 0)
					{
						xRange.first = smoothedValues.get(i);
						xRange.second = smoothedValues.get(i);
					}
					if (xRange.first < smoothedValues.get(i))
						xRange.first = smoothedValues.get(i);
					if (xRange.second > smoothedValues.get(i))
						xRange.second = smoothedValues.get(i);
				}
				yRange = new DoublePair(1.11, -1.11);
				break;
			case 11:
				// Windows of 100, 1000 and 10000 distance units for types 11, 12 and 13, each side
				// walking half.
				computeSlopes(trackIndex, 100);
				for (int i = 0; i < smoothedValues.size(); i++)
				{
					if (i == 0)
					{
						xRange.first = smoothedValues.get(i);
						xRange.second = smoothedValues.get(i);
					}
					if (xRange.first < smoothedValues.get(i))
						xRange.first = smoothedValues.get(i);
					if (xRange.second > smoothedValues.get(i))
						xRange.second = smoothedValues.get(i);
				}
				yRange = new DoublePair(0.7853981633974483, -0.7853981633974483);
				break;
			case 12:
				computeSlopes(trackIndex, 1000);
				for (int i = 0; i < smoothedValues.size(); i++)
				{
					if (i == 0)
					{
						xRange.first = smoothedValues.get(i);
						xRange.second = smoothedValues.get(i);
					}
					if (xRange.first < smoothedValues.get(i))
						xRange.first = smoothedValues.get(i);
					if (xRange.second > smoothedValues.get(i))
						xRange.second = smoothedValues.get(i);
				}
				yRange = new DoublePair(0.7853981633974483, -0.7853981633974483);
				break;
			case 13:
				computeSlopes(trackIndex, 10000);
				for (int i = 0; i < smoothedValues.size(); i++)
				{
					if (i == 0)
					{
						xRange.first = smoothedValues.get(i);
						xRange.second = smoothedValues.get(i);
					}
					if (xRange.first < smoothedValues.get(i))
						xRange.first = smoothedValues.get(i);
					if (xRange.second > smoothedValues.get(i))
						xRange.second = smoothedValues.get(i);
				}
				yRange = new DoublePair(0.7853981633974483, -0.7853981633974483);
				break;
			case 14:
				// Fixed range, independent of the track's data.
				xRange.first = 100.0;
				xRange.second = 1.0;
				yRange = new DoublePair(1.11, -1.11);
				break;
			}
		}
		// Speeds from 2.0 to 8.5 give 6.5; a flat range such as a constant altitude gives 0,
		// replaced by 1.
		xScale = xRange.first - xRange.second;
		if (xScale == 0.0)
			xScale = 1.0;
		yScale = yRange.first - yRange.second;
		if (yScale == 0.0)
			yScale = 1.0;
		// startTime 1000 and endTime 61000 give 60000; equal times give 1.
		divisor = (int)(track.tracks.get(trackIndex).endTime - track.tracks.get(trackIndex).startTime);
		if (divisor == 0)
			divisor = 1;
	}

}
