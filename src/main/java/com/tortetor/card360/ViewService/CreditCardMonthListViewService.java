/*
 * Backs a web-page screen that shows one credit-card bill. It sets up the title, back and right
 * buttons, and runs SQLite queries on the shared local-DB queue. Query results are not returned;
 * they are handed back by posting a notification under a caller-chosen name. Each query method
 * builds its SQL on the calling thread, then a queued Runnable opens its own DBDataUtil, queries,
 * posts and closes it in finally. The field _billId is shared state: set in viewDidLoad,
 * overwritten by searchMonthListData, and read when leaving the screen or opening the second-level
 * list.
 */
package com.tortetor.card360.ViewService;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.R;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.WebSiteViewController;
import com.tortetor.card360.data.DB.AppInfo;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.BillDetail;
import com.tortetor.card360.data.DB.UserBillInfo;
import com.tortetor.card360.data.View.BillDetailRowData;
import com.tortetor.card360.data.View.CreditCardMonthListData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.CommonOptionListService;
import com.tortetor.card360.service.LoginService;
import com.tortetor.card360.service.SaveAppInfoService;
import com.tortetor.card360.service.SyncDataService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 信用卡管理-历史帐单列表
 */
public class CreditCardMonthListViewService extends CommonViewService {
	/** Cache title */
	private String   _title; 
	//帐单ID
	private String _billId = null;

