/*
 * Boots the app and holds its app-wide state as one lazily created instance. initApp configures
 * the web layer, builds the data service and its local database tables, and registers native
 * services by name so web pages can call them. It then starts category setup, base-data download
 * and the sync timer, and queues a ticket login in the background. getDataService returns null and
 * getTextByKey finds no strings until initApp has run. shutdownApp stops the sync timer, and
 * getNewDataId builds ids from the device id plus the current time.
 */
package com.tortetor.card360.service;

import android.util.Log;

import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.MainTabBarActivity;
import com.tortetor.card360.R;
import com.tortetor.card360.Util.HexUtil;
import com.tortetor.card360.data.DB.AppInfo;
import com.tortetor.card360.data.DB.AppStartPassword;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.BillCalendarTag;
import com.tortetor.card360.data.DB.BillDetail;
import com.tortetor.card360.data.DB.BillDetailTag;
import com.tortetor.card360.data.DB.BillDetailTagPic;
import com.tortetor.card360.data.DB.BusinessBaseInfo;
import com.tortetor.card360.data.DB.HandyAlbum;
import com.tortetor.card360.data.DB.IapReceiptHistory;
import com.tortetor.card360.data.DB.LoginUser;
import com.tortetor.card360.data.DB.SyncCmd;
import com.tortetor.card360.data.DB.SyncStatus;
import com.tortetor.card360.data.DB.UserAppShortcut;
import com.tortetor.card360.data.DB.UserBillImpUserMail;
import com.tortetor.card360.data.DB.UserBillInfo;
import com.tortetor.card360.data.DB.UserCardInfo;
import com.tortetor.card360.data.DB.UserFavorite;
import com.tortetor.card360.data.DB.UserInfo;
import com.tortetor.card360.data.DB.UserSmsBank;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.datacore.SqliteUtilException;
import com.ralvevex.android.dataservice.RalvevexDataService;
import com.ralvevex.android.dataservice.RalvevexDataServiceConfig;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.WebController;
import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.BaseWebViewController;
import com.umeng.update.UpdateResponse;

import java.io.File;

public class AppService {
	public static String _notiAction;

	/**
	 * Created on the first call to singleton(); every later call returns the same instance.
	 */
	private static AppService _singleton = null;
	/**
	 * Stays null until initApp builds it, so callers of getDataService depend on initApp having
	 * run first.
	 */
	private RalvevexDataService _dataService;
	/**
	 * Shared lock that makes getNewDataId calls run one at a time, so each call reads a later
	 * clock value than the one before.
	 */
	private volatile Object _lockForNewDataId = new Object();
	private String deviceToken = "";
	/**
	 * Stays 0 until initApp has started the sync tasks, then becomes 1; any exception before that
	 * point leaves it at 0.
	 */
	private int initFlag = 0;
	private String _updateStatus = "";
	private UpdateResponse _updateInfo;
	/**
	 * initApp sets this to true.
	 */
	private boolean scaleShareImgFlag = false;

	public String getUpdateStatus() {
		return _updateStatus;
	}

	public void setUpdateStatus(String _updateStatus) {
		this._updateStatus = _updateStatus;
	}

	public UpdateResponse getUpdateInfo() {
		return _updateInfo;
	}

	public void setUpdateInfo(UpdateResponse _updateInfo) {
		this._updateInfo = _updateInfo;
	}

	public boolean getScaleShareImgFlag() {
		return scaleShareImgFlag;
	}

	public void setScaleShareImgFlag(boolean scaleShareImgFlag) {
		this.scaleShareImgFlag = scaleShareImgFlag;
	}

	public int getInitFlag() {
		return initFlag;
	}

