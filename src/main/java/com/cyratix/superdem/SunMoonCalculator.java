/*
 * Computes where the moon and sun stand in an observer's sky and how many days have passed since
 * the last new moon. For a sky position, the date is turned into a modified Julian day number plus
 * a day fraction, giving a sidereal angle and the series-based ecliptic coordinates of the body.
 * eclipticToEquatorial turns those into declination and right ascension, from which the hour angle
 * gives altitude and azimuth in degrees. Refraction is added only when options.heightScale is at
 * least 1. The phase search uses a second path: julianDay and deltaTCenturies feed
 * lunarEclipticPosition and sunEclipticPosition in a loop that steps the date back to the moment
 * the two longitudes coincide.
 */
package com.cyratix.superdem;

import com.cyratix.superdem.FileNames.LatLon;
import com.cyratix.superdem.FileNames.ValueTriple;

public class SunMoonCalculator {
	/**
	 * k is the refraction scale in degrees, about 1/60, so one arcminute.
	 */
	double pi = Math.PI, k = 0.0167;
	/**
	 * Code divides by radDeg to turn degrees into radians and multiplies by it to turn radians
	 * back into degrees; degRad is used only inside the series methods.
	 */
	double radDeg = 180/pi, degRad = pi/180.0;
	/**
	 * Only heightScale is read from this object, and only to decide whether refraction is added to
	 * altitudes.
	 */
	GeoCalculator options = new GeoCalculator();

	/**
	 * Takes observer latitude and longitude in degrees and a calendar date and time, and returns
	 * azimuth in the first LatLon slot and altitude in the second, both in degrees. Altitude
	 * includes refraction when enabled and always includes lunar parallax.
	 */
	LatLon moonHorizontalPosition(double lat, double lon, int year, int month, int day,  int hour, int min, int sec) {  // Moon position as azimuth/altitude in degrees
		// Day number plus the day fraction, so 18:00:00 adds 0.75.
		double julianDay = dateToDayNumber(year,  month,  day) + (double) hour/24.0 + (double) min/1440.0 + (double) sec/86400.0;
		// Sidereal angle in revolutions, growing 1.002737909 turns per day counted from day number
		// 40000, shifted east by longitude/360.
		double s = 0.671262 + lon/360.0 + 1.002737909*(julianDay-40000.0);
		// Keeps only the fractional turn and turns it into radians.
		s = 2.0*pi*(s-(int) s);    //Sidereal time
		// The third argument of eclipticToEquatorial is the obliquity in degrees, not a day count.
		LatLon equatorialPos = eclipticToEquatorial(moonLongitude(julianDay), moonLatitude(julianDay), obliquity(julianDay));
		double declination = equatorialPos.lat;
		// Right ascension is changed to hours here and multiplied by 15 again below, so the hour
		// angle is still computed from degrees.
		double rightAscension = equatorialPos.lon/15.0;
		double sinLat = Math.sin(lat/radDeg), cosLat = Math.cos(lat/radDeg);
		// Hour angle in radians: the local sidereal angle minus the right ascension.
		double declKulma = declination/radDeg, tuntikulma = s - rightAscension*15/radDeg;  // Hour angle
		double sinDecl = Math.sin(declKulma), cosDecl = Math.cos(declKulma), sinTudio = Math.sin(tuntikulma), cosTudio = Math.cos(tuntikulma);
		// Altitude in radians, from the sine of the altitude built from declination, latitude and
		// hour angle.
		double h = Math.asin(sinDecl*sinLat + cosDecl*cosLat*cosTudio) ;
		// tT over tN is the tangent of the azimuth measured from the south; the signs of both
		// decide the quadrant.
		double tT = sinTudio*cosDecl, tN = cosDecl*sinLat*cosTudio-sinDecl*cosLat;
		double atsimuutti; // Azimuth angle
		// Maps atan's range of -90..90 degrees onto 0..2π: a negative denominator adds π, a
		// positive denominator with a non-positive numerator adds 2π, and a zero denominator gives
		// 0.
		if (tN < 0.0) atsimuutti = Math.atan(tT/tN) + pi;
		else if (tN > 0.0 && tT <= 0.0) atsimuutti = Math.atan(tT/tN) + 2.0*pi;
		else  atsimuutti= (tN != 0.0) ? Math.atan(tT/tN) : 0.0 ;
		// An exact zero altitude is nudged to 0.00001 rad before the refraction step.
		double altitude = (h == 0.0) ? 0.00001 : h;
		altitude *= radDeg;
		// For an altitude of 10°, 8.6/14.4 = 0.597, tan(10.597°) = 0.187, so refraction adds
		// 0.0167/0.187 ≈ 0.089°.
		double tanA = Math.tan( (altitude + 8.6/(4.4+altitude))/radDeg);
		if (options.heightScale>=1 && tanA != 0.0) altitude += k/tanA;  // Refraction
		// Subtracts asin(sin(parallax)·sin(zenith distance)), so at the horizon the whole lunar
		// parallax, about 0.95°, comes off and at the zenith nothing does.
		altitude -= radDeg*Math.asin(Math.sin(moonParallax(julianDay)/radDeg)*Math.sin((90.0-altitude)/radDeg));  // Parallax
		atsimuutti *= radDeg;
		// Turns the south-based angle into one measured from north; values above 360 are wrapped
		// back once.
		atsimuutti += 180.0;
		if (atsimuutti > 360.0) atsimuutti -= 360.0;
		return new LatLon(atsimuutti, altitude);
	}
	
