package com.cyratix.superdem;

import android.graphics.PointF;

/**
 * PointFPair は、PointFのペアを表す構造体です。
 */
final class PointFPair {
	/** 最初のPointF */
	public PointF first;

	/** 二番目のPointF */
	public PointF second;

	/***
	 * コンストラクター
	 * @param first 最初のPointF
	 * @param second 二番目のPointF
	 */
	public PointFPair(PointF first, PointF second) {
		// Keeps the given PointF objects themselves, so later changes to them show through.
		this.first = first;
		this.second = second;
	}
}
