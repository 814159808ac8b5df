/*
 * Smooths compass headings by averaging the unit vectors of the last windowSize samples rather
 * than the raw angles, so the average works across north. For example, 350° and 10° average to 0°,
 * not 180°. Running sums of cos and sin are kept so that each new sample costs constant time.
 * getAverage returns 0 until isReady turns true, when the first full window is reached.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * Class HeadingAverager は、向きセンサーの入力を平均化します（なだらかに角度を変えるため)
 */
class HeadingAverager {
	/**
	 * Always equal to the sum of the samples still in the lists; the oldest sample's value is
	 * subtracted when it is dropped.
	 */
	private float sumCos = 0f;
	private float sumSin = 0f;
	private ArrayList<Float> cosSamples = new ArrayList<Float>();
	private ArrayList<Float> sinSamples = new ArrayList<Float>();

	public int count = 0;
	public int windowSize = 30;

	private float average = 0f;
	private boolean ready = false;

	/***
	 * 角度のサンプルを追加する
	 * @param azimuthAngle 角度（真北から時計回り）
	 */
	void addSample(float azimuthAngle) {
		float azimuthRad = (float)(azimuthAngle * Math.PI / 180.0);
		float cosx = (float)Math.cos(azimuthRad);
		float siny = (float)Math.sin(azimuthRad);
		sumCos += cosx;
		sumSin += siny;
		cosSamples.add(cosx);
		sinSamples.add(siny);

		count = cosSamples.size();
		// Once the window is full, each new sample yields an average and then drops the oldest
		// sample. The lists therefore hold windowSize − 1 samples between calls.
		if (this.windowSize == count) {
			// 平均
			float cosAvr = sumCos / count;
			float sinAvr = sumSin / count;
			
			// sin と cos の平均から角度(度)を求める (-180 ... 180)
			double diagDeg = 180.0 * Math.atan2(sinAvr, cosAvr) / Math.PI;

			// 負なら 180 ... 360 の範囲に変換
			double angle = diagDeg < 0 ? 360 + diagDeg : diagDeg;

			ready = true;
			average = (float)angle;

			// 古いサンプルを削除する
			sumCos -= cosSamples.get(0);
			sumSin -= sinSamples.get(0);
			cosSamples.remove(0);
			sinSamples.remove(0);
		}
	}

	/***
	 * 平均化された角度を取得する
	 * @return 平均化された角度を取得する
	 */
	public float getAverage() {
		return average;
	}

	/***
	 * 平均値が算出済みか
	 * @return 平均値が算出済みならtrue
	 */
	public boolean isReady() {
		return ready;
	}
}