	/**
	 * Same steps as moonHorizontalPosition, but the sun's ecliptic latitude is taken as zero and
	 * no parallax is subtracted.
	 */
	LatLon sunHorizontalPosition(double lat, double lon, int year, int month, int day,  int hour, int min, int sec) {
		// Sun position as azimuth/altitude in degrees
		double julianDay = dateToDayNumber(year,  month,  day) + (double) hour/24.0 + (double) min/1440.0 + (double) sec/86400.0;
		double s = 0.671262 + lon/360.0 + 1.002737909*(julianDay-40000.0);
		s = 2.0*pi*(s-(int) s );  //Sidereal time
		LatLon equatorialPos = eclipticToEquatorial(sunLongitude(julianDay), 0.0, obliquity(julianDay));
		double declination = equatorialPos.lat;
		double rightAscension = equatorialPos.lon/15.0;
		double sinLat = Math.sin(lat/radDeg), cosLat = Math.cos(lat/radDeg);
		double declKulma = declination/radDeg, tuntikulma = s - rightAscension*15/radDeg;
		double sinDecl = Math.sin(declKulma), cosDecl = Math.cos(declKulma), sinTudio = Math.sin(tuntikulma), cosTudio = Math.cos(tuntikulma);
		double h = Math.asin(sinDecl*sinLat + cosDecl*cosLat*cosTudio) ;
		double tT = sinTudio*cosDecl, tN = cosDecl*sinLat*cosTudio-sinDecl*cosLat;
		double atsimuutti; // Azimuth angle
		if (tN < 0.0) atsimuutti = Math.atan(tT/tN) + pi;
		else if (tN > 0.0 && tT <= 0.0) atsimuutti = Math.atan(tT/tN) + 2.0*pi;
		else atsimuutti = (tN != 0.0) ? Math.atan(tT/tN) : 0.0 ;
		double altitude = (h == 0.0) ? 0.00001 : h;
		altitude *= radDeg;
		double tanA = Math.tan((altitude + 8.6/(4.4+altitude))/radDeg);
		// Refraction is the last altitude correction for the sun.
		if (options.heightScale>=1 && tanA != 0.0) altitude += k/tanA;  // Refraction
		atsimuutti *= radDeg;
		atsimuutti += 180.0;
		if (atsimuutti > 360.0) atsimuutti -= 360.0;
		return new LatLon(atsimuutti, altitude);
	}
	
	/**
	 * Lunar ecliptic latitude in degrees as a sum of cosine terms, with P a modified Julian day
	 * number.
	 */
	double moonLatitude( double P) {  //lunar latitude
		// Julian centuries from day 51544.5, plus a small fixed offset; e.g. P = 58849.5 gives c ≈
		// 0.2.
		double c = (P - 51544.5 + 0.00074074)/36525.0;
		double tulos = 5.1281*Math.cos((483202.0190*c+3.273)*degRad) + 0.2806*Math.cos((960400.89*c+138.24)*degRad) + 0.2777*Math.cos((6003.15*c+48.31)*degRad);
		tulos += 0.1733*Math.cos((407332.2*c+52.43)*degRad) + 0.0554*Math.cos((896537.4*c+104.0)*degRad) + 0.0463*Math.cos((69866.7*c+82.5)*degRad);
		tulos += 0.0326*Math.cos((1373736.2*c+239.0)*degRad) + 0.0172*Math.cos((1437599.8*c+273.2)*degRad) + 0.0093*Math.cos((884531.0*c+187.0)*degRad);
		tulos += 0.0088*Math.cos((471196.0*c+87.0)*degRad) + 0.0082*Math.cos((371333.0*c+55.0)*degRad) + 0.0043*Math.cos((547066.0*c+217.0)*degRad);
		tulos += 0.0042*Math.cos((1850935.0*c+14.0)*degRad) + 0.0034*Math.cos((443331.0*c+230.0)*degRad) + 0.0025*Math.cos((860538.0*c+106.0)*degRad);
		tulos += 0.0022*Math.cos((481268.0*c+308.0)*degRad) + 0.0022*Math.cos((1337737.0*c+241.0)*degRad) + 0.0021*Math.cos((105866.0*c+80.0)*degRad);
		tulos += 0.0019*Math.cos((924402.0*c+141.0)*degRad) + 0.0018*Math.cos((820668.0*c+153.0)*degRad) + 0.0018*Math.cos((519201.0*c+181.0)*degRad);
		tulos += 0.0018*Math.cos((1449606.0*c+10.0)*degRad) + 0.0015*Math.cos((42002.0*c+46.0)*degRad) + 0.0015*Math.cos((928469.0*c+121.0)*degRad);
		tulos += 0.0015*Math.cos((996400.0*c+316.0)*degRad) + 0.0014*Math.cos((29996.0*c+129.0)*degRad) + 0.0013*Math.cos((447203.0*c+6.0)*degRad);
		tulos += 0.0013*Math.cos((37935.0*c+65.0)*degRad) + 0.0011*Math.cos((1914799.0*c+48.0)*degRad) + 0.0010*Math.cos((1297866.0*c+288.0)*degRad);
		tulos += 0.0009*Math.cos((1787072.0*c+340.0)*degRad) + 0.0008*Math.cos((972407.0*c+235.0)*degRad) + 0.0007*Math.cos((1309873.0*c+205.0)*degRad);
		tulos += 0.0006*Math.cos((559072.0*c+134.0)*degRad) + 0.0006*Math.cos((1361730.0*c+322.0)*degRad) + 0.0005*Math.cos((848532.0*c+190.0)*degRad);
		tulos += 0.0005*Math.cos((419339.0*c+149.0)*degRad) + 0.0005*Math.cos((948395.0*c+222.0)*degRad) + 0.0004*Math.cos((2328134.0*c+149.0)*degRad);
		tulos += 0.0004*Math.cos((1024264.0*c+352.0)*degRad);
		return tulos;
	}

