/*
 * Backs the bill import page: it sets up the title and left button when the view loads, runs each
 * page request, and publishes every result through AppService's data service postNotification
 * under a notification name the caller supplies. Web calls that list or delete import mailboxes
 * run on the web-service queue and carry the current user's auth ticket. The bill count is read
 * from the local Bill table. A transition parameter "state" of "1" changes both the left button
 * icon and whether leaving the page also finishes the host activity.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.R;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.View.OptionData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 账单导入页面的服务类
 */
public class BillImportViewService extends CommonViewService{
	
	//友盟统计 - VIEW记录
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		MobclickAgent.onEvent(getThisView().getActivity(), "F_billImport_Show");
	}
	
	/**
	 * VIEW加载完毕
	 */
	@Override
	public void viewDidLoad() {
		
		//设置标题
		TitleBar _titleBarLayout = ((CommonWebViewController)this.getThisView()).getTitleBarLayout();
		// The title is read from the title bar before super.viewDidLoad() and written back by
		// setTitleSetting afterwards; titleState 2 and leftState 1 are the only values the private
		// setters below act on.
		String _titleStr = _titleBarLayout.getTitleTextView().getText().toString();
		titleState = 2;
		leftState = 1;

		//CommonViewService的VIEW加载完毕
		super.viewDidLoad();
		
		//画面标题的设置
		this.setTitleSetting(titleState, _titleStr);
		
		//画面左按钮的设置
		this.setLeftButtonSetting(leftState);
	}
		
	/**
	 * VIEW退出前处理
	 */
	@Override
	public void viewWillUnload() {
		
		super.viewWillUnload();
		
		// When the page was opened with state "1", leaving it also finishes the host activity; the
		// same flag selects the close icon in setLeftButtonSetting.
		String _state = this.getThisView().getTransitionParamByName("state");
		if (_state != null && "1".equals(_state)) {
			this.getThisView().getActivity().finish();
		}
	}
	
	/**
	 * 查询邮箱列表
	 * @param notification
	 */
	public void findMailList(final String notification){
		
		// An expired or absent login leaves the ticket empty, and the request is still sent with
		// that empty ticket.
		String _authTicket = "";
		
		if(LoginService.singleton().isCurrentLoginUserNotExpired()){
			_authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicket = _authTicket;
		
		// The request runs on the web-service queue, so the method returns at once and the result
		// arrives only through the notification.
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(
				new Runnable() {
					public void run() {
						try{
							
							String _result = AppService.singleton().getDataService().getWebService().doGet(
									"https://ws.cardservice.example/creditCardMateWS/cloudDataService.do", 
									ServiceSupportUtil.newList(new String[]{
											"serviceType", "serviceMethod", "authTicket"}), 
									ServiceSupportUtil.newList(new String[]{
											"com.TorteTor.CreditCardMate.ws.service.UserBillService", "getBillImpUserMail", authTicket}));
							
							// A null or empty reply is published as the empty string, so the page
							// always receives a non-null string.
							if(_result == null || _result.length() == 0) _result = "";

							AppService.singleton().getDataService().postNotification(notification, _result);
							
						}catch(Exception e){
							// An exception is only logged, so no notification is posted for this
							// call.
							SSLog.e("BillImportViewService.findMailList", e.toString(), e);
						}
					}
				});
	}
	
	/**
	 * 查询银行一览
	 * @param notification
	 */
	public void findBankList(final String notification){
		
		// Builds a fixed five-entry option list in this order without network or database access
		// and posts it synchronously on the caller's thread; each entry's value is the code the
		// page receives for that bank name.
		List<OptionData> _dataList = new ArrayList<OptionData>();
		
		OptionData _data0 = new OptionData();
		_data0.setValue("3");
		_data0.setName("工商银行");
		_dataList.add(_data0);
		
		OptionData _data1 = new OptionData();
		_data1.setValue("2");
		_data1.setName("中国银行");
		_dataList.add(_data1);
		
		OptionData _data2 = new OptionData();
		_data2.setValue("1");
		_data2.setName("交通银行");
		_dataList.add(_data2);	
		
		OptionData _data3 = new OptionData();
		_data3.setValue("7");
		_data3.setName("中信银行");
		_dataList.add(_data3);	
		
		OptionData _data4 = new OptionData();
		_data4.setValue("12");
		_data4.setName("民生银行");
		_dataList.add(_data4);	
		
		AppService.singleton().getDataService().postNotification(notification, _dataList);
	}
	
	/**
	 * 查询账单记录件数
	 */
	public void findBillCount(final String notification){
		
		// Unlike the web calls, this query runs synchronously on the caller's thread.
		StringBuilder _sbSql = new StringBuilder();
		_sbSql.append(" SELECT count(1)");
		_sbSql.append("   FROM Bill A");
		_sbSql.append(ObjCStringFormat.stringWithFormat("  WHERE A.userId = '%@'", LoginService.singleton().getCurrentLoginUser().getUserId()));
		
		DBDataUtil _dbDataUtil = null;
		
		try {
			
			_dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
			
			int _intBillCount = _dbDataUtil.getSqliteUtil().executeIntScalar(_sbSql.toString());
			
			// The count is posted as a decimal string, so 5 bills are posted as "5".
			String _strBillCount = ObjCStringFormat.stringWithFormat("%d", _intBillCount);
			
			AppService.singleton().getDataService().postNotification(notification, _strBillCount);
			
		} catch (Exception e) {
			// On an exception nothing is posted; the DBDataUtil opened for this call is still
			// closed in the finally block.
			SSLog.e("BillImportViewService.findBillCount", e.toString(), e);
		} finally {
			if (_dbDataUtil != null){
				_dbDataUtil.close();
			}
		}
	}
	
	/**
	 * 删除账单邮箱
	 * @param userMail
	 * @param notification
	 */
	public void deleteMail(final String userMail, final String notification){
		
		// The ticket is taken the same way as in findMailList, so an expired login sends an empty
		// ticket.
		String _authTicket = "";
		
		if(LoginService.singleton().isCurrentLoginUserNotExpired()){
			_authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		}
		final String authTicket = _authTicket;
		
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(
				new Runnable() {
					public void run() {
						
						try {
							// The server deletion is attempted first, and the local row is removed
							// only afterwards.
							String _updateRs = AppService.singleton().getDataService().getWebService().doGet(
									"https://ws.cardservice.example/creditCardMateWS/cloudDataService.do", 
									ServiceSupportUtil.newList(new String[]{
											"serviceType", "serviceMethod", "authTicket", "userMail"}),
									ServiceSupportUtil.newList(new String[]{
											"com.TorteTor.CreditCardMate.ws.service.UserBillService", "deleteUserBillImpUserMail", authTicket, userMail}));
							
							if(_updateRs == null || _updateRs.length() == 0) _updateRs = "";
							
							// The notification is posted before the local delete, so the page may
							// react while the local row still exists.
							AppService.singleton().getDataService().postNotification(notification, _updateRs);
							// 服务器没有应答时，本地的邮箱记录保留
							if(_updateRs.length() == 0) return;
							
						} catch (Exception e) {
							SSLog.e("BillImportViewService.deleteMail", e.toString(), e);
						} 
												
						// 获取DBDataUtil
						DBDataUtil _dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
						
						try {
							
							// 转义单引号，防止SQL注入
							String _escapedMail = userMail == null ? null : userMail.replace("'", "''");
							// Both userId and userMail must match, so only the current user's row
							// for that address is removed.
							String _sql = ObjCStringFormat.stringWithFormat("delete from UserBillImpUserMail where userId = '%@' and userMail = '%@'", 
									LoginService.singleton().getCurrentLoginUser().getUserId(),
									_escapedMail);
							
							_dbDataUtil.getSqliteUtil().executeUpdate(_sql);
							
						} finally {
							if(_dbDataUtil != null){
								_dbDataUtil.close();
							}
						}
					}
				});
	}
	
	/**
	 * 跳转到账单查询画面
	 */
	public void gotoBillSearchView(){
		
		// Each goto method hands its work to runOnUiThread, so it may be called from a background
		// thread; the new controller is named after the target service class and loads a bundled
		// HTML page.
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				CommonWebViewController commonWebViewController = new CommonWebViewController(BillSearchViewService.class.getSimpleName());
				commonWebViewController.setTitle(AppService.singleton().getTextByKey("BillSearch.title"));
				commonWebViewController.setLocalPage("billSearch.html");
				
				((CommonWebViewController)getThisView()).pushPageView(commonWebViewController, true);
			}
		});
	}
	
	/**
	 * 跳转到手动转发导入账单画面
	 */
	public void gotoBillImpManualForwardView(){
		
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				CommonWebViewController commonWebViewController = new CommonWebViewController(BillImpManualForwardViewService.class.getSimpleName());
				commonWebViewController.setTitle(AppService.singleton().getTextByKey("billImpManualForwardView.title"));
				commonWebViewController.setLocalPage("billImpManualForward.html");
				
				((CommonWebViewController)getThisView()).pushPageView(commonWebViewController, true);
			}
		});
	}
	
	/**
	 * 跳转到短信导入账单画面
	 */
	public void gotoSmsBankEditorView(final String bankType){
		
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				CommonWebViewController commonWebViewController = new CommonWebViewController(SmsBankEditorViewService.class.getSimpleName());
				commonWebViewController.setTitle(AppService.singleton().getTextByKey("SmsBankEditor.title"));
				commonWebViewController.setLocalPage("smsBankEditor.html");
				// setTransitionParam takes the value first and the name second; smsType is always
				// "0" from this page.
				commonWebViewController.setTransitionParam(bankType, "bankType");
				commonWebViewController.setTransitionParam("0", "smsType");
				
				((CommonWebViewController)getThisView()).pushPageView(commonWebViewController, true);
			}
		});
	}
	
	/**
	 * 跳转到增加邮箱画面
	 * @param userMail
	 */
	public void gotoAddBillMailboxView(final String userMail) {

		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				CommonWebViewController commonWebViewController = new CommonWebViewController(AddBillMailboxViewService.class.getSimpleName());
				commonWebViewController.setTitle(AppService.singleton().getTextByKey("AddBillMailbox.title"));
				commonWebViewController.setLocalPage("addBillMailbox.html");
				// The selected mailbox is handed to the next page under the name "userMail".
				commonWebViewController.setTransitionParam(userMail, "userMail");
				
				((CommonWebViewController)getThisView()).pushPageView(commonWebViewController, true);
			}
		});
	}
	
	/**
	 *  跳转到用户注册画面
	 */
	public void gotoRegisterView(){
		
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				CommonWebViewController commonWebViewController = new CommonWebViewController(UserRegisterViewService.class.getSimpleName());
				commonWebViewController.setTitle(AppService.singleton().getTextByKey("UserRegisterView.title"));
				commonWebViewController.setLocalPage("userRegister.html");
				// Unlike the other goto methods, this one presents the registration page instead
				// of pushing it and tells the page so through actionName "present".
				commonWebViewController.setTransitionParam("present", "actionName");
				
				((CommonWebViewController)getThisView()).presentPageView(commonWebViewController, true);
			}
		});
	}
	
	/**
	 * 关闭画面处理
	 */
	public void closeBtnClick(){
		((CommonWebViewController)getThisView()).dismissSelf(true);
	}
	
	////////////////////////////////////////////// private method ////////////////////////////////////////////////
	
	/**
	 *  画面左按钮的设置
	 * @param leftBtnState
	 */
	private void setLeftButtonSetting(int leftBtnState){
		
		// Only leftState 1 is handled; any other value leaves the inherited left button untouched.
		// With state "1" only the icon becomes the close drawable, and the click still pops this
		// page.
		if(leftBtnState == 1){
			
			String _state = this.getThisView().getTransitionParamByName("state");
			if(_state != null && "1".equals(_state)){
				this.initLeftBtnForDrawable(_leftBtn, R.drawable.btn_close_2x); 
			}
			
			_leftBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					getThisView().popSelf();
				}
			});
		}
	}
	/**
	 * 画面标题的设置
	 * @param titleState
	 * @param _titleText
	 */
	private void setTitleSetting(int titleState, String _titleText){
		// Only titleState 2 writes the text; other values leave the label as the base class set
		// it.
		if(titleState == 2){
			_titleLabelText.setText(_titleText);
		}
	}
}
