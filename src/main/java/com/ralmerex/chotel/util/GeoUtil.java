/*
 * Computes the great-circle distance in kilometres between two longitude/latitude points, using
 * the spherical law of cosines on a 6371 km radius.
 */
package com.ralmerex.chotel.util;

public class GeoUtil {

	/**
	 * 计算两个经纬度点之间的距离
	 * 
	 * @param longitude1, longitude2
	 *            (-180~180)
	 * @param latitude1, latitude2
	 *            (-90~90)
	 * @return ( 单位千米)
	 * */
	public static double distance(double longitude1, double latitude1,
			double longitude2, double latitude2) {
		CommonUtils.logMessage("longitude2>>>" + longitude2);
		CommonUtils.logMessage("latitude2>>>" + latitude2);
		// Each point is given longitude before latitude; two equator points one degree apart give
		// acos(cos(0.01745)) × 6371 ≈ 111.2 km.
		double radLat1 = rad(latitude1);
		double radLat2 = rad(latitude2);
		double cosValue = Math.sin(radLat1) * Math.sin(radLat2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.cos(rad(longitude2) - rad(longitude1));
		// 浮点误差可能使值略超出[-1, 1]，导致acos返回NaN
		cosValue = Math.max(-1.0, Math.min(1.0, cosValue));
		double distance = Math.acos(cosValue);
		distance = distance * 6371.0;
		return distance;

	}

	private static double rad(double d) {
		return d * (Math.PI / 180.0);
	}

}
