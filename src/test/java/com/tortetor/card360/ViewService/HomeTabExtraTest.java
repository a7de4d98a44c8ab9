/*
 * Exercises the home tab's calendar, graph, date-range list and transaction-tag pages under
 * Robolectric, calling each page's services by name and waiting for the notification each posts
 * back. Every test starts from the same state: a fresh backend, a fresh LocalBroadcastManager, the
 * main tab bar launched, the demo user logged in with bills downloaded, and the calendar page
 * pushed on tab 0. The calling, waiting, looper draining, sync polling and SQLite reads come from
 * HomeTabTest and BillImportTest. The open() here waits longer than HomeTabTest's for the pushed
 * page to appear.
 */
package com.tortetor.card360.ViewService;

import static com.tortetor.card360.ViewService.BillImportTest.call;
import static com.tortetor.card360.ViewService.HomeTabTest.assertSynced;
import static com.tortetor.card360.ViewService.HomeTabTest.await;
import static com.tortetor.card360.ViewService.HomeTabTest.idle;
import static com.tortetor.card360.ViewService.HomeTabTest.scalar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.MainTabBarActivity;
import com.tortetor.card360.StartExample;
import com.tortetor.card360.data.DB.BillCalendarTag;
import com.tortetor.card360.data.DB.BillDetailTagPic;
import com.tortetor.card360.data.View.BarGraphData;
import com.tortetor.card360.data.View.BillDetailCalendarData;
import com.tortetor.card360.data.View.BillDetailRowData;
import com.tortetor.card360.data.View.BillDetailTagInfo;
import com.tortetor.card360.data.View.PieGraphData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.BillDetailTagPicService;
import com.tortetor.card360.service.LoginService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BackendStandIn;