	/**
	 * Obliquity of the ecliptic in degrees: a slow linear drift plus one small periodic term.
	 */
	double obliquity(double P) {
		double c = (P - 51544.5 + 0.00074074)/36525.0;
		return 23.4393 - 0.0130*c + 0.0026*Math.cos((1934.0*c+235.0)*degRad);
	}

	/**
	 * Lunar ecliptic longitude in degrees: mean longitude growing 481267.8811° per century plus
	 * periodic terms, then folded into the 0..360 range.
	 */
	double moonLongitude( double P) {  //lunar longitude
		double c = (P - 51544.5 + 0.00074074)/36525.0;
		double tulos = 218.3166 + 481267.8811*c - 0.0015*c*c + 6.2888*Math.cos((477198.868*c+44.963)*degRad) + 1.2740*Math.cos((413335.35*c+10.74)*degRad);
		tulos += 0.6583*Math.cos((890534.22*c+145.7)*degRad) + 0.2136*Math.cos((954397.74*c+179.93)*degRad) + 0.1851*Math.cos((35999.05*c+87.53)*degRad);
		tulos += 0.1144*Math.cos((966404.0*c+276.5)*degRad) + 0.0588*Math.cos((63863.5*c+124.2)*degRad) + 0.0571*Math.cos((377336.3*c+13.2)*degRad);
		tulos += 0.0533*Math.cos((1367733.1*c+280.7)*degRad) + 0.0458*Math.cos((854535.2*c+148.2)*degRad) + 0.0409*Math.cos((441199.8*c+47.4)*degRad);
		tulos += 0.0347*Math.cos((445267.1*c+27.9)*degRad) + 0.0304*Math.cos((513197.9*c+222.5)*degRad) + 0.0154*Math.cos((75870.0*c+41.0)*degRad);
		tulos += 0.0125*Math.cos((1443603.0*c+52.0)*degRad) + 0.0110*Math.cos((489205.0*c+142.0)*degRad) + 0.0107*Math.cos((1303870.0*c+246.0)*degRad);
		tulos += 0.0100*Math.cos((1431597.0*c+315.0)*degRad) + 0.0085*Math.cos((826671.0*c+111.0)*degRad) + 0.0079*Math.cos((449334.0*c+188.0)*degRad);
		tulos += 0.0068*Math.cos((926533.0*c+323.0)*degRad) + 0.0052*Math.cos((31932.0*c+107.0)*degRad) + 0.0050*Math.cos((481266.0*c+205.0)*degRad);
		tulos += 0.0040*Math.cos((1331734.0*c+283.0)*degRad) + 0.0040*Math.cos((1844932.0*c+56.0)*degRad) + 0.0040*Math.cos((133.0*c+29.0)*degRad);
		tulos += 0.0038*Math.cos((1781068.0*c+21.0)*degRad) + 0.0037*Math.cos((541062.0*c+259.0)*degRad) + 0.0028*Math.cos((1934.0*c+145.0)*degRad);
		tulos += 0.0027*Math.cos((918399.0*c+182.0)*degRad) + 0.0026*Math.cos((1379739.0*c+17.0)*degRad) + 0.0024*Math.cos((99863.0*c+122.0)*degRad);
		tulos += 0.0023*Math.cos((922466.0*c+163.0)*degRad) + 0.0022*Math.cos((818536.0*c+151.0)*degRad) + 0.0021*Math.cos((990397.0*c+357.0)*degRad);
		tulos += 0.0021*Math.cos((71998.0*c+85.0)*degRad) + 0.0021*Math.cos((341337.0*c+16.0)*degRad) + 0.0018*Math.cos((401329.0*c+274.0)*degRad);
		tulos += 0.0016*Math.cos((1856938.0*c+152.0)*degRad) + 0.0012*Math.cos((1267871.0*c+249.0)*degRad) + 0.0011*Math.cos((1920802.0*c+186.0)*degRad);
		tulos += 0.0009*Math.cos((858602.0*c+129.0)*degRad) + 0.0008*Math.cos((1403732.0*c+98.0)*degRad) + 0.0007*Math.cos((790672.0*c+114.0)*degRad);
		tulos += 0.0007*Math.cos((405201.0*c+50.0)*degRad) + 0.0007*Math.cos((485333.0*c+186.0)*degRad) + 0.0007*Math.cos((27864.0*c+127.0)*degRad);
		tulos += 0.0006*Math.cos((111869.0*c+38.0)*degRad) + 0.0006*Math.cos((2258267.0*c+156.0)*degRad) + 0.0005*Math.cos((1908795.0*c+90.0)*degRad);
		tulos += 0.0005*Math.cos((1745069.0*c+24.0)*degRad) + 0.0005*Math.cos((509131.0*c+242.0)*degRad) + 0.0004*Math.cos((39871.0*c+223.0)*degRad);
		tulos += 0.0004*Math.cos((12006.0*c+187.0)*degRad);
		// Removes whole turns using integer division, e.g. 725.3 gives (int)725/360 = 2, so 725.3
		// − 720 = 5.3; a negative sum gets one turn added.
		if (tulos > 360.0) tulos -= 360*((int) tulos/360);
		else if (tulos < 0.0) tulos += 360.0;
		return tulos;
	}

