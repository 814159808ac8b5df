/*
 * Records segments drawn from a shared pen position into two lists, primary and secondary, and
 * finds where a primary segment first touches a secondary one. moveTo and jumpTo only move the
 * pen. The lineTo methods add a segment from the pen to the new point and then move the pen there,
 * so segments chain until a move intervenes.
 */
package com.cyratix.superdem;

import android.graphics.PointF;

import java.util.ArrayList;

public class StrokePath {
	ArrayList<PointFPair> primarySegments = new ArrayList<PointFPair>();
	ArrayList<PointFPair> secondarySegments = new ArrayList<PointFPair>();
	PointF current = new PointF(0f, 0f);

	private static float cross(PointF a, PointF b, PointF c) {
		// The sign tells which side of line ab point c lies on, and zero means the three points
		// are collinear.
		return ((b.x - a.x) * (c.y - b.y)) - ((b.y - a.y) * (c.x - b.x));
	}

	public static FileNames.PointResult findFirstIntersection(
			ArrayList<PointFPair> primary, ArrayList<PointFPair> secondary) {
		// Primary segments are tried in order, so the result is the start point of the first
		// secondary segment touched by the earliest primary one, not the exact crossing point.
		for (PointFPair primarySegment : primary) { // Iterate primary segments
			for (PointFPair secondarySegment : secondary) { // Iterate secondary segments
				if (segmentsIntersect(primarySegment, secondarySegment)) {
					return new FileNames.PointResult(true, new PointF(secondarySegment.first.x,
							secondarySegment.first.y)); // Return start of the intersecting secondary segment
				}
			}
		}
		return new FileNames.PointResult(false, new PointF(0f, 0f)); // Return false and
																		// (0, 0)
																		// if no
																		// intersection
																		// is
																		// found
	}

	// Checks if two line segments intersect
	public static boolean segmentsIntersect(PointFPair seg1, PointFPair seg2) {
		float d1 = cross(seg1.first, seg1.second, seg2.first);
		float d2 = cross(seg1.first, seg1.second, seg2.second);
		float d3 = cross(seg2.first, seg2.second, seg1.first);
		float d4 = cross(seg2.first, seg2.second, seg1.second);

		// Check if the segments intersect
		if (((d1 < 0 && d2 > 0) || (d1 > 0 && d2 < 0))
				&& ((d3 < 0 && d4 > 0) || (d3 > 0 && d4 < 0))) {
			return true;
		}

		// Handle special cases where endpoints are collinear
		return (d1 == 0 && isOnSegment(seg1.first, seg1.second, seg2.first))
				|| (d2 == 0 && isOnSegment(seg1.first, seg1.second, seg2.second))
				|| (d3 == 0 && isOnSegment(seg2.first, seg2.second, seg1.first))
				|| (d4 == 0 && isOnSegment(seg2.first, seg2.second, seg1.second));
	}

	// Checks if a point c lies on segment ab (assuming collinearity)
	private static boolean isOnSegment(PointF a, PointF b, PointF c) {
		// A bounding-box test, which is exact only because callers reach it with a zero cross
		// product.
		return c.x >= Math.min(a.x, b.x) && c.x <= Math.max(a.x, b.x)
				&& c.y >= Math.min(a.y, b.y) && c.y <= Math.max(a.y, b.y);
	}

	FileNames.PointResult findIntersection() {
		return findFirstIntersection(primarySegments, secondarySegments);
	}

	void lineToSecondary(float x, float y) {
		// The segment keeps the current PointF, which is afterwards replaced rather than mutated,
		// so stored segments do not change.
		secondarySegments.add(new PointFPair(current, new PointF(x, y)));
		current = new PointF(x, y);
	}

	void lineToPrimary(float x, float y) {
		primarySegments.add(new PointFPair(current, new PointF(x, y)));
		current = new PointF(x, y);

	}

	void moveTo(float x, float y) {
		current = new PointF(x, y);
	}

	void jumpTo(float x, float y) {
		current = new PointF(x, y);
	}
}
