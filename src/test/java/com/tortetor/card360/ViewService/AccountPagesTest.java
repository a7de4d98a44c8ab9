/*
 * Runs each account page's Java calls the way its JavaScript would, against BackendStandIn, and
 * checks the replies, the notifications the pages send, and LoginService's logged-in state. Every
 * test starts logged out with the init flag reset, opens the tab bar, and listens for the names in
 * NOTIFICATIONS until stop() runs. Pages come from open or from the tab's top page after a
 * navigation call; call returns a synchronous reply, callAndWait one that comes later, and await
 * the value of a notification. Reply codes are "0" for success and "-1" for refusal.
 */
package com.tortetor.card360.ViewService;

import static com.tortetor.card360.ViewService.BillImportTest.call;
import static com.tortetor.card360.ViewService.PageHarness.await;
import static com.tortetor.card360.ViewService.PageHarness.callAndWait;
import static com.tortetor.card360.ViewService.PageHarness.listen;
import static com.tortetor.card360.ViewService.PageHarness.open;
import static com.tortetor.card360.ViewService.PageHarness.stopListening;
import static com.tortetor.card360.service.LoginServiceTest.pwdHash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.tortetor.card360.MainTabBarActivity;
import com.tortetor.card360.StartExample;
import com.tortetor.card360.data.DB.UserInfo;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsAccount;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import FenriRo.XmlDeserializer;
import standin.BackendStandIn;

