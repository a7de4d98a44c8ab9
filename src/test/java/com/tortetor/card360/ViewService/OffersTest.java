/*
 * Drives the offers tab, and the shake, check-in and lottery pages reached from the home tab, by
 * calling their view services through bridge names and checking what Java posts back as well as
 * the backend's own state. Each test starts the backend as proxy and launches a fresh app.
 * offers() switches to tab 1, while the other pages are pushed over tab 0's top. Points are read
 * straight from the backend's usage records, so a test compares a user's amount before and after
 * an action. The spin and posted helpers add control over frames, the query queue and local
 * broadcasts where await alone is not enough.
 */
package com.tortetor.card360.ViewService;

import static com.tortetor.card360.ViewService.BillImportTest.await;
import static com.tortetor.card360.ViewService.BillImportTest.call;
import static com.tortetor.card360.ViewService.BillImportTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.tortetor.card360.CommonView.LotteryWebViewController;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.MainTabBarActivity;
import com.tortetor.card360.StartExample;
import com.tortetor.card360.Util.MyRotateAnimation;
import com.tortetor.card360.data.View.CardActivityData;
import com.tortetor.card360.data.View.FilterViewData;
import com.tortetor.card360.data.View.OptionData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import standin.BackendStandIn;

/**
 * The offers tab and the pages it shares with the home tab (shake, check-in, lottery), driven as their
 * pages drive them (the nativeBridge of each page), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

	private BackendStandIn backend;
	private MainTabBarActivity tabBar;

	@Before
	public void start() throws Exception {
		backend = new BackendStandIn().start().useAsProxy();
		tabBar = StartExample.launch();
	}

	@After
	public void stop() {
		backend.stop();
	}

	/**
	 * Switching tabs needs a looper run before tab 1's top page can be read.
	 */
	private CommonWebViewController offers() {
		tabBar.setCurrentTab(1);
		idle();
		return StartExample.topOfTab(tabBar, 1);
	}

	/**
	 * Logs in directly through LoginService with the current time, bypassing the login page; the
	 * second argument is passed as it stands.
	 */
	private static void logIn(String loginId, String pwdMd5) {
		LoginService.singleton().loginWithLoginId(loginId, pwdMd5, System.currentTimeMillis());
	}

	private double points(String userId) {
		// Reads the first usage record for the user from the backend's state; get() throws
		// NoSuchElementException if the user has none.
		return backend.state().usages.stream().filter(u -> u.getUserId().equals(userId)).findFirst().get().getAppPointCurrentAmount();
	}

	@SuppressWarnings("unchecked")
	private static List<String> codes(Object list) {
		List<String> codes = new ArrayList<String>();
		for (CardActivityData activity : (List<CardActivityData>) list) {
			codes.add(activity.getActivityCd() + ":" + activity.getBankName());
		}
		return codes;
	}

	@Test
	public void offersOfACityAndABankAreJustThoseWithTheirBankNames() throws Exception {
		CommonWebViewController offers = offers();
		// The city goes in through the filter call and must be confirmed by its post before the
		// bank type is set and the list is searched.
		await("t.filter", offers, "updateCityToFilter", "110000", "北京市", "t.filter");
		call(offers, "viewService", "resetBankTypeInfo", "0", "招商银行");

		// Argument 0 gives three offers and argument 1 the last two of them, so the first argument
		// behaves here as a start offset into the filtered list.
		assertEquals(Arrays.asList("A0001:招商银行", "A001:招商银行", "A003:招商银行"), codes(await("t.list", offers, "searchActivity", 0, 10, "", "t.list").get(0)));
		assertEquals(Arrays.asList("A001:招商银行", "A003:招商银行"), codes(await("t.list", offers, "searchActivity", 1, 10, "", "t.list").get(0)));
	}

	@Test
	public void aListThatTheAppCannotReadAnswersThePageAsAFailure() throws Exception {
		// an offer of a bank newer than the app's list of banks
		CardActivityData offer = new CardActivityData();
		offer.setActivityCd("A0099");
		// A bank type equal to the number of names in const.bankTypeNames is one past the last
		// index: with n names the indexes run 0 to n-1, so the app has no name for type n.
		offer.setBankType(AppService.singleton().getTextByKey("const.bankTypeNames").split(",").length);
		offer.setActiveFlg(1);
		backend.state().activities.add(offer);
		CommonWebViewController offers = offers();
		await("t.filter", offers, "updateCityToFilter", "", "", "t.filter");
		call(offers, "viewService", "resetBankTypeInfo", "", "");

		// The page gets a single empty-string payload where a readable list would be a list of
		// CardActivityData.
		assertEquals(Arrays.asList(""), await("t.list", offers, "searchActivity", 0, 10, "", "t.list"));
	}

	@Test
	public void anOffersDetailHasItsShopsAndItsFavouriteToggles() throws Exception {
		// Logged in, so the detail carries this user's favourite flag and addFavorite can change
		// it.
		logIn("demo@service.example", "6e9bece1914809fb8493146417e722f6");
		CommonWebViewController offers = offers();
		await("t.filter", offers, "updateCityToFilter", "", "", "t.filter");
		// The detail is pushed over tab 1 with activityCd as its transition parameter, which is
		// read back below.
		call(offers, "viewService", "gotoCardActivityDetailView", "A0001");
		idle();
		CommonWebViewController detail = StartExample.topOfTab(tabBar, 1);
		assertEquals("A0001", call(detail, "viewController", "getTransitionParamByName", "activityCd"));

		String xml = (String) await("t.detail", detail, "searchActivityDetail", "A0001", "t.detail").get(0);
		assertTrue(xml, xml.contains("<promoTitle>招行周三美食日</promoTitle>") && xml.contains("<favoriteFlg>0</favoriteFlg>"));
		// Splitting on <Shop> gives one more piece than there are Shop elements: 3 shops make 4
		// pieces.
		assertEquals(3, xml.split("<Shop>").length - 1);
		// addFavorite toggles: the first call posts 0 and the detail then shows favoriteFlg 1, and
		// the second call posts 1.
		assertEquals(Arrays.asList("0"), await("t.fav", detail, "addFavorite", "A0001", "t.fav"));
		assertTrue(((String) await("t.detail", detail, "searchActivityDetail", "A0001", "t.detail").get(0)).contains("<favoriteFlg>1</favoriteFlg>"));
		assertEquals(Arrays.asList("1"), await("t.fav", detail, "addFavorite", "A0001", "t.fav"));
	}

	@Test
	public void aCityChosenInTheFilterReachesTheOffersPage() throws Exception {
		CommonWebViewController offers = offers();
		// Pushes the city page over tab 1; the offers page stays beneath it and gets the choice.
		call(offers, "viewService", "gotoCityView");
		idle();
		final CommonWebViewController cities = StartExample.topOfTab(tabBar, 1);
		List<String> options = new ArrayList<String>();
		// The option service is called with the allDispFlag the offers page handed the city page;
		// posted registers its receiver before making the call, so a reply sent during the call
		// itself is still caught.
		for (Object option : (List<?>) posted("t.cities", () -> call(cities, "commonOptionListService", "getCityOptions",
				call(cities, "viewController", "getTransitionParamByName", "allDispFlag"), "t.cities"))) {
			options.add(((OptionData) option).getValue() + ":" + ((OptionData) option).getName());
		}
		assertTrue(options.toString(), options.contains(":全部城市") && options.contains("310000:上海市"));

		// Choosing a city on the city page updates the offers title bar and the shared
		// FilterViewData singleton, which the next search reads.
		call(cities, "viewService", "updateFilterData", "310000", "上海市");
		idle();
		assertTrue(StartExample.texts(offers.getTitleBarLayout()).contains("上海市"));
		assertEquals("310000", FilterViewData.singleton().getActivityFilterData().getCityCd());
		call(offers, "viewService", "resetBankTypeInfo", "", "");
		List<String> found = codes(await("t.list", offers, "searchActivity", 0, 10, "", "t.list").get(0));
		// The new city's offers replace the earlier city's: A004 is found and A001 is not.
		assertTrue(found.toString(), found.contains("A004:建设银行") && !found.contains("A001:招商银行"));
	}

	@Test
	public void aShakeFetchesAnItemUntilADetailIsPushedOverIt() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's SensorManager has no accelerometer until one is added, so the shake page
		// would get no readings.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		call(StartExample.topOfTab(tabBar, 0), "viewService", "gotoShake");
		idle();
		CommonWebViewController shake = StartExample.topOfTab(tabBar, 0);
		WebView web = shake.getWebView();
		// The shake page counts as loaded only once onPageFinished is called by hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, "");
		// A reading of 15 on each axis is well above gravity (about 9.8 m/s²), and it makes the
		// page run startShake().
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {15, 15, 15}).build());
		idle();
		assertEquals("startShake();", shadowOf(web).getLastEvaluatedJavascript());

		// The shake's search for city 310000 posts one activity, whose code must be one of those
		// listed.
		String item = (String) await("t.item", shake, "searchActivity", 0, "310000", "t.item").get(0);
		String activityCd = between(item, "<activityCd>", "</activityCd>");
		assertTrue(item, Arrays.asList("A002", "A003", "A004", "A005", "A006", "A0003").contains(activityCd));
		call(shake, "viewService", "gotoCardActivityDetailView", activityCd);
		idle();
		// With a detail pushed over the shake page, the same reading no longer reaches the page's
		// script.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {15, 15, 15}).build());
		idle();
		assertFalse("startShake();".equals(shadowOf(web).getLastEvaluatedJavascript()));
	}

	@Test
	public void aGoodsItemThatAShakeBringsOpensItsDetail() throws Exception {
		call(StartExample.topOfTab(tabBar, 0), "viewService", "gotoShake");
		idle();
		CommonWebViewController shake = StartExample.topOfTab(tabBar, 0);
		// The goods item's consumeRowNum is what gotoGoodsDetailView takes, and the detail gets it
		// back as goodsId.
		String goodsId = between((String) await("t.item", shake, "searchGoods", 0, "t.item").get(0), "<consumeRowNum>", "</consumeRowNum>");
		call(shake, "viewService", "gotoGoodsDetailView", goodsId);
		idle();
		CommonWebViewController detail = StartExample.topOfTab(tabBar, 0);
		assertEquals("goodsDetail.html", detail.getLocalPage());
		assertEquals(goodsId, call(detail, "viewController", "getTransitionParamByName", "goodsId"));
	}

	@Test
	public void checkingInTwiceOnOneDayAwardsPointsOnce() throws Exception {
		CommonWebViewController checkIn = checkIn();
		assertTrue(((String) await("t.data", checkIn, "searchUserCheckInData", "t.data").get(0)).contains("<todayFlg>0</todayFlg>"));
		double before = points("U0001");

		// The first check-in posts "0,10" and awards 10 points; a second one on the same day posts
		// "-2" and awards none, so the total rises by exactly 10.
		assertEquals(Arrays.asList("0,10"), await("t.result", checkIn, "checkIn", "t.result"));
		assertEquals(Arrays.asList("-2"), await("t.result", checkIn, "checkIn", "t.result"));
		assertEquals(before + 10, points("U0001"), 0.001);
		assertTrue(((String) await("t.data", checkIn, "searchUserCheckInData", "t.data").get(0)).contains("<todayFlg>1</todayFlg>"));
	}

	@Test
	public void aShareEarnsItsPointsOnlyWhenItCompletes() throws Exception {
		CommonWebViewController checkIn = checkIn();
		double before = points("U0001");
		// Starting a share awards nothing by itself: 200 ms later the points are unchanged.
		call(checkIn, "viewService", "shareToWeibo", "10");
		idle();
		Thread.sleep(200);
		assertEquals(before, points("U0001"), 0.001);

		// Completion is simulated by calling every registered post listener with status 200, as
		// the share library would after a post goes through.
		for (SocializeListeners.SnsPostListener listener : UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL).getSnsPostListeners()) {
			listener.onComplete(SHARE_MEDIA.SINA, 200, null);
		}
		// Polls for about 5 s until the points change, then waits 200 ms more so that a second
		// award would also show up.
		for (int i = 0; i < 500 && points("U0001") == before; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(200);
		assertEquals(before + 20, points("U0001"), 0.001);
	}

	@Test
	public void aDrawDeductsItsPriceStopsTheWheelOnTheDrawnPrizeAndTellsThePage() throws Exception {
		logIn("demo@service.example", "6e9bece1914809fb8493146417e722f6");
		double before = points("U0001");
		LotteryWebViewController lottery = lottery();
		// spin returns the script the page is finally called with.
		String result = spin(lottery);

		assertTrue(result, result.startsWith("afterDrawLottery(\"<DrawResult><returnCode>"));
		// wonPrizeId P<n> maps to slot n-1. For example, P3 gives slot 2, so the wheel must stop
		// at 3600 + 266 degrees and the user ends with before - 100 + 500 points.
		int slot = Integer.parseInt(between(result, "<wonPrizeId>P", "</wonPrizeId>")) - 1;
		int[] slotDegrees = {1, 326, 266, 182, 76};
		assertEquals(3600 + slotDegrees[slot], ((MyRotateAnimation) lottery.getLottery_turntable().getAnimation()).getmToDegrees(), 0.01);
		double[] slotPoints = {0, 0, 500, 100, 0};
		assertEquals(before - 100 + slotPoints[slot], points("U0001"), 0.001);
	}

	@Test
	public void aDrawWithoutEnoughPointsIsRefused() throws Exception {
		logIn("lisi@service.example", "49377128a7db3569dac9e5fe509a3b8b");
		String result = spin(lottery());

		// This user has no points, so the draw is refused with code -20 and the balance stays 0.
		assertTrue(result, result.contains("<returnCode>-20,积分不足</returnCode>"));
		assertEquals(0, points("U0002"), 0.001);
	}

	private CommonWebViewController checkIn() throws Exception {
		// Check-in needs a user, so it always runs as the logged-in demo user.
		logIn("demo@service.example", "6e9bece1914809fb8493146417e722f6");
		call(StartExample.topOfTab(tabBar, 0), "viewService", "gotoCheckIn");
		idle();
		return StartExample.topOfTab(tabBar, 0);
	}

	/** The lottery page as the home page opens it, over https, with its prize list loaded. */
	private LotteryWebViewController lottery() throws Exception {
		call(StartExample.topOfTab(tabBar, 0), "viewService", "gotoLottery");
		idle();
		LotteryWebViewController lottery = (LotteryWebViewController) StartExample.topOfTab(tabBar, 0);
		// Waiting for the prize list, up to P5, keeps its query out of the queue that spin watches
		// for the draw.
		assertTrue(((String) await("t.prizes", lottery, "findLotteryPrizeList", "t.prizes").get(0)).contains("<prizeId>P5</prizeId>"));
		return lottery;
	}

	/**
	 * Taps the wheel's start button and lets it turn until it has sent the draw (its first frame), waits for the
	 * draw's task to end, then lets the wheel turn to its end; the page's call it ends with (unescaped). Frames
	 * are held meanwhile: one idle would run the whole turn before the draw's reply is in.
	 */
	private static String spin(final LotteryWebViewController lottery) throws Exception {
		WebView web = lottery.getWebView();
		// The lottery page counts as loaded only once onPageFinished is called by hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, "");
		ShadowChoreographer.setPaused(true);
		ThreadPoolExecutor queue = (ThreadPoolExecutor) AppService.singleton().getDataService().getQueueForQueryWebService();
		// Waits up to about 5 s for the query queue to drain, so the completed count taken next is
		// not moved by earlier work such as the prize list.
		for (int i = 0; i < 500 && (queue.getActiveCount() > 0 || !queue.getQueue().isEmpty()); i++) {
			Thread.sleep(10);
		}
		// Baseline: the draw's task has ended once the completed count rises above this.
		long done = queue.getCompletedTaskCount();
		lottery.getLottery_start().performClick();
		// Steps looper time 20 ms at a time, 50 steps (about 1 s) at most, until the wheel's
		// animation has started.
		for (int i = 0; i < 50 && !lottery.getLottery_turntable().getAnimation().hasStarted(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// Up to about 10 s: waits until at least one more task has completed and the queue is both
		// idle and empty.
		for (int i = 0; i < 1000 && (queue.getCompletedTaskCount() == done || queue.getActiveCount() > 0 || !queue.getQueue().isEmpty()); i++) {
			Thread.sleep(10);
		}
		ShadowChoreographer.setPaused(false);
		// 11 s of looper time, with frames running again, covers the rest of the turn and the
		// script call that ends it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// The script escapes / as \/; undoing that lets callers match plain tags such as
		// </returnCode>.
		return shadowOf(web).getLastEvaluatedJavascript().replace("\\/", "/");
	}

	/** Runs the action on this (the main) thread and returns the first payload Java posts under the name. */
	private static Object posted(String name, Callable<?> action) throws Exception {
		final List<Object> posted = new ArrayList<Object>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every broadcast under the name is collected, but only the first is returned.
				posted.add(CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result"));
			}
		};
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		broadcasts.registerReceiver(receiver, new IntentFilter(name));
		try {
			action.call();
			// Up to about 10 s, idling before each sleep so that posts queued on the main looper
			// are delivered.
			for (int i = 0; i < 1000 && posted.isEmpty(); i++) {
				idle();
				Thread.sleep(10);
			}
		} finally {
			// Unregistered in finally, so a failing call does not leave the receiver catching
			// later broadcasts.
			broadcasts.unregisterReceiver(receiver);
		}
		assertFalse(name, posted.isEmpty());
		return posted.get(0);
	}

	private static String between(String text, String before, String after) {
		int begin = text.indexOf(before) + before.length();
		// Returns the text between the first "before" and the next "after" following it; for
		// example, between("<a>P3</a>", "<a>P", "</a>") gives "3".
		return text.substring(begin, text.indexOf(after, begin));
	}
}
