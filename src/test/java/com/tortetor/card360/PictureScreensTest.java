/*
 * Exercises the native picture screens end to end inside one launched app. Pages reach native
 * services through call(), and the camera is driven by firing its surface callbacks and the shadow
 * camera's focus and JPEG callbacks. Pictures are real JPEGs made with ImageIO, and results are
 * read from the database, the files and the notifications that listen() records. Each test starts
 * a new backend and tab bar, drops the old LocalBroadcastManager so receivers from earlier tests
 * are gone, and stops the backend afterwards. Presented screens are separate activities, built
 * from the last started intent, and top() reads the controller each one shows.
 */
package com.tortetor.card360;

import static com.tortetor.card360.ViewService.BillImportTest.call;
import static com.tortetor.card360.ViewService.PageHarness.await;
import static com.tortetor.card360.ViewService.PageHarness.find;
import static com.tortetor.card360.ViewService.PageHarness.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import FenriRo.XmlSerializer;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.GridView;

import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.tortetor.card360.ViewService.CreditCardBillDetailTagViewService;
import com.tortetor.card360.data.DB.BillDetail;
import com.tortetor.card360.data.DB.BillDetailTagPic;
import com.tortetor.card360.data.DB.HandyAlbum;
import com.tortetor.card360.data.DB.UserAppShortcut;
import com.tortetor.card360.data.View.UserCardInfoData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.BillDetailTagPicService;
import com.tortetor.card360.service.HandyAlbumService;
import com.tortetor.card360.service.LoginService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.BackendStandIn;

