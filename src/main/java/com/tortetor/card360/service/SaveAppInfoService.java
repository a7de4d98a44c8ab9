/*
 * Keeps one AppInfo row, keyed by id 0, that holds launch statistics and app-wide settings.
 * saveAppInfo runs on launch: it rebuilds the row with the current time, the installed version and
 * a start counter, and copies the ten extra columns over unchanged. The other methods use the same
 * read-modify-write pattern. findAppInfo fetches the row, selected extras are changed (first-run
 * flags in Extra1 and Extra2; city, area, latitude and longitude in Extra3 to Extra6), and the row
 * is upserted by primary key. Each database call opens its own DBDataUtil and closes it in
 * finally. Location answers reach listeners as DataService notifications, not as return values.
 */
package com.tortetor.card360.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tortetor.card360.data.DB.AppInfo;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.dataservice.DataService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;

public class SaveAppInfoService {
	private static SaveAppInfoService _singleton = null;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static SaveAppInfoService singleton() {
		if (_singleton == null) {
			_singleton = new SaveAppInfoService();
		}

		return _singleton;
	}

	/**
	 * The counter is derived from the stored row. If the stored version is "2.1" with count 4 and
	 * the running version is "2.1", the new count is 5. If the running version is "2.2", the count
	 * restarts at 1.
	 */
	public void saveAppInfo(Context context) {
		PackageManager manager = context.getPackageManager();
		DBDataUtil dbu = null;

		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			String version = info.versionName;

			AppInfo appInfoData = new AppInfo();
			// Reads the previous row before anything is written, so the old count and extras are
			// still available to copy.
			AppInfo tmpData = findAppInfo();

			// 设置AppInfoId
			appInfoData.setAppInfoId(0);

			// 设置StartTime
			appInfoData.setStartTime(System.currentTimeMillis());

			if (tmpData != null) {
				if (version.equals(tmpData.getVersion())) {
					// 设置Version
					appInfoData.setVersion(version);

					// 设置StartCount
					appInfoData.setStartCount(tmpData.getStartCount() + 1);

				} else {
					// 设置Version
					appInfoData.setVersion(version);

					// 设置StartCount
					appInfoData.setStartCount(1);

				}

			} else {
				// 设置Version
				appInfoData.setVersion(version);

				// 设置StartCount
				appInfoData.setStartCount(1);

				// Replacing a missing row with an empty AppInfo lets the extra copies below run
				// without null checks; they copy that object's default values.
				tmpData = new AppInfo();
			}

			// All ten extras must be carried over because the new object starts blank. Leaving one
			// out would erase the flag or location that the update methods stored, on the next
			// launch.
			appInfoData.setExtra1(tmpData.getExtra1());
			appInfoData.setExtra2(tmpData.getExtra2());
			appInfoData.setExtra3(tmpData.getExtra3());
			appInfoData.setExtra4(tmpData.getExtra4());
			appInfoData.setExtra5(tmpData.getExtra5());
			appInfoData.setExtra6(tmpData.getExtra6());
			appInfoData.setExtra7(tmpData.getExtra7());
			appInfoData.setExtra8(tmpData.getExtra8());
			appInfoData.setExtra9(tmpData.getExtra9());
			appInfoData.setExtra10(tmpData.getExtra10());

			// 保存数据
			DataService ds = AppService.singleton().getDataService();

			dbu = ds.getDbManager().createNewDBDataUtil();
			// Overwrites the row keyed 0, or creates it if absent.
			dbu.insertOrUpdateDataByPK("AppInfo", appInfoData);

		} catch (Exception e) {
			// Any failure, including the package lookup, is only logged. The caller gets no
			// signal, and no row is written.
			SSLog.e("SaveAppInfoService", "saveAppInfo", e);

		} finally {
			// dbu is still null when the failure happened before the util was created.
			if (dbu != null) {
				dbu.close();
			}
		}
	}

	/**
	 * Uses an AppInfo carrying only id 0 as the lookup key. If the lookup throws, the blank
	 * AppInfo from below is returned, so callers see empty fields. If findDataByPK returns null,
	 * that null is passed on, which is why every caller checks for it.
	 */
	public AppInfo findAppInfo() {
		AppInfo appInfoData = new AppInfo();
		AppInfo retData = new AppInfo();
		DBDataUtil dbu = null;

		appInfoData.setAppInfoId(0);

		try {
			// 查找数据
			DataService ds = AppService.singleton().getDataService();

			dbu = ds.getDbManager().createNewDBDataUtil();
			retData = (AppInfo) dbu.findDataByPK("AppInfo", appInfoData);

		} catch (Exception e) {
			SSLog.e("SaveAppInfoService", "findAppInfo", e);

		} finally {
			if (dbu != null) {
				dbu.close();
			}
		}
		return retData;
	}

	// 更新AppInfo表中的Extra1即首次启动完成flg
	public void updateFirstLoadFlgToExtra1() {
		// The whole row is fetched first, so every column not set here keeps its stored value when
		// the row is written back.
		AppInfo updData = findAppInfo();
		DBDataUtil dbu = null;

		if (updData != null) {
			// Extra1即首次启动完成flg
			updData.setExtra1("1");

			try {
				// 保存数据
				DataService ds = AppService.singleton().getDataService();

				dbu = ds.getDbManager().createNewDBDataUtil();
				dbu.insertOrUpdateDataByPK("AppInfo", updData);

			} catch (Exception e) {
				SSLog.e(
						"SaveAppInfoService",
						"updateFirstLoadFlgToExtra1", e);

			} finally {
				if (dbu != null) {
					dbu.close();
				}
			}
		}
	}

	// 更新AppInfo表中的Extra2即首次引导页面启动完成flg
	public void updateFirstLoadFlgToExtra2() {
		AppInfo updData = findAppInfo();
		DBDataUtil dbu = null;

		if (updData != null) {
			// Extra2即首次引导页面启动完成flg
			updData.setExtra2("1");

			try {
				// 保存数据
				DataService ds = AppService.singleton().getDataService();

				dbu = ds.getDbManager().createNewDBDataUtil();
				dbu.insertOrUpdateDataByPK("AppInfo", updData);

			} catch (Exception e) {
				SSLog.e(
						"SaveAppInfoService",
						"updateFirstLoadFlgToExtra1", e);

			} finally {
				if (dbu != null) {
					dbu.close();
				}
			}
		}
	}

	// 更新AppInfo表中的CityName,AreaName、Latitude、Longitude(Extra3~Extra6)
	public void updateLocationInfoInExtra3To6(String cityName, String areaName,
												String latitude, String longitude) {
		// The four location strings are stored as given, without parsing, so
		// checkNeedResetLocationInfo parses them later.
		AppInfo updData = findAppInfo();
		DBDataUtil dbu = null;

		if (updData != null) {
			// Extra3即CityName
			updData.setExtra3(cityName);
			// Extra4即AreaName
			updData.setExtra4(areaName);
			// Extra5即Latitude
			updData.setExtra5(latitude);
			// Extra6即Longitude
			updData.setExtra6(longitude);

			try {
				// 保存数据
				DataService ds = AppService.singleton().getDataService();

				dbu = ds.getDbManager().createNewDBDataUtil();
				dbu.insertOrUpdateDataByPK("AppInfo", updData);

			} catch (Exception e) {
				SSLog.e("SaveAppInfoService",
						"updateCityAreaNameToExtra3And4", e);

			} finally {
				if (dbu != null) {
					dbu.close();
				}
			}
		}
	}

	// 判断GPS与上次更新地域数据的地点直接距离大于10公里时通知地域信息已更改
	public void checkNeedResetLocationInfo(String latitude, String longitude,
											String notification) {
		// Posts "1" (location should be reset) when there is no row, or when the stored city,
		// latitude or longitude is empty. Otherwise it posts "1" if the new point is more than
		// 10000 m from the stored one, and "0" if not. There is no try block, so malformed
		// coordinate strings throw NumberFormatException to the caller.
		AppInfo updData = findAppInfo();

		if (updData == null) {
			AppService.singleton().getDataService()
					.postNotification(notification, "1");

		} else {
			// Only the city name and the coordinates are required; an empty area name (Extra4)
			// does not force a reset.
			if (updData.getExtra3() == null || updData.getExtra3().length() == 0
					|| updData.getExtra5() == null
					|| updData.getExtra5().length() == 0
					|| updData.getExtra6() == null
					|| updData.getExtra6().length() == 0) {
				AppService.singleton()
						.getDataService()
						.postNotification(notification,
								"1");

			} else {
				// The current point comes first and the stored point second; the distance is the
				// same either way round.
				if (calculateDistanceWithLati(Double.parseDouble(latitude),
						Double.parseDouble(longitude),
						Double.parseDouble(updData.getExtra5()),
						Double.parseDouble(updData.getExtra6())) > 10000) {
					AppService.singleton()
							.getDataService()
							.postNotification(notification,
									"1");
				} else {
					AppService.singleton()
							.getDataService()
							.postNotification(notification,
									"0");
				}
			}
		}
	}

	// 按球面距离公式计算两点间距离(米)
	private double calculateDistanceWithLati(double point1lati,
											double point1longi, double point2lati, double point2longi) {
		// Haversine great-circle distance on a sphere of radius 6378137 m. Example: two points 0.1
		// degrees of latitude apart at the same longitude give 0.001745 rad times 6378137, about
		// 11132 m. That exceeds the 10000 m threshold.
		double EARTH_RADIUS = 6378137.0;

		double radLat1 = (point1lati * Math.PI / 180.0);
		double radLat2 = (point2lati * Math.PI / 180.0);

		double distanceLat = radLat1 - radLat2;
		double distanceLng = (point1longi * Math.PI / 180.0)
				- (point2longi * Math.PI / 180.0);

		double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(distanceLat / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(distanceLng / 2), 2)));
		distance = distance * EARTH_RADIUS;

		return distance;
	}

	// 获取CityName
	public String getCityName() {
		// Returns "" only when there is no row; a row with no city returns Extra3 as stored, which
		// may be null.
		String retStr = "";
		AppInfo appInfo = findAppInfo();

		if (appInfo != null) {
			retStr = appInfo.getExtra3();
		}

		return retStr;
	}

	// 取得CityCode
	public void getCityCd(final String notification) {
		String cityNameStr = "";
		AppInfo appInfo = findAppInfo();

		if (appInfo != null) {
			cityNameStr = appInfo.getExtra3();
		}

		// Copied into a final local so the anonymous Runnable can capture it.
		final String cityNameTmp = cityNameStr;

		// Returns at once; the lookup and the notification happen later on the web-query queue's
		// thread.
		AppService
				.singleton()
				.getDataService()
				.getQueueForQueryWebService().execute(new Runnable() {
					@Override
					public void run() {
						String cityCd = null;

						try {
							// Names and values are passed as two parallel lists, matched by
							// position: serviceType, serviceMethod and cityName.
							cityCd = AppService.singleton().getDataService()
									.getWebService()
									.doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
											ServiceSupportUtil
											.newList(new String[]{"serviceType", "serviceMethod", "cityName"}),
											ServiceSupportUtil
											.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.AdPictureService",
													"getCityCdByCityName", cityNameTmp}));

						} catch (Exception e) {
							SSLog.e("SaveAppInfoService.getCityCd", e.toString(), e);
						}

						// A failed call and an empty reply are both posted as "", so each call to
						// getCityCd posts exactly one notification.
						if (cityCd != null && cityCd.length() != 0) {
							AppService.singleton().getDataService()
									.postNotification(notification, cityCd);

						} else {
							AppService.singleton().getDataService()
									.postNotification(notification, "");

						}
					}
				});

	}

	// 获取AreaName
	public void getAreaName(String notification) {
		// Unlike getCityCd, this answers synchronously from the stored Extra4, posting "" when
		// there is no row.
		String areaNameStr = "";
		AppInfo appInfo = findAppInfo();

		if (appInfo != null) {
			areaNameStr = appInfo.getExtra4();
		}

		AppService
			.singleton()
			.getDataService()
			.postNotification(notification, areaNameStr);
	}
}