/**
 * The home tab's calendar, charts, date-range list and transaction tags, driven through each page's
 * nativeBridge as the page drives them, on the demo user's bills downloaded from the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabExtraTest {

	private BackendStandIn backend;
	private MainTabBarActivity tabBar;
	/**
	 * The calendar page pushed over home during setup; every test opens its further pages from it.
	 */
	private CommonWebViewController calendar;

	@Before
	public void openTheCalendarWithTheBillsDownloaded() throws Exception {
		// The backend is started and made the proxy before the app is launched, so the requests
		// from login onwards go through this server.
		backend = new BackendStandIn().start().useAsProxy();
		// the support library keeps one LocalBroadcastManager for the process: drop the receivers of earlier tests' pages
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		// Setting the static field to null through reflection makes the next getInstance,
		// including the one inside await, build a new manager with no receivers.
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		tabBar = StartExample.launch();
		CommonWebViewController home = StartExample.topOfTab(tabBar, 0);
		// This login starts the bill download whose notification the next line waits for.
		LoginService.singleton().loginWithLoginId("demo@service.example", "6e9bece1914809fb8493146417e722f6", System.currentTimeMillis());
		// await registers for the download's notification before asking the page for its flag, and
		// the value posted must be "3".
		assertEquals("3", await("SyncDataService.downloadUserBill", home, "viewService", "showUIByFormHasErrorFlag", "0"));
		// open fails unless gotoCreditCardCalendar pushes a new page, so calendar is never the
		// home page itself.
		calendar = open(home, "gotoCreditCardCalendar");
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	@Test
	public void taggingATransactionStoresItsCategoryAndRemarkAndQueuesItsSync() throws Exception {
		CommonWebViewController tag = open(calendar, "gotoBillDetailTag", "D0001");
		// The id is read back from the page's transition parameters, so the test checks what
		// gotoBillDetailTag passed on, not only what it was given.
		String billDetailId = call(tag, "viewController", "getTransitionParamByName", "billDetailId");
		BillDetailTagInfo info = await("t.info", tag, "viewService", "findBillDetailTagInfo", billDetailId, "t.info");
		// D0001 already carries category 02 from the download, before any tagging here.
		assertEquals("02", info.getCategoryCode());

		// getCurrentBillDetailTagInfoBeforeDisappear() answers with the inputs
		await("CreditCardBillDetailTagUpdated", tag, "viewService", "updateCurrentBillDetailTagBeforeDisappear",
				"<BillDetailTagInfo><categoryCode>03</categoryCode><remark>周末采购</remark><hideDescFlg>1</hideDescFlg><createTime>1</createTime></BillDetailTagInfo>");
		// All three inputs must land in the one BillDetailTag row of D0001.
		assertEquals(1, scalar("select count(1) from BillDetailTag where billDetailId = 'D0001' and categoryCode = '03' and remark = '周末采购' and hideDescFlg = 1"));
		// Action 0 for D0001 must reach the server; assertSynced keeps running the table's sync
		// until it does.
		assertSynced(backend, "BillDetailTag", 0, "D0001");
		// The calendar's day query for 20140210 must show the new remark on its first row.
		List<BillDetailRowData> day = await("t.day", calendar, "viewService", "searchBillDetail", "20140210", "t.day");
		assertEquals("周末采购", day.get(0).getRemark());
	}

	@Test
	public void leavingAnUncategorisedTransactionsPageStoresUncategorised() throws Exception {
		// a transaction downloaded before it could be tagged
		DBDataUtil db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
		// Deleting D0003's tag row is what leaves it untagged; findBillDetailTagInfo then reports
		// an empty category code.
		db.getSqliteUtil().executeUpdate("delete from BillDetailTag where billDetailId = 'D0003'");
		db.close();
		CommonWebViewController tag = open(calendar, "gotoBillDetailTag", "D0003");
		BillDetailTagInfo info = await("t.info", tag, "viewService", "findBillDetailTagInfo", "D0003", "t.info");
		assertEquals("", info.getCategoryCode());

		// the page shows such a transaction as 00 and hands that back when it disappears
		await("CreditCardBillDetailTagUpdated", tag, "viewService", "updateCurrentBillDetailTagBeforeDisappear",
				"<BillDetailTagInfo><categoryCode>00</categoryCode><remark></remark><hideDescFlg>0</hideDescFlg><createTime>1</createTime></BillDetailTagInfo>");
		// The XML sent held no categoryName, yet the stored row must carry 未分类 alongside code 00.
		assertEquals(1, scalar("select count(1) from BillDetailTag where billDetailId = 'D0003' and categoryCode = '00' and categoryName = '未分类'"));
	}

	@Test
	public void aPictureFromTheCameraIsAttachedAndDeleted() throws Exception {
		CommonWebViewController tag = open(calendar, "gotoBillDetailTag", "D0001");
		await("t.info", tag, "viewService", "findBillDetailTagInfo", "D0001", "t.info");
		// The app's cache directory is a writable place for the file the camera would hand back.
		File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
		// a wide picture, its left half red and its right half blue
		int[] pixels = new int[400 * 200];
		for (int i = 0; i < pixels.length; i++) {
			// Index i lies in column i % 400, so columns 0 to 199 are red and 200 to 399 blue, on
			// every one of the 200 rows.
			pixels[i] = i % 400 < 200 ? Color.RED : Color.BLUE;
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, 400, 200, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(shot)) {
			// Quality is ignored for PNG; what matters is that the file's length is later compared
			// with the attached copy.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// idle() runs the work this call posts to the main looper, so the page is waiting for a
		// picture before the broadcast below is sent.
		call(tag, "viewService", "selectPictureToAdd", "t.added");
		idle();
		// the camera screen hands its picture back as CameraViewController does
		CreditCardMateApplication.singleton().sendWrappedLocalBroadcast("CreditCardBillDetailTagViewService.notificationNameForDidSelect", shot.getPath(), "result");
		idle();
		List<BillDetailTagPic> pics = await("t.pics", tag, "viewService", "findBillDetailTagPic", "t.pics");
		assertEquals(1, pics.size());
		String pictureId = pics.get(0).getPictureId();
		// Equal lengths show the stored picture is a full copy of the shot.
		assertEquals(shot.length(), BillDetailTagPicService.singleton().getPictureByPictureId(pictureId).length());
		// its thumbnail is the centred square: half red, half blue
		Bitmap thumbnail = BitmapFactory.decodeFile(BillDetailTagPicService.singleton().getThumbnailByPictureId(pictureId).getPath());
		// Worked: a centred square of the 400 by 200 shot spans source columns 100 to 299; scaled
		// to 120 wide, column 10 maps to about 117 (red) and column 110 to about 283 (blue), both
		// on middle row 60.
		assertEquals(120, thumbnail.getWidth());
		assertTrue(Color.red(thumbnail.getPixel(10, 60)) > 200 && Color.blue(thumbnail.getPixel(110, 60)) > 200);

		// Deleting by the BillDetailTagPic id must remove both the row and the stored picture
		// file.
		call(tag, "viewService", "deleteBillDetailTags", pics.get(0).getBillDetailTagPicId());
		assertEquals(0, scalar("select count(1) from BillDetailTagPic where billDetailId = 'D0001'"));
		assertFalse(BillDetailTagPicService.singleton().getPictureByPictureId(pictureId).exists());
	}

	@Test
	public void aCameraPictureThatCannotBeCopiedIsNotAttached() throws Exception {
		CommonWebViewController tag = open(calendar, "gotoBillDetailTag", "D0001");
		await("t.info", tag, "viewService", "findBillDetailTagInfo", "D0001", "t.info");
		call(tag, "viewService", "selectPictureToAdd", "t.added");
		idle();
		CreditCardMateApplication.singleton().sendWrappedLocalBroadcast("CreditCardBillDetailTagViewService.notificationNameForDidSelect",
				new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png").getPath(), "result");
		idle();
		assertEquals(0, scalar("select count(1) from BillDetailTagPic where billDetailId = 'D0001'"));
	}

	@Test
	public void calendarMarksTheDaysOfSpendingAndKeepsAMemoPerDay() throws Exception {
		List<BillDetailCalendarData> days = await("t.days", calendar, "viewService", "searchBillCalendarDay", "201402", "t.days");
		List<String> dates = new ArrayList<String>();
		for (BillDetailCalendarData d : days) {
			dates.add(d.getTransDate());
		}
		// Only these three days of February 2014 have spending, and they come back in ascending
		// date order.
		assertEquals(Arrays.asList("20140210", "20140221", "20140228"), dates);

		// The memo is sent with a space on each side; it is read back trimmed below.
		await("t.saved", calendar, "viewService", "updateBillCalendarTag", "20140210", " 记得还款 ", "t.saved");
		await("t.saved", calendar, "viewService", "updateBillCalendarTag", "20140221", "聚餐", "t.saved");
		BillCalendarTag memo = await("t.memo", calendar, "viewService", "searchBillCalendarTag", "20140210", "t.memo");
		assertEquals("记得还款", memo.getRemark());
		// each day's memo reaches the cloud
		assertSynced(backend, "BillCalendarTag", 0, "20140210", "20140221");

		// An empty memo removes the day's row instead of storing an empty remark; the search still
		// posts something, whose remark must no longer be the old one.
		await("t.saved", calendar, "viewService", "updateBillCalendarTag", "20140210", "", "t.saved");
		memo = await("t.memo", calendar, "viewService", "searchBillCalendarTag", "20140210", "t.memo");
		assertFalse("记得还款".equals(memo.getRemark()));
		assertEquals(0, scalar("select count(1) from BillCalendarTag where date = '20140210'"));
	}

	@Test
	public void chartsSumTheSpendingPerMonthAndPerCategory() throws Exception {
		// The graph page is opened at March 2014; the bar query covers 201310 to 201403 with an
		// empty first argument.
		CommonWebViewController graph = open(calendar, "gotoCreditCardGraphView", "2014", "03");
		List<BarGraphData> bars = await("t.bars", graph, "viewService", "searchBarGraphData", "", "201310", "201403", "t.bars");
		// Months in the range with no spending are not returned, so the three bars start at
		// 201401.
		assertEquals(3, bars.size());
		assertEquals("201401", bars.get(0).getYearMonth());
		assertEquals(920.0, bars.get(0).getDispAmountSum(), 0.001);
		// the payment of -920 is no spending
		assertEquals(1688.5, bars.get(1).getDispAmountSum(), 0.001);
		// February's 1688.5 comes from two transactions.
		assertEquals(2, bars.get(1).getDispCountSum());

		// With "1" as first argument instead of "", the 07 slice of 350 seen in the keyword test
		// is not there, leaving two slices, largest first.
		List<PieGraphData> pie = await("t.pie", graph, "viewService", "searchPieGraphData", "1", "201310", "201403", 0, "t.pie");
		assertEquals("02", pie.get(0).getCategoryCode());
		assertEquals(2288.5, pie.get(0).getDispAmountSum().doubleValue(), 0.001);
		assertEquals("03", pie.get(1).getCategoryCode());
		assertEquals(320.0, pie.get(1).getDispAmountSum().doubleValue(), 0.001);
		assertEquals(2, pie.size());
	}

	@Test
	public void downloadedTransactionsAreCategorisedByKeywordUnlessTheServerTaggedThem() throws Exception {
		List<String> tags = new ArrayList<String>();
		DBDataUtil db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
		try {
			// Ids are read in this order so the list lines up with the expected one below.
			for (String id : Arrays.asList("D0001", "D0006", "D0005", "D0003", "D0007", "D0002")) {
				// The SQL || joins the code and name into one string, such as 02购物百货.
				tags.add(db.getSqliteUtil().executeStringScalar("select categoryCode || categoryName from BillDetailTag where billDetailId = '" + id + "'"));
			}
		} finally {
			db.close();
		}
		// 超市 and 商场 are keywords of 02, 加油 of 03; 还款 holds none; AMAZONUS is all letters and digits;
		// the server's tag of 示例餐厅 (餐 is a keyword of 01) stays
		assertEquals(Arrays.asList("02购物百货", "02购物百货", "03交通出行", "00未分类", "07网购境外", "02餐饮"), tags);

		CommonWebViewController graph = open(calendar, "gotoCreditCardGraphView", "2014", "03");
		// With an empty first argument every category counts, and slices are ordered by amount,
		// largest first.
		List<PieGraphData> pie = await("t.pie", graph, "viewService", "searchPieGraphData", "", "201310", "201403", 0, "t.pie");
		List<String> slices = new ArrayList<String>();
		for (PieGraphData slice : pie) {
			slices.add(slice.getCategoryCode() + ":" + slice.getDispAmountSum().doubleValue());
		}
		assertEquals(Arrays.asList("02:2288.5", "07:350.0", "03:320.0"), slices);
	}

	@Test
	public void dateRangeListsExactlyTheTransactionsInsideIt() throws Exception {
		CommonWebViewController list = open(calendar, "gotoCreditCardTimeSpanListView", "2014", "01");
		// Both bounds are inclusive: D0001, dated 20140210 by the calendar day query, comes last.
		List<BillDetailRowData> rows = await("t.rows", list, "viewService", "searchBillDetail", "", "", "20140115", "20140210", "", "t.rows");
		List<String> ids = new ArrayList<String>();
		for (BillDetailRowData row : rows) {
			ids.add(row.getBillDetailId());
		}
		assertEquals(Arrays.asList("D0005", "D0006", "D0001"), ids);
	}

	/** Makes the page's call, then returns the page that it pushed onto tab 0. */
	private CommonWebViewController open(CommonWebViewController page, String method, Object... args) throws Exception {
		call(page, "viewService", method, args);
		CommonWebViewController top = page;
		// Unlike HomeTabTest's open, this drains the looper up to 500 times until tab 0's top page
		// changes, since the push may take several passes.
		for (int i = 0; i < 500 && top == page; i++) {
			idle();
			top = StartExample.topOfTab(tabBar, 0);
		}
		// Fails if no new page appeared within those passes.
		assertFalse(top == page);
		return top;
	}
}