	public void setInitFlag(int initFlag) {
		this.initFlag = initFlag;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	private MainTabBarActivity mainTabBarActivity;

	public MainTabBarActivity getMainTabBarActivity() {
		return mainTabBarActivity;
	}

	public void setMainTabBarActivity(MainTabBarActivity mainTabBarActivity) {
		this.mainTabBarActivity = mainTabBarActivity;
	}

	private AppService() {
	}

	public RalvevexDataService getDataService() {
		return this._dataService;
	}

	/**
	 * No locking is done here, so the first caller creates the instance.
	 */
	public static AppService singleton() {
		if (_singleton == null) {
			_singleton = new AppService();
		}
		return _singleton;
	}

	/**
	 * Returns how many entries were found rather than how many were deleted, because the boolean
	 * from delete() is ignored. Only direct children are deleted, and a non-empty subdirectory is
	 * still counted. A plain file gives 1 and nothing is deleted; a missing path gives 0.
	 */
	public static int removeAllItemsAtDir(String dirPath) {
		int fileCount = 0;
		File dirFile = new File(dirPath);
		if (dirFile.isDirectory()) {
			File[] fileList = dirFile.listFiles();
			fileCount = fileList.length;
			for (int i = 0; i < fileList.length; i++) {
				fileList[i].delete();
			}
		} else if (dirFile.isFile()) {
			fileCount = 1;
		}
		return fileCount;
	}

	/**
	 * Copies each direct entry by name into destDirPath through FileService, then returns the size
	 * of a fresh listing of the source. For example, a source holding a.png and b.png yields
	 * dest/a.png and dest/b.png and returns 2.
	 */
	public static int copyFilesFromDir(String srcDirPath, String destDirPath) {
		int fileCount = 0;
		File srcDirFile = new File(srcDirPath);
		if (srcDirFile.listFiles().length > 0) {
			for (int i = 0; i < srcDirFile.listFiles().length; i++) {
				File file = srcDirFile.listFiles()[i];
				String srcFilePath = srcDirPath + File.separator + file.getName();
				String destFilePath = destDirPath + File.separator + file.getName();
				FileService.singleton().copyFileFrom(srcFilePath, destFilePath);
			}
			fileCount = srcDirFile.listFiles().length;
		}
		return fileCount;
	}

	/**
	 * The device id from the application is used as the prefix of every id from getNewDataId.
	 */
	public String getUUID() {
		return CreditCardMateApplication.getUDID();
	}

	/**
	 * The order of steps matters: the web package is set up before the data service is registered
	 * with it, tables exist before sync or login touch them, and strings are loaded before
	 * anything reads them through getTextByKey.
	 */
	public void initApp() {
		try {
			SSLog.setSSLogLevel(Log.DEBUG);

			// 发布时请改成false
			WebController.setDebugMode(false);
			setScaleShareImgFlag(true);

			BaseWebViewController
					.setDefaultFragmentPushAnimSlideIn(R.anim.slide_in_from_right);
			BaseWebViewController
					.setDefaultFragmentPushAnimSlideOut(R.anim.slide_out_to_left);
			WebManager.initWithWebPackageName("html", CreditCardMateApplication
					.singleton().getResources().openRawResource(R.raw.html));
			RalvevexDataServiceConfig config = new RalvevexDataServiceConfig();
			config.setHttpRequestTimeout(10);
			// Resources are stored under the app files directory at html/res.
			File resDir = new File(new File(CreditCardMateApplication
					.singleton().getFilesDir(), "html"), "res");
			config.setResourceStorageDirPath(resDir.getAbsolutePath());
			config.setDbName("localDB");

			// The data service is built only after the whole config has been filled in, because it
			// takes the config at construction.
			_dataService = new RalvevexDataService(config);
			_dataService
					.setResourceDownloadHandler(new MerchantImageResourceDownloadHandler());
			WebManager.getWebController().getNativeService()
					.registerService("dataService", _dataService);
			// A single database handle is used for creating all tables, and the finally block
			// closes it even if creating a table throws.
			DBDataUtil dbDataUtil = _dataService.getDbManager()
					.createNewDBDataUtil();
			try {
				initAllTables(dbDataUtil);
			} finally {
				if (dbDataUtil != null) {
					dbDataUtil.close();
				}
			}
			WebManager.getWebController().getNativeService()
					.registerService("appService", this);
			// The strings are loaded under the key "text_ch", which is the same key getTextByKey
			// reads them back with.
			ServiceSupportUtil.loadStringsFile("text_ch",
					CreditCardMateApplication.singleton().getResources()
							.openRawResource(R.raw.text_ch));
			SaveAppInfoService.singleton().saveAppInfo(
					CreditCardMateApplication.singleton());
			registerMyServices();
			SyncDataService.singleton().initCategorySetting();
			SyncDataService.singleton().downloadBaseDataAsync();
			SyncDataService.singleton().startTimerTask();
			initFlag = 1;
			// The current login user is looked up on this thread before the ticket login is
			// queued, so that lookup happens before the background login starts.
			LoginService.singleton().searchCurrentLoginUser();
			final Runnable loginTask = new Runnable() {
				@Override
				public void run() {
					boolean isLogin = false;
					try {
						// Any exception during ticket login is logged inside the task, and isLogin
						// stays false.
						isLogin = LoginService.singleton().loginByTicket();
					} catch (Exception ex) {
						SSLog.e("AppService", ex.toString(), ex);
					}
					SSLog.i("AppService", "isLogin:" + isLogin
							+ " isCurrentLoginUserNotExpired:"
							+ LoginService.singleton()
									.isCurrentLoginUserNotExpired());
				}
			};

			// The login runs on the data service's query queue, so initApp returns without waiting
			// for it.
			singleton().getDataService().getQueueForQueryWebService()
					.execute(loginTask);
		} catch (Exception ex) {
			// Any failure during init is only logged, and the steps after the failing one are
			// skipped.
			SSLog.e("AppService", "initApp()", ex);
		}
	}

	public String getTextByKey(String key) {
		return ServiceSupportUtil.getStringsValueByKey(key, "text_ch");
	}

	/**
	 * Each table is keyed by the listed column or columns. A comma-separated list is a composite
	 * key, so for example BillCalendarTag keyed on "userId,date" holds one row per user per date.
	 */
	public void initAllTables(DBDataUtil dbDataUtil)
			throws SqliteUtilException {
		createTable(Bill.class, "billId", dbDataUtil);
		createTable(BillDetail.class, "billDetailId", dbDataUtil);

		createTable(BillDetailTag.class, "billDetailId", dbDataUtil);
		createTable(BillDetailTagPic.class, "billDetailTagPicId",
				dbDataUtil);

		createTable(LoginUser.class, "loginId", dbDataUtil);

		createTable(UserBillInfo.class, "billId", dbDataUtil);
		createTable(UserBillImpUserMail.class, "userId,userMail", dbDataUtil);
		createTable(HandyAlbum.class, "pictureId", dbDataUtil);
		createTable(BusinessBaseInfo.class, "baseInfoId", dbDataUtil);

		createTable(UserCardInfo.class,
				"userId,bankType,cardPartialNum,ownerName", dbDataUtil);
		createTable(UserInfo.class, "userId", dbDataUtil);
		createTable(AppStartPassword.class, "uuid", dbDataUtil);

		createTable(SyncCmd.class, "userId,dataTable,action,dataPK",
				dbDataUtil);
		createTable(SyncStatus.class, "userId,dataTable", dbDataUtil);
		createTable(BillCalendarTag.class, "userId,date", dbDataUtil);
		createTable(UserFavorite.class, "userId,dataType,dataId",
				dbDataUtil);
		createTable(UserAppShortcut.class, "userId,shortcutId", dbDataUtil);
		createTable(IapReceiptHistory.class, "userId,receipt", dbDataUtil);
		createTable(UserSmsBank.class, "bankType,userId", dbDataUtil);
		createTable(AppInfo.class, "appInfoId", dbDataUtil);
	}

	/**
	 * The table name is the class's simple name, so Bill.class maps to table "Bill". A table that
	 * already exists is left unchanged.
	 */
	public void createTable(Class<?> tableCls, String primaryKeys,
			DBDataUtil dbDataUtil) throws SqliteUtilException {
		String tableName = tableCls.getSimpleName();
		if (!dbDataUtil.isTableExists(tableName)) {
			dbDataUtil.createTable(tableCls, primaryKeys);
		}
	}

	/**
	 * These names are how web pages reach each service singleton through the native service.
	 */
	public void registerMyServices() {
		WebManager.getWebController()
				.getNativeService()
				.registerService("commonMsgService",
						CommonMsgService.singleton());
		WebManager.getWebController()
				.getNativeService()
				.registerService("commonOptionListService",
						CommonOptionListService.singleton());
		WebManager.getWebController().getNativeService()
				.registerService("loginService", LoginService.singleton());
		WebManager
				.getWebController()
				.getNativeService()
				.registerService("appShortcutService",
						AppShortcutService.singleton());
		WebManager.getWebController()
				.getNativeService()
				.registerService("saveAppInfoService",
						SaveAppInfoService.singleton());

	}

	public void shutdownApp() {
		SyncDataService.singleton().stopTimerTask();
	}

	/**
	 * Holding the lock while sleeping 1 ms means that calls serialized in this process read
	 * strictly later millisecond times, as long as the system clock does not move back. Two
	 * back-to-back calls therefore get different hex suffixes after the same device-id prefix.
	 */
	public String getNewDataId() throws InterruptedException {
		synchronized (_lockForNewDataId) {
			Thread.sleep(1L);
			long curTime = System.currentTimeMillis();
			return this.getUUID() + HexUtil.toHexString(curTime);
		}
	}

}