	double sunLongitude( double P) {  // Sun longitude
		// Unlike the other series, c here counts years of 365.25 days, so the mean longitude
		// advances about 360.00769° per unit of c.
		double c = (P - 51544.5 + 0.00074074)/365.25;
		double tulos = 280.4603 + 360.00769*c+ (1.9146 - 0.00005*c)*Math.sin((357.538 + 359.991*c)*degRad) + 0.0200*Math.sin((355.05+719.981*c)*degRad) + 0.0048*Math.sin((234.95+19.341*c)*degRad);
		tulos += 0.0020*Math.sin((247.1+329.64*c)*degRad) + 0.0018*Math.sin((297.8+4452.67*c)*degRad) + 0.0018*Math.sin((251.3+0.20*c)*degRad);
		tulos += 0.0015*Math.sin((343.2+450.37*c)*degRad) + 0.0013*Math.sin((81.4+225.18*c)*degRad) + 0.0008*Math.sin((132.5+659.29*c)*degRad);
		tulos += 0.0007*Math.sin((153.3+90.38*c)*degRad) + 0.0007*Math.sin((206.8+30.35*c)*degRad) + 0.0006*Math.sin((29.8+337.18*c)*degRad);
		tulos += 0.0005*Math.sin((207.4+1.50*c)*degRad) + 0.0005*Math.sin((291.2+22.81*c)*degRad) + 0.0004*Math.sin((234.9+315.56*c)*degRad);
		tulos += 0.0004*Math.sin((157.3+299.30*c)*degRad) + 0.0004*Math.sin((21.1+720.02*c)*degRad) + 0.0003*Math.sin((352.5+1079.97*c)*degRad);
		tulos += 0.0003*Math.sin((329.7+44.43*c)*degRad);
		// Same whole-turn folding as in moonLongitude.
		if (tulos>360.0) tulos-= 360*((int) tulos/360);
		else if (tulos<0.0) tulos+=360.0;
		return tulos;
	}

	/**
	 * Lunar horizontal parallax in degrees, about 0.95 plus periodic terms; moonHorizontalPosition
	 * subtracts it from altitude.
	 */
	double moonParallax(double P) {
		double c = (P - 51544.5 + 0.00074074)/36525.0;
		double tulos = 0.950725 + 0.05182*Math.cos((134.963+477198.868*c)*degRad) + 0.00953*Math.cos((100.74+413335.35*c)*degRad) + 0.007842*Math.cos((235.7+890534.22*c)*degRad);
		tulos += 0.002824*Math.cos((269.93+954397.74*c)*degRad) + 0.000858*Math.cos((10.7+1367733.1*c)*degRad) + 0.000531*Math.cos((238.2+854535.2*c)*degRad);
		tulos += 0.000400*Math.cos((103.2+377336.3*c)*degRad) + 0.000319*Math.cos((137.4+441199.8*c)*degRad) + 0.000271*Math.cos((118.0+445267.0*c)*degRad);
		tulos += 0.000263*Math.cos((312.0+513198.0*c)*degRad) + 0.000197*Math.cos((232.0+489205.0*c)*degRad) + 0.000173*Math.cos((45.0+1431597.0*c)*degRad);
		tulos += 0.000167*Math.cos((336.0+1303870.0*c)*degRad) + 0.000111*Math.cos((178.0+35999.0*c)*degRad) + 0.000103*Math.cos((201.0+826671.0*c)*degRad);
		return tulos;
	}