/**
 * The account pages (log in, register, phone binding, forgotten and changed password, profile)
 * against the backend stand-in, through the calls that the pages make into Java.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {

	/**
	 * "n" is also the last argument of every callAndWait here.
	 */
	private static final String[] NOTIFICATIONS = { "n", "PhoneNumBind", "WeiboBind", "UserInfoUpdated" };

	private BackendStandIn backend;
	private MainTabBarActivity tabBar;

	@Before
	public void start() throws Exception {
		backend = new BackendStandIn().start().useAsProxy();
		// Resetting these before launch makes each test log in or register for itself, and makes
		// initialisation run again.
		AppService.singleton().setInitFlag(0);
		LoginService.singleton().setCurrentLoginUser(null);
		tabBar = StartExample.launch();
		listen(NOTIFICATIONS);
	}

	@After
	public void stop() {
		// Listening stops before the backend goes down.
		stopListening();
		backend.stop();
	}

	@Test
	public void registerLogOutAndLogInAgain() throws Exception {
		// opened from the login page, with the actionName that each opener gives it
		call(open(tabBar, UserLoginViewService.class, "userLogin.html"), "viewService", "gotoRegisterView");
		idle();
		CommonWebViewController register = StartExample.topOfTab(tabBar, 0);
		// "demo" already exists in the backend, so it is refused; "newbie" is free.
		assertEquals("-1", call(register, "viewService", "validLoginId", "demo"));
		assertEquals("0", call(register, "viewService", "validLoginId", "newbie"));
		assertEquals("-1", callAndWait(register, "registerUser", "demo", pwdHash("x1"), "310000", "上海市", "n"));
		assertEquals("0", callAndWait(register, "registerUser", "newbie", pwdHash("start1"), "310000", "上海市", "n"));
		// A successful registration also logs the new user in.
		assertTrue(LoginService.singleton().isCurrentLoginUserNotExpired());
		assertEquals("newbie", LoginService.getIdPartOfLoginId(LoginService.singleton().getCurrentLoginId()));
		call(register, "viewService", "gotoBillImportView");
		idle();
		CommonWebViewController billImport = StartExample.topOfTab(tabBar, 0);
		assertTrue(billImport.getThisViewService() instanceof BillImportViewService);
		// The bill import page opened after registration is given state "1".
		assertEquals("1", billImport.getTransitionParamByName("state"));

		call(register, "loginService", "logout");
		assertFalse(LoginService.singleton().isCurrentLoginUserNotExpired());

		CommonWebViewController login = open(tabBar, UserLoginViewService.class, "userLogin.html");
		// The last login user is kept after logout, with the login id stored as "newbie@" plus its
		// domain.
		assertTrue(call(login, "viewService", "getLastLoginUser").contains("<loginId>newbie@"));
		// A wrong password leaves the user logged out.
		assertEquals("-1", callAndWait(login, "login", "newbie", pwdHash("start2"), System.currentTimeMillis(), "n"));
		assertFalse(LoginService.singleton().isCurrentLoginUserNotExpired());
		assertEquals("0", callAndWait(login, "login", "newbie", pwdHash("start1"), System.currentTimeMillis(), "n"));
		assertTrue(LoginService.singleton().isCurrentLoginUserNotExpired());
	}

	@Test
	public void aRegistrationThatReachesNoServerAnswersThePage() throws Exception {
		call(open(tabBar, UserLoginViewService.class, "userLogin.html"), "viewService", "gotoRegisterView");
		idle();
		CommonWebViewController register = StartExample.topOfTab(tabBar, 0);
		backend.stop();
		// With the backend stopped, the reply is an empty string, not "0" or "-1".
		assertEquals("", callAndWait(register, "registerUser", "newbie", pwdHash("start1"), "310000", "上海市", "n"));
	}

	@Test
	public void bindAPhoneWithTheCodeSentToIt() throws Exception {
		logIn("demo", "demo1234");
		CommonWebViewController page = open(tabBar, UserRegisterVaildPhoneCodeViewService.class, "userRegisterValidPhoneCode.html");
		// The backend gives demo the number 13800000001.
		assertTrue(((String) callAndWait(page, "getUserPhoneCode", "n")).contains("<phoneNum>13800000001</phoneNum>"));
		assertEquals("0", callAndWait(page, "getNewIndentifyCode", "13900000002", "n"));
		// The test reads the code the backend sent from its smsCodes map.
		String code = backend.state().smsCodes.get("13900000002");

		// Appending "9" makes the code wrong, so the bind is refused.
		assertEquals("-1", callAndWait(page, "submitIndentifyCode", "13900000002", code + "9", pwdHash("demo1234"), System.currentTimeMillis(), "n"));
		assertEquals("0", callAndWait(page, "submitIndentifyCode", "13900000002", code, pwdHash("demo1234"), System.currentTimeMillis(), "n"));
		// The PhoneNumBind notification carries the newly bound number.
		assertEquals("13900000002", await("PhoneNumBind"));
		assertTrue(((String) callAndWait(page, "getUserPhoneCode", "n")).contains("<phoneNum>13900000002</phoneNum>"));
	}

	@Test
	public void resetAForgottenPasswordAndLogInWithTheNewOne() throws Exception {
		CommonWebViewController page = open(tabBar, ForgetPwdViewService.class, "forgetPwd.html");
		// 13900000000 is not demo's number, so no code is sent.
		assertEquals("-1", callAndWait(page, "getIndentifyCode", "demo", "13900000000", "n"));
		assertEquals("0", callAndWait(page, "getIndentifyCode", "demo", "13800000001", "n"));
		String code = backend.state().smsCodes.get("13800000001");
		assertEquals("0", callAndWait(page, "modifyPwd", "demo", "13800000001", code, pwdHash("renewed1"), "n"));

		CommonWebViewController login = open(tabBar, UserLoginViewService.class, "userLogin.html");
		assertEquals("0", callAndWait(login, "login", "demo", pwdHash("renewed1"), System.currentTimeMillis(), "n"));
	}

	@Test
	public void changeThePassword() throws Exception {
		logIn("demo", "demo1234");
		CommonWebViewController page = open(tabBar, ModifyPwdViewService.class, "modifyPwd.html");
		assertEquals("-1", callAndWait(page, "modifyPwd", pwdHash("wrong"), pwdHash("changed1"), "n"));
		assertEquals("0", callAndWait(page, "modifyPwd", pwdHash("demo1234"), pwdHash("changed1"), "n"));
		// The new password is checked by logging in directly with the full login id and a hash of
		// "changed1".
		assertEquals("0", LoginService.singleton().loginWithLoginId("demo@service.example", pwdHash("changed1"), System.currentTimeMillis()).getReturnCode());
	}

	@Test
	public void saveTheProfileAndReadItBack() throws Exception {
		logIn("lisi", "lisi5678");
		CommonWebViewController page = open(tabBar, UserInfoSetViewService.class, "userInfoSet.html");
		// The profile fields are passed in the same order as the assertion below reads them back;
		// two fields are left empty.
		assertEquals("0", callAndWait(page, "setUserInfo", "李思", "1", "lisi@mail-host.example", "长安街2号", "440100", "广州市", "1990-05-06", "", "", "n"));
		// UserInfoUpdated carries an empty value.
		assertEquals("", await("UserInfoUpdated"));

		String xml = callAndWait(page, "searchUserInfo", "n");
		UserInfo info = (UserInfo) XmlDeserializer.stringToObject(xml, UserInfo.class);
		assertEquals(Arrays.asList("李思", "1", "lisi@mail-host.example", "长安街2号", "440100", "广州市"), Arrays.asList(info.getUserName(),
				String.valueOf(info.getGender()), info.getEmail(), info.getAddress(), info.getCityCd(), info.getCityName()));
		// The birthday is checked in the raw XML, not through UserInfo.
		assertTrue(xml.contains("<birthday>1990-05-06</birthday>"));
	}

	@Test
	public void bindAWeiboAccountWhenTheSignInCompletes() throws Exception {
		logIn("demo", "demo1234");
		CommonWebViewController page = open(tabBar, UserInfoSetViewService.class, "userInfoSet.html");
		call(page, "viewService", "gotoSinaWeiboView");
		idle();

		// the platform's part: the user signs in and the account is fetched
		UMSocialService social = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		Bundle value = new Bundle();
		value.putString("uid", "1234567");
		social.getAuthListener().onComplete(value, SHARE_MEDIA.SINA);
		SocializeUser user = new SocializeUser();
		user.mAccounts.add(new SnsAccount("微博昵称"));
		social.getFetchUserListener().onComplete(200, user);

		assertEquals("微博昵称", await("WeiboBind"));
		assertTrue(((String) callAndWait(page, "searchUserInfo", "n")).contains("<weiboAccount>微博昵称</weiboAccount>"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void logIn(String id, String typedPwd) throws Exception {
		assertEquals("0", LoginService.singleton().loginWithLoginId(id + "@service.example", pwdHash(typedPwd), System.currentTimeMillis()).getReturnCode());
	}
}
