/*
 * Keeps the signed-in user's local SQLite data in step with a remote web service. A Timer fires
 * every five minutes and passes each tick to a single-thread queue. While the app is in the
 * foreground and the login has not expired, that queue uploads pending purchase receipts and then
 * runs a two-way sync, one table at a time. Each table sync zips the locally queued SyncCmd rows
 * with their resource files, posts the zip, applies the commands and files in the returned zip,
 * and moves that table's SyncStatus time forward. A separate path downloads new bills, replaces
 * conflicting ones and tags their details by keyword, using category arrays that
 * initCategorySetting must fill first.
 */
package com.tortetor.card360.service;

import FenriRo.Base.XmlParseException;
import FenriRo.XmlDeserializer;
import FenriRo.XmlSerializer;

import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.Util.CommonUtil;
import com.tortetor.card360.Util.FloatingMsg;
import com.tortetor.card360.Util.MyStringUtil;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.BillDetail;
import com.tortetor.card360.data.DB.BillDetailTag;
import com.tortetor.card360.data.DB.BusinessBaseInfo;
import com.tortetor.card360.data.DB.IapReceiptHistory;
import com.tortetor.card360.data.DB.SyncCmd;
import com.tortetor.card360.data.DB.SyncStatus;
import com.tortetor.card360.data.DB.UserBillImpUserMail;
import com.tortetor.card360.data.DB.UserBillInfo;
import com.tortetor.card360.data.View.UserMailData;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.datacore.SqliteUtilException;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.WebManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

public class SyncDataService {
	/**
	 * Lazily created shared instance; every caller goes through singleton() and so shares the
	 * queues, timer and category arrays below.
	 */
	private static SyncDataService _syncDataService = null;
	/**
	 * Single-thread queue shared by timer ticks, downloadUserBillAsync and
	 * syncCloudUserDataOfDataTableAsync, so these syncs run one after another and never overlap on
	 * the same SyncCmd or SyncStatus rows.
	 */
	ExecutorService _queueForTimerTask;
	/**
	 * Separate single-thread queue, used only by downloadBaseDataAsync, so base-data downloads do
	 * not wait behind user syncs.
	 */
	ExecutorService _queueForBackgroundTask;
	
	Timer			_timer;
	/**
	 * Repeat period of the sync timer in milliseconds: 5 * 60 * 1000 = 300000, i.e. five minutes.
	 */
	private static final int TIMER_INTERVAL = 5 * 60 * 1000;
	private static final String REQUEST_XML_FILE_NAME = "request.xml";
	private static final String RESPONSE_XML_FILE_NAME = "response.xml";
	/**
	 * Folder inside both request and response zips that holds request.xml or response.xml.
	 */
	private static final String ZIP_ENTRY_DATA_DIR = "data";
	/**
	 * Folder inside both zips that holds resource files, each named by its resource id.
	 */
	private static final String ZIP_ENTRY_RES_DIR = "res";
	/**
	 * Form field name under which the request zip is uploaded.
	 */
	private static final String UPLOAD_FILE_NAME = "file";
	
	/**
	 * Index into the category arrays used as the fallback category when no keyword matches a bill
	 * detail's description.
	 */
	private static final int DEFAULT_CATEGORY_INDEX = 0;
	
	/**
	 * Parallel arrays: the code at index i and the name at index i describe the same category, so
	 * both splits must yield the same number of entries.
	 */
	String[] _categoryCodeList;
	String[] _categoryNameList;
	/**
	 * Maps each category code to its keyword list, read from a text key built from the prefix plus
	 * the code.
	 */
	Map<String, String[]> _categoryKeywordListDict;
	
	SyncDataService(){
		_queueForTimerTask = CreditCardMateApplication.singleton().createSingleThreadPool();
		_queueForBackgroundTask = CreditCardMateApplication.singleton().createSingleThreadPool();
	}
	
	public static SyncDataService singleton(){
		if(_syncDataService == null){
			_syncDataService = new SyncDataService();
		}
		return _syncDataService;
	}
	
	/**
	 * Must run before any bill is loaded, because createInitBillDetailTagWithBillDetailId reads
	 * these three fields without checking them. Calling it again rebuilds the dictionary from
	 * scratch.
	 */
	public void initCategorySetting(){
		_categoryCodeList = AppService.singleton().getTextByKey("const.categoryCodeValues").split(",");
		_categoryNameList = AppService.singleton().getTextByKey("const.categoryCodeNames").split(",");
		_categoryKeywordListDict = new HashMap<String, String[]>();
		for(int i=0; i < _categoryCodeList.length; i++){
			String categoryCode = _categoryCodeList[i];
			String strCategoryKeywords = AppService.singleton().getTextByKey("const.categoryCodeKeyword" + categoryCode);
			String[] categoryKeywordList = strCategoryKeywords.split(",");
			_categoryKeywordListDict.put(_categoryCodeList[i], categoryKeywordList);
		}
	}
	
	public void startTimerTask(){
		// Each call creates a new Timer, so it should be called once per start.
		_timer = new Timer();
		TimerTask timerTask = new TimerTask(){
			//计时器事件   
		    public void run() {
		    	// The timer thread only enqueues the work. A slow network sync therefore never
		    	// delays later timer ticks, and the ticks run one at a time on the shared queue.
		    	_queueForTimerTask.execute(new Runnable(){
		    		public void run(){
		    			//----begin  加入队列执行的部分
		    			onTimerEvent();
		    			//----end
		    		}
		    	});
		    }   
		};
		// First run comes 10000 ms after start, then one run every TIMER_INTERVAL (300000 ms).
		_timer.schedule(timerTask, 10000, TIMER_INTERVAL);   
	}
	