	/*
	 * (non-Javadoc)
	 * @see com.tortetor.card360.CommonView.CommonViewService#viewDidAppear()
	 */
	public void viewDidAppear() {
		// The right button and title are reapplied on every appearance, so a title changed by
		// searchMonthListDataByBank shows again after returning from another page.
		super.viewDidAppear();
		
		//右侧按钮设定
		setRightButtonSetting(rightState);

		// Reports an analytics event each time the screen appears.
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_creditCardMonthList_Show");
		//set gesture event
		
		this.setGestureActionOverride(true);
		
		// The gesture override enabled just above is what routes swipes to actionGestureLeft and
		// actionGestureRight.
		this.setTitleSetting(titleState, _title);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.tortetor.card360.CommonView.CommonViewService#viewDidDisappear()
	 */
	public void viewDidDisappear() {
		// On leaving, the current bill's UserBillInfo row is reloaded and broadcast so other
		// screens can pick up a changed payment status.
		super.viewDidDisappear();
		
		// Takes a snapshot of _billId now, so the query uses the bill shown at the moment of
		// leaving even if the field changes later.
		final String billId = _billId;
		
		// Single quotes are doubled by escapeSql, e.g. a'b becomes a''b, so the id stays inside
		// the SQL literal.
		final String sql = ObjCStringFormat.stringWithFormat("select * from UserBillInfo where billId = '%@'", escapeSql(billId));
		
		AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(
				new Runnable(){
					@Override
					public void run(){

						//新数据
						DBDataUtil dbDataUtil = null;
						
						try{
							//新规建立数据库查询对象
							dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
							//查询Local数据库
					    	UserBillInfo info = (UserBillInfo)dbDataUtil.getSqliteUtil().findData(sql, UserBillInfo.class);
					    
					    	//发送通知
							AppService.singleton().getDataService().postNotification("creditCard.updatePaymentStatus", info);
							

						} catch (Exception e){
					    	// A failure is only logged, and no notification is posted, so
					    	// listeners receive nothing for this exit.
					    	SSLog.e("CreditCardMonthListViewService.viewDidDisappear", e.toString(), e);
						} finally {
							// The helper is closed whether or not the query threw, so each queued
							// task releases the connection it opened.
							if (dbDataUtil != null){
								dbDataUtil.close();
							}
						}
					}
				}
			);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.tortetor.card360.CommonView.CommonViewService#viewDidLoad()
	 */
	public void viewDidLoad() {
		// Reads the title that the opening screen set on the title bar and caches it in _title so
		// setTitleSetting can draw it again later.
		TitleBar titleBar = ((CommonWebViewController) getThisView()).getTitleBarLayout();
		_title = titleBar.getTitleTextView().getText().toString();
		
		// These values pick the branches below: title 2 adds the dropdown icon and tap handler,
		// left 1 sets back, right 1 sets the second-level button.
		titleState     = 2;
		leftState      = 1;
		rightState     = 1;

		super.viewDidLoad();
		
		//标题设定
		setTitleSetting(titleState, _title);
		setLeftButtonSetting(leftState);
		setRightButtonSetting(rightState);
		
		//记录帐单ID
		_billId = getThisView().getTransitionParamByName("billId");

	}
	
	/***************************************
	 * 查询处函数
	 ***************************************/	
	/**
	 * MonthList信息表JSON数据查询
	 * @param billId      - 帐单ID
	 * @param notification - 结果通知名
	 */
	public void searchMonthListData(String billId, final String notification) {
		// Overwrites _billId, so a later right-button tap or leaving the screen uses this bill
		// rather than the one passed in at load.
		_billId = billId;
		final StringBuilder sql = new StringBuilder();
		
		sql.append(" SELECT A.*");
		// The LEFT JOIN keeps bills that have no UserBillInfo row, and IFNULL reports their
		// paymentStatus as 0.
		sql.append(ObjCStringFormat.stringWithFormat("      , IFNULL(B.paymentStatus, %i) AS paymentStatus", Integer.valueOf(0)));
		sql.append("   FROM Bill A");
		sql.append("   LEFT JOIN UserBillInfo B");
		sql.append("          ON A.billId = B.billId");
		// The bill must belong to the logged-in user as well as match the id, so another user's
		// bill with the same id is not returned.
		sql.append(ObjCStringFormat.stringWithFormat("  WHERE A.userId = '%@'", escapeSql(LoginService.singleton().getCurrentLoginUser().getUserId())));
		sql.append(ObjCStringFormat.stringWithFormat("    AND A.billId = '%@'", escapeSql(billId)));
		
		AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(
			new Runnable(){
				@Override
				public void run(){

					//新数据
					DBDataUtil dbDataUtil = null;
					
					try{
						//新规建立数据库查询对象
						dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
						//查询Local数据库
				    	CreditCardMonthListData resultData = (CreditCardMonthListData)dbDataUtil.getSqliteUtil().findData(sql.toString(), CreditCardMonthListData.class);

				    	//发送通知
						AppService.singleton().getDataService().postNotification(notification, resultData);

					} catch (Exception e){
				    	SSLog.e("CreditCardMonthListViewService.searchMonthListData", e.toString(), e);
					} finally {
						if (dbDataUtil != null){
							dbDataUtil.close();
						}
					}
				}
			}
		);
	}	

	/**
	 * MonthList信息表JSON数据查询(根据帐单月查询)
	 * @param userId        - 用户ID
	 * @param bankType         - 银行类型
	 * @param billMonth         - 帐单月
	 * @param mainCardPartialNum - index
	 * @param userName          - 用户名
	 * @param notification       - 结果通知名
	 */
	public void searchMonthListDataByBillMonth(String userId, 
											   final String bankType, 
											   String billMonth, 
											   String mainCardPartialNum, 
											   String userName,
											   final String notification) {
		// Same query shape as searchMonthListData, but the bill is found by its natural key, and
		// _billId is left unchanged.
		final StringBuilder sql = new StringBuilder();
		
		sql.append(" SELECT A.*");
		sql.append(ObjCStringFormat.stringWithFormat("      , IFNULL(B.paymentStatus, %i) AS paymentStatus", Integer.valueOf(0)));
		sql.append("   FROM Bill A");
		sql.append("   LEFT JOIN UserBillInfo B");
		sql.append("          ON A.billId = B.billId");
		sql.append(ObjCStringFormat.stringWithFormat("  WHERE A.userId = '%@'", escapeSql(userId)));
		// bankType is written without quotes after toSqlNumber, e.g. "3" gives A.bankType = 3,
		// while a non-numeric value is quoted instead.
		sql.append(ObjCStringFormat.stringWithFormat("    AND A.bankType = %@", toSqlNumber(bankType)));
		sql.append(ObjCStringFormat.stringWithFormat("    AND A.billMonth = '%@'", escapeSql(billMonth)));
		sql.append(ObjCStringFormat.stringWithFormat("    AND A.mainCardPartialNum = '%@'", escapeSql(mainCardPartialNum)));
		// All four text filters must match exactly; an empty string only matches an empty column.
		sql.append(ObjCStringFormat.stringWithFormat("    AND A.userName = '%@'", escapeSql(userName)));
		
		AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(
			new Runnable(){
				@Override
				public void run(){

					//新数据
					DBDataUtil dbDataUtil = null;
					
					try{
						//新规建立数据库查询对象
						dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
						//查询Local数据库
				    	CreditCardMonthListData resultData = (CreditCardMonthListData)dbDataUtil.getSqliteUtil().findData(sql.toString(), CreditCardMonthListData.class);

				    	//发送通知
						AppService.singleton().getDataService().postNotification(notification, resultData);

					} catch (Exception e){
				    	// Errors are logged under this method's name and no notification is sent.
				    	SSLog.e("CreditCardMonthListViewService.searchMonthListDataByBillMonth", e.toString(), e);
					} finally {
						if (dbDataUtil != null){
							dbDataUtil.close();
						}
					}
				}
			}
		);
	}	
	
	/**
	 * BillDetail信息表数据查询
	 * @param billId      - 帐单ID
	 * @param notification - 结果通知名
	 */
	public void searchBillDetail(String billId, final String notification) {
		final StringBuilder sql = new StringBuilder();
		
		// DISTINCT collapses repeats produced by the joins. For example, a detail with two tag
		// pictures yields two rows with identical columns and tagPicFlag 1, which become one.
		sql.append(" SELECT DISTINCT A.*");
		sql.append("      , B.categoryCode AS categoryCode");
		sql.append("      , B.remark AS remark");
		sql.append("      , B.hideDescFlg AS hideDescFlg");
		// Gives 1 when a joined picture row has an id other than '0'. With no tag or no picture, C
		// is null, IFNULL gives '0', and the flag is 0.
		sql.append("      , CASE WHEN IFNULL(C.billDetailTagPicId, '0') = '0' THEN 0 ELSE 1 END AS tagPicFlag");
		sql.append("   FROM BillDetail A");
		sql.append("   LEFT JOIN BillDetailTag B");
		sql.append("          ON A.billDetailId = B.billDetailId");
		sql.append("   LEFT JOIN BillDetailTagPic C");
		// Pictures are joined through B's billDetailId, so a picture only counts when a
		// BillDetailTag row exists for that detail.
		sql.append("          ON B.billDetailId = C.billDetailId");
		sql.append(ObjCStringFormat.stringWithFormat("  WHERE A.billId = '%@'", escapeSql(billId)));
		// Rows come back by transaction date, then bank type, then row number within the
		// statement.
		sql.append("  ORDER BY A.transDate, A.bankType, A.rowNum");
		AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(
			new Runnable(){
				@Override
				public void run(){

					//新数据
					DBDataUtil dbDataUtil = null;
					
					try{
						//新规建立数据库查询对象
						dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
						//查询Local数据库
				    	List<BillDetailRowData> resultData = dbDataUtil.getSqliteUtil().findDataList(sql.toString(), BillDetailRowData.class);
				    	//发送通知
						AppService.singleton().getDataService().postNotification(notification, resultData);

					} catch (Exception e){
				    	SSLog.e("CreditCardMonthListViewService.searchBillDetail", e.toString(), e);
					} finally {
						if (dbDataUtil != null){
							dbDataUtil.close();
						}
					}
				}
			}
		);
	}	

	/**
	 * 消费年限查询
	 * @param notification  - 结果通知名
	 */
	public void searchBillMinYear(final String notification) {
		if(LoginService.singleton().getCurrentLoginUser().getUserId() == null) {
    		AppService.singleton().getDataService().postNotification(notification, "");
    	}
		final StringBuilder sql = new StringBuilder();
		sql.append(" select *");
		sql.append("   from BillDetail");
		sql.append(ObjCStringFormat.stringWithFormat("  where userId = '%@'", escapeSql(LoginService.singleton().getCurrentLoginUser().getUserId())));
		// Sorted ascending, so the earliest transaction leads the result that findData maps to a
		// single BillDetail.
		sql.append("  order by transDate");
		
		AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(
				new Runnable(){

					@Override
					public void run() {
						//新规建立数据库查询对象
						DBDataUtil dbDataUtil = null;
						try{
							//新规建立数据库查询对象
							dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
							//查询Local数据库
					    	BillDetail resultData = (BillDetail)dbDataUtil.getSqliteUtil().findData(sql.toString(), BillDetail.class);
					    	//返回结果设定
					    	if(resultData != null && resultData.getTransDate() != null && !"".equals(resultData.getTransDate())) {
					    		//发送通知
					    		AppService.singleton().getDataService().postNotification(notification, resultData.getTransDate().substring(0, 4));
					    	} else {
					    		// Posts an empty string when the user has no detail rows or the
					    		// earliest date is blank.
					    		AppService.singleton().getDataService().postNotification(notification, "");
					    	}
						} catch (Exception e){
							SSLog.e("CreditCardMonthListViewService.searchBillMinYear", e.toString(), e);
						} finally {
							if (dbDataUtil != null){
								dbDataUtil.close();
							}
						}
						
					}
				});
	}
	
	/**
	 * 插入UserBillInfo
	 * @param billId - 帐单ID
	 * @param paymentStatus - 帐单状态
	 * @param notification - 结果通知名
	 */
	public void insertUserBillInfo(String billId, final String paymentStatus, final String notification) {
		//用户帐单状态信息表UserBillInfo信息
		final UserBillInfo info = new UserBillInfo();
		info.setBillId(billId);
		info.setUserId(LoginService.singleton().getCurrentLoginUser().getUserId());
		// Parsing happens on the caller's thread before anything is queued: "1" becomes 1, and a
		// non-numeric status throws here, so nothing is written.
		info.setPaymentStatus(Integer.parseInt(paymentStatus));
		// Stamps the row with the current time in milliseconds.
		info.setUpdateTime(System.currentTimeMillis());
		
		AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(
			new Runnable(){
				@Override
				public void run(){
		
					//新数据
					DBDataUtil dbDataUtil = null;
					
					try{
						//新规建立数据库查询对象
						dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
				    	//插入数据
						dbDataUtil.insertOrUpdateDataByPK("UserBillInfo", info);
						
						//往数据变更流水表中追加变更分
						SyncDataService.singleton().addSyncCmdWithUserId(info.getUserId(),
								                                         0,
								                                         info.getBillId(),
								                                         info, null, "paymentStatus");
						
						//发送通知
						AppService.singleton().getDataService().postNotification(notification, paymentStatus);

					} catch (Exception e){
				    	SSLog.e("CreditCardMonthListViewService.insertUserBillInfo", e.toString(), e);
					} finally {
						if (dbDataUtil != null){
							dbDataUtil.close();
						}
					}
				}
			}
		);
	}
	
	/*****************************
	 * Page Transtion Function
	 *****************************/
	/**
	 * 跳转到二级菜单
	 * @param billId
	 * @param bankType
	 * @param mainCardPartialNum
	 */
	public void gotoCreditCardMonthList2View(final String billId, final int bankType, final String mainCardPartialNum){
		// Page creation and push are posted to the UI thread, so this method can be called from
		// any thread.
		Activity currentActivity = getThisView().getActivity(); 
		currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The title is the bank name at index bankType plus the card number, e.g. index 2
				// and "1234" gives name[2] + " 1234". An out-of-range index throws inside the UI
				// task.
				final String title = CommonOptionListService.singleton().getBankTypeNameOptions()[bankType] + " " + mainCardPartialNum;
				//画面生成
				CommonWebViewController vc = new CommonWebViewController(CreditCardMonthList2ViewService.class.getSimpleName());
				vc.setTitle(title);
				vc.setLocalPage("creditCardMonthList2.html");
		    	// The next page reads this value back by the name billId.
		    	vc.setTransitionParam(billId, "billId");
			
		    	((CommonWebViewController) getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	/**
	 * 跳转到帐单item添加tag页
	 * @param billDetailId
	 */
	public void gotoBillDetailTag(final String billDetailId){
		Activity currentActivity = getThisView().getActivity(); 
		currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				//画面生成
				CommonWebViewController vc = new CommonWebViewController(CreditCardBillDetailTagViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("creditCardBillDetailTagView.title"));
				vc.setLocalPage("creditCardBillDetailTag.html");
		    	// Passes the detail id that the tag page reads by name billDetailId.
		    	vc.setTransitionParam(billDetailId, "billDetailId");
			
		    	((CommonWebViewController) getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	/**
	 * 删除帐单(服务器及本地)
	 * @param billId - 帐单ID
	 * @return 服务器返回值，未登录或失败时为null
	 */
	public String deleteBill(String billId) {
		try {
			// The server is only contacted when checkLogin reports an existing login; otherwise
			// the method falls through and returns null.
			boolean isAlreadyLogin = LoginService.singleton().checkLogin((CommonWebViewController) getThisView());
			if (isAlreadyLogin) {
				// The web call and the deletes below run synchronously on the caller's thread.
				String returnCode = AppService.singleton().getDataService().getWebService().doGet(
						"https://ws.cardapp.example/creditCardMateWS/cloudDataService.do",
						ServiceSupportUtil.newList(new String[]{"serviceType", "serviceMethod", "authTicket", "billId"}),
						ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.UserBillService",
								"deleteUserBill", LoginService.singleton().getCurrentLoginUser().getAuthTicket(), billId}));
				// Local rows are deleted only when the server answers "0"; any other answer
				// returns null and leaves local data as it was.
				if (returnCode != null && "0".equals(returnCode)) {
					DBDataUtil dbDataUtil = null;
					
					try{
						//新规建立数据库查询对象
						dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
						//删除本地帐单及明细
						dbDataUtil.getSqliteUtil().executeUpdate(ObjCStringFormat.stringWithFormat("delete from Bill where billId = '%@' and userId = '%@'",
								escapeSql(billId), escapeSql(LoginService.singleton().getCurrentLoginUser().getUserId())));
						// Bill and BillDetail rows are both restricted to the current user's id as
						// well as the bill id.
						dbDataUtil.getSqliteUtil().executeUpdate(ObjCStringFormat.stringWithFormat("delete from BillDetail where billId = '%@' and userId = '%@'",
								escapeSql(billId), escapeSql(LoginService.singleton().getCurrentLoginUser().getUserId())));
						
						//发送通知
						AppService.singleton().getDataService().postNotification("creditCard.refreshLocalUserBill", null);
					} catch (Exception e){
						SSLog.e("CreditCardMonthListViewService", "insertUserBillInfo", e);
					} finally {
						if (dbDataUtil != null){
							dbDataUtil.close();
						}
					}
					// Returns "0" even if the local delete threw, because that failure is caught
					// and only logged above.
					return returnCode;
				}
				return null;
			}
		} catch (Exception e) {
			// Any exception from the login check or the web call is logged and ends in null.
			SSLog.e("CreditCardMonthListViewService.deleteBill", e.toString(), e);
		}
		return null;
	}
	
	/**
	 * 跳转到银行积分商城网站
	 * @param bankPointCityUrl
	 */
	public void gotoBankPointCityWebsite(String bankPointCityUrl) {
		// Unlike the push methods, this builds and presents the page on the caller's thread
		// without runOnUiThread.
		WebSiteViewController websiteViewController = new WebSiteViewController();
		websiteViewController.setTitle(AppService.singleton().getTextByKey("PointCityWebsite.title"));
		websiteViewController.setUrl(bankPointCityUrl);
		((CommonWebViewController) getThisView()).presentPageView(websiteViewController, true);
	}
	
	/**
	 * 跳转到注册画面
	 */
	public void gotoRegisterView(){
		// Opens registration modally with presentPageView and passes actionName "present" for the
		// page to read.
		Activity currentActivity = getThisView().getActivity(); 
		currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				//画面生成
				CommonWebViewController vc = new CommonWebViewController(UserRegisterViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("UserRegisterView.title"));
				vc.setLocalPage("userRegister.html");
		    	vc.setTransitionParam("present", "actionName");
			
		    	((CommonWebViewController) getThisView()).presentPageView(vc, true);
			}
		});
	}
	
	/*****************************
	 * Native Click Function
	 *****************************/
	/**
	 * 标题设定
	 */
	private void setTitleSetting(int titleState, String title) {
		// Only state 2 changes the title; other states leave the label untouched.
		if (titleState == 2) {
			Drawable d = getThisView().getResources()
					.getDrawable(R.drawable.dropdown);
			// The dropdown icon is scaled to one eighth of its size and shifted down 5 px. For
			// example, 160x96 gives bounds (0, 5, 20, 17).
			int h = d.getIntrinsicHeight() / 8;
			int w = d.getIntrinsicWidth() / 8;

			d.setBounds(0, 5, w, h + 5);

			_titleLabelText.setText(title);
			_titleLabelText.setCompoundDrawables(null, null, d, null);
			// Tapping the title opens the bank selector through bankBtnClick.
			_titleLabelText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					bankBtnClick();
				}
			});
		}
	}
	
	/**
	 * 左侧按钮设定
	 */
	private void setLeftButtonSetting(int leftState) {
		// Only state 1 wires the back button, which pops this page off the stack.
		if (leftState == 1) {

			// 设定左侧返回按钮
			this._leftBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getThisView().popSelf();
				}
			});
		}
	}
	
	/**
	 * 右侧按钮设定
	 */
	private void setRightButtonSetting(int rightState) {
		// Only state 1 shows the detail icon and wires it to the second-level list.
		if (rightState == 1) {
			
			// 设定二级画面跳转按钮
			initRightBtnForDrawable(_rightBtn, R.drawable.btn_card_dtl_2x);
			this._rightBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoMonthList2BtnClick();
				}
			});
		}
	}
	
	/**
	 * 跳转到二级画面按钮点击响应
	 */
	private void gotoMonthList2BtnClick() {
		// _billId is read when the UI task runs, so it uses the latest value from viewDidLoad or
		// searchMonthListData.
		Activity currentActivity = getThisView().getActivity();
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 画面生成
				CommonWebViewController vc = new CommonWebViewController(
						CreditCardMonthList2ViewService.class.getSimpleName());
				// Unlike gotoCreditCardMonthList2View, the title here is a fixed localized text
				// rather than the bank name and card number.
				vc.setTitle(AppService.singleton().getTextByKey("CreditCardMonthList2.title"));
				vc.setLocalPage("creditCardMonthList2.html");
				vc.setTransitionParam(_billId, "billId");

				((CommonWebViewController) getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	/**
	* 手势滑动事件（左）
	*/
	protected void actionGestureLeft() {
		// A left swipe asks the page script to show the next month's bill, and a right swipe below
		// shows the previous one.
		super.actionGestureLeft();
		//跳转到下一个年月帐单信息
		this.getThisView().callJavaScript("dispNextYearMonthInfo", null);
	}
	
	/**
	* 手势滑动事件（右）
	*/
	protected void actionGestureRight() {
		super.actionGestureRight();
		//跳转到前一个年月帐单信息
		this.getThisView().callJavaScript("dispPrevYearMonthInfo", null);
	}

	/**
	 * 查找第一次应用程序载入的flg
	 * @param notification - 通知名
	 */
	public void checkFirstLoad(String notification) {
		// Posts "1" when extra1 is neither empty nor "0", and "0" otherwise, including when no
		// AppInfo exists. A null extra1 passes both tests and gives "1". This runs synchronously
		// on the caller's thread.
		AppInfo appInfo = SaveAppInfoService.singleton().findAppInfo();
		if(appInfo != null && !"".equals(appInfo.getExtra1()) && !"0".equals(appInfo.getExtra1())) {
			//已经不是初次，信用卡管理主画面为默认画面
			AppService.singleton().getDataService().postNotification(notification, "1");
		} else {
			AppService.singleton().getDataService().postNotification(notification, "0");
		}
	}
	
	/**
	 * flg更新到extra1
	 */
	public void updateFirstLoadFlg() {
		// Delegates to SaveAppInfoService, which writes the flag that checkFirstLoad reads from
		// extra1.
		SaveAppInfoService.singleton().updateFirstLoadFlgToExtra1();
	}
	
	/**
	 * 查询按钮点击事件
	 */
	public void bankBtnClick() {
		// Hands the tap to the page script's bank selector.
		this.getThisView().callJavaScript("bankTypeComboxCommon.naviCenterSelectBtnClick", null);
	}
	
	/**
	 * 根据银行信息查找最新的帐单数据
	 * @param bankType          - 银行类型
	 * @param bankTypeName      - 银行名(标题显示用)
	 * @param billMonth         - 帐单月
	 * @param notification 		 - 通知名
	 */
	public void searchMonthListDataByBank(String bankType, final String bankTypeName, String billMonth, final String notification) {
		// The label and _title are both updated on the UI thread, so viewDidAppear shows the
		// chosen bank name again later.
		getThisView().getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				_title = bankTypeName;
				_titleLabelText.setText(bankTypeName);
			}
		});
		
		final StringBuilder sql = new StringBuilder();
		sql.append(" SELECT A.*");
		sql.append("   FROM Bill A");
		sql.append(ObjCStringFormat.stringWithFormat("  WHERE A.userId = '%@'", escapeSql(LoginService.singleton().getCurrentLoginUser().getUserId())));
		// bankType goes through toSqlNumber, the same as in searchMonthListDataByBillMonth.
		sql.append(ObjCStringFormat.stringWithFormat("    AND A.bankType = %@", toSqlNumber(bankType)));
		// Newest first with LIMIT 0,1, so only the most recently created bill for that bank is
		// looked up.
		sql.append("  ORDER BY A.createTime DESC");
		sql.append("  LIMIT 0,1");
		
		AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(
			new Runnable(){
				@Override
				public void run(){

					//新数据
					DBDataUtil dbDataUtil = null;
					
					try{
						//新规建立数据库查询对象
						dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
						//查询Local数据库
				    	Bill resultData = (Bill)dbDataUtil.getSqliteUtil().findData(sql.toString(), Bill.class);

				    	//发送通知
						AppService.singleton().getDataService().postNotification(notification, resultData);

					} catch (Exception e){
				    	SSLog.e("CreditCardMonthListViewService", "searchMonthListDataByBank", e);
					} finally {
						if (dbDataUtil != null){
							dbDataUtil.close();
						}
					}
				}
			}
		);
	}	
	
	/**
	 * Presents the bank's website on the caller's thread, titled with a localized text.
	 */
	public void gotoBankNetWebsite(String bankNetUrl) {
		WebSiteViewController websiteViewController = new WebSiteViewController();
		websiteViewController.setTitle(AppService.singleton().getTextByKey("ShortCutBank.title"));
        websiteViewController.setUrl(bankNetUrl);           
        ((CommonWebViewController) this.getThisView()).presentPageView(websiteViewController, true);
	}
	
	/**
	 * 拨打银行客服电话
	 */
	public void gotoTelService(int bankType) {
        // The phone number is taken from the option array at index bankType; an index outside the
        // array throws.
        String tel = CommonOptionListService.singleton().getBankPhoneValueOptions()[bankType];
        
		//调用电话功能
		Uri uri = Uri.parse("tel:" + tel); 
		// ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL, uri); 
		getThisView().getActivity().startActivity(intent);
	}
	/**
	 * Returns the cached title, which reflects the latest bank chosen through
	 * searchMonthListDataByBank.
	 */
	public String getViewTitle() {
		return _title;
	}

	/**
	 * Doubles every single quote so the value cannot close the surrounding SQL literal; null is
	 * passed through unchanged.
	 */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * A value that parses as a long is written back as plain digits, e.g. " 007 " becomes 7.
	 * Anything else, including numbers too large for a long, is escaped and quoted.
	 */
	private static String toSqlNumber(String value) {
		if (value == null) {
			return null;
		}
		try {
			return String.valueOf(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			return "'" + escapeSql(value) + "'";
		}
	}
}
