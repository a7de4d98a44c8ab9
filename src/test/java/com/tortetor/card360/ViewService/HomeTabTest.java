/*
 * Drives the home tab's pages under Robolectric the way their web pages would, invoking named
 * services through BillImportTest.call against a backend started per test, with the demo user
 * logged in and bills downloaded in setup. It also holds helpers that HomeTabExtraTest shares.
 * idle drains the main looper. await registers a local broadcast receiver, makes a call and polls
 * until a result is posted. assertSynced reruns a table's cloud sync until the server holds the
 * expected commands, and scalar reads one integer from SQLite. Tests cover the bill list, location
 * and ads, payment status, month lists, bill deletion, card info, bill search, shortcuts and the
 * pay warning.
 */
package com.tortetor.card360.ViewService;

import static com.tortetor.card360.ViewService.BillImportTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.MainTabBarActivity;
import com.tortetor.card360.StartExample;
import com.tortetor.card360.WebSiteViewController;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.BillDetail;
import com.tortetor.card360.data.DB.UserAppShortcut;
import com.tortetor.card360.data.DB.UserBillInfo;
import com.tortetor.card360.data.View.BillDetailRowData;
import com.tortetor.card360.data.View.CreditCardMonthListData;
import com.tortetor.card360.data.View.UserBillInfoData;
import com.tortetor.card360.data.View.UserCardInfoData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.AppShortcutService;
import com.tortetor.card360.service.GeoLocationService;
import com.tortetor.card360.service.LoginService;
import com.tortetor.card360.service.SyncDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import standin.BackendStandIn;
import standin.ServerState;