/**
 * The native picture screens (camera, handy album, picture viewer) as the pages open them; the
 * shadow camera and storage stand for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureScreensTest {

	private BackendStandIn backend;
	private MainTabBarActivity tabBar;
	private CommonWebViewController home;

	@Before
	public void start() throws Exception {
		// the screens of earlier tests in this JVM stop listening for pictures
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		backend = new BackendStandIn().start().useAsProxy();
		tabBar = StartExample.launch();
		home = StartExample.topOfTab(tabBar, 0);
		// The notifications the tests wait on with await(): tag pictures added, card info, and the
		// bill download after log-in.
		listen("t.pics", "t.card", "SyncDataService.downloadUserBill");
	}

	@After
	public void stop() {
		backend.stop();
	}

	@Test
	public void aPictureTakenFromTheHomeShortcutIsStoredInTheAlbumWithItsThumbnail() throws Exception {
		// The camera's folder is on external storage, so storage must be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserAppShortcut shortcut = new UserAppShortcut();
		shortcut.setShortcutId("shortcut_handy_camera");
		// Passed as serialized XML, as a page would pass it; only the shortcut id is set.
		call(home, "viewService", "shortcutClicked", XmlSerializer.objectToString(shortcut, UserAppShortcut.class));
		BaseViewControllerActivity presented = presented();
		HandyAlbumViewController album = (HandyAlbumViewController) top(presented);
		// the album is empty: it opens the camera by itself
		for (int i = 0; i < 300 && !(top(presented) instanceof CameraViewController); i++) {
			// Up to three seconds, idling so that the album's delayed camera open can run.
			Thread.sleep(10);
			idle();
		}
		takeAndKeepPicture((CameraViewController) top(presented));

		// Keeping the picture returns to the same album screen, which now lists it without being
		// reopened.
		assertTrue(top(presented) == album);
		List<HandyAlbum> pictures = HandyAlbumService.singleton().findAllAlbumPictures();
		assertEquals(1, pictures.size());
		String id = pictures.get(0).getPictureId();
		assertTrue(new File(HandyAlbumService.singleton().getPictureFilePathByPictureId(id)).length() > 0);
		assertTrue(HandyAlbumService.singleton().getThumbnailByPictureId(id).length() > 0);
		assertEquals(1, grid(album).getAdapter().getCount());
	}

	@Test
	public void twoPicturesSelectedApartAreExactlyThoseDeleted() throws Exception {
		// Forty pictures, so that the grid must scroll and recycle its cells.
		List<String> ids = addAlbumPictures(40);
		HandyAlbumViewController album = openAlbum();
		GridView grid = grid(album);
		// Delete mode first, so that taps select cells instead of opening the viewer.
		album._deleteBtn.performClick();
		tap(grid, 0);
		// the first picture's cell is scrolled away and reused before the second is selected
		grid.setSelection(39);
		idle();
		// Proves the first cell really left the screen.
		assertTrue(grid.getFirstVisiblePosition() > 0);
		tap(grid, 39);
		album._doneBtn.performClick();
		idle();

		List<String> left = new ArrayList<String>();
		for (HandyAlbum picture : HandyAlbumService.singleton().findAllAlbumPictures()) {
			left.add(picture.getPictureId());
		}
		// Only the first and the last go; the 38 in between remain in order, so the selection must
		// follow positions and not reused cells.
		assertEquals(ids.subList(1, 39), left);
		assertFalse(new File(HandyAlbumService.singleton().getPictureFilePathByPictureId(ids.get(0))).exists());
	}

	@Test
	public void theAlbumsSelectionReturnedToTheTagPageIsAttachedToTheTransaction() throws Exception {
		List<String> ids = addAlbumPictures(3);
		CommonWebViewController tagPage = tagPage(home);
		addTagPicture(tagPage, "1");
		HandyAlbumViewController album = (HandyAlbumViewController) top(presented());
		tap(grid(album), 0);
		tap(grid(album), 2);
		((View) ReflectionHelpers.getField(album, "_leftLabelBtn")).performClick();
		// The left title button pressed above hands the selection back, and the tag page posts the
		// added pictures under t.pics.
		Object added = await("t.pics");

		assertEquals(2, ((List<?>) added).size());
		Set<String> attached = new HashSet<String>();
		// Tag pictures get new ids, so files are compared by bytes; every album picture has a
		// different width (160+i) and therefore different bytes.
		for (BillDetailTagPic pic : BillDetailTagPicService.singleton().findBillDetailTagPic("T0001")) {
			attached.add(Arrays.toString(Files.readAllBytes(BillDetailTagPicService.singleton().getPictureByPictureId(pic.getPictureId()).toPath())));
		}
		Set<String> tapped = new HashSet<String>();
		for (String id : Arrays.asList(ids.get(0), ids.get(2))) {
			tapped.add(Arrays.toString(Files.readAllBytes(new File(HandyAlbumService.singleton().getPictureFilePathByPictureId(id)).toPath())));
		}
		// Sets, because the order of attachment isn't checked.
		assertEquals(tapped, attached);
	}

	@Test
	public void theViewerShowsThePictureItWasGivenAndBackClosesIt() throws Exception {
		String id = addAlbumPictures(1).get(0);
		HandyAlbumViewController album = openAlbum();
		tap(grid(album), 0);
		idle();
		// Outside delete mode, a tap opens the viewer in the album's own activity.
		ImageViewController viewer = (ImageViewController) top(album.getActivity());
		// The viewer's image view must hold the tapped picture's file path as its URI, read from
		// mUri by reflection.
		assertEquals(Uri.parse(HandyAlbumService.singleton().getPictureFilePathByPictureId(id)), (Uri) ReflectionHelpers.getField(viewer._picView, "mUri"));

		((View) ReflectionHelpers.getField(viewer, "_leftBtn")).performClick();
		idle();
		assertTrue(top(album.getActivity()) == album);
	}

	@Test
	public void aCardPictureTakenOnTheCardPageIsShownAndItsViewerGoesBack() throws Exception {
		CommonWebViewController card = cardPage();
		// addCardPic presents the camera; the kept picture is handed back to the card page.
		call(card, "viewService", "addCardPic");
		takeAndKeepPicture((CameraViewController) top(presented()));
		idle();
		String shown = shadowOf(card.getWebView()).getLastEvaluatedJavascript();
		// Slot "0" is reloaded first; the evaluated script doubles as the failure message.
		assertTrue(shown, shown.startsWith("reloadCardPic(\"0\""));
		call(card, "viewService", "showCardPic0");
		idle();
		UserCardInfoImageViewController viewer = (UserCardInfoImageViewController) top(card.getActivity());
		View back = (View) ReflectionHelpers.getField(viewer, "_leftBtn");
		// The back button must be attached and visible, not merely held by the controller.
		assertTrue(back.getParent() != null && back.getVisibility() == View.VISIBLE);
		back.performClick();
		idle();
		// The card viewer was shown in the card page's own tab, so going back returns to the card
		// page.
		assertTrue(StartExample.topOfTab(tabBar, 0) == card);
	}

	@Test
	public void aPictureReachesOnlyTheScreenThatTookIt() throws Exception {
		CommonWebViewController card = cardPage();
		CommonWebViewController tagPage = tagPage(card);
		// Tab 4 holds the user centre page, from which the album is opened.
		tabBar.setCurrentTab(4);
		idle();
		CommonWebViewController userCentre = StartExample.topOfTab(tabBar, 4);
		call(userCentre, "viewService", "gotoHandyAlbumView");
		// the album is empty: it opens the camera by itself
		for (int i = 0; i < 300 && !(top(userCentre.getActivity()) instanceof CameraViewController); i++) {
			Thread.sleep(10);
			idle();
		}
		takeAndKeepPicture((CameraViewController) top(userCentre.getActivity()));
		// The album's picture went only to the album: the transaction and the card got nothing.
		assertEquals(1, HandyAlbumService.singleton().findAllAlbumPictures().size());
		assertTrue(BillDetailTagPicService.singleton().findBillDetailTagPic("T0001").isEmpty());
		assertEquals("", cardPic0(card));

		// Then the tag page's camera adds one tag picture, while the album keeps one and the card
		// stays empty.
		addTagPicture(tagPage, "0");
		takeAndKeepPicture((CameraViewController) top(presented()));
		await("t.pics");
		assertEquals(1, BillDetailTagPicService.singleton().findBillDetailTagPic("T0001").size());
		assertEquals("", cardPic0(card));
		// Popping the tag page leaves the card page on top for its own camera.
		tagPage.popSelf();
		idle();
		call(card, "viewService", "addCardPic");
		takeAndKeepPicture((CameraViewController) top(presented()));
		assertFalse(cardPic0(card).isEmpty());
		// The card's picture didn't enter the album either.
		assertEquals(1, HandyAlbumService.singleton().findAllAlbumPictures().size());
	}

	@Test
	public void aTapWhileThePictureIsTakenOrAfterItCouldNotBeSavedIsIgnored() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the camera's folder cannot be made: a file has its name
		assertTrue(new File(Environment.getExternalStorageDirectory(), "card360Camera").createNewFile());
		addTagPicture(tagPage(home), "0");
		CameraViewController camera = (CameraViewController) top(presented());
		// Surface creation is what gives the screen its camera; no real surface appears here, so
		// the test fires the callbacks itself.
		for (SurfaceHolder.Callback callback : shadowOf(camera._surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(camera._surfaceHolder);
		}
		Camera device = camera._camera;
		camera._btnTake.performClick();
		// A successful focus starts the picture.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		// a device throws on a focus asked for while it takes a picture
		camera._btnTake.performClick();
		// The second tap must not ask for focus while the picture is pending.
		assertFalse(shadowOf(device).hasRequestedAutoFocus());
		Camera.PictureCallback jpeg = ReflectionHelpers.getField(device, "mJpegCallback");
		// The JPEG arrives but cannot be saved, because a file holds the folder's name.
		jpeg.onPictureTaken(jpeg(640, 480), device);
		// not saved, and the camera is released: a tap does nothing
		assertTrue(shadowOf(device).isReleased());
		// This tap on the released camera must not throw; the test passes by returning.
		camera._btnTake.performClick();
	}

	@Test
	public void leavingTheEmptyAlbumBeforeItOpensTheCameraCrashesNothing() throws Exception {
		// Copy-on-write, since the handler may run on any thread.
		final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
		// as on a device, where an exception that no thread catches ends the app
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				crashes.add(e);
			}
		});
		try {
			// gotoHandyAlbum presents the album in a new activity, built below from the started
			// intent.
			call(home, "viewService", "gotoHandyAlbum");
			idle();
			ActivityController<BaseViewControllerActivity> shown = Robolectric.buildActivity(BaseViewControllerActivity.class,
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
			((View) ReflectionHelpers.getField(top(shown.get()), "_leftBtn")).performClick();
			idle();
			// Back ends the presented activity before the album's delayed camera open fires.
			assertTrue(shown.get().isFinishing());
			// Taken through to destroy, as the system would do, so the late open finds no live
			// activity.
			shown.pause().stop().destroy();
			// the album's second passes
			for (int i = 0; i < 200; i++) {
				// Two hundred rounds of 10 ms, idling so the delayed open runs on the main looper.
				Thread.sleep(10);
				idle();
			}
			// Any exception thrown by the late open would have landed in the handler and fails the
			// test here.
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			// Restored even on failure, so later tests get the default handler back.
			Thread.setDefaultUncaughtExceptionHandler(device);
		}
	}

	@Test
	public void thePickersAlbumOpensOnceAndThePickedPicturesPathReachesTheCaller() throws Exception {
		// Type 1 opens the album; the picker starts it from its own lifecycle, which awaitPicker
		// waits for.
		ActivityController<CameraAlbumPickerActivity> picker = Robolectric.buildActivity(CameraAlbumPickerActivity.class, pickerIntent(1)).setup();
		assertEquals(Intent.ACTION_PICK, awaitPicker(picker.get()).getAction());
		// the picker is in front again before the album answers
		picker.pause().resume();
		// Half a second of idling; a second open would show up as a recorded start below.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			idle();
		}
		assertNull(shadowOf(picker.get()).getNextStartedActivityForResult());
		// The system answers with a media-store URI, which the picker resolves through
		// MediaStoreOfTheDevice to the DATA path.
		shadowOf(picker.get()).callOnActivityResult(CameraAlbumPickerActivity.ACTIVITY_REQUEST_OPEN_ALBUM, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The DATA value the provider gives for id 7.
		assertEquals("/storage/DCIM/7.jpg", await("t.picked"));
	}

	@Test
	public void thePickersCameraTellsTheCallerOfACancelAndOfAPictureTakenWhileItsProcessWasKilled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<CameraAlbumPickerActivity> picker = Robolectric.buildActivity(CameraAlbumPickerActivity.class, pickerIntent(0)).setup();
		awaitPicker(picker.get());
		// A cancelled camera posts t.cancelled with "" and ends the picker.
		shadowOf(picker.get()).callOnActivityResult(CameraAlbumPickerActivity.ACTIVITY_REQUEST_OPEN_CAMERA, Activity.RESULT_CANCELED, null);
		assertEquals("", await("t.cancelled"));
		assertTrue(picker.get().isFinishing());

		Intent open = pickerIntent(0);
		picker = Robolectric.buildActivity(CameraAlbumPickerActivity.class, open).setup();
		awaitPicker(picker.get());
		// The camera's target file, as the provider's call() recorded it while the picker opened
		// the camera.
		File photo = MediaStoreOfTheDevice.scanned;
		Bundle saved = new Bundle();
		// State is saved as the system saves it before killing the process.
		picker.pause().stop().saveInstanceState(saved);
		// a new process: the class is loaded anew
		ReflectionHelpers.setStaticField(CameraAlbumPickerActivity.class, "_tmpImgFilePath", null);
		ReflectionHelpers.setStaticField(CameraAlbumPickerActivity.class, "_activityOpenTime", -1L);
		// The camera writes the photo while the picker is gone.
		Files.write(photo.toPath(), jpeg(64, 48));
		// Rebuilt from the same intent and the saved state, as after a restart.
		CameraAlbumPickerActivity restored = Robolectric.buildActivity(CameraAlbumPickerActivity.class, open).create(saved).start().get();
		shadowOf(restored).callOnActivityResult(CameraAlbumPickerActivity.ACTIVITY_REQUEST_OPEN_CAMERA, Activity.RESULT_OK, null);
		// The restored picker reports the photo's path taken from the saved state.
		assertEquals(photo.getAbsolutePath(), await("t.picked"));
	}

	@Test
	public void backOnTheAlbumOpenedFromTheUserCentreReturnsToIt() throws Exception {
		addAlbumPictures(1);
		tabBar.setCurrentTab(4);
		idle();
		CommonWebViewController userCentre = StartExample.topOfTab(tabBar, 4);
		call(userCentre, "viewService", "gotoHandyAlbumView");
		idle();
		HandyAlbumViewController album = (HandyAlbumViewController) top(userCentre.getActivity());
		((View) ReflectionHelpers.getField(album, "_leftBtn")).performClick();
		idle();

		// Back closes only the album; the user centre's activity stays.
		assertFalse(userCentre.getActivity().isFinishing());
		assertTrue(StartExample.topOfTab(tabBar, 4) == userCentre);
	}

	/** The card page of the demo user's bill B0001, as the home page opens it after a log-in, with its card info. */
	private CommonWebViewController cardPage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Logs in the demo user, whose data includes bill B0001.
		LoginService.singleton().loginWithLoginId("demo@service.example", "6e9bece1914809fb8493146417e722f6", System.currentTimeMillis());
		call(home, "viewService", "showUIByFormHasErrorFlag", "0");
		// The bill must be downloaded before the home page can open it.
		await("SyncDataService.downloadUserBill");
		// The home page opens bill B0001, then that page opens the card month list; each push is
		// idled so it lands on top.
		call(home, "viewService", "gotoBillDetail", "B0001", 1, "62258801");
		idle();
		call(StartExample.topOfTab(tabBar, 0), "viewService", "gotoCreditCardMonthList2View", "B0001", 1, "62258801");
		idle();
		CommonWebViewController card = StartExample.topOfTab(tabBar, 0);
		// Reported as loaded by hand, because scripts sent to a page wait until it finishes
		// loading.
		shadowOf(card.getWebView()).getWebViewClient().onPageFinished(card.getWebView(), "");
		// Fills the view service's card info, which cardPic0 reads.
		call(card, "viewService", "searchUserCardInfo", "B0001", "t.card");
		await("t.card");
		return card;
	}

	private static String cardPic0(CommonWebViewController card) {
		String pic = ((UserCardInfoData) ReflectionHelpers.getField(card.getThisViewService(), "_userCardInfoData")).getCardPic0();
		// A card with no picture yet reads as "".
		return pic == null ? "" : pic;
	}

	/** The tag page of a transaction T0001, pushed over the page. */
	private static CommonWebViewController tagPage(CommonWebViewController page) throws Exception {
		// The transaction row must exist before the tag page looks it up; only the id and the user
		// are set.
		BillDetail detail = new BillDetail();
		detail.setBillDetailId("T0001");
		detail.setUserId("U0001");
		DBDataUtil db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
		db.insertData("BillDetail", detail);
		db.close();
		CommonWebViewController tagPage = new CommonWebViewController(CreditCardBillDetailTagViewService.class.getSimpleName());
		tagPage.setLocalPage("creditCardBillDetailTag.html");
		page.pushPageView(tagPage, true);
		idle();
		// The answer goes out as t.info, which no test waits for.
		call(tagPage, "viewService", "findBillDetailTagInfo", "T0001", "t.info");
		return tagPage;
	}

	/** The tag page's add-picture sheet, and its button of that tag: "0" the camera, "1" the album. */
	private static void addTagPicture(CommonWebViewController tagPage, String button) throws Exception {
		// Opens the popup sheet; the chosen pictures are posted back under t.pics.
		call(tagPage, "viewService", "selectPictureToAdd", "t.pics");
		idle();
		// The latest popup is the sheet just opened, and its buttons are found by view tag.
		View sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		sheet.findViewWithTag(button).performClick();
		idle();
	}

	/** The user takes a picture on the camera screen and keeps it; the shadow camera is the device. */
	private static void takeAndKeepPicture(CameraViewController camera) throws Exception {
		// The surface is created by hand, which is when the screen gets its camera.
		for (SurfaceHolder.Callback callback : shadowOf(camera._surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(camera._surfaceHolder);
		}
		Camera device = camera._camera;
		camera._btnTake.performClick();
		shadowOf(device).invokeAutoFocusCallback(true, device);
		// the device delivers the JPEG it took
		Camera.PictureCallback jpeg = ReflectionHelpers.getField(device, "mJpegCallback");
		jpeg.onPictureTaken(jpeg(640, 480), device);
		// The keep button shows only once the JPEG has been handled and saved.
		assertEquals(View.VISIBLE, camera._btnOk.getVisibility());
		camera._btnOk.performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank RGB image of the given size, encoded as JPEG; images of different sizes encode
		// to different bytes.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Pictures put into the handy album as the camera would hand them over, oldest first. */
	private static List<String> addAlbumPictures(int count) throws Exception {
		// One scratch file is rewritten for each picture; addPicture copies it, so each album file
		// keeps its own bytes.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// A width of 160+i gives every picture distinct bytes, which the tag-page test uses to
			// match files.
			Files.write(photo.toPath(), jpeg(160 + i, 120));
			ids.add(HandyAlbumService.singleton().addPicture(photo.getPath()).getPictureId());
			// Two milliseconds apart, so that updateTime keeps the pictures in insertion order.
			Thread.sleep(2);
		}
		return ids;
	}

	/** How a caller opens the picker (pickerSourceType 0 the camera, 1 the album) now, with the device's media store. */
	private static Intent pickerIntent(int sourceType) {
		// Listening starts before the picker exists, so no notification is missed.
		listen("t.picked", "t.cancelled");
		// The test provider takes over the media store's authority.
		Robolectric.setupContentProvider(MediaStoreOfTheDevice.class, MediaStore.AUTHORITY);
		return new Intent(RuntimeEnvironment.getApplication(), CameraAlbumPickerActivity.class).putExtra("activityOpenTime", System.nanoTime())
				.putExtra("pickerSourceType", sourceType).putExtra("notificationNameForDidSelect", "t.picked").putExtra("notificationNameForDidCancel", "t.cancelled");
	}

	/** What the picker opens, once it has. */
	private static Intent awaitPicker(Activity picker) throws InterruptedException {
		// Each call removes one recorded start, so this drops the earlier ones and only a start
		// made after this point is returned.
		while (shadowOf(picker).getNextStartedActivityForResult() != null) {
		}
		Intent opened = null;
		// Up to 300 rounds of 10 ms, idling so that the picker's delayed start can run.
		for (int i = 0; i < 300 && opened == null; i++) {
			Thread.sleep(10);
			idle();
			ShadowActivity.IntentForResult forResult = shadowOf(picker).getNextStartedActivityForResult();
			opened = forResult == null ? null : forResult.intent;
		}
		assertNotNull(opened);
		return opened;
	}

	/** The handy album as the home page opens it. */
	private HandyAlbumViewController openAlbum() throws Exception {
		call(home, "viewService", "gotoHandyAlbum");
		return (HandyAlbumViewController) top(presented());
	}

	/** The activity that the last present started, created and shown. */
	private static BaseViewControllerActivity presented() {
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// setup() takes the activity through create, start and resume, so the controller's view
		// exists.
		BaseViewControllerActivity activity = Robolectric.buildActivity(BaseViewControllerActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static Fragment top(android.support.v4.app.FragmentActivity activity) {
		// Every one of these screens shows its top controller in the view with id 40.
		return activity.getSupportFragmentManager().findFragmentById(40);
	}

	private static GridView grid(Fragment screen) {
		return find(screen.getView(), GridView.class);
	}

	/** A tap on the grid's cell of that position, which must be on screen. */
	private static void tap(GridView grid, int position) {
		// The grid's children are only its visible cells, so the position is shifted by the first
		// visible one; e.g. with 30 first visible, position 39 is child 9.
		View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
		assertNotNull(cell);
		grid.performItemClick(cell, position, 0);
	}

	/** The media store as the picker asks it: a picture's row has its file in the DATA column, not the second. */
	public static class MediaStoreOfTheDevice extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA });
			// One row for the URI's last segment, whatever the projection or selection: id 7 gives
			// "7.jpg" and DATA "/storage/DCIM/7.jpg".
			row.addRow(new Object[] { uri.getLastPathSegment(), uri.getLastPathSegment() + ".jpg", 1, "/storage/DCIM/" + uri.getLastPathSegment() + ".jpg" });
			return row;
		}

		/** The file last given to the camera, which the system has the media store scan. */
		static File scanned;

		@Override
		public Bundle call(String authority, String method, String arg, Bundle extras) {
			// Records the path it is asked about and always answers with the URI of media item 1.
			scanned = new File(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Nothing to set up; every other operation does nothing.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

}