	double dateToDayNumber(int ye, int mo, int p) {  // Modified Julian day number of the date
		// January and February count as months 13 and 14 of the previous year, so a leap day falls
		// at the end of the counted year.
		if (mo<3) { ye--; mo+=12; }
		// For 2000-01-01: ye = 1999, mo = 13, giving 730134 + 4 − 19 + 336 + 1 − 678912 = 51544.
		return (int) (365.25*ye) + ye/400 - ye/100 + (int) (30.59*(mo-2)) + p -678912;
	}

	 /**
	  * Returns Julian centuries from the Julian date 2451545.0, plus the clock time converted from
	  * hours to centuries.
	  */
	 double deltaTCenturies(double julianDayNumber, int year, int hour, int min, int sec) {  // Julian centuries, for moon/sun calculation purposes
		double f = hour + min/60.0;
		int year2k = (year -1990);
		// 876600 is the number of hours in 36525 days. The seconds part gains 58 plus 0.8 s per
		// year after 1990, e.g. 82 s for 2020.
		return (julianDayNumber - 2451545.0)/36525.0 + (f + (sec + 58.0 + 0.8*year2k )/3600.0)/876600.0;
	}


	/**
	 * Returns the Julian date at 0h of a calendar date; findMoonPhaseDay uses it together with
	 * deltaTCenturies.
	 */
	double julianDay(int year, int month, int day) { // Date in Julian days
		int A, B, Y, M;
		if (month > 2) {
			Y = year;
			M = month;
		} else {
			Y = year-1;
			M = month+12;
		}
		A = Y/100;
		// B is the calendar correction taken from the century count A.
		B = 2 - A + A/4;
		// The truncation of 365.25·Y is shifted by 0.75 for years of 0 and below, so the day count
		// stays consistent when the product is negative.
		int horipituus = year>0 ? (int) (365.25*Y) : (int) (365.25*Y - 0.75);
		// For 2000-01-01: Y = 1999, M = 13, A = 19 and B = -13, giving 1720994.5 + 730134 + 428 +
		// 1 - 13 = 2451544.5, which is 0h of that day.
		return 1720994.5 + horipituus + (int) (30.6001*(M+1)) + day + B;
	}


	/**
	 * Steps a date guess back to the moment when the lunar and solar longitudes match, and returns
	 * the days between that moment and the given day plus one half. hour, min and sec do not enter
	 * the result.
	 */
	double findMoonPhaseDay(int year, int month, int day, int hour, int min, int sec, double lon, boolean stolon) {
		// Days since newmoon
		double dtfactor;
		double dt = 1, julday = day;
		// With stolon, the zone offset is longitude in hours cut to a whole number, e.g. 25° gives
		// 1.66, so 1; otherwise it is 9.
		int tz =  stolon ?  (int) (lon*12.0/180.0) : +9;
		int counter = 0;
		// Stops when the elongation is within 0.05° or after 10 passes.
		while (Math.abs(dt) > 0.05 && counter< 10) {
			// julday − day carries the day shift found so far, and −tz as the hour moves local
			// midnight to the reference time.
			double jdcent = deltaTCenturies(julianDay(year, month, day) + (julday - day), year, -tz, 0, 0);
			ValueTriple luna = lunarEclipticPosition(jdcent);
			// Removes whole turns from the unbounded lunar longitude; the same is done for the sun
			// below.
			double moonRa =  luna.second, moonRaMin = (int) (moonRa/360.0)*360.0;
			LatLon aurinko = sunEclipticPosition(jdcent);
			double sunRa =  aurinko.lon, sunRaMin = (int) (sunRa/360.0)*360.0;
			// Elongation of the moon from the sun, in degrees
			dt = (moonRa - moonRaMin) - (sunRa - sunRaMin);
			// Turns elongation into days at 12.1818° per day, so 90° means about 7.39 days since
			// new moon; a negative elongation is counted as 360 + dt.
			dtfactor = (dt < 0.0 ? 360.0 + dt : dt)/12.1818;
			// After the first pass, a slightly negative elongation means the guess went past new
			// moon. dt = −5 gives 355/12.1818 − 29.5523 ≈ −0.41, so julday moves 0.41 days later
			// instead of a whole month back.
			if ( dt > -11.0 && dt < 0.0 && counter>0) dtfactor -= 29.552282913855095;
			julday -= dtfactor;
			counter ++;
		}
		// Days from the found new moon to the given day, plus half a day.
		double timeoffset = 0.5 + day - julday;
		// A result of 29.9 or more is cut back by 29.8, so 30.1 becomes 0.3.
		return timeoffset >= 29.9 ? timeoffset -= 29.8 : timeoffset;
	}


