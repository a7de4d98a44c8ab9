/*
 * Drives the user centre tab of MainTabBarActivity and the favourite, feedback and about pages it
 * opens, calling the Java methods those pages call and checking both the values returned and the
 * JavaScript each page is sent back. Each test begins in start(), which resets the broadcast
 * manager, starts a BackendStandIn as proxy, clears the init flag and the current user, launches
 * the tab bar and listens for NOTIFICATIONS. stop() undoes the listening, the known update and the
 * server. Most tests call logInDemo() before userCenter(). Asynchronous answers arrive as
 * broadcasts named by the last argument of callAndWait or awaited by name, and work posted to the
 * main looper runs only when idle() is called.
 */
package com.tortetor.card360.ViewService;

import static com.tortetor.card360.ViewService.BillImportTest.call;
import static com.tortetor.card360.ViewService.PageHarness.await;
import static com.tortetor.card360.ViewService.PageHarness.find;
import static com.tortetor.card360.ViewService.PageHarness.callAndWait;
import static com.tortetor.card360.ViewService.PageHarness.listen;
import static com.tortetor.card360.ViewService.PageHarness.open;
import static com.tortetor.card360.ViewService.PageHarness.stopListening;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.tortetor.card360.BaseHandyAlbumViewController;
import com.tortetor.card360.MainTabBarActivity;
import com.tortetor.card360.StartExample;
import com.tortetor.card360.data.DB.AppStartPassword;
import com.tortetor.card360.data.DB.SysHandyAlbum;
import com.tortetor.card360.data.View.CardActivityData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import standin.BackendStandIn;

