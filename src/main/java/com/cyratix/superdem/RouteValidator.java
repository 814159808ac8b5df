/*
 * Checks whether the track points lying between a segment's first point and the newest point i
 * stay within a fixed sideways offset of the straight line joining them. startTracking must come
 * first: it fixes the segment start and projection origin and resets the running distance and
 * speed. Each isSegmentValid call adds the step from i-1 to i, so skipping or repeating an index
 * misstates the distance. After stopTracking, every check with i above 0 fails.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

public class RouteValidator {
	// ルート検証関連
	final double minLength = 1.0;			// 種別3の許容距離
	final double maxLength = 2.0;			// 種別0の許容距離
	final double speedLimitLow = 5.0;		// 種別1の許容距離
	final double speedLimitHigh = 10.0;	// 種別2の許容距離
	final double speedFactor = 0.5;		// 速度差の許容係数
	/**
	 * When both the segment speed and a step speed are below this value, no speed change can fail
	 * a point.
	 */
	final double speedThreshold = 0.6;		// 速度判定の下限

	int index = 0;						// 区間の先頭インデックス
	double distance = 0.0;			// 区間の移動距離
	double speed = 0;					// 区間の平均速度
	double lastSpeed = 0.0;		// 直前区間の速度
	GeoCalculator projector = new GeoCalculator();	// 座標変換器
	Boolean tracking = false;	// 監視中フラグ

	boolean isSegmentValid(int i, ArrayList<TrackPoint> pv, int routeNO) {
		// 1点しかない場合は必ず有効
		if(i <= 0) return true;
		if(!tracking) return false;

		int previousIndex = i-1;

		// 直前点と来たての点のENU座標化
		FileNames.DoubleTriple previous = projector.geodeticToEnu(pv.get(previousIndex).latitude, pv.get(previousIndex).longitude, 0.0);
		FileNames.DoubleTriple current = projector.geodeticToEnu(pv.get(i).latitude, pv.get(i).longitude, 0.0);
		// 来たての点の方向に対する法線
		FileNames.LatLon nab = normalA(i, current.first, current.third);
		FileNames.LatLon nbb = normalB(i, current.first, current.third);
		// 点と点を繋ぐ線の距離を追加
		double routeDistance = Math.hypot(current.first-previous.first, current.third-previous.third);
		distance = distance+routeDistance;
		// 経過時間（ミリ秒）の算出
		double elapse = pv.get(i).time-pv.get(index).time;
		// 速度計算
		if(elapse != 0.0) {
			double elapseSec = elapse/1000;
			// Example: 30 m accumulated over 15000 ms gives 2 m/s; with zero elapsed time, the
			// speed from earlier calls or from startTracking is kept.
			speed = distance/elapseSec;
		}

		// 直前の有効点から来たての点までの間に点があるか
		FileNames.DoubleTriple prev = new FileNames.DoubleTriple(0.0, 0.0, 0.0);
		if((index+1) < i) {
			// 点がある場合、全点を検証
			for(int p = (index+1);p < i;p++) {
				FileNames.DoubleTriple checkEnu = projector.geodeticToEnu(pv.get(p).latitude, pv.get(p).longitude, 0.0);
				// tna is point p's signed perpendicular offset from the line and tnb is its
				// negation, so each branch below fails p when the absolute offset exceeds the
				// type's limit; for example, with point i at (10, 0), nab is (0, 1) and p at (5,
				// 1.5) gives 1.5, which fails type 3 but passes type 0.
				double tna = nab.lat*checkEnu.first+nab.lon*checkEnu.third;
				double tnb = nbb.lat*checkEnu.first+nbb.lon*checkEnu.third;
				// 種別ごとの許容距離を超えている場合、早期リターン
				if(routeNO == 3) {
					if(tna >= 0.0) {
						if(tna > minLength) return false;
					} else if(tnb >= 0.0 && tnb > minLength) {
						return false;
					}
				} else if(routeNO == 0) {
					if(tna >= 0.0) {
						if(tna > maxLength) return false;
					} else if(tnb >= 0.0 && tnb > maxLength) {
						return false;
					}
				} else if(routeNO == 1) {
					if(tna >= 0.0) {
						if(tna > speedLimitLow) return false;
					} else if(tnb >= 0.0 && tnb > speedLimitLow) {
						return false;
					}
				} else if(routeNO == 2) {
					if(tna >= 0.0) {
						if(tna > speedLimitHigh) return false;
					} else if(tnb >= 0.0 && tnb > speedLimitHigh) {
						return false;
					}
				}

				// 種別0・3では速度の急変もチェックする
				if((routeNO == 0 || routeNO == 3) && elapse != 0.0) {
					// 前の中間点からこの点への距離
					double stepDistance = Math.hypot(checkEnu.first-prev.first, checkEnu.third-prev.third);
					long requiredMillis = pv.get(p).time-pv.get(p-1).time;
					if(requiredMillis != 0) {
						double requiredSec = requiredMillis/1000.0;
						double stepSpeed = stepDistance/requiredSec;
						// prev starts at the segment start, and the step is timed from p-1 to p.
						// Example: speed 2, step 3 m in 1 s gives 3, and 3-2 >= 2*0.5, so the
						// point fails.
						if((speed >= speedThreshold || stepSpeed >= speedThreshold) &&
							Math.abs(stepSpeed-speed) >= speed*speedFactor) {
							return false;
						}
					}
				}
				// prev advances to each checked point so that the next step is measured from it;
				// route types other than 0 to 3 reach here with no check and always pass.
				prev = checkEnu;
			}
		}

		// すべて範囲内で成功
		return true;
	}

	FileNames.LatLon normalA(@SuppressWarnings("unused") int i, double indexEast, double indexNorth) {
		double indexLength = Math.sqrt(indexEast*indexEast+indexNorth*indexNorth);
		return new FileNames.LatLon(-indexNorth/indexLength, indexEast/indexLength);
	}

	FileNames.LatLon normalB(@SuppressWarnings("unused") int i, double indexEast, double indexNorth) {
		double indexLength = Math.sqrt(indexEast*indexEast+indexNorth*indexNorth);
		return new FileNames.LatLon(indexNorth/indexLength, -indexEast/indexLength);
	}

	int getIndex() {
		return index;
	}

	void startTracking(int segFirstIndex, ArrayList<TrackPoint> pv) {
		// The reference set next makes this point the zero of every later projection until
		// tracking restarts.
		index = segFirstIndex;
		// 座標系の基準点の設定
		projector.setReference(pv.get(segFirstIndex).latitude, pv.get(segFirstIndex).longitude, 0.0);
		// 相対速度の初期化
		speed = 0;
		distance = 0.0;
		if(segFirstIndex > 0) {
			// 直前のセグメントから続き
			speed = lastSpeed;
		}
		tracking = true;
	}

	void stopTracking() {
		tracking = false;
	}
}