	/**
	 * Takes jd in Julian centuries from deltaTCenturies and returns latitude, longitude and
	 * parallax, in that order, in degrees. Each angle argument is in degrees and is turned into
	 * radians by /180*pi.
	 */
	ValueTriple lunarEclipticPosition( double jd) {
		// Moon ecliptic latitude, longitude and horizontal parallax in degrees
		double beta = 0.0003*Math.cos((335334*jd+57)/180*pi) + 0.0003*Math.cos((1814936*jd+16)/180*pi) + 0.0003*Math.cos((2264270*jd+115)/180*pi) + 0.0003*Math.cos((1409735*jd+57)/180*pi);
		beta += 0.0003*Math.cos((932536*jd+282)/180*pi) + 0.0004*Math.cos((1024264*jd+352)/180*pi) + 0.0004*Math.cos((2328134*jd+149)/180*pi) + 0.0005*Math.cos((948395*jd+222)/180*pi);
		beta += 0.0005*Math.cos((419339*jd+149)/180*pi) + 0.0005*Math.cos((848532*jd+190)/180*pi) + 0.0006*Math.cos((1361730*jd+322)/180*pi) + 0.0006*Math.cos((559072*jd+134)/180*pi);
		beta += 0.0007*Math.cos((1309873*jd+205)/180*pi) + 0.0008*Math.cos((972407*jd+235)/180*pi) + 0.0009*Math.cos((1787072*jd+340)/180*pi) + 0.0010*Math.cos((1297866*jd+288)/180*pi);
		beta += 0.0011*Math.cos((1914799*jd+48)/180*pi) + 0.0013*Math.cos((37935*jd+65)/180*pi) + 0.0013*Math.cos((447203*jd+6)/180*pi) + 0.0014*Math.cos((29996*jd+129)/180*pi);
		beta += 0.0015*Math.cos((996400*jd+316)/180*pi) + 0.0015*Math.cos((928469*jd+121)/180*pi) + 0.0015*Math.cos((42002*jd+46)/180*pi) + 0.0018*Math.cos((1449606*jd+10)/180*pi);
		beta += 0.0018*Math.cos((519201*jd+181)/180*pi) + 0.0018*Math.cos((820668*jd+153)/180*pi) + 0.0019*Math.cos((924402*jd+141)/180*pi) + 0.0021*Math.cos((105866*jd+80)/180*pi);
		beta += 0.0022*Math.cos((1337737*jd+241)/180*pi) + 0.0022*Math.cos((481268*jd+308)/180*pi) + 0.0025*Math.cos((860538*jd+106)/180*pi) + 0.0034*Math.cos((443331*jd+230)/180*pi);
		beta += 0.0042*Math.cos((1850935*jd+14)/180*pi) + 0.0043*Math.cos((547066*jd+217)/180*pi) + 0.0082*Math.cos((371333*jd+55)/180*pi) + 0.0088*Math.cos((471196*jd+87)/180*pi);
		beta += 0.0093*Math.cos((884531*jd+187)/180*pi) + 0.0172*Math.cos((1437599.8*jd+273.2)/180*pi) + 0.0326*Math.cos((1373736.2*jd+239)/180*pi) + 0.0463*Math.cos((69866.7*jd+82.5)/180*pi);
		beta += 0.0554*Math.cos((896537.4*jd+104)/180*pi) + 0.1733*Math.cos((407332.2*jd+52.43)/180*pi) + 0.2777*Math.cos((6003.15*jd+48.31)/180*pi) + 0.2806*Math.cos((960400.89*jd+138.24)/180*pi);
		beta += 5.1281*Math.cos((483202.019*jd+3.273)/180*pi);

		double L = 0.0003*Math.cos((2322131*jd+191)/180*pi) + 0.0003*Math.cos((4067*jd+70)/180*pi) + 0.0003*Math.cos((549197*jd+220)/180*pi) + 0.0003*Math.cos((1808933*jd+58)/180*pi);
		L += 0.0003*Math.cos((349472*jd+337)/180*pi) + 0.0003*Math.cos((381404*jd+354)/180*pi) + 0.0003*Math.cos((958465*jd+340)/180*pi) + 0.0004*Math.cos((12006*jd+187)/180*pi);
		L += 0.0004*Math.cos((39871*jd+223)/180*pi) + 0.0005*Math.cos((509131*jd+242)/180*pi) + 0.0005*Math.cos((1745069*jd+24)/180*pi) + 0.0005*Math.cos((1908795*jd+90)/180*pi);
		L += 0.0006*Math.cos((2258267*jd+156)/180*pi) + 0.0006*Math.cos((111869*jd+38)/180*pi) + 0.0007*Math.cos((27864*jd+127)/180*pi) + 0.0007*Math.cos((485333*jd+186)/180*pi);
		L += 0.0007*Math.cos((405201*jd+50)/180*pi) + 0.0007*Math.cos((790672*jd+114)/180*pi) + 0.0008*Math.cos((1403732*jd+98)/180*pi) + 0.0009*Math.cos((858602*jd+129)/180*pi);
		L += 0.0011*Math.cos((1920802*jd+186)/180*pi) + 0.0012*Math.cos((1267871*jd+249)/180*pi) + 0.0016*Math.cos((1856938*jd+152)/180*pi) + 0.0018*Math.cos((401329*jd+274)/180*pi);
		L += 0.0021*Math.cos((341337*jd+16)/180*pi) + 0.0021*Math.cos((71998*jd+85)/180*pi) + 0.0021*Math.cos((990397*jd+357)/180*pi) + 0.0022*Math.cos((818536*jd+151)/180*pi);
		L += 0.0023*Math.cos((922466*jd+163)/180*pi) + 0.0024*Math.cos((99863*jd+122)/180*pi) + 0.0026*Math.cos((1379739*jd+17)/180*pi) + 0.0027*Math.cos((918399*jd+182)/180*pi);
		L += 0.0028*Math.cos((1934*jd+145)/180*pi) + 0.0037*Math.cos((541062*jd+259)/180*pi) + 0.0038*Math.cos((1781068*jd+21)/180*pi) + 0.0040*Math.cos((133*jd+29)/180*pi);
		L += 0.0040*Math.cos((1844932*jd+56)/180*pi) + 0.0040*Math.cos((1331734*jd+283)/180*pi) + 0.0050*Math.cos((481266*jd+205)/180*pi) + 0.0052*Math.cos((31932*jd+107)/180*pi);
		L += 0.0068*Math.cos((926533*jd+323)/180*pi) + 0.0079*Math.cos((449334*jd+188)/180*pi) + 0.0085*Math.cos((826671*jd+111)/180*pi) + 0.0100*Math.cos((1431597*jd+315)/180*pi);
		L += 0.0107*Math.cos((1303870*jd+246)/180*pi) + 0.0110*Math.cos((489205*jd+142)/180*pi) + 0.0125*Math.cos((1443603*jd+52)/180*pi) + 0.0154*Math.cos((75870*jd+41)/180*pi);
		L += 0.0304*Math.cos((513197.9*jd+222.5)/180*pi) + 0.0347*Math.cos((445267.1*jd+27.9)/180*pi) + 0.0409*Math.cos((441199.8*jd+47.4)/180*pi) + 0.0458*Math.cos((854535.2*jd+148.2)/180*pi);
		L += 0.0533*Math.cos((1367733.1*jd+280.7)/180*pi) + 0.0571*Math.cos((377336.3*jd+13.2)/180*pi) + 0.0588*Math.cos((63863.5*jd+124.2)/180*pi) + 0.1144*Math.cos((966404*jd+276.5)/180*pi);
		L += 0.1851*Math.cos((35999.05*jd+87.53)/180*pi) + 0.2136*Math.cos((954397.74*jd+179.93)/180*pi) + 0.6583*Math.cos((890534.22*jd+145.7)/180*pi) + 1.2740*Math.cos((413335.35*jd+10.74)/180*pi);
		L += 6.2888*Math.cos((477198.868*jd+44.963)/180*pi);
		// The mean term grows with jd and is not folded into 0..360; findMoonPhaseDay removes the
		// whole turns.
		L = L + 218.3162 + 481267.8809*jd;

		double parallax = 0.000005*Math.cos((405201*jd+140)/180*pi) + 0.000006*Math.cos((99863*jd+212)/180*pi) + 0.000006*Math.cos((485333*jd+276)/180*pi) + 0.000007*Math.cos((1808933*jd+148)/180*pi);
		parallax += 0.000007*Math.cos((2322131*jd+281)/180*pi) + 0.000009*Math.cos((790672*jd+204)/180*pi) + 0.000010*Math.cos((1745069*jd+114)/180*pi) + 0.000011*Math.cos((858602*jd+219)/180*pi);
		parallax += 0.000011*Math.cos((1908795*jd+180)/180*pi) + 0.000012*Math.cos((2258267*jd+246)/180*pi) + 0.000013*Math.cos((401329*jd+4)/180*pi) + 0.000013*Math.cos((341337*jd+106)/180*pi);
		parallax += 0.000013*Math.cos((1403732*jd+188)/180*pi) + 0.000019*Math.cos((1267871*jd+339)/180*pi) + 0.000023*Math.cos((553069*jd+266)/180*pi) + 0.000026*Math.cos((818536*jd+241)/180*pi);
		parallax += 0.000029*Math.cos((990397*jd+87)/180*pi) + 0.000030*Math.cos((75870*jd+131)/180*pi) + 0.000031*Math.cos((922466*jd+253)/180*pi) + 0.000033*Math.cos((541062*jd+349)/180*pi);
		parallax += 0.000034*Math.cos((918399*jd+272)/180*pi) + 0.000041*Math.cos((481266*jd+295)/180*pi) + 0.000063*Math.cos((449334*jd+278)/180*pi) + 0.000064*Math.cos((1331734*jd+13)/180*pi);
		parallax += 0.000073*Math.cos((1781068*jd+111)/180*pi) + 0.000078*Math.cos((1844932*jd+146)/180*pi) + 0.000083*Math.cos((926533*jd+53)/180*pi) + 0.000084*Math.cos((63864*jd+214)/180*pi);
		parallax += 0.000103*Math.cos((826671*jd+201)/180*pi) + 0.000111*Math.cos((35999*jd+178)/180*pi) + 0.000167*Math.cos((1303870*jd+336)/180*pi) + 0.000173*Math.cos((1431597*jd+45)/180*pi);
		parallax += 0.000197*Math.cos((489205*jd+232)/180*pi) + 0.000263*Math.cos((513198*jd+312)/180*pi) + 0.000271*Math.cos((445267*jd+118)/180*pi) + 0.000319*Math.cos((441199.8*jd+137.4)/180*pi);
		parallax += 0.000400*Math.cos((377336.3*jd+103.2)/180*pi) + 0.000531*Math.cos((854535.2*jd+238.2)/180*pi) + 0.000858*Math.cos((1367733.1*jd+10.7)/180*pi) + 0.002824*Math.cos((954397.74*jd+269.93)/180*pi);
		parallax += 0.007842*Math.cos((890534.22*jd+235.7)/180*pi) + 0.00953*Math.cos((413335.35*jd+100.74)/180*pi) + 0.05182*Math.cos((477198.868*jd+134.963)/180*pi);
		// Mean parallax, added after the periodic terms.
		parallax += 0.950725;
		return new ValueTriple(beta, L, parallax);
	}

