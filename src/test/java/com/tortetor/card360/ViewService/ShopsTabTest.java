/*
 * Drives the shops tab with a simulated GPS fix, pushing filter, detail and map pages over the
 * shop list and calling their view services the way the pages do. Setup starts the backend as
 * proxy, grants fine location, resets the FilterViewData singleton by reflection, launches the
 * app, reports the fix and then switches to tab 2. Results come back either as XML strings, read
 * with values(), or as CardShopData lists for the map.
 */
package com.tortetor.card360.ViewService;

import static com.tortetor.card360.ViewService.BillImportTest.await;
import static com.tortetor.card360.ViewService.BillImportTest.call;
import static com.tortetor.card360.ViewService.BillImportTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.tortetor.card360.MainTabBarActivity;
import com.tortetor.card360.StartExample;
import com.tortetor.card360.data.View.CardShopData;
import com.tortetor.card360.data.View.FilterViewData;
import com.tortetor.card360.service.GeoLocationService;
import com.tortetor.card360.service.LoginService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BackendStandIn;

/**
 * The shops tab, driven as its pages drive it, with the device at Wangfujing, Beijing, and the stand-in's
 * made-up shops around it (stubs/server/data/Shop.tsv, GCJ-02 positions).
 */
@RunWith(RobolectricTestRunner.class)
public class ShopsTabTest {

	private BackendStandIn backend;
	private MainTabBarActivity tabBar;
	private CommonWebViewController shopList;