/**
 * The user centre tab and the pages it opens (favourites, feedback, about) against the backend
 * stand-in, through the calls that the pages make into Java.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

	/**
	 * The broadcast names listened for: the tests pass "n" as the callback name of their page
	 * calls, so those answers come back under it, while the portrait upload and the logout finish
	 * are awaited by their own names.
	 */
	private static final String[] NOTIFICATIONS = { "n", "UserPortraitUpload", "LOGIN_SERVICE_NOTIFICATION_LOGIN_LOGOUT_FINISHED" };

	/**
	 * Started fresh in each start() and stopped in stop(); tests read and change its state() to
	 * check what reached the server.
	 */
	private BackendStandIn backend;
	/**
	 * Launched in start(); the update test launches it again after setting an update, so that
	 * launch sees the update.
	 */
	private MainTabBarActivity tabBar;

	@Before
	public void start() throws Exception {
		// the pages of earlier tests in this JVM stop listening for pictures
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Started before any login so that the login and page calls below reach it through the
		// proxy.
		backend = new BackendStandIn().start().useAsProxy();
		// Cleared together with the current login user so that no test starts with state left by
		// an earlier test in the same JVM.
		AppService.singleton().setInitFlag(0);
		LoginService.singleton().setCurrentLoginUser(null);
		tabBar = StartExample.launch();
		// Registered before any call that answers on these names, so an early broadcast is not
		// missed by await.
		listen(NOTIFICATIONS);
	}

	@After
	public void stop() {
		stopListening();
		// UmengUpdateAgent holds the update statically, so it is cleared here or it would reach
		// the next test's about page.
		UmengUpdateAgent.setAvailableUpdate(null);
		backend.stop();
	}

	@Test
	public void showsTheSummaryOfALoggedInUserAndTheLoggedOutStateAfterLogout() throws Exception {
		logInDemo();
		CommonWebViewController page = userCenter();
		// checkLogin answers synchronously: "1" while a user is logged in, "0" after logout.
		assertEquals("1", call(page, "viewService", "checkLogin"));
		// searchUserInfo and searchUserCenterData answer asynchronously with XML built from the
		// server's answer for the demo user.
		assertTrue(((String) callAndWait(page, "searchUserInfo", "n")).contains("<userName>演示用户</userName>"));
		String summary = (String) callAndWait(page, "searchUserCenterData", "n");
		assertTrue(summary.contains("<userGrade>2</userGrade>"));
		assertTrue(summary.contains("<appPointCurrentAmount>1200"));
		// The ticket is kept before logout so that the server side can still be checked after it.
		String ticket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();

		// logout returns at once while the server call runs later, so the finish notification is
		// awaited before the login state is read.
		call(page, "viewService", "logout");
		await("LOGIN_SERVICE_NOTIFICATION_LOGIN_LOGOUT_FINISHED");
		assertEquals("0", call(page, "viewService", "checkLogin"));
		// With error flag "0" the page runs its checks again; after idle() the last JavaScript
		// sent must be onCheckLogin with "0".
		call(page, "viewService", "showUIByFormHasErrorFlag", "0");
		idle();
		assertEquals("onCheckLogin(\"0\");", shadowOf(page.getWebView()).getLastEvaluatedJavascript());
		// Once logged out, the centre data answers an empty string instead of XML.
		assertEquals("", callAndWait(page, "searchUserCenterData", "n"));
		// Polls at most 250 times 20 ms, about 5 s, because the server may drop the ticket later
		// than the app's own state changes.
		for (int i = 0; i < 250 && backend.state().validTicket(ticket) != null; i++) {
			Thread.sleep(20);
		}
		assertNull(backend.state().validTicket(ticket));
	}

	@Test
	public void theStartPasswordSwitchShowsTheStoredPasswordAndRemovesIt() throws Exception {
		// The start password is stored for this device's UUID straight into the database before
		// login, so the page finds it when it loads.
		AppStartPassword password = new AppStartPassword();
		password.setUuid(AppService.singleton().getUUID());
		password.setPassword("1234");
		DBDataUtil db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
		db.insertOrUpdateDataByPK("AppStartPassword", password);
		db.close();
		logInDemo();
		CommonWebViewController page = userCenter();
		// The page's check must find the stored row and send onCheckStartPwdExists with "1".
		call(page, "viewService", "showUIByFormHasErrorFlag", "0");
		idle();
		assertEquals("onCheckStartPwdExists(\"1\");", shadowOf(page.getWebView()).getLastEvaluatedJavascript());

		// deleteStartPwd answers "0" on success, after which the synchronous check reads "0" as
		// well.
		assertEquals("0", callAndWait(page, "deleteStartPwd", "n"));
		assertEquals("0", call(page, "viewService", "checkStartPwdExists"));
	}

	@Test
	public void aPortraitPickedFromTheAlbumIsUploadedAndItsIdShown() throws Exception {
		logInDemo();
		CommonWebViewController page = userCenter();
		// An 800 by 600 PNG in the cache directory serves as the album picture; it only has to be
		// a decodable image.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", photo);

		// The activity start is only recorded, so the test builds the presented activity from the
		// recorded intent itself and looks the album fragment up by container id 40.
		call(page, "viewService", "modifyHeadPicByHandyAlbum");
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		BaseViewControllerActivity presented = Robolectric.buildActivity(BaseViewControllerActivity.class, intent).setup().get();
		BaseHandyAlbumViewController album = (BaseHandyAlbumViewController) presented.getSupportFragmentManager().findFragmentById(40);
		// a tap on a picture of the system album, as the album's grid hands it on
		SysHandyAlbum picture = new SysHandyAlbum();
		picture.setPath(photo.getPath());
		// The grid listener reads the SysHandyAlbum from the tag of the cell's image view, so the
		// cell is built by hand as a RelativeLayout holding that tagged ImageView.
		RelativeLayout cell = new RelativeLayout(presented);
		ImageView image = new ImageView(presented);
		image.setTag(picture);
		cell.addView(image);
		GridView grid = find(album.getView(), GridView.class);
		grid.getOnItemClickListener().onItemClick(grid, cell, 0, 0);

		// The upload answers on "UserPortraitUpload" with the new picture id, which must not be
		// empty.
		String pictureId = (String) await("UserPortraitUpload");
		assertTrue(pictureId.length() > 0);
		// The server must now give back the same id as the user's portrait.
		assertTrue(((String) callAndWait(page, "searchUserCenterData", "n")).contains("<portraitId>" + pictureId + "</portraitId>"));
		// the page shows it from the web root's res/ once downloaded
		call(page, "dataService", "addDownloadTaskWithResId", pictureId, "n");
		// The download answers on "n" with the id it fetched.
		assertEquals(pictureId, await("n"));
		// The file under res/ is named by the picture id itself.
		File shown = new File(WebManager.getWebController().getWebRootDirPath(), "res/" + pictureId);
		assertTrue(shown.length() > 0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void favouritesSavedOnTheDetailPagesAreListed() throws Exception {
		logInDemo();
		// One offer and one shop are saved from their detail pages; addFavorite answers "0" on
		// success.
		CommonWebViewController offer = open(tabBar, CardActivityDetailViewService.class, "cardActivityDetail.html");
		assertEquals("0", callAndWait(offer, "addFavorite", "A0002", "n"));
		CommonWebViewController shop = open(tabBar, CardShopDetailViewService.class, "cardShopDetail.html");
		assertEquals("0", callAndWait(shop, "addFavorite", "S0001", "n"));

		CommonWebViewController page = open(tabBar, UserFavoriteViewService.class, "userFavorite.html");
		// Arguments are start index, count, type and callback name: type "0" answers a list of
		// CardActivityData, type "1" answers XML text, which is why the two results are cast
		// differently.
		List<CardActivityData> offers = (List<CardActivityData>) callAndWait(page, "searchUserFavorite", 0, 10, "0", "n");
		assertEquals(1, offers.size());
		assertEquals("A0002", offers.get(0).getActivityCd());
		assertEquals("工商银行", offers.get(0).getBankName());
		String shops = (String) callAndWait(page, "searchUserFavorite", 0, 10, "1", "n");
		assertTrue(shops.contains("<shopCd>S0001</shopCd>"));
		// S0002 must not appear, because only the saved shop is listed.
		assertFalse(shops.contains("S0002"));
		// Start index 1 skips the only shop favourite, so that page must not contain it.
		assertFalse(((String) callAndWait(page, "searchUserFavorite", 1, 10, "1", "n")).contains("S0001"));
	}

	@Test
	public void aFavouritesListThatTheAppCannotReadAnswersThePageAsAFailure() throws Exception {
		logInDemo();
		// a favourite offer of a bank newer than the app's list of banks
		CardActivityData offer = new CardActivityData();
		offer.setActivityCd("A0099");
		// The bank type equals the number of bank names, one past the last index: with n names the
		// valid types are 0 to n-1, so the lookup for type n has no entry.
		offer.setBankType(AppService.singleton().getTextByKey("const.bankTypeNames").split(",").length);
		// Added to the server's activities so that the detail page can save it as a favourite.
		backend.state().activities.add(offer);
		CommonWebViewController detail = open(tabBar, CardActivityDetailViewService.class, "cardActivityDetail.html");
		assertEquals("0", callAndWait(detail, "addFavorite", "A0099", "n"));

		CommonWebViewController page = open(tabBar, UserFavoriteViewService.class, "userFavorite.html");
		// When the favourites can't be turned into data, the page gets an empty string instead of
		// a list.
		assertEquals("", callAndWait(page, "searchUserFavorite", 0, 10, "0", "n"));
	}

	@Test
	public void feedbackReachesTheServerWithTheUsersAddress() throws Exception {
		logInDemo();
		CommonWebViewController page = userCenter();
		// gotoUserFeedbackView pushes the feedback page on tab 4; after idle() it is the top of
		// that tab.
		call(page, "viewService", "gotoUserFeedbackView");
		idle();
		CommonWebViewController feedback = StartExample.topOfTab(tabBar, 4);
		assertTrue(feedback.getThisViewService() instanceof UserFeedbackViewService);

		// findBindMail answers the mail bound to the logged-in user, which the form then sends
		// back unchanged.
		String mail = (String) callAndWait(feedback, "findBindMail", "n");
		assertEquals("demo@mail-host.example", mail);
		assertEquals("0", callAndWait(feedback, "doConfirmData", "账单提醒很好用", mail, "n"));
		// The server records each feedback as user id, text and mail, in that order.
		String[] sent = backend.state().feedbacks.get(0);
		assertArrayEquals(new String[] { "U0001", "账单提醒很好用", "demo@mail-host.example" }, sent);
	}

	@Test
	public void clearingTheCacheEmptiesTheDownloadedFoldersAndReportsTheSizeFreed() throws Exception {
		// No login is needed, since clearing the cache only touches files under the web root.
		CommonWebViewController page = userCenter();
		File res = new File(WebManager.getWebController().getWebRootDirPath(), "res");
		// 512 KB plus 1 MB, one of them in a subfolder: (524288 + 1048576) / 1048576 = 1.5 MB,
		// reported with two decimals as "1.50".
		write(new File(res, "pic1"), 512 * 1024);
		write(new File(res, "I0001/information.htm"), 1024 * 1024);

		assertEquals("1.50", callAndWait(page, "clearCacheFile", "n"));
		// The res folder itself stays but is emptied, its subfolders included.
		assertEquals(0, res.list().length);
	}

	@Test
	public void withAnUpdateKnownTheAboutPageOffersItAndAnApkSignedOtherwiseIsDeleted() throws Exception {
		// The update is set before launching again, so the newly launched app knows of an update
		// when it starts.
		UpdateResponse update = new UpdateResponse();
		update.version = "9.9";
		UmengUpdateAgent.setAvailableUpdate(update);
		tabBar = StartExample.launch();
		// an APK of the app's package, not signed
		backend.state().serve("card360.apk", new File("target/resources.ap_"));
		CommonWebViewController page = userCenter();
		call(page, "viewService", "gotoAboutUsView");
		idle();
		CommonWebViewController about = StartExample.topOfTab(tabBar, 4);
		// The about page receives updateStatus "1" as a transition parameter when an update is
		// known.
		assertEquals("1", call(about, "viewController", "getTransitionParamByName", "updateStatus"));

		// checkUpdate shows a dialog whose message starts with the new version.
		call(about, "viewService", "checkUpdate");
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("检查到新版本9.9"));
		// Accepting starts the download; the loop polls at most 1500 times 20 ms, about 30 s,
		// running main-looper work each round until the failure toast shows.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 1500 && !ShadowToast.showedToast("下载失败!请重新下载"); i++) {
			Thread.sleep(20);
			idle();
		}

		assertTrue(ShadowToast.showedToast("下载失败!请重新下载"));
		// The rejected APK must be gone from the download folder.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "download/card360.apk").exists());
		// Drains every recorded activity start; none may be a VIEW intent, so no install was
		// offered.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
		}
	}

	private static void idle() {
		// Page callbacks and dialog actions posted to the main looper run only when this is
		// called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void write(File file, int size) throws Exception {
		// Missing parent folders are created first; the file then holds size zero bytes.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[size]);
	}

	private static void logInDemo() {
		// the MD5 of demo1234, as js/pwd.js sends it
		assertEquals("0", LoginService.singleton().loginWithLoginId("demo@service.example", "6e9bece1914809fb8493146417e722f6",
				System.currentTimeMillis()).getReturnCode());
	}

	/** The user centre, tab 4's root, shown and loaded. */
	private CommonWebViewController userCenter() {
		// Switching to tab 4 and idling builds its root page; onPageFinished is then called by
		// hand so that the page's finished-loading handling runs as it would after a real load.
		tabBar.setCurrentTab(4);
		idle();
		CommonWebViewController page = StartExample.topOfTab(tabBar, 4);
		assertNotNull(page);
		shadowOf(page.getWebView()).getWebViewClient().onPageFinished(page.getWebView(), "");
		return page;
	}
}