	/**
	 * Takes jd in Julian centuries and returns solar ecliptic longitude in degrees in the second
	 * slot; latitude is zero.
	 */
	LatLon sunEclipticPosition(double jd) {  // Sun position using ecliptical coordinates
		double dr =  0.0004*Math.cos((31557*jd+161)/180*pi) + 0.0004*Math.cos((29930*jd+48)/180*pi) + 0.0005*Math.cos((2281*jd+221)/180*pi) + 0.0005*Math.cos((155*jd+118)/180*pi);
		dr += 0.0006*Math.cos((33718*jd+316)/180*pi)+0.0007*Math.cos((9038*jd+64)/180*pi) + 0.0007*Math.cos((3035*jd+110)/180*pi) + 0.0007*Math.cos((65929*jd+45)/180*pi);
		dr += 0.0013*Math.cos((22519*jd+352)/180*pi) + 0.0015*Math.cos((45038*jd+254)/180*pi) + 0.0018*Math.cos((445267*jd+208)/180*pi) + 0.0018*Math.cos((19*jd+159)/180*pi);
		// The 0.0048 term is multiplied by jd, so its amplitude grows with time.
		dr += 0.0020*Math.cos((32964*jd+158)/180*pi) - 0.0048*jd*Math.cos((35999*jd+268.0)/180*pi) + 0.0200*Math.cos((71998.1*jd+265.1)/180*pi) +  1.9147*Math.cos((35999.05*jd+267.52)/180*pi);
		// Longitude is not reduced, so a caller must remove whole turns as findMoonPhaseDay does.
		return new LatLon(0, dr + 280.4659 + 36000.7695*jd);
	}

