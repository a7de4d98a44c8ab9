/*
 * Exercises bill import end to end: a GreenMail POP3 server holds the demo user's mailbox, the
 * backend hands out that mailbox's server settings and stores what the app uploads, and pages are
 * pushed over tab 0's home page and driven through their nativeBridge. call and await are shared
 * drivers, also used by AppPointsTest: call runs a ViewService method as the page's JavaScript
 * would, and await also gathers what Java posts back by local broadcast until posting stops. Tests
 * seed the backend's lists and the mailbox, then check the posted status strings, the backend's
 * state and rows in the app's SQLite database through find, scalar and execute.
 */
package com.tortetor.card360.ViewService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.MainTabBarActivity;
import com.tortetor.card360.StartExample;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.Pop3ConfigSetting;
import com.tortetor.card360.data.DB.UserBillImpInfo;
import com.tortetor.card360.data.View.SmsBankData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.tortetor.card360.service.Pop3ConfigService;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import standin.BackendStandIn;

/**
 * Bill import, driven as its pages drive it (the nativeBridge of each page): the demo user's mailbox
 * on a GreenMail POP3 server, whose settings the backend stand-in hands out for the mail domain.
 */
@RunWith(RobolectricTestRunner.class)
public class BillImportTest {

	/**
	 * Its domain part must match the domain registered in setup, since the app looks POP3 settings
	 * up by the mail's domain.
	 */
	private static final String MAIL = "card@mailbox.example";
	private static final String PASSWORD = "pop-secret";

	private BackendStandIn backend;
	private GreenMail greenMail;
	private GreenMailUser mailUser;
	private MainTabBarActivity tabBar;
	/**
	 * Tab 0's top page at setup; the private open pushes every tested page over it.
	 */
	private CommonWebViewController home;