/**
 * The home tab's jobs, driven as its pages drive them: through the nativeBridge of each page, with
 * the demo user's bills downloaded from the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

	private BackendStandIn backend;
	private MainTabBarActivity tabBar;
	/**
	 * Tab 0's top page at launch; every test calls or opens pages from it.
	 */
	private CommonWebViewController home;

	@Before
	public void logInAndDownloadBills() throws Exception {
		// The backend must be the proxy before launch and login, so the bill download below goes
		// through it.
		backend = new BackendStandIn().start().useAsProxy();
		tabBar = StartExample.launch();
		home = StartExample.topOfTab(tabBar, 0);
		// The login starts the download whose notification the next await waits for.
		LoginService.singleton().loginWithLoginId("demo@service.example", "6e9bece1914809fb8493146417e722f6", System.currentTimeMillis());
		// the page answers checkFromHasErrorFlag(): the newly logged-in user's bills are downloaded
		assertEquals("3", await("SyncDataService.downloadUserBill", home, "viewService", "showUIByFormHasErrorFlag", "0"));
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	@Test
	public void homeWelcomesTheUserAndListsTheLatestBillOfEachCardUnpaidFirst() throws Exception {
		// The welcome text is the localised template with %@ replaced by the user name, and it
		// must be among the title bar's texts.
		String welcome = AppService.singleton().getTextByKey("creditCard.title.welcome").replace("%@", "demo");
		assertTrue(StartExample.texts(home.getTitleBarLayout()).contains(welcome));
		List<UserBillInfoData> bills = await("t.bills", home, "viewService", "searchUserBillInfo", "t.bills");
		// B0001 is listed before B0002; the first is still unpaid (0), per the test's name.
		assertEquals(Arrays.asList("B0001", "B0002"), billIds(bills));
		assertEquals(0, bills.get(0).getPaymentStatus());
		// a bill without a due date comes down paid
		assertEquals(1, bills.get(1).getPaymentStatus());
	}

	/** The phone's position as the device reports it, and the city and district that its geocoder gives for it. */
	private static void placePhone(double latitude, double longitude, String city, String district) {
		// The permission is granted first so the app may read the simulated fix at all.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Address address = new Address(Locale.CHINA);
		address.setLocality(city);
		address.setSubLocality(district);
		// The geocoder is the one GeoLocationService holds in its _geocoder field, so its shadow
		// answers every reverse lookup with this single address until the next placePhone replaces
		// it.
		shadowOf((Geocoder) ReflectionHelpers.getField(GeoLocationService.singleton(), "_geocoder")).setFromLocation(Arrays.asList(address));
	}

	/** The home page's start: the position, whether to locate anew, then the city and district stored; the check's answer. */
	private String locate() throws Exception {
		// The position comes back as one "latitude,longitude" string; both parts are passed on
		// unchanged as strings.
		String[] here = call(home, "geoLocationService", "getLastLocationStrMars").split(",");
		// Only when the check answers "1" are the city and district looked up and stored; any
		// other answer leaves the stored city as it was.
		String check = await("t.check", home, "saveAppInfoService", "checkNeedResetLocationInfo", here[0], here[1], "t.check");
		if (check.equals("1")) {
			// searchCityInfo posts "city,district"; the city goes in as the second argument of
			// updateCityInfo and the district as the fourth, followed by the coordinates.
			String[] names = ((String) await("t.city", home, "geoLocationService", "searchCityInfo", here[0], here[1], "t.city")).split(",");
			await("t.updated", home, "viewService", "updateCityInfo", "", names[0], "", names[1], here[0], here[1], "t.updated");
		}
		return check;
	}

	@Test
	public void homeLocatesItsCityForItsAdsTheCityPageAndAMoveOfOver10Km() throws Exception {
		placePhone(39.915, 116.404, "北京市", "东城区");
		// Nothing is stored yet, so the first fix must ask for a new location.
		assertEquals("1", locate());
		String ads = await("t.ads", home, "viewService", "searchAdPicture", "t.ads");
		// With Beijing located, the ad list includes the Beijing picture and not the Shanghai one.
		assertTrue(ads.contains("<pictureId>ad_home_beijing.png</pictureId>"));
		assertFalse(ads.contains("ad_home_shanghai.png"));
		// the offers tab's city page offers it as the located city
		assertEquals("北京市", call(home, "saveAppInfoService", "getCityName"));
		// Unlike the name, the city code is only posted back through a notification, so it needs
		// await.
		assertEquals("110000", await("t.cd", home, "saveAppInfoService", "getCityCd", "t.cd"));

		placePhone(39.95, 116.41, "北京市", "朝阳区");
		// Worked: from 39.915,116.404 to 39.95,116.41 is about 3.9 km north (0.035° × 111 km) and
		// 0.5 km east, under 10 km, so the check answers "0" and the stored city stays Beijing.
		assertEquals("0", locate());
		placePhone(31.23, 121.47, "上海市", "黄浦区");
		// Shanghai is far more than 10 km away, so the check answers "1" and the city name is
		// replaced.
		assertEquals("1", locate());
		assertEquals("上海市", call(home, "saveAppInfoService", "getCityName"));
	}

	@Test
	public void homeShowsTheAdsAndOpensOneWithTheUsersParams() throws Exception {
		// No city is located in this test, and the ad list must still hold ad_home_all.png.
		assertTrue(((String) await("t.ads", home, "viewService", "searchAdPicture", "t.ads")).contains("<pictureId>ad_home_all.png</pictureId>"));
		// The download task posts the resource id once done, after which the file lies under the
		// web root's res directory.
		assertEquals("ad_home_all.png", await("t.picture", home, "dataService", "addDownloadTaskWithResId", "ad_home_all.png", "t.picture"));
		assertTrue(new File(WebManager.getWebController().getWebRootDirPath(), "res/ad_home_all.png").length() > 0);

		// The URL carries card360title and a bare card360param; the page that opens shows the
		// title, and its loaded URL has card360title removed and card360param replaced by the
		// user's id and name.
		call(home, "viewService", "gotoAdWebsite", "http://www.ads.example/card?card360title=新卡推荐&card360param");
		Intent presented = null;
		// Polls up to 500 times, 10 ms apart, for the activity the app asked to start, then builds
		// that Intent into a real activity.
		for (int i = 0; i < 500 && presented == null; i++) {
			Thread.sleep(10);
			idle();
			presented = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		BaseViewControllerActivity activity = Robolectric.buildActivity(BaseViewControllerActivity.class, presented).setup().get();
		WebSiteViewController site = (WebSiteViewController) activity.getSupportFragmentManager().findFragmentById(40);
		assertTrue(StartExample.texts(site.getView()).contains("新卡推荐"));
		assertEquals("http://www.ads.example/card?card360id=demo@service.example&card360name=演示用户", shadowOf(webViewIn(site.getView())).getLastLoadedUrl());
	}

	@Test
	public void markingABillPaidPersistsAndQueuesItsSync() throws Exception {
		// The updated row is posted back, and status 1 must be stored in SQLite as well.
		UserBillInfo info = await("t.paid", home, "viewService", "updatePaymentStatus", "B0001", "t.paid");
		assertEquals(1, info.getPaymentStatus());
		assertEquals(1, scalar("select paymentStatus from UserBillInfo where billId = 'B0001'"));
		// Action 0 for B0001 must reach the server.
		assertSynced(backend, "UserBillInfo", 0, "B0001");
		List<UserBillInfoData> bills = await("t.bills", home, "viewService", "searchUserBillInfo", "t.bills");
		// The home list now shows B0001 as paid.
		assertEquals(1, bills.get(0).getPaymentStatus());
	}

	@Test
	public void monthListShowsTheTransactionsAndMovesToTheNextMonth() throws Exception {
		// Opens B0004's month list with bank type 1 and the card's partial number.
		CommonWebViewController monthList = open(home, "gotoBillDetail", "B0004", 1, "62258801");
		String billId = call(monthList, "viewController", "getTransitionParamByName", "billId");
		CreditCardMonthListData bill = await("t.bill", monthList, "viewService", "searchMonthListData", billId, "t.bill");
		assertEquals("201402", bill.getBillMonth());
		List<BillDetailRowData> details = await("t.details", monthList, "viewService", "searchBillDetail", billId, "t.details");
		// Transactions come back in ascending date order.
		assertEquals(Arrays.asList("20140115", "20140128"), Arrays.asList(details.get(0).getTransDate(), details.get(1).getTransDate()));

		// dispNextYearMonthInfo(): the same card's bill of the month after
		CreditCardMonthListData next = await("t.bill", monthList, "viewService", "searchMonthListDataByBillMonth",
				bill.getUserId(), String.valueOf(bill.getBankType()), "201403", bill.getMainCardPartialNum(), bill.getUserName(), "t.bill");
		assertEquals("B0001", next.getBillId());
		details = await("t.details", monthList, "viewService", "searchBillDetail", next.getBillId(), "t.details");
		// The March bill B0001 holds three transactions.
		assertEquals(3, details.size());
	}

	@Test
	public void deletingABillRemovesItLocallyOnceTheServerAgrees() throws Exception {
		CommonWebViewController monthList = open(home, "gotoBillDetail", "B0004", 1, "62258801");
		// "0" is answered once the server agreed; the bill and its details are then gone locally,
		// and from the server's bills.
		assertEquals("0", call(monthList, "viewService", "deleteBill", "B0004"));
		assertEquals(0, scalar("select count(1) from Bill where billId = 'B0004'"));
		assertEquals(0, scalar("select count(1) from BillDetail where billId = 'B0004'"));
		for (Bill bill : backend.state().bills) {
			assertFalse("B0004".equals(bill.getBillId()));
		}
		// a bill the server does not hold for this user stays
		assertNull(call(monthList, "viewService", "deleteBill", "B0003"));
		// B0001 is still in place after that null answer.
		assertEquals(1, scalar("select count(1) from Bill where billId = 'B0001'"));
	}

	@Test
	public void cardInfoSavedIsReadBack() throws Exception {
		CommonWebViewController monthList = open(home, "gotoBillDetail", "B0001", 1, "62258801");
		// The card info page is opened from B0001's month list.
		CommonWebViewController card = open(monthList, "gotoCreditCardMonthList2View", "B0001", 1, "62258801");
		UserCardInfoData info = await("t.card", card, "viewService", "searchUserCardInfo", "B0001", "t.card");
		assertEquals("62258801", info.getCardPartialNum());
		// No full card number is stored yet, so the page gets an empty string.
		assertEquals("", info.getCardNum());

		// updateCurrentUserCardInfoBeforeDisappear() answers with the inputs
		call(card, "viewService", "updateUserCardInfoBeforeDisappear", "6225880112345678", "12/28", "工资卡");
		info = await("t.card", card, "viewService", "searchUserCardInfo", "B0001", "t.card");
		assertEquals("6225880112345678", info.getCardNum());
		assertEquals("12/28", info.getValidDate());
		assertEquals("工资卡", info.getRemark());
	}

	@Test
	public void cardInfoOpensTheOffersOfItsBank() throws Exception {
		CommonWebViewController monthList = open(home, "gotoBillDetail", "B0001", 1, "62258801");
		CommonWebViewController card = open(monthList, "gotoCreditCardMonthList2View", "B0001", 1, "62258801");
		CommonWebViewController offers = open(card, "gotoActivityView", "1");
		assertTrue(offers.getThisViewService() instanceof CardActivityViewService);
		// The offers page gets display flag "1" and the card's bank type "1" as transition
		// parameters.
		assertEquals("1", call(offers, "viewController", "getTransitionParamByName", "cardActivityDispFlag"));
		assertEquals("1", call(offers, "viewController", "getTransitionParamByName", "bankType"));
	}

	@Test
	public void billSearchFindsTheBillsOfABankInTheMonths() throws Exception {
		// The search page is pushed directly, built from the view service's simple class name, a
		// title and its local page, rather than through open.
		CommonWebViewController search = new CommonWebViewController(BillSearchViewService.class.getSimpleName());
		search.setTitle("BillSearch");
		search.setLocalPage("billSearch.html");
		home.pushPageView(search, true);
		idle();
		// The earliest year with a bill is 2014.
		assertEquals("2014", await("t.minYear", search, "viewService", "searchBillMinYear", "t.minYear"));
		// Bank "1" over 201401 to 201412 finds B0001 and B0004; an empty bank over 201403 alone
		// finds both bills of that month.
		List<Bill> bills = await("t.search", search, "viewService", "searchBillData", "1", "201401", "201412", "t.search");
		assertEquals(Arrays.asList("B0001", "B0004"), billIds(bills));
		bills = await("t.search", search, "viewService", "searchBillData", "", "201403", "201403", "t.search");
		assertEquals(Arrays.asList("B0001", "B0002"), billIds(bills));
	}

	@Test
	public void choosingShortcutsPersistsThemAndDownloadsAMissingIcon() throws Exception {
		// the "+" shortcut
		CommonWebViewController choose = open(home, "shortcutClicked", "<UserAppShortcut><shortcutId></shortcutId></UserAppShortcut>");
		List<UserAppShortcut> list = await("t.list", choose, "viewService", "findUserAppShortcutList", "t.list");
		StringBuilder xml = new StringBuilder("<List>");
		for (UserAppShortcut s : list) {
			// Every shortcut but shortcut_bank_site starts checked; the rebuilt XML copies each
			// one, unchecking only shortcut_lottery, so bank_site becomes checked.
			assertEquals(s.getShortcutId(), s.getShortcutId().equals("shortcut_bank_site") ? 0 : 1, s.getChecked());
			xml.append("<UserAppShortcut><userId>").append(s.getUserId()).append("</userId><shortcutId>").append(s.getShortcutId())
					.append("</shortcutId><shortcutType>").append(s.getShortcutType()).append("</shortcutType><icon>").append(s.getIcon())
					.append("</icon><title>").append(s.getTitle()).append("</title><sortNum>").append(s.getSortNum())
					.append("</sortNum><checked>").append(s.getShortcutId().equals("shortcut_lottery") ? 0 : 1).append("</checked></UserAppShortcut>");
		}
		// updateUserAppShortcutListBeforeDisappear() answers with the whole list
		assertEquals("", await("creditCard.shortcutModified", choose, "viewService", "updateUserAppShortcutListBeforeDisappear", xml.append("</List>").toString()));
		List<UserAppShortcut> shown = await("t.home", home, "viewService", "findCheckedUserShortcutList", "t.home");
		List<String> ids = new ArrayList<String>();
		for (UserAppShortcut s : shown) {
			ids.add(s.getShortcutId());
		}
		assertTrue(ids.contains("shortcut_bank_site"));
		assertFalse(ids.contains("shortcut_lottery"));

		File icon = new File(AppShortcutService.singleton().getIconFilePathWithResId("shortcut_bank_site.png"));
		// Deleting the icon forces the download task to write it again, which the length check
		// below shows.
		icon.delete();
		assertEquals("shortcut_bank_site.png", await("t.icon", home, "appShortcutService", "addDownloadTaskWithResId", "shortcut_bank_site.png", "t.icon"));
		assertTrue(icon.length() > 0);
	}

	@Test
	public void payWarningOpensForAGradedUserWithAPhoneAndOffersBindingToOneWithout() throws Exception {
		String payWarn = "<UserAppShortcut><shortcutId>shortcut_pay_warn_sms</shortcutId><shortcutType>0</shortcutType></UserAppShortcut>";
		call(home, "viewService", "shortcutClicked", payWarn);
		CommonWebViewController top = home;
		// Polls tab 0 up to 500 times, 10 ms apart, until a new page is on top.
		for (int i = 0; i < 500 && top == home; i++) {
			Thread.sleep(10);
			idle();
			top = StartExample.topOfTab(tabBar, 0);
		}
		// The demo user gets the pay-warning detail page; popSelf returns to home for the second
		// account.
		assertTrue(top.getThisViewService() instanceof AppPointExchangePayWarnSmsDetailView);
		top.popSelf();
		idle();

		// The second account, which by the test's name has no phone number, gets an alert instead
		// of a page.
		LoginService.singleton().loginWithLoginId("lisi@service.example", "49377128a7db3569dac9e5fe509a3b8b", System.currentTimeMillis());
		call(home, "viewService", "shortcutClicked", payWarn);
		AlertDialog alert = null;
		for (int i = 0; i < 500 && alert == null; i++) {
			Thread.sleep(10);
			idle();
			alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		}
		// The alert's message must be the localised phone-number-empty text.
		assertEquals(AppService.singleton().getTextByKey("alert.payWarnSms.error.phoneNumEmpty"), shadowOf(alert).getMessage().toString());
	}

	private static WebView webViewIn(View view) {
		// Depth-first: returns the first WebView found, or null when the tree holds none.
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// The instanceof check in the loop condition skips the loop for views that are not groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void idle() {
		// Runs every task queued on the paused main looper; work posted to the main thread does
		// not run until this is called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes the page's call, then returns the page that it pushed onto tab 0. */
	private CommonWebViewController open(CommonWebViewController page, String method, Object... args) throws Exception {
		// A single idle must be enough for the page to be pushed, or the assertion below fails.
		call(page, "viewService", method, args);
		idle();
		CommonWebViewController top = StartExample.topOfTab(tabBar, 0);
		assertFalse(top == page);
		return top;
	}

	/** Makes the page's call and returns what Java then posts under the notification name ("" for null). */
	@SuppressWarnings("unchecked")
	static <T> T await(String name, CommonWebViewController page, String target, String method, Object... args) throws Exception {
		// A one-slot array lets the receiver hand its result out; null there means nothing has
		// been posted yet.
		final Object[] posted = new Object[1];
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Object data = CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result");
				// A null result is stored as "", so it still ends the wait and cannot be taken for
				// "not posted yet".
				posted[0] = data == null ? "" : data;
			}
		};
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		// The receiver is registered before the call so that a result posted during the call
		// itself is not missed.
		broadcasts.registerReceiver(receiver, new IntentFilter(name));
		try {
			call(page, target, method, args);
			// up to 30 s: the app's one sync queue may first run the ticks of sync timers that earlier tests started
			for (int i = 0; i < 3000 && posted[0] == null; i++) {
				idle();
				Thread.sleep(10);
			}
		} finally {
			// Unregistered even on failure, so later awaits under the same name do not also fill
			// this test's slot.
			broadcasts.unregisterReceiver(receiver);
		}
		// Fails with the notification name when nothing was posted within about 30 s.
		assertNotNull(name, posted[0]);
		return (T) posted[0];
	}

	/** Runs the sync of the table (the sync timer may be running one too) until the server holds a command of that action for each dataPK. */
	static void assertSynced(BackendStandIn backend, String table, int action, String... dataPKs) throws Exception {
		Set<String> held = new HashSet<String>();
		// Up to 50 passes, 100 ms apart.
		for (int i = 0; i < 50 && !held.containsAll(Arrays.asList(dataPKs)); i++) {
			SyncDataService.singleton().syncCloudUserDataOfDataTable(table, LoginService.singleton().getCurrentLoginUser().getUserId());
			// syncCmds is copied before iterating, as the server may append to it while this loop
			// runs.
			for (ServerState.StoredCmd stored : new ArrayList<ServerState.StoredCmd>(backend.state().syncCmds)) {
				if (stored.cmd.getDataTable().equals(table) && stored.cmd.getAction() == action) {
					held.add(stored.cmd.getDataPK());
				}
			}
			Thread.sleep(100);
		}
		// The held set must equal the expected set exactly, so an extra dataPK with the same table
		// and action fails too.
		assertEquals(new HashSet<String>(Arrays.asList(dataPKs)), held);
	}

	static int scalar(String sql) throws Exception {
		// A new DBDataUtil per query, closed in the finally block even when the query throws.
		DBDataUtil db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
		try {
			return db.getSqliteUtil().executeIntScalar(sql);
		} finally {
			db.close();
		}
	}

	private static List<String> billIds(List<? extends Bill> bills) {
		// Ids keep the order of the list, so assertions check ordering too.
		List<String> ids = new ArrayList<String>();
		for (Bill bill : bills) {
			ids.add(bill.getBillId());
		}
		return ids;
	}
}