	/**
	 * sd is ecliptic longitude, geodes ecliptic latitude and jd the obliquity, all in degrees.
	 * Returns declination and right ascension in degrees, with right ascension in 0..360.
	 */
	LatLon eclipticToEquatorial(double sd, double geodes, double jd) {  
		// Coordinate transformation between systems. 
		double lambta= sd/radDeg, fayda= geodes/radDeg, Z=jd/radDeg; // input and output in degs
		// For longitude 90°, latitude 0 and obliquity 23.44°, this gives asin(sin 23.44°), so a
		// declination of 23.44°.
		double declination  = Math.asin  (Math.cos(fayda) * Math.sin(lambta) * Math.sin(Z)  +  Math.sin(fayda) * Math.cos(Z));
		double y = Math.cos(fayda) * Math.cos(lambta);
		double x = Math.cos(fayda) * Math.sin(lambta) * Math.cos(Z) - Math.sin(fayda)* Math.sin(Z);
		// A zero denominator gives a right ascension of 0.
		double RA = (y!=0.0) ? Math.atan(x/y) : 0.0;
		if (y<0.0) RA+=pi;
		// Adding π for a negative y and then 2π for a negative angle covers all four quadrants;
		// longitude 180° with latitude 0 gives y = −1 and a right ascension of 180°.
		if (RA<0.0) RA+=2.0*pi;
		return new LatLon(declination*radDeg, RA*radDeg);
	}
}
