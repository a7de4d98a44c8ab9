/*
 * Drives the user-centre app-points pages through their page bridge and checks what they post back
 * and what changes in the backend's state. Each test starts a fresh backend as the proxy, launches
 * the tab bar and logs in U0001, whose balance the assertions show starting at 1200 points. Pages
 * are reached the way the app reaches them: an opener is called on a page of tab 4, the pushed
 * page is taken from the top of that tab, and its ViewService methods are then run with await from
 * BillImportTest, which gathers what Java posts under a result name. Seeded rows go straight into
 * the backend's lists before a page is opened.
 */
package com.tortetor.card360.ViewService;

import static com.tortetor.card360.ViewService.BillImportTest.await;
import static com.tortetor.card360.ViewService.BillImportTest.call;
import static com.tortetor.card360.ViewService.BillImportTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.tortetor.card360.MainTabBarActivity;
import com.tortetor.card360.StartExample;
import com.tortetor.card360.data.DB.AppPointConsumeHistory;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.AppPointConsumeSetting;
import com.tortetor.card360.data.DB.PayWarnSmsTask;
import com.tortetor.card360.data.DB.UserUsageInfo;
import com.tortetor.card360.service.LoginService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.BackendStandIn;

/**
 * The app points pages of the user centre (points and history, exchanges, gifts to a friend, the rank),
 * opened by their openers and driven as their pages drive them, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPointsTest {

	/** The MD5 hex of demo1234, as js/pwd.js sends it. */
	private static final String DEMO_PWD = "6e9bece1914809fb8493146417e722f6";

	/**
	 * Seeded and inspected by every test; made the proxy in start and stopped in stop, so no state
	 * carries over between tests.
	 */
	private BackendStandIn backend;
	private MainTabBarActivity tabBar;

	@Before
	public void start() throws Exception {
		// Started before the launch and the login, so the login request of the next lines already
		// reaches this backend.
		backend = new BackendStandIn().start().useAsProxy();
		tabBar = StartExample.launch();
		LoginService.singleton().loginWithLoginId("demo@service.example", DEMO_PWD, System.currentTimeMillis());
	}

	@After
	public void stop() {
		backend.stop();
	}

	/** Calls the opener on the top page of the user centre tab and returns the page it pushes. */
	private CommonWebViewController open(CommonWebViewController from, String opener, Object... args) throws Exception {
		// Idling lets the main-looper work started by the opener finish before tab 4's top page is
		// read, so the pushed page is returned rather than from.
		call(from, "viewService", opener, args);
		idle();
		return StartExample.topOfTab(tabBar, 4);
	}

	private CommonWebViewController userCenter() {
		// The user centre is tab 4; openers are always called on its top page after this switch.
		tabBar.setCurrentTab(4);
		idle();
		return StartExample.topOfTab(tabBar, 4);
	}

	/** The exchange page of the item, opened from the exchange list. */
	private CommonWebViewController exchangePage(String consumeType, String consumeRowNum) throws Exception {
		CommonWebViewController list = open(userCenter(), "gotoAppPointExchangeListView");
		// The detail opener is called on the list page, so the list has to be pushed first, just
		// as a user reaches it.
		return open(list, "gotoAppPointExchangeDetailView", consumeType, consumeRowNum);
	}

	private UserUsageInfo usage(String userId) {
		// get() throws when the backend has no usage row for the user, failing the test at once.
		return backend.state().usages.stream().filter(u -> u.getUserId().equals(userId)).findFirst().get();
	}

	/**
	 * Always credited to U0001, so the rows count in the logged-in user's period searches.
	 */
	private static AppPointConsumeHistory spent(String consumeType, int consumeRowNum, double points, long time) {
		AppPointConsumeHistory spent = new AppPointConsumeHistory();
		spent.setUserId("U0001");
		spent.setConsumeType(consumeType);
		spent.setConsumeRowNum(consumeRowNum);
		spent.setPointAmount(points);
		spent.setUpdateTime(time);
		return spent;
	}

	@Test
	public void theBalanceAndWhatWasSpentInAPeriod() throws Exception {
		long day = 24L * 60 * 60 * 1000;
		// The 61-day-old row falls outside the one-month window but inside the three-month one;
		// the 10-day-old row below falls inside both.
		backend.state().consumeHistories.add(spent("shopGoods", 1, 300, System.currentTimeMillis() - 61 * day));
		backend.state().consumeHistories.add(spent("payWarnSms", 0, 100, System.currentTimeMillis() - 10 * day));
		CommonWebViewController page = open(userCenter(), "gotoAppPointSearchView");

		String usage = (String) await("t.usage", page, "searchUserUsageInfo", "t.usage").get(0);
		assertTrue(usage, usage.contains("<appPointCurrentAmount>1200") && usage.contains("<userGrade>2</userGrade>"));
		// With "1" only the 100-point reminder is counted; with "3" below both rows are, 300 + 100
		// = 400 used.
		String month = (String) await("t.history", page, "searchAppPointSearchResultData", "1", "t.history").get(0);
		assertTrue(month, month.contains("<usedAmount>100</usedAmount>") && month.contains("<desc>到期还款短信提醒</desc><point>-100</point>"));
		assertFalse(month, month.contains("味道小馆"));
		String months = (String) await("t.history", page, "searchAppPointSearchResultData", "3", "t.history").get(0);
		assertTrue(months, months.contains("<usedAmount>400</usedAmount>") && months.contains("<desc>味道小馆十元代金券</desc><point>-300</point>"));
	}

	@Test
	public void aShopCouponIsPaidOnlyWithTheRightPassword() throws Exception {
		CommonWebViewController page = exchangePage("shopGoods", "1");
		String detail = (String) await("t.detail", page, "searchAppPointExchangeDetailData", "shopGoods", "1", "t.detail").get(0);
		assertTrue(detail, detail.contains("<desc>味道小馆十元代金券</desc>"));

		// A wrong password is refused with "-1" and nothing changes: the balance stays 1200 and no
		// history row is written.
		assertEquals(Arrays.asList("-1"), await("t.r", page, "exchangeShopGoods", "0123456789abcdef0123456789abcdef", System.currentTimeMillis(), "shopGoods", "1", "t.r"));
		assertEquals(1200, usage("U0001").getAppPointCurrentAmount(), 0);
		assertTrue(backend.state().consumeHistories.isEmpty());
		// The result is "0,<balance>,<shopGoodsSeq>": 1200 - 300 = 900, and the sequence is read
		// back from the single history row the payment wrote.
		String done = (String) await("t.r", page, "exchangeShopGoods", DEMO_PWD, System.currentTimeMillis(), "shopGoods", "1", "t.r").get(0);
		AppPointConsumeHistory paid = backend.state().consumeHistories.get(0);
		assertEquals("0,900," + paid.getShopGoodsSeq(), done);
		assertEquals(900, usage("U0001").getAppPointCurrentAmount(), 0);
		assertEquals(300, paid.getPointAmount(), 0);
	}

	@Test
	public void aRealGiftIsPaidAndSentOnlyWhenThePointsSuffice() throws Exception {
		CommonWebViewController page = exchangePage("realGoods", "2");

		// Item 2 is refused with "-2": the balance stays 1200 and no delivery is stored.
		assertEquals(Arrays.asList("-2"), await("t.r", page, "exchangeRealGoods", DEMO_PWD, System.currentTimeMillis(), "realGoods", "2", "张三", "13800000001", "示例路1号", "t.r"));
		assertEquals(1200, usage("U0001").getAppPointCurrentAmount(), 0);
		assertTrue(backend.state().deliveries.isEmpty());
		// Item 1 leaves 200 of 1200, so it costs 1000; its delivery is keyed by the history row's
		// id and joins name, phone and address with newlines.
		String done = (String) await("t.r", page, "exchangeRealGoods", DEMO_PWD, System.currentTimeMillis(), "realGoods", "1", "张三", "13800000001", "示例路1号", "t.r").get(0);
		assertTrue(done, done.startsWith("0,200,"));
		assertEquals(200, usage("U0001").getAppPointCurrentAmount(), 0);
		assertEquals("张三\n13800000001\n示例路1号", backend.state().deliveries.get(backend.state().consumeHistories.get(0).getConsumeHistId()));
	}

	@Test
	public void reminderSmsAreBoughtForTheChosenBanksOnTheirDueDates() throws Exception {
		CommonWebViewController page = exchangePage("payWarnSms", "0");

		// The banks are sent as the comma list "0,1"; both together cost 100 points (1200 to 1100)
		// and give one task each, so two tasks.
		String done = (String) await("t.r", page, "exchangePayWarnSms", DEMO_PWD, System.currentTimeMillis(), "payWarnSms", "0", "0,1", "t.r").get(0);
		assertTrue(done, done.startsWith("0,1100,"));
		assertEquals(1100, usage("U0001").getAppPointCurrentAmount(), 0);
		List<PayWarnSmsTask> tasks = backend.state().payWarnSmsTasks;
		assertEquals(2, tasks.size());
		assertEquals("20140323", tasks.get(1).getSendDate());
		String listed = (String) await("t.sms", page, "searchPayWarnSmsData", "t.sms").get(0);
		assertTrue(listed, listed.contains("<bankType>1</bankType>") && listed.contains("<bankType>0</bankType>"));
	}

	@Test
	public void pointsGivenReachTheFriendLessTheFee() throws Exception {
		CommonWebViewController page = open(userCenter(), "gotoGiveFriendView");
		// The page reads the give-points setting first; its price is 10.
		AppPointConsumeSetting fee = (AppPointConsumeSetting) await("t.fee", page, "searchAppPointConsumeInfo", "t.fee").get(0);
		assertEquals(10, fee.getPricePoint(), 0);

		// The password is checked before the gift is confirmed, as the page does.
		assertEquals(Arrays.asList("0"), await("t.pwd", page, "checkPwd", DEMO_PWD, System.currentTimeMillis(), "t.pwd"));
		// The result is "0,<sender balance>": 1200 - 150 = 1050, while U0002 ends at 135.
		assertEquals(Arrays.asList("0,1050"), await("t.r", page, "doConfirmGivePoint", "lisi", "150", "t.r"));
		assertEquals(1050, usage("U0001").getAppPointCurrentAmount(), 0);
		assertEquals(135, usage("U0002").getAppPointCurrentAmount(), 0);
	}

	@Test
	public void theRankListOrdersUsersByTheirPoints() throws Exception {
		// U0002's accumulated 2000 puts it above the demo user's 1500, so the demo user ranks
		// second.
		usage("U0002").setAppPointAccumAmount(2000);
		CommonWebViewController page = open(userCenter(), "gotoAppPointRankView");

		// Type "0" with an empty code asks for the whole list; the demo user's row carries
		// <mine>1</mine> and must come after the leader.
		String all = (String) await("t.list", page, "searchAppPointRankList", "0", "", "t.list").get(0);
		assertTrue(all, all.indexOf("<rank>1</rank><userName>李四</userName><amount>2000</amount>") >= 0
				&& all.indexOf("<rank>2</rank><userName>演示用户</userName><amount>1500</amount><mine>1</mine>") > all.indexOf("李四"));
		String mine = (String) await("t.mine", page, "searchAppPointRank", "t.mine").get(0);
		assertTrue(mine, mine.contains("<allRank>2</allRank>") && mine.contains("<cityName>上海市</cityName><cityRank>1</cityRank>"));
		// Type "1" with a city code limits the list to that city, which leaves out the demo user,
		// ranked first in another city.
		assertFalse(((String) await("t.list", page, "searchAppPointRankList", "1", "110000", "t.list").get(0)).contains("演示用户"));
	}

	@Test
	public void theConsumeRankComesFromLastMonthsCharges() throws Exception {
		Calendar month = Calendar.getInstance();
		month.add(Calendar.MONTH, -1);
		// Only bills of the previous month count, so the month is built as yyyyMM from today minus
		// one month.
		String lastMonth = new SimpleDateFormat("yyyyMM").format(month.getTime());
		// U0001's 500 of charges is below U0002's 800, so U0001 comes second.
		for (String[] row : new String[][] { { "U0001", "500" }, { "U0002", "800" } }) {
			Bill bill = new Bill();
			bill.setUserId(row[0]);
			bill.setBillMonth(lastMonth);
			bill.setRmbNewCharges(Double.parseDouble(row[1]));
			backend.state().bills.add(bill);
		}
		CommonWebViewController page = open(userCenter(), "gotoUserConsumeRankView");

		String rank = (String) await("t.rank", page, "searchConsumeRank", "t.rank").get(0);
		assertTrue(rank, rank.contains("<month>" + lastMonth + "</month><amount>500</amount><allRank>2</allRank>"));
	}
}