	@Before
	public void startAtWangfujing() throws Exception {
		backend = new BackendStandIn().start().useAsProxy();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// the shop filter lives as long as the app; each test starts with a new app
		Field filter = FilterViewData.class.getDeclaredField("_singleton");
		filter.setAccessible(true);
		// Clears the static _singleton field, so no filter from an earlier test carries over into
		// this one.
		filter.set(null, null);
		tabBar = StartExample.launch();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.915);
		fix.setLongitude(116.404);
		fix.setTime(System.currentTimeMillis());
		// The fix is reported before tab 2 opens, so the list's first search already has a
		// position.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		tabBar.setCurrentTab(2);
		idle();
		shopList = StartExample.topOfTab(tabBar, 2);
	}

	@After
	public void stopServer() {
		backend.stop();
	}

	@Test
	public void theListHoldsTheShopsOfTheAreaBusinessTypeAndBankNearestFirst() throws Exception {
		CommonWebViewController filter = open(shopList, "filter.html", FilterViewService.class, null);
		// Arguments come in code and label pairs: city 110000, district 110101, business type 1,
		// distance left empty, bank 0.
		call(filter, "viewService", "updateFilterData", "110000", "北京市", "110101", "东城区", "1", "美食", "", "不限距离", "0", "招商银行");

		String shops = (String) await("t.shops", shopList, "searchShop", 0, 10, "t.shops").get(0);
		assertEquals(Arrays.asList("S0001", "S0003"), values(shops, "shopCd"));
		List<String> distances = values(shops, "distance");
		// Nearest first: S0001 is under 150 from the fix and S0003 over 1000.
		assertTrue(String.valueOf(distances), Integer.parseInt(distances.get(0)) < 150 && Integer.parseInt(distances.get(1)) > 1000);
	}

	@Test
	public void aFilterSavedOnTheFilterPageRefreshesTheListWithIt() throws Exception {
		// Without a filter the list holds 7 shops.
		assertEquals(7, values((String) await("t.shops", shopList, "searchShop", 0, 10, "t.shops").get(0), "shopCd").size());
		CommonWebViewController filter = open(shopList, "filter.html", FilterViewService.class, null);

		// All business types and banks within 1000 of the fix; only three shops remain, nearest
		// first.
		call(filter, "viewService", "updateFilterData", "", "", "", "", "1,2,3,4,5,6,7,8", "全部行业", "1000", "1公里",
				"0,1,2,3,4,5,6,7,8,9,10,11,12", "全部银行");
		// updateFilterData marks the filter as changed; once idle has run, the list has taken the
		// change and cleared the flag.
		assertTrue(FilterViewData.singleton().isFilterDataChanged());
		idle();
		// back on the list, whose receiver took the change and had the page search anew
		assertEquals(shopList, StartExample.topOfTab(tabBar, 2));
		assertFalse(FilterViewData.singleton().isFilterDataChanged());
		assertEquals(Arrays.asList("S0001", "S0005", "S0002"),
				values((String) await("t.shops", shopList, "searchShop", 0, 10, "t.shops").get(0), "shopCd"));
	}

	@Test
	public void theShopDetailShowsItsOffersAndReviewsAndTogglesTheFavourite() throws Exception {
		LoginService.singleton().loginWithLoginId("demo@service.example", "6e9bece1914809fb8493146417e722f6", System.currentTimeMillis());
		CommonWebViewController detail = open(shopList, "cardShopDetail.html", CardShopDetailViewService.class, "S0003");

		String shop = (String) await("t.shop", detail, "searchShopDetail", "S0003", "", "t.shop").get(0);
		assertEquals(Arrays.asList("味道小馆(东单店)"), values(shop, "shopName"));
		assertEquals(Arrays.asList("0", "3"), values(shop, "bankType"));
		assertEquals(Arrays.asList("0"), values(shop, "favoriteFlg"));
		assertEquals(Arrays.asList("2"), values(shop, "brandShopCnt"));
		// The review URL taken from the shop detail is what searchDianpinInfo fetches.
		String review = (String) await("t.review", detail, "searchDianpinInfo", values(shop, "reviewUrl").get(0), "t.review").get(0);
		assertEquals(Arrays.asList("老张"), values(review, "user"));
		// the page's phone link, followed as the web engine would
		shadowOf(detail.getWebView()).getWebViewClient().shouldOverrideUrlLoading(detail.getWebView(), "tel:" + values(shop, "shopTel").get(0));
		// The tel: link starts an activity whose data is the whole link.
		assertEquals("tel:010-65120003", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		assertEquals(Arrays.asList("0"), await("t.fav", detail, "addFavorite", "S0003", "t.fav"));
		assertEquals(Arrays.asList("1"), values((String) await("t.shop", detail, "searchShopDetail", "S0003", "", "t.shop").get(0), "favoriteFlg"));
		assertEquals(Arrays.asList("1"), await("t.fav", detail, "addFavorite", "S0003", "t.fav"));
		// After the two toggles the backend holds no favourite.
		assertEquals(0, backend.state().favorites.size());
		LoginService.singleton().logout();
		// Logged out, addFavorite posts -1 instead of toggling.
		assertEquals(Arrays.asList("-1"), await("t.fav", detail, "addFavorite", "S0003", "t.fav"));
	}

	@Test
	public void theMapShowsTheShopsWithinItsDistanceInBaiduCoordinates() throws Exception {
		CommonWebViewController map = open(shopList, "shopMap.html", CardShopMapViewService.class, null);

		List<?> shops = (List<?>) await("t.map", map, "searchShopMapData", "t.map").get(0);
		List<String> shopCds = new ArrayList<String>();
		for (Object item : shops) {
			CardShopData shop = (CardShopData) item;
			shopCds.add(shop.getShopCd());
			if (shop.getShopCd().equals("S0001")) {
				// The map gets Baidu coordinates: S0001's position, converted with
				// locationBaiduFromMars, must equal the item's latitude,longitude.
				assertEquals(GeoLocationService.singleton().locationBaiduFromMars(39.917, 116.411), shop.getLatitude() + "," + shop.getLongitude());
			}
		}
		// Four shops fall within the map's distance, in this order.
		assertEquals(Arrays.asList("S0001", "S0005", "S0002", "S0003"), shopCds);

		// around Guomao, given in Baidu coordinates (longitude first), only the shop there is within 2.5 km
		String[] guomao = GeoLocationService.singleton().locationBaiduFromMars(39.9087, 116.46).split(",");
		// locationBaiduFromMars returns "latitude,longitude", so the indexes are swapped to pass
		// longitude first.
		shops = (List<?>) await("t.map", map, "searchShopMapDataWithBaiduLo", guomao[1], guomao[0], "t.map").get(0);
		assertEquals(1, shops.size());
		assertEquals("S0004", ((CardShopData) shops.get(0)).getShopCd());
	}

	/** Pushes the page with its ViewService over the tab's page, as the app's openers do. */
	private static CommonWebViewController open(CommonWebViewController over, String localPage, Class<?> viewService, String shopCd) {
		CommonWebViewController page = new CommonWebViewController(viewService.getSimpleName());
		// The title is the page's file name; the tests never read it.
		page.setTitle(localPage);
		page.setLocalPage(localPage);
		if (shopCd != null) {
			// Only the detail page takes a shopCd; setTransitionParam takes the value first and
			// the name second.
			page.setTransitionParam(shopCd, "shopCd");
		}
		over.pushPageView(page, true);
		idle();
		return page;
	}

	private static List<String> values(String xml, String element) {
		List<String> values = new ArrayList<String>();
		// [^<]* keeps each match inside one element, so only elements that hold plain text are
		// matched, in document order.
		Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(xml);
		while (m.find()) {
			values.add(m.group(1));
		}
		return values;
	}
}