	@Before
	public void startServersAndLogIn() throws Exception {
		backend = new BackendStandIn().start().useAsProxy();
		// A dynamic port avoids clashes, so the real port is read back from getPop3() when the
		// setting is built.
		greenMail = new GreenMail(ServerSetupTest.POP3.dynamicPort());
		greenMail.start();
		mailUser = greenMail.setUser(MAIL, PASSWORD);
		Pop3ConfigSetting setting = new Pop3ConfigSetting();
		setting.setDomain("mailbox.example");
		setting.setPopHost(ServerSetupTest.POP3.getBindAddress());
		setting.setPort(greenMail.getPop3().getPort());
		backend.state().pop3ConfigSettings.add(setting);

		// Launched only after the settings are seeded, so the app's first fetch of them sees the
		// domain.
		tabBar = StartExample.launch();
		home = StartExample.topOfTab(tabBar, 0);
		LoginService.singleton().loginWithLoginId("demo@service.example", "6e9bece1914809fb8493146417e722f6", System.currentTimeMillis());
		// the app reads the server's POP3 settings once, when Pop3ConfigService is first made
		Field singleton = Pop3ConfigService.class.getDeclaredField("_singleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
		// Up to 500 polls of 10 ms, about 5 s, for the fresh singleton to hold the domain; if it
		// never does the loop just ends and later steps fail.
		for (int i = 0; i < 500 && Pop3ConfigService.singleton().findPop3ConfigData("mailbox.example") == null; i++) {
			Thread.sleep(10);
		}
	}

	@After
	public void stopServers() {
		// Both servers stop after every test, so each test starts with an empty mailbox and fresh
		// backend state.
		greenMail.stop();
		backend.stop();
	}

	@Test
	public void addingAMailboxChecksItsPasswordOverPop3() throws Exception {
		// The add page opens with an empty userMail parameter, as for a new mailbox.
		CommonWebViewController add = open("addBillMailbox.html", AddBillMailboxViewService.class, "", "userMail");
		// the domain's settings the app holds are sent with the mailbox, so a server without them learns them
		backend.state().pop3ConfigSettings.clear();

		assertEquals(Arrays.asList("0"), await("t.exist", add, "checkMailExist", MAIL, "t.exist"));
		// A wrong password is refused with "-4" and the backend never gets the mailbox.
		assertEquals(Arrays.asList("-4"), await("t.saved", add, "modifyMail2", MAIL, "wrong", "", "t.saved"));
		assertNull(userMail());
		assertEquals(Arrays.asList("0"), await("t.saved", add, "modifyMail2", MAIL, PASSWORD, "", "t.saved"));
		assertEquals(PASSWORD, userMail().getUserMailPwd());
		// The port the backend now holds is GreenMail's, which proves the settings came from the
		// app.
		assertEquals(greenMail.getPop3().getPort(), backend.state().pop3ConfigSettings.get(0).getPort());
	}

	@Test
	public void importUploadsOnlyTheBillMailAndStoresTheBillTheServerRead() throws Exception {
		addUserMail();
		// Only the first of the comma-separated keys is used; a subject containing it marks a bill
		// mail.
		String billKey = AppService.singleton().getTextByKey("const.billKey").split(",")[0];
		deliver("本月" + billKey, "bankType: 1\nbillMonth: 201404\nmainCardPartialNum: 62258801\nuserName: 张三\n"
				+ "paymentDueDate: 2014.05.10\nrmbBalanceBF: 100\ndetail: 2014.04.02|2014.04.03|超市|250.5\n"
				+ "detail: 2014.04.05|2014.04.05|还款|-100\n", new Date(1397000000000L));
		// This mail lacks the key, so it must not be uploaded.
		deliver("会员活动", "bankType: 1\nbillMonth: 201405\n", new Date(1398000000000L));
		CommonWebViewController parser = open("billParser.html", BillParserViewService.class, MAIL, "userMail");

		assertEquals(Arrays.asList("<Result><UserMailData><userMail>" + MAIL + "</userMail></UserMailData></Result>"),
				await("t.mails", parser, "findMailList", "t.mails"));
		// Every status post is kept; the last one is the import's final state.
		List<Object> status = await("t.status", parser, "searchStatus2", MAIL, "t.status");
		String last = (String) status.get(status.size() - 1);
		assertTrue(last, last.contains("<status>99</status>") && last.contains("<billCnt>1</billCnt>"));
		// Only the bill mail's month reached the backend.
		assertEquals(Arrays.asList("201404"), serverBillMonths());
		Bill bill = (Bill) find("select * from Bill where billMonth = '201404'", Bill.class);
		assertEquals(250.5, bill.getRmbNewCharges(), 0.001);
		assertEquals(250.5, bill.getRmbNewBalance(), 0.001);
		// The two detail lines of the mail give two BillDetail rows for this bill's id.
		assertEquals(2, scalar("select count(1) from BillDetail where billId = '" + bill.getBillId() + "'"));
	}

	@Test
	public void importWithoutBillMailsEndsWithNoBillsAndUploadsNothing() throws Exception {
		addUserMail();
		deliver("会员活动", "bankType: 1\nbillMonth: 201405\n", new Date(1398000000000L));
		CommonWebViewController parser = open("billParser.html", BillParserViewService.class, MAIL, "userMail");
		List<Object> status = await("t.status", parser, "searchStatus2", MAIL, "t.status");
		// With no bill mail the import ends in status 70 and the backend gets no bill.
		assertTrue(String.valueOf(status), ((String) status.get(status.size() - 1)).contains("<status>70</status>"));
		assertEquals(new ArrayList<String>(), serverBillMonths());
	}

	@Test
	public void aNewPasswordSavedOnTheAddMailboxPageIsUsedByTheNextImport() throws Exception {
		addUserMail();
		deliverBill();
		// Changing the password on the mail server makes the stored one fail, so the first import
		// ends in status 60.
		mailUser.setPassword("new-secret");
		CommonWebViewController parser = open("billParser.html", BillParserViewService.class, MAIL, "userMail");
		List<Object> status = await("t.status", parser, "searchStatus2", MAIL, "t.status");
		assertTrue(String.valueOf(status), ((String) status.get(status.size() - 1)).contains("<status>60</status>"));

		CommonWebViewController add = open("addBillMailbox.html", AddBillMailboxViewService.class, MAIL, "userMail");
		// After the new password is saved on the add page, the next import reads the mailbox and
		// ends in 99.
		assertEquals(Arrays.asList("0"), await("t.saved", add, "modifyMail2", MAIL, "new-secret", "", "t.saved"));
		parser = open("billParser.html", BillParserViewService.class, MAIL, "userMail");
		status = await("t.status", parser, "searchStatus2", MAIL, "t.status");
		assertTrue(String.valueOf(status), ((String) status.get(status.size() - 1)).contains("<status>99</status>"));
		// find asserts the row exists, so this line is itself the check.
		find("select * from Bill where billMonth = '201404'", Bill.class);
	}

	@Test
	public void anImportWhoseMailboxPasswordTheServerDoesNotGiveEndsInAServerFailure() throws Exception {
		addUserMail();
		// The backend record now has no password to give the app.
		userMail().setUserMailPwd(null);
		CommonWebViewController parser = open("billParser.html", BillParserViewService.class, MAIL, "userMail");
		List<Object> status = await("t.status", parser, "searchStatus2", MAIL, "t.status");
		assertTrue(String.valueOf(status), ((String) status.get(status.size() - 1)).contains("<status>50</status>"));
	}

	@Test
	public void aRefreshThatDownloadsNoBillLeavesTheNewBillMailToTheParse() throws Exception {
		// Before any mailbox exists the flag check posts "3".
		assertEquals(Arrays.asList("3"), await("SyncDataService.downloadUserBill", home, "showUIByFormHasErrorFlag", "0"));
		addUserMail();
		deliverBill();
		// refreshBills posts "0" yet pushes billParser.html onto tab 0, and that page finishes the
		// import.
		assertEquals(Arrays.asList("0"), await("SyncDataService.downloadUserBill", home, "refreshBills"));
		CommonWebViewController parser = StartExample.topOfTab(tabBar, 0);
		assertEquals("billParser.html", parser.getLocalPage());
		List<Object> status = await("t.status", parser, "searchStatus2", MAIL, "t.status");
		assertTrue(String.valueOf(status), ((String) status.get(status.size() - 1)).contains("<status>99</status>"));
	}

	@Test
	public void deletingAMailboxRemovesItOnTheServerAndHere() throws Exception {
		addUserMail();
		CommonWebViewController billImport = open("billImport.html", BillImportViewService.class, null, null);
		List<Object> mails = await("t.mails", billImport, "findMailList", "t.mails");
		assertTrue(String.valueOf(mails.get(0)).contains(MAIL));
		// A local row for the mailbox, so its removal on this side can be seen.
		execute("insert into UserBillImpUserMail (userId, userMail, userMailLastSentTime) values ('U0001', '" + MAIL + "', 1)");

		assertEquals(Arrays.asList("0"), await("t.deleted", billImport, "deleteMail", MAIL, "t.deleted"));
		assertNull(userMail());
		// The local row goes after the "0" is posted, so it is polled for up to 100 times 10 ms.
		for (int i = 0; i < 100 && scalar("select count(1) from UserBillImpUserMail where userMail = '" + MAIL + "'") > 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(0, scalar("select count(1) from UserBillImpUserMail where userMail = '" + MAIL + "'"));
	}

	@Test
	public void aMailboxTheServerDidNotDeleteStaysHere() throws Exception {
		addUserMail();
		CommonWebViewController billImport = open("billImport.html", BillImportViewService.class, null, null);
		execute("insert into UserBillImpUserMail (userId, userMail, userMailLastSentTime) values ('U0001', '" + MAIL + "', 1)");
		// the session has ended on the server
		backend.state().validTicket(LoginService.singleton().getCurrentLoginUser().getAuthTicket()).expiringTime = 0;

		// A failed server delete posts no result, which await records as "", and both copies of
		// the mailbox stay.
		assertEquals(Arrays.asList(""), await("t.deleted", billImport, "deleteMail", MAIL, "t.deleted"));
		assertNotNull(userMail());
		assertEquals(1, scalar("select count(1) from UserBillImpUserMail where userMail = '" + MAIL + "'"));
	}

	@Test
	public void smsEditorComposesTheBanksCommandAndKeepsTheFields() throws Exception {
		CommonWebViewController billImport = open("billImport.html", BillImportViewService.class, null, null);
		// Opens the SMS editor for bank type 0; the editor is then read from tab 0's top.
		call(billImport, "viewService", "gotoSmsBankEditorView", "0");
		idle();
		CommonWebViewController editor = StartExample.topOfTab(tabBar, 0);
		// The editor's parameters are read through its viewController, as its page reads them.
		String bankType = call(editor, "viewController", "getTransitionParamByName", "bankType");
		String smsType = call(editor, "viewController", "getTransitionParamByName", "smsType");

		SmsBankData data = (SmsBankData) await("t.data", editor, "findSmsBankData", bankType, smsType, "t.data").get(0);
		assertEquals("demo@cardservice.example", data.getEmailAddr());
		// The arguments follow the page's order: bank and SMS type, the bank's SMS data, then the
		// user's fields (card four digits, e-mail) and the display flags.
		call(editor, "viewService", "sendSms", bankType, smsType, data.getMobilType(), data.getSmsSendStr(), data.getSmsBankNo(),
				"", "8801", "", "me@mailbox.example", data.getBankCardDispFlag(), data.getBankCard4DispFlag(),
				data.getSmsPwdDispFlag(), data.getEmailAddrDispFlag());
		// Robolectric records the started activity, here the SMS intent, instead of running it.
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("smsto:" + data.getSmsBankNo(), sms.getDataString());
		// The body joins the bank's command, the card's four digits and the e-mail with '#'.
		assertEquals("DZZD#8801#me@mailbox.example", sms.getStringExtra("sms_body"));

		// The fields are saved after the intent starts, so the UserSmsBank row is polled for
		// before reading the data again.
		for (int i = 0; i < 100 && scalar("select count(1) from UserSmsBank where bankType = 0") == 0; i++) {
			Thread.sleep(10);
		}
		data = (SmsBankData) await("t.data", editor, "findSmsBankData", bankType, smsType, "t.data").get(0);
		assertEquals("8801", data.getBankCard4());
		assertEquals("me@mailbox.example", data.getEmailAddr());
	}

	private List<String> serverBillMonths() {
		List<String> months = new ArrayList<String>();
		for (Bill bill : backend.state().bills) {
			// yyyyMM strings compare in month order, so this keeps the months the tests deliver
			// and any later ones.
			if (bill.getBillMonth().compareTo("201404") >= 0) {
				months.add(bill.getBillMonth());
			}
		}
		return months;
	}

	private void addUserMail() {
		UserBillImpInfo info = new UserBillImpInfo();
		info.setUserId("U0001");
		info.setUserMail(MAIL);
		info.setUserMailPwd(PASSWORD);
		backend.state().userMails.add(info);
	}

	/**
	 * Returns null when the backend has no such mailbox, which the tests assert after a refused
	 * save or a delete.
	 */
	private UserBillImpInfo userMail() {
		for (UserBillImpInfo info : backend.state().userMails) {
			if (info.getUserMail().equals(MAIL)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Builds a UTF-8 MimeMessage so non-ASCII subjects and bodies survive, and hands it straight
	 * to the GreenMail mailbox without SMTP.
	 */
	private void deliver(String subject, String body, Date sent) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom("bank@bank.example");
		message.setRecipients(Message.RecipientType.TO, MAIL);
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		message.setSentDate(sent);
		mailUser.deliver(message);
	}

	/** A bank's bill mail of April 2014. */
	private void deliverBill() throws Exception {
		deliver("本月" + AppService.singleton().getTextByKey("const.billKey").split(",")[0],
				"bankType: 1\nbillMonth: 201404\nmainCardPartialNum: 62258801\ndetail: 2014.04.02|2014.04.03|超市|250.5\n",
				new Date(1397000000000L));
	}

	static void idle() {
		// Runs the tasks queued on Robolectric's paused main looper, such as page pushes and posts
		// from Java.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pushes the page with its ViewService over the home page, as the app's openers do. */
	private CommonWebViewController open(String localPage, Class<?> viewService, String param, String paramName) {
		// The controller is created with the ViewService's simple class name; the class is used
		// for nothing else here.
		CommonWebViewController page = new CommonWebViewController(viewService.getSimpleName());
		page.setTitle(localPage);
		page.setLocalPage(localPage);
		// A null param skips the transition parameter, for pages opened without one.
		if (param != null) {
			page.setTransitionParam(param, paramName);
		}
		home.pushPageView(page, true);
		idle();
		return page;
	}

	/** The page's call through its nativeBridge, arguments as the page passes them. */
	public static String call(CommonWebViewController page, String target, String method, Object... args) throws Exception {
		Object bridge = shadowOf(page.getWebView()).getJavascriptInterface("nativeBridge");
		// setAccessible lets the reflective invoke go through even when the bridge's class is not
		// public.
		Method call = bridge.getClass().getMethod("call", String.class, String.class, String.class);
		call.setAccessible(true);
		// The arguments travel as one JSON array string, so longs such as the timestamps stay
		// numbers for the page-side parsing.
		return (String) call.invoke(bridge, target, method, new JSONArray(Arrays.asList(args)).toString());
	}

	/** Makes the page's call on its ViewService and returns all that Java posts under the name until a second passes quietly. */
	static List<Object> await(String name, CommonWebViewController page, String method, Object... args) throws Exception {
		// Filled on the main looper by the receiver while the loop below idles it.
		final List<Object> posted = new ArrayList<Object>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Object data = CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result");
				// A broadcast without a result is stored as "", so an empty post still counts and
				// ends the wait.
				posted.add(data == null ? "" : data);
			}
		};
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		// Registered before the call, so a result posted during the call itself is not missed.
		broadcasts.registerReceiver(receiver, new IntentFilter(name));
		try {
			call(page, "viewService", method, args);
			// At most 2000 rounds of idle and a 10 ms sleep; once a post has arrived, the loop
			// stops after 50 rounds in a row with no new post.
			for (int i = 0, quiet = 0; i < 2000 && (posted.isEmpty() || quiet < 50); i++, quiet++) {
				int seen = posted.size();
				idle();
				Thread.sleep(10);
				if (posted.size() != seen) {
					quiet = 0;
				}
			}
		} finally {
			// Unregistered in finally, so a receiver never outlives its call even when the call
			// throws.
			broadcasts.unregisterReceiver(receiver);
		}
		// Fails with the result name when nothing was posted in the whole wait.
		assertTrue(name, !posted.isEmpty());
		return posted;
	}

	private static Object find(String sql, Class<?> type) throws Exception {
		// Each helper opens its own DBDataUtil and closes it in finally, so no connection outlives
		// a query.
		DBDataUtil db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
		try {
			Object row = db.getSqliteUtil().findData(sql, type);
			assertNotNull(sql, row);
			return row;
		} finally {
			db.close();
		}
	}

	private static int scalar(String sql) throws Exception {
		DBDataUtil db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
		try {
			return db.getSqliteUtil().executeIntScalar(sql);
		} finally {
			db.close();
		}
	}

	private static void execute(String sql) throws Exception {
		DBDataUtil db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
		try {
			db.getSqliteUtil().executeUpdate(sql);
		} finally {
			db.close();
		}
	}
}