	/**
	 * Cancels the timer and drops the queue references. After this, the Async methods that use
	 * these queues cannot be called until the object is set up again.
	 */
	public void stopTimerTask(){
		if(_timer != null){
			_timer.cancel();
		}
		if(_queueForTimerTask != null){
			_queueForTimerTask = null;
		}
		if(_queueForBackgroundTask != null){
			_queueForBackgroundTask = null;
		}
	}
	
	public void onTimerEvent(){
		//只在前台运行时进行数据同步
		if(!CommonUtil.isAppRunningForeground()){
			SSLog.d("SyncDataService", "onTimerEvent is not going to do(when running background)");
			return;
		}
		SSLog.d("SyncDataService", "onTimerEvent is going to do (when running foreground)");
		doOnTimerEvent();
	}
	
	/**
	 * Runs the whole sync without the foreground check, so a caller can force a sync. Receipts go
	 * up first, then each user table syncs in a fixed order. Each table call makes its own server
	 * time check and can return early without affecting the others.
	 */
	public void doOnTimerEvent(){
		//同步IapReceiptHistory数据
		if(LoginService.singleton().isCurrentLoginUserNotExpired()){
			syncIapReceiptHistory();
			
			//同步用户的所有数据
			String userId = LoginService.singleton().getCurrentLoginUser().getUserId();
			syncCloudUserDataOfDataTable("UserBillInfo", userId);
			syncCloudUserDataOfDataTable("BillCalendarTag", userId);
			syncCloudUserDataOfDataTable("UserCardInfo", userId);
			syncCloudUserDataOfDataTable("BillDetailTag", userId);
			syncCloudUserDataOfDataTable("BillDetailTagPic", userId);
		}
		
	}
	
	/**
	 * 下载新增的账单数据，即：用户在一段时间内在Web服务器上递交的新账单
	 */
	public int downloadUserBill(){
		// Stays 0 when the login has expired, so callers cannot tell an expired login from a
		// download that found no new bills.
		int newBillCnt = 0;
		if(LoginService.singleton().isCurrentLoginUserNotExpired()){
			String billIds = null;
			DBDataUtil dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
			try{
				// Collects the ids of bills already stored for this user and sends them to the
				// server in billIdArray, so it can answer with only the bills the device lacks. If
				// this query fails, billIds stays null and the request still goes out.
				String sql = ObjCStringFormat.stringWithFormat("select billId from Bill where userId = '%@'", escapeSqlText(LoginService.singleton().getCurrentLoginUser().getUserId()));
				List<String> billIdArray = dbDataUtil.getSqliteUtil().findDataList(sql, String.class);
				billIds = MyStringUtil.stringFromStringArray(billIdArray);
			}
			catch(Exception ee){
				SSLog.e("SyncDataService.downloadUserBill", ee.toString(), ee);
			}
			finally{
				if(dbDataUtil != null){
					dbDataUtil.close();
				}
			}
			
			String authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
			
			//取得用户的邮箱地址列表
			List<UserMailData> mailList = new ArrayList <UserMailData>();
			String mailListXml = AppService.singleton().getDataService().getWebService().doGet(
					"https://ws.cardsync.example/creditCardMateWS/cloudDataService.do",
					ServiceSupportUtil.newList("serviceType", "serviceMethod", "authTicket"),
					ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.UserBillService", 
							"getBillImpUserMail", authTicket));
			if (mailListXml != null && mailListXml.length() > 0){
				mailList = (List<UserMailData>) XmlDeserializer.stringToObject(
						mailListXml, ArrayList.class, 
						CreditCardMateApplication.singleton());
			}
			
			String billBundleXml = AppService.singleton().getDataService().getWebService().doPost(
					"https://ws.cardsync.example/creditCardMateWS/cloudDataService.do",
					ServiceSupportUtil.newList("serviceType", "serviceMethod", "authTicket", "billIdArray"),
					ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.UserBillService", 
							"downloadUserBill", authTicket, billIds));
			
