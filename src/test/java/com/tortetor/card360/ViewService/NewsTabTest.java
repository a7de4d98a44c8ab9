/*
 * Exercises the news tab by calling its view service the way the list page's bridge does, then
 * awaiting what Java posts back under a notification name and reading the infoId values out of the
 * posted XML. Setup starts the backend as proxy, launches the app, switches to tab 3 and fires
 * onPageFinished, so the list counts as loaded before any call. The tests share three things: the
 * backend, the tab bar and the list controller that was on top of tab 3 after setup. The backend
 * is stopped after each test.
 */
package com.tortetor.card360.ViewService;

import static com.tortetor.card360.ViewService.BillImportTest.await;
import static com.tortetor.card360.ViewService.BillImportTest.call;
import static com.tortetor.card360.ViewService.BillImportTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.tortetor.card360.MainTabBarActivity;
import com.tortetor.card360.StartExample;
import com.tortetor.card360.service.AppService;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BackendStandIn;

/**
 * The news tab's jobs, driven as informationList.html drives them: through its nativeBridge, against the
 * news of the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {

	private BackendStandIn backend;
	private MainTabBarActivity tabBar;
	/**
	 * The page on top of tab 3 right after setup; later tops are compared with it to tell whether
	 * a page was pushed over the list.
	 */
	private CommonWebViewController list;

	@Before
	public void openTheNewsTab() throws Exception {
		backend = new BackendStandIn().start().useAsProxy();
		tabBar = StartExample.launch();
		tabBar.setCurrentTab(3);
		idle();
		list = StartExample.topOfTab(tabBar, 3);
		// Robolectric's WebView does not load the page, so the client's onPageFinished is called
		// directly, with an empty URL, to run what a finished load would trigger.
		shadowOf(list.getWebView()).getWebViewClient().onPageFinished(list.getWebView(), "");
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	@Test
	public void listComesPageByPageAndOneNewsTypeHoldsJustItsItemsNarrowedByAKeyword() throws Exception {
		// With arguments 1 and 2 the list posts N0005 and then N0004, in that order; the last
		// argument names the notification that await listens on, and infoIds parses the posted
		// XML.
		assertEquals(Arrays.asList("N0005", "N0004"), infoIds(await("t.list", list, "searchInformations", 1, 2, "t.list")));

		// a choice in infoTypeComboxCommon
		call(list, "viewService", "resetInfoTypeInfo", "2", "优惠活动");
		// Runs the main looper's pending work, so the title bar shows the chosen type before its
		// texts are read.
		idle();
		assertTrue(StartExample.texts(list.getTitleBarLayout()).contains("优惠"));
		// Once type 2 is chosen, the same search returns only N0006 and N0003, even with a page
		// size of 10.
		assertEquals(Arrays.asList("N0006", "N0003"), infoIds(await("t.list", list, "searchInformations", 0, 10, "t.list")));

		// a keyword typed in the title bar's search box
		EditText searchBox = editTextIn(list.getTitleBarLayout());
		searchBox.setText("加油");
		// The search action makes the page run doSearchData(), seen as the last script the WebView
		// evaluated; the next search then narrows type 2 to the one item that matches the keyword.
		searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals("doSearchData();", shadowOf(list.getWebView()).getLastEvaluatedJavascript());
		assertEquals(Arrays.asList("N0006"), infoIds(await("t.list", list, "searchInformations", 0, 10, "t.list")));
	}

	@Test
	public void openingAnItemDownloadsAndUnpacksItOnceAndShowsItsPage() throws Exception {
		// The item's page is kept under res/<infoId> in the web root; it must not exist yet, so
		// the first open has to download it.
		File dir = new File(WebManager.getWebController().getWebRootDirPath(), "res/N0003");
		File page = new File(dir, "information.htm");
		assertFalse(page.exists());
		UMSocialService social = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		// The listener count taken before opening lets the test check that closing the item leaves
		// the count as it was.
		int listeners = social.getSnsPostListeners().size();

		CommonWebViewController item = open("N0003", "影院观影信用卡买一送一");
		assertTrue(item.getThisViewService() instanceof InformationViewService);
		// The item loads the unpacked file from disk, the file holds the item's title, and the zip
		// is gone once it has been unpacked.
		assertEquals("file://" + page.getPath(), shadowOf(item.getWebView()).getLastLoadedUrl());
		assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("<h3>影院观影信用卡买一送一</h3>"));
		assertFalse(new File(dir, "N0003.zip").exists());
		// The infoId handed to the item page is read back through its controller's transition
		// parameters.
		assertEquals("N0003", call(item, "viewController", "getTransitionParamByName", "infoId"));

		// opened again, the page kept is shown as it is; the closed page no longer hears the shares
		item.popSelf();
		idle();
		assertEquals(listeners, social.getSnsPostListeners().size());
		// Overwriting the page shows whether the second open reuses it: a new download would
		// replace "kept".
		Files.write(page.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		item = open("N0003", "影院观影信用卡买一送一");
		assertEquals("file://" + page.getPath(), shadowOf(item.getWebView()).getLastLoadedUrl());
		assertEquals("kept", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aFailedDownloadShowsTheNetworkErrorAlert() throws Exception {
		// N9999 has no item on the backend, so the download fails.
		call(list, "viewService", "gotoInformationDetailView", "N9999", "不存在的资讯");
		AlertDialog alert = null;
		// Polls up to 500 times, 10 ms apart (about 5 s), running the main looper each time,
		// because the alert appears only after the download has ended.
		for (int i = 0; i < 500 && alert == null; i++) {
			Thread.sleep(10);
			idle();
			alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		}
		assertEquals(AppService.singleton().getTextByKey("alert.msg.NetworkError"), shadowOf(alert).getMessage().toString());
		// No page was pushed: tab 3 still shows the list.
		assertSame(list, StartExample.topOfTab(tabBar, 3));
	}

	/** Taps the item in the list and returns the page pushed onto tab 3. */
	private CommonWebViewController open(String infoId, String title) throws Exception {
		// The tap goes through the list's view service, as the page's bridge would send it.
		call(list, "viewService", "gotoInformationDetailView", infoId, title);
		CommonWebViewController top = list;
		// Polls for about 5 s at most until tab 3's top differs from the list; if nothing is
		// pushed it returns the list itself, and the caller's asserts then fail.
		for (int i = 0; i < 500 && top == list; i++) {
			Thread.sleep(10);
			idle();
			top = StartExample.topOfTab(tabBar, 3);
		}
		return top;
	}

	/**
	 * Collects every infoId of the first posted payload in document order; the lazy (.*?) keeps
	 * each match inside one element. It throws if nothing was posted or if the payload is not a
	 * String.
	 */
	private static List<String> infoIds(List<Object> posted) {
		List<String> ids = new ArrayList<String>();
		Matcher m = Pattern.compile("<infoId>(.*?)</infoId>").matcher((String) posted.get(0));
		while (m.find()) {
			ids.add(m.group(1));
		}
		return ids;
	}

	/**
	 * Depth-first search for the first EditText, starting with the view itself; returns null if
	 * there is none, and the caller's setText would then throw.
	 */
	private static EditText editTextIn(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