			// Returns the number of bills parsed from the bundle, or 0 on an empty or null
			// response or on any failure during loading.
			newBillCnt = loadUserBillIntoDBWithBillBundleXml(billBundleXml, mailList);
		}
		return newBillCnt;
	}
	
	/**
	 * 在本地数据库（sqlite）中加载新的用户账单信息，在加载过程中要注意，如果新加载的账单信息与已有账单数据冲突（如同一个账单主键或者同一个用户、同一个信用卡、月份）
	 * 则会以新的下载数据为准，删除原有信息，用新的信息覆盖
	 * 同时保存用户的邮箱列表
	 * @param billBundleXml
	 */
	public int loadUserBillIntoDBWithBillBundleXml(String billBundleXml, List<UserMailData> mailList){
		// One DBDataUtil is opened here and passed to every helper, so all writes of one bundle go
		// through the same connection. It is closed in finally on every path.
		DBDataUtil dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
		try{
			if(billBundleXml!=null){
				if(billBundleXml.length()>0){
					// The bundle holds three sibling nodes. Each is cut out as its own XML string
					// and deserialized on its own into a list of entity objects.
					String billListXml = MyStringUtil.searchNodeInXml(billBundleXml, "billList", 0);
					String billDetailListXml = MyStringUtil.searchNodeInXml(billBundleXml, "billDetailList", 0);
					String billDetailTagListXml = MyStringUtil.searchNodeInXml(billBundleXml, "billDetailTagList", 0);
					
					List<Bill> billList = (List<Bill>) XmlDeserializer.stringToObject(
							billListXml, ArrayList.class, 
							CreditCardMateApplication.singleton());
					List<BillDetail> billDetailList = (List<BillDetail>) XmlDeserializer.stringToObject(
							billDetailListXml, ArrayList.class, 
							CreditCardMateApplication.singleton());
					List<BillDetailTag> billDetailTagList = (List<BillDetailTag>) XmlDeserializer.stringToObject(
							billDetailTagListXml, ArrayList.class, 
							CreditCardMateApplication.singleton());
					
					for(int i=0; i<billList.size(); i++){
						Bill bill = billList.get(i);
						// The conflicting old bill must be deleted before the upsert. Otherwise
						// the same month and card would end up with two bills, because the new one
						// has a different billId.
						deleteOldBillByNewBill(bill, dbDataUtil);
						dbDataUtil.insertOrUpdateDataByPK("Bill", bill);
						// A bill with no payment due date gets a UserBillInfo row with
						// paymentStatus 1 straight away. Bills that do have a due date get no such
						// row here.
						if(bill.getPaymentDueDate() == null || bill.getPaymentDueDate().length() == 0){
							//此账单是非还款账单
							UserBillInfo userBillInfo = new UserBillInfo();
							userBillInfo.setBillId(bill.getBillId());
							userBillInfo.setUserId(LoginService.singleton().getCurrentLoginUser().getUserId());
							userBillInfo.setPaymentStatus(1);
							userBillInfo.setUpdateTime(System.currentTimeMillis());
							dbDataUtil.insertOrUpdateDataByPK("UserBillInfo", userBillInfo);
						}
					}
					
					for(int i=0; i<billDetailList.size(); i++){
						BillDetail billDetail = billDetailList.get(i);						
						dbDataUtil.insertOrUpdateDataByPK("BillDetail", billDetail);
					}
					
					List<String> taggedBillDetailIds = new ArrayList<String>();
					for(int i=0; i<billDetailTagList.size(); i++){
						BillDetailTag billDetailTag = billDetailTagList.get(i);
						// Server-supplied tags use a plain insert, not an upsert. Their detail ids
						// are recorded so the keyword tagging below skips those details.
						dbDataUtil.insertData("BillDetailTag", billDetailTag);
						taggedBillDetailIds.add(billDetailTag.getBillDetailId());
					}
					
					//服务器未给出标签的明细，按关键词设定初始分类
					for(int i=0; i<billDetailList.size(); i++){
						BillDetail billDetail = billDetailList.get(i);
						if(!taggedBillDetailIds.contains(billDetail.getBillDetailId())){
							createInitBillDetailTagWithBillDetailId(billDetail.getBillDetailId(), 
									LoginService.singleton().getCurrentLoginUser().getUserId(), billDetail.getDescription(), dbDataUtil);
						}
					}
					
					//保存用户的邮件地址列表到UserBillImpUserMail表中
					for(int i=0; i<mailList.size(); i++){
						UserBillImpUserMail userBillImpUserMail = new UserBillImpUserMail();
						userBillImpUserMail.setUserId(LoginService.singleton().getCurrentLoginUser().getUserId());
						userBillImpUserMail.setUserMail(mailList.get(i).getUserMail());
						userBillImpUserMail.setUserMailLastSentTime(System.currentTimeMillis());
						dbDataUtil.insertOrUpdateDataByPK("UserBillImpUserMail", userBillImpUserMail);
					}
					// An empty bill list falls through to return 0, even though details, tags and
					// mails may already have been written.
					if (billList.size() > 0){
						return billList.size();
					}
				}
			}
		}
		catch(Exception ee){
			SSLog.e("SyncDataService.loadUserBillIntoDBWithBillBundleXml", ee.toString(), ee);
		}
		finally{
			if(dbDataUtil != null){
				dbDataUtil.close();
			}
		}
		return 0;
	}
	
	/**
	 * 在下载完毕新账单以后，查看是否有旧的重复账单数据，会以新的下载数据为准，因此要删除原有的旧数据
	 * @param newBill
	 */
	public void deleteOldBillByNewBill(Bill newBill, DBDataUtil dbDataUtil){
		String sqlOfFindTargetBill = ObjCStringFormat.stringWithFormat("select billId from Bill where userId = '%@' " +
				"and bankType = %d and billMonth = '%@' and userName = '%@' and mainCardPartialNum = '%@' and billId != '%@' ", 
				escapeSqlText(newBill.getUserId()), newBill.getBankType(), escapeSqlText(newBill.getBillMonth()), 
				escapeSqlText(newBill.getUserName()), escapeSqlText(newBill.getMainCardPartialNum()), escapeSqlText(newBill.getBillId()));
		// A single scalar id is read, so each call removes one matching bill.
		String targetBillId = dbDataUtil.getSqliteUtil().executeStringScalar(sqlOfFindTargetBill);
		if(targetBillId != null){
			dbDataUtil.getSqliteUtil().executeUpdate(
					ObjCStringFormat.stringWithFormat("delete from Bill where billId = '%@'", escapeSqlText(targetBillId)));
			
			dbDataUtil.getSqliteUtil().executeUpdate(
					ObjCStringFormat.stringWithFormat("delete from BillDetail where billId = '%@'", escapeSqlText(targetBillId)));
		}
	}
	
	/**
	 * Doubles single quotes so a value can sit inside a quoted SQL literal. For example, it's
	 * becomes it''s, which SQLite reads back as it's. Null passes through as null.
	 */
	private static String escapeSqlText(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Runs on the timer queue, so it waits for any sync already running. It first pulls the five
	 * user tables so bill-related info is in place, then downloads bills, and reports the count
	 * through a notification in every case, 0 when nothing was added.
	 */
	public void downloadUserBillAsync(final Boolean showMsgFlag){
		_queueForTimerTask.execute(new Runnable(){
    		public void run(){
	    		//----begin  加入队列执行的部分
				//先更新一下相关的信息到客户端，以在下载账单后可以获取到相应信息
				syncCloudUserDataOfDataTable("UserBillInfo", LoginService.singleton().getCurrentLoginUser().getUserId());
				syncCloudUserDataOfDataTable("BillCalendarTag", LoginService.singleton().getCurrentLoginUser().getUserId());
				syncCloudUserDataOfDataTable("UserCardInfo", LoginService.singleton().getCurrentLoginUser().getUserId());
				syncCloudUserDataOfDataTable("BillDetailTag", LoginService.singleton().getCurrentLoginUser().getUserId());
				syncCloudUserDataOfDataTable("BillDetailTagPic", LoginService.singleton().getCurrentLoginUser().getUserId());
				
	    		int newBillCnt = downloadUserBill();
	    		if(newBillCnt > 0){
	    			if(showMsgFlag){
		    			// FloatingMsg is a view, so it is built and shown on the UI thread of the
		    			// main tab activity. It sits 100 pixels down, shows for 5 units of its
		    			// timer, and the text is the localized prefix plus the count plus the unit
		    			// suffix.
		    			AppService.singleton().getMainTabBarActivity().runOnUiThread(new Runnable(){
		    				public void run(){
		    					FloatingMsg msg = new FloatingMsg(AppService.singleton().getMainTabBarActivity(), 
		    							AppService.singleton().getTextByKey("SyncDataService.userBill.msg.downloadSucceed") + newBillCnt + "张",
		    							FloatingMsg.FloatingMsgAnimationType.FloatingMsgAnimationTypeMoveDownFromTop);
								msg.setYOffset(100);
								msg.showFor(5);
		    				}
		    			});
	    			}
					AppService.singleton().getDataService().postNotification("SyncDataService.downloadUserBill", String.valueOf(newBillCnt));
	    		}
	    		else{
					AppService.singleton().getDataService().postNotification("SyncDataService.downloadUserBill", String.valueOf(0));
	    		}
	    		//----end
    		}
    	});
	}
	
	/**
	 * Fetches the base-data bundle and upserts only its businessBaseInfo node into
	 * BusinessBaseInfo. A database handle is opened only when the response is non-empty, which is
	 * why finally checks it for null.
	 */
	public void downloadBaseDataAsync(){
		_queueForBackgroundTask.execute(new Runnable(){
    		public void run(){
    			DBDataUtil dbDataUtil = null; 
    			try{
		    		//----begin  加入队列执行的部分
    				String baseDataBundleXml = AppService.singleton().getDataService().getWebService().doPost(
	    					"https://ws.cardsync.example/creditCardMateWS/cloudDataService.do",
	    					ServiceSupportUtil.newList("serviceType", "serviceMethod"),
	    					ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.BaseDataSyncService", 
		    						"downloadBaseData"));
    				if(baseDataBundleXml != null && baseDataBundleXml.length() > 0){
    					dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
    					
    					//单独更新 业务基础表信息
    					String businessBaseInfoXml = MyStringUtil.searchNodeInXml(baseDataBundleXml, "businessBaseInfo", 0);
    					BusinessBaseInfo businessBaseInfo = (BusinessBaseInfo) XmlDeserializer.stringToObject(
    							businessBaseInfoXml, 
								BusinessBaseInfo.class);
    					dbDataUtil.insertOrUpdateDataByPK("BusinessBaseInfo", businessBaseInfo);
    				}
		    		//----end
    			}
    			catch(Exception ee){
    				SSLog.e("SyncDataService.downloadBaseDataAsync", ee.toString(), ee);
    			}
    			finally{
    				if(dbDataUtil!=null){
    					dbDataUtil.close();
    				}
    			}
    		}
    	});
	}
	
	/**
	 * Tries categories in array order and stops at the first hit, so the earlier category wins
	 * when a description matches keywords of several. Category 07 also hits when the whole
	 * description is letters and digits, checked before its keywords. With no hit, the
	 * DEFAULT_CATEGORY_INDEX entry is used. An insert failure is logged and not passed on, so one
	 * bad tag does not stop loading the others.
	 */
	public void createInitBillDetailTagWithBillDetailId(String billDetailId, String userId, String description, DBDataUtil dbDataUtil){
		//若description中含有category中设定的keyword，则将分类设为该keyword所属的分类，若没找到keyword则归为未分类一类
		boolean isKeywordHit = false;
		int i = 0;
		String categoryCode = null;
		String categoryName = null;
		String[] categoryKeywordList;
		while(i < _categoryCodeList.length){
			categoryCode = _categoryCodeList[i];
			categoryName = _categoryNameList[i];
			categoryKeywordList = _categoryKeywordListDict.get(categoryCode);
			//分类代码为07时，若description全是字母和数字则直接命中
			if("07".equals(categoryCode) && MyStringUtil.isAllAlphabetAndNumber(description)){
				isKeywordHit = true;
				break;
			}
			// indexOf is a case-sensitive substring test, so a keyword can match anywhere inside
			// the description.
			for(int j = 0; j < categoryKeywordList.length; j++){
				String categoryKeyword = categoryKeywordList[j];
				int index = description.indexOf(categoryKeyword);
				if(index >= 0){
					//搜到当前关键词(categoryKeyword)，则视为命中当前类别
					isKeywordHit = true;
					break;
				}
			}
			if(isKeywordHit){
				break;
			}
			i++;
		}
		if(!isKeywordHit){
			// Needed because, after a full loop without a hit, categoryCode and categoryName still
			// hold the last category tried.
			categoryCode = _categoryCodeList[DEFAULT_CATEGORY_INDEX];
			categoryName = _categoryNameList[DEFAULT_CATEGORY_INDEX];
		}
		
		BillDetailTag data = new BillDetailTag();
		data.setBillDetailId(billDetailId);
		data.setUserId(userId);
		data.setCategoryCode(categoryCode);
		data.setCategoryName(categoryName);
		data.setCreateTime(System.currentTimeMillis());
		// Create and update times share one clock reading, so a new tag starts unmodified.
		data.setUpdateTime(data.getCreateTime());
		try{
			dbDataUtil.insertData("BillDetailTag", data);
		}
		catch(Exception ee){
			SSLog.e("SyncDataService.createInitBillDetailTagWithBillDetailId", ee.toString(), ee);
		}
	}
	
	/**
	 * Estimates how far the server clock runs ahead of the local clock, in milliseconds, by
	 * assuming the reply was produced halfway through the round trip. Example: request at 1000,
	 * reply at 1400, server time 5000 gives 200 + 5000 = 5200 as server time now, so the result is
	 * 5200 - 1400 = 3800. A missing reply returns Long.MAX_VALUE, which callers take as the signal
	 * to skip. Any other failure, such as a reply that is not a number, returns 0.
	 */
	public long getDifferTimeFromServerTime(){
		long differTime = 0;
		long beginTime = System.currentTimeMillis();
		String currentServerTime;
		try{
			currentServerTime = AppService.singleton().getDataService().getWebService().doBasic(
					"https://ws.cardsync.example/creditCardMateWS/cloudDataService.do",
					false,
					ServiceSupportUtil.newList("serviceType", "serviceMethod"),
					ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.CloudDataSyncService", 
							"getCurrentServerTime"));
			if(currentServerTime == null || currentServerTime.length() == 0){
				//若服务器没有返回有效信息，则认为服务器时间和客户端时间相差无穷大，这样就不去进行同步操作了
				return Long.MAX_VALUE;
			}
			long curLocalTime = System.currentTimeMillis();
			//服务器返回正常信息则解析，解析后要估算，返回时间和本地时间相差多少
			long adjustedServerTime = (curLocalTime - beginTime) / 2 + Long.parseLong(currentServerTime);
			differTime = adjustedServerTime - curLocalTime;
		}
		catch(Exception ee){
			SSLog.e("SyncDataService.getDifferTimeFromServerTime", ee.toString(), ee);
		}
		return differTime;
	}
	
	/**
	 * Queues one local change for the next upload of its table. The table name comes from the data
	 * object's simple class name, and executeSyncCmd turns that name back into a class, so the two
	 * must match. resId holds comma-separated resource file names to upload with the change.
	 * Failures are logged and the change is not queued.
	 */
	public void addSyncCmdWithUserId(String userId, int action, String dataPK, Object data, String resId, String modItems){
		DBDataUtil dbDataUtil = null;
		SyncCmd cmd = new SyncCmd();
		try{
			cmd.setUserId(userId);
			cmd.setDataTable(data.getClass().getSimpleName());
			cmd.setDataPK(dataPK);
			cmd.setAction(action);
			cmd.setDataXml(XmlSerializer.objectToString(data, data.getClass()));
			if(resId != null && resId.length() > 0){
				cmd.setResId(resId);
			}
			cmd.setModItems(modItems);
			// This timestamp is compared after upload, so a command re-queued during a sync is not
			// deleted with the older copy that was sent.
			cmd.setUpdateTime(System.currentTimeMillis());
			
			dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
			dbDataUtil.insertOrUpdateDataByPK("SyncCmd", cmd);
		}
		catch(Exception ee){
			SSLog.e("SyncDataService.addSyncCmdWithUserId", ee.toString(), ee);
		}
		finally{
			if(dbDataUtil != null){
				dbDataUtil.close();
			}
		}
	}
	
	
	/**
	 * Two-way sync of one table: pending commands and resource files go up in a zip, and the
	 * server's commands and files come back in a zip. All temp files are deleted in finally on
	 * every path, including the early returns.
	 */
	public void syncCloudUserDataOfDataTable(String dataTable, String userId){
		DBDataUtil dbDataUtil = null;
		StringBuilder syncRequestXml = new StringBuilder();
		FileOutputStream fop = null;
		boolean fopStatus = false;
		
		String tempZipFilePath = "";
		String requestXmlFileTempPath = "";
		String responseZipFileTempPath = "";
		String responseTempDirPath = "";
		String tempZipDirPath = "";
		
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
			String sql = ObjCStringFormat.stringWithFormat("select * from SyncCmd where userId = '%@' and dataTable = '%@' ", escapeSqlText(userId), escapeSqlText(dataTable));
			// Read before the upload so the request holds exactly these commands. After success,
			// only these rows are deleted.
			List<SyncCmd> cmdList = dbDataUtil.getSqliteUtil().findDataList(sql, SyncCmd.class);
			
			//先拿到与服务器的时间偏差
			long differTimeFromServerTime = getDifferTimeFromServerTime();
			if(differTimeFromServerTime == Long.MAX_VALUE){
				//未能取得与服务器的时间偏差时不进行同步
				return;
			}
			
			//取得本次同步需要使用的lastSyncTime
			long lastSyncTime = getLastSyncTimeByUserId(userId, dataTable, dbDataUtil);
			//取得本次同步的结束时间
			long newLastSyncTime = System.currentTimeMillis();
			
			syncRequestXml.append("<SyncUpdateRequest>");
			syncRequestXml.append("<lastSyncTime>" + String.valueOf(lastSyncTime) + "</lastSyncTime>");
			syncRequestXml.append("<differTimeFromServerTime>" + String.valueOf(differTimeFromServerTime) + "</differTimeFromServerTime>");
			//当前同步的数据表名
			syncRequestXml.append("<dataTable>" + dataTable + "</dataTable>");
			String cmdListXml = XmlSerializer.objectToString(cmdList, ArrayList.class);
			// Keeps only the content between the serializer's List tags (6 is the length of the
			// opening tag), so the SyncCmd elements sit directly inside cmdList.
			String cmdListXmlContent = cmdListXml.substring(cmdListXml.indexOf("<List>") + 6, cmdListXml.indexOf("</List>"));
			syncRequestXml.append("<cmdList>" + cmdListXmlContent + "</cmdList>");
			syncRequestXml.append("</SyncUpdateRequest>");
			SSLog.d("syncRequestXml:", syncRequestXml.toString());
			
			// A fresh data id makes every temp path unique, so leftovers from an earlier run
			// cannot mix into this request.
			String fileId = ObjCStringFormat.stringWithFormat("syncTemp%@", AppService.singleton().getNewDataId());
			tempZipFilePath = WebManager.getWebController().getTempPath() + File.separator + 
						ObjCStringFormat.stringWithFormat("syncRequestTemp_%@.zip", fileId);
			tempZipDirPath = WebManager.getWebController().getTempPath() + File.separator + 
						ObjCStringFormat.stringWithFormat("syncRequestTemp_%@", fileId);
			// Request zip layout: data/request.xml plus res/<resId> files. The response is read
			// with the same data and res layout.
			requestXmlFileTempPath = tempZipDirPath + File.separator + ZIP_ENTRY_DATA_DIR + 
					File.separator + REQUEST_XML_FILE_NAME;
			
			responseZipFileTempPath = WebManager.getWebController().getTempPath() + File.separator + 
						ObjCStringFormat.stringWithFormat("syncResponseTemp_%@.zip", fileId);
			responseTempDirPath = WebManager.getWebController().getTempPath() + File.separator + 
						ObjCStringFormat.stringWithFormat("syncResponseTemp_%@", fileId);
			//确保以上提到的目录都存在，如果没有，应该创建
			File tempPathDir = new File(WebManager.getWebController().getTempPath());
			if (!tempPathDir.exists()) {
				tempPathDir.mkdirs();
			}
			File dataDirFile = new File(tempZipDirPath + File.separator + ZIP_ENTRY_DATA_DIR);
			if (!dataDirFile.exists()) {
				dataDirFile.mkdirs();
			}
			// Resource files for this table live in a per-table user folder. Outgoing files are
			// copied from it and incoming files are copied into it.
			String resDirPath = UserFileManager.getUserFileDirPathByTableName(dataTable);
			//写入request.xml文件
			FileService.singleton().writeTextToFile(requestXmlFileTempPath, syncRequestXml.toString());
			//把资源文件拷贝到临时目录中
			File resDirFile = new File(tempZipDirPath + File.separator + ZIP_ENTRY_RES_DIR);
			if(!resDirFile.exists()){
				resDirFile.mkdirs();
			}
			for(int cmdIndex=0; cmdIndex<cmdList.size(); cmdIndex++){
				SyncCmd cmd = cmdList.get(cmdIndex);
				if(cmd.getResId() != null && cmd.getResId().length() > 0){
					// A command's resId may list several files separated by commas. Each one is
					// copied under its own name into res.
					String[] resIdArray = cmd.getResId().split(",");
					for(int k=0; k<resIdArray.length; k++){
						String resId = resIdArray[k];
						String resFilePath = resDirPath + File.separator + resId;
						FileService.singleton().copyFileFrom(resFilePath, resDirFile.getAbsolutePath() + File.separator + resId);
					}
				}
			}
			//把临时目录的所有内容压缩到zip文件中
			FileService.singleton().compressZipFromDir(tempZipDirPath, tempZipFilePath);
			
			File tmpZip  = new File(tempZipFilePath);
			if(!tmpZip.exists()){
				SSLog.d("tempZipFilePath", "tempZipFilePath is not exists");
			}else{
				SSLog.d("tempZipFilePath", "tempZipFilePath size == " + String.valueOf(tmpZip.length()));
			}
			
			// Uploads the zip as the form field named by UPLOAD_FILE_NAME, together with the auth
			// ticket, and saves the server's reply as a zip at responseZipFileTempPath. A false
			// result skips all local changes, so the commands stay queued for the next try.
			boolean uploadDownloadResult = AppService.singleton().getDataService().getWebService().doUploadAndDownloadToSave(
					"https://ws.cardsync.example/creditCardMateWS/cloudDataService.do",
					ServiceSupportUtil.newList("serviceType", "serviceMethod", "authTicket"),
					ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.CloudDataSyncService", 
							"syncUpdate", LoginService.singleton().getCurrentLoginUser().getAuthTicket()),
					ServiceSupportUtil.newList(UPLOAD_FILE_NAME), //上传
					ServiceSupportUtil.newList(tempZipFilePath),  //上传的--提交的
					responseZipFileTempPath);//保存文件全路径名
			if(uploadDownloadResult){
				File zipFile = new File(responseZipFileTempPath);
				if(!zipFile.exists()){
					SSLog.d("responseZipFileTempPath", "responseZipFileTempPath is not exists");
				}else{
					SSLog.d("responseZipFileTempPath", "responseZipFileTempPath size == " + String.valueOf(zipFile.length()));
				}
				
				//已经提交到了服务器，并且返回结果也已经保存到了zip文件中，执行以下代码
				//删除已提交的SyncCmd数据，同步期间新加入或更新的命令留待下次同步
				for(int i=0; i<cmdList.size(); i++){
					// Each sent command is looked up again by primary key and deleted only if its
					// updateTime has not changed. A command edited while the upload ran is kept
					// and sent next time.
					SyncCmd sentCmd = (SyncCmd) dbDataUtil.findDataByPK("SyncCmd", cmdList.get(i));
					if(sentCmd != null && sentCmd.getUpdateTime() == cmdList.get(i).getUpdateTime()){
						dbDataUtil.deleteDataByPK("SyncCmd", sentCmd);
					}
				}
				//取得返回结果以后
				//将zip压缩文件解压缩到文件夹中
				resDirFile = new File(responseTempDirPath);
				if(!resDirFile.exists()){
					resDirFile.mkdirs();
				}
				FileService.singleton().decompressZip(responseZipFileTempPath, responseTempDirPath);
				
				// Finds the folder in the unpacked reply that holds data. When none is found, the
				// sync ends without applying anything or moving lastSyncTime.
				String decompressedZipRootDirPath = searchDataPackageRootPathInPath(responseTempDirPath);
				if(decompressedZipRootDirPath == null){
					//zip缓存文件没能正常解压
					return;
				}else{
					//用户解压缩后的数据路径
					String dataDirPath = decompressedZipRootDirPath + File.separator + ZIP_ENTRY_DATA_DIR;
					//读取response.xml文件
					String responseXmlFilePath = dataDirPath + File.separator + RESPONSE_XML_FILE_NAME;
					SSLog.d("responseXmlFilePath:", responseXmlFilePath);
					
					String responseXml = FileService.singleton().readAllText(responseXmlFilePath);
					String cmdListXmlFromResponse = MyStringUtil.searchNodeInXml(responseXml, "cmdList", 0);
					// Only a non-empty cmdList in the response leads to applying commands, copying
					// resources and moving lastSyncTime forward. Otherwise the next sync asks
					// again from the same time.
					if(cmdListXmlFromResponse != null && cmdListXmlFromResponse.length() != 0){
						SSLog.d("cmdListXml:", cmdListXmlFromResponse);
						cmdList = (List<SyncCmd>) XmlDeserializer.stringToObject(
								cmdListXmlFromResponse, ArrayList.class, 
								CreditCardMateApplication.singleton());
						
						if(cmdList == null){
							cmdList = new ArrayList<SyncCmd>();
						}
						
						// Commands are applied in the order the server sent them. One failure
						// throws out to the catch below, leaving later commands unapplied and
						// lastSyncTime unchanged.
						for(int i=0; i<cmdList.size(); i++){
							SyncCmd cmd = cmdList.get(i);
							executeSyncCmd(cmd, dbDataUtil);
						}
						
						//把res目录内的文件都拷贝到用户文件目录中
						String resDirInZip = decompressedZipRootDirPath + File.separator + ZIP_ENTRY_RES_DIR;
						// Incoming files overwrite local files of the same name in the table's
						// resource folder.
						List<String> resFileNames = FileService.singleton().listFileNamesInDir(resDirInZip, 0);
						for( int itemIndex=0; itemIndex<resFileNames.size(); itemIndex++){
							String fileName = resFileNames.get(itemIndex);
							String copyFromPath = resDirInZip + File.separator + fileName;
							String copyToPath = resDirPath + File.separator + fileName;
							FileService.singleton().copyFileFrom(copyFromPath, copyToPath);
						}
						
						//更新最后同步时间
						updateLastSyncTimeByUserId(userId, dataTable, newLastSyncTime, dbDataUtil);
					}
				}
			}
		}
		catch(Exception ee){
			SSLog.e("SyncDataService.addSyncCmdWithUserId", ee.toString(), ee);
		}
		finally{
			if(dbDataUtil != null){
				dbDataUtil.close();
			}
			if(fopStatus == true){
				try {
					fop.close();
				} catch (IOException e) {
					SSLog.e("SyncDataService.addSyncCmdWithUserId", e.toString(), e);
				}
			}
			// Cleanup order: request.xml and both zips first, then the unpacked response folder if
			// it exists, then the whole request folder, which also removes the copied res files.
			FileService.singleton().deleteFile(requestXmlFileTempPath);
			FileService.singleton().deleteFile(tempZipFilePath);
			FileService.singleton().deleteFile(responseZipFileTempPath);
			if(FileService.singleton().isExistsFile(responseTempDirPath) == 1){
				FileService.singleton().deleteFile(responseTempDirPath);
			}
			FileService.singleton().deleteDir(tempZipDirPath);
		}
	}
	
	/**
	 * Queues a one-table sync on the timer queue, so it runs after any sync already in progress.
	 */
	public void syncCloudUserDataOfDataTableAsync(final String dataTable, final String userId){
		_queueForTimerTask.execute(new Runnable(){
    		public void run(){
    			//----begin  加入队列执行的部分
    			syncCloudUserDataOfDataTable(dataTable, userId);
    			//----end
    		}
    	});
	}
	
	/**
	 * Sends each purchase receipt not yet uploaded (uploadFlg 0) to the server, one request per
	 * receipt. Only a reply of exactly "0" marks the row with uploadFlg 1. Any other reply leaves
	 * it at 0, so it is sent again on the next timer run.
	 */
	public void syncIapReceiptHistory(){
		DBDataUtil dbDataUtil = null;
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
			String authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
			List<IapReceiptHistory> dataList = new ArrayList<IapReceiptHistory>();
			String userCondition = "  where userId = '" + escapeSqlText(LoginService.singleton().getCurrentLoginUser().getUserId()) + "'";
			dataList = dbDataUtil.getSqliteUtil().findDataList(
					" select *" +
					"   from IapReceiptHistory" + userCondition + 
					"    and uploadFlg = 0", 
					IapReceiptHistory.class);
			
			for(int i=0; i<dataList.size(); i++){
				IapReceiptHistory data = dataList.get(i);
				String returnXml = AppService.singleton().getDataService().getWebService().doGet(
						"https://ws.cardsync.example/creditCardMateWS/cloudDataService.do",
						ServiceSupportUtil.newList("serviceType", "serviceMethod", "authTicket", "productId", "receipt"),
						ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.CloudDataSyncService", 
								"appPointPurchaseIos", authTicket, data.getProductId(), data.getReceipt()));
				if(returnXml != null){
					if("0".equals(returnXml)){
						data.setUploadFlg(1);
						dbDataUtil.insertOrUpdateDataByPK("IapReceiptHistory", data);
					}
				}
			}
		}
		catch(Exception ee){
			SSLog.e("SyncDataService.syncIapReceiptHistory", ee.toString(), ee);
		}
		finally{
			if(dbDataUtil != null){
				dbDataUtil.close();
			}
		}
	}
	
	//查询dirPath下解压后数据包的根目录路径
	public String searchDataPackageRootPathInPath(String dirPath){
		String dataRootPath = dirPath;
		File file = new File(dataRootPath, ZIP_ENTRY_DATA_DIR);
		if(!file.exists()){
			File rootFile = new File(dataRootPath);
			if(rootFile.listFiles() != null){
				if(rootFile.listFiles().length > 0){
					for(int i=0; i<rootFile.listFiles().length; i++){
						dataRootPath = rootFile.listFiles()[i].getPath();
						if(dataRootPath.equals(file.getPath())){
							return dataRootPath;
						}
					}
				}
			}else{
				dataRootPath = null;
			}
		}
		return dataRootPath;
	}
	
	//取得上次同步时间，若没有就新增一个
	public long getLastSyncTimeByUserId(String userId, String dataTable, DBDataUtil dbDataUtil) throws SqliteUtilException{
		//判断是否有Lasttime，没有就新增一条
		long lastSyncTime = dbDataUtil.getSqliteUtil().executeLongScalar("select lastSyncTime from SyncStatus where userId = '" + 
				escapeSqlText(userId) + "' and dataTable = '" + escapeSqlText(dataTable) + "' ");
		if(lastSyncTime ==0){
			SyncStatus data = new SyncStatus();
			data.setUserId(userId);
			data.setDataTable(dataTable);
			data.setLastSyncTime(1);
			dbDataUtil.insertOrUpdateDataByPK("SyncStatus", data);
		}
		return lastSyncTime;
	}
	//更新上次同步时间
	public void updateLastSyncTimeByUserId(String userId, String dataTable, long lastSyncTime, DBDataUtil dbDataUtil){
		dbDataUtil.getSqliteUtil().executeUpdate("update SyncStatus set lastSyncTime = " + String.valueOf(lastSyncTime) + " "
				+ " where userId = '" + escapeSqlText(userId) + "' and dataTable = '" + escapeSqlText(dataTable) + "'");
	}
	
	//根据SyncCmd执行同步命令
	public void executeSyncCmd(SyncCmd cmd, DBDataUtil dbDataUtil) throws IOException, XmlParseException, InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException, SqliteUtilException, ClassNotFoundException{
		Object data = XmlDeserializer.stringToObject(cmd.getDataXml(), CreditCardMateApplication.singleton().findClass(cmd.getDataTable()));
		if(cmd.getAction() >= 0){//action大于等于0时新增或更新，否则删除
			dbDataUtil.insertOrUpdateDataByPK(cmd.getDataTable(), data);
		}
		else{
			dbDataUtil.deleteDataByPK(cmd.getDataTable(), data);
		}
	}
}
