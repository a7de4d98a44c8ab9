/*
 * Backs a page for tagging one card transaction (bill detail). findBillDetailTagInfo loads the
 * transaction with its tag and stores _billDetailId and _userId. The picture, delete and save
 * methods then rely on those two fields, so it has to run before them. Pictures come from the
 * camera or the handy album through an action sheet, and their results come back as local
 * broadcasts. Those pictures are posted under the notification name that selectPictureToAdd
 * remembered. When the view disappears it calls a script function, and
 * updateCurrentBillDetailTagBeforeDisappear saves the tag XML it receives, queues a sync command
 * and posts an update.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.tortetor.card360.CameraViewController;
import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.HandyAlbumViewController;
import com.tortetor.card360.ImageViewController;
import com.tortetor.card360.Util.ActionSheet;
import com.tortetor.card360.Util.ActionSheetDelegate;
import com.tortetor.card360.Util.CameraAlbumPickerHelper;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.BillDetailTag;
import com.tortetor.card360.data.DB.BillDetailTagPic;
import com.tortetor.card360.data.DB.HandyAlbum;
import com.tortetor.card360.data.View.BillDetailTagInfo;
import com.tortetor.card360.data.View.CreditCardBillDetailTagUpdateInfo;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.BillDetailTagPicService;
import com.tortetor.card360.service.CommonOptionListService;
import com.tortetor.card360.service.HandyAlbumService;
import com.tortetor.card360.service.SyncDataService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CreditCardBillDetailTagViewService extends CommonViewService{

	/**
	 * Notification name saved by selectPictureToAdd; imagePickerHelper and
	 * handyAlbumDidFinishSelect post the new pictures under it, so a later selectPictureToAdd call
	 * redirects results still pending.
	 */
	private String _currentNotification;
	/**
	 * Requested orientation saved while the action sheet is up; the sheet delegate or the
	 * activity's destroy listener restores it.
	 */
	private int _originalOrientation;

	private CreditCardBillDetailTagActionSheetDelegate _delegate;
	private CreditCardBillDetailTagReceiver _broadcastReceiver = null;

	/**
	 * Set only by findBillDetailTagInfo; until then this and _userId are null, and the picture,
	 * count and save queries run against that null id.
	 */
	private String _billDetailId;
	private String _userId;
	
	/**
	 * Sends the analytics event on every appearance, not just the first.
	 */
	public void viewDidAppear(){
		super.viewDidAppear();
		
		MobclickAgent.onEvent(getThisView().getActivity(), "F_creditCardBillDetailTag_Show");
	}
	
	/**
	 * Saving the tag is started on each disappearance, so edits made on the page are kept without
	 * an explicit save button.
	 */
	public void viewDidDisappear(){
		super.viewDidDisappear();
		
		updateCurrentBillDetailTag();
	}
	
	/**
	 * The title is read from the title bar and both states are set before super.viewDidLoad().
	 * setTitleSetting acts only when the state is 2, and setLeftButtonSetting only when it is 1.
	 */
	public void viewDidLoad(){
		
		String title;
		TitleBar titleBar = ((CommonWebViewController)getThisView()).getTitleBarLayout();
		title = titleBar.getTitleTextView().getText().toString();
		titleState = 2;
		leftState = 1;
		
		super.viewDidLoad();

		setTitleSetting(titleState, title);
		setLeftButtonSetting(leftState);
		
		IntentFilter filter = new IntentFilter();  
		// The select action comes from the read-only handy album. The second action is the name
		// that the delegate passes to CameraViewController, so camera results arrive here too.
		filter.addAction("HandyAlbumViewService.notificationNameForDidSelectReadonly");
		filter.addAction("CreditCardBillDetailTagViewService.notificationNameForDidSelect");
		filter.addAction("HandyAlbumViewService.notificationNameForDidCancel");
		// Registered here and unregistered in viewDidUnload; the two calls must stay paired, or
		// the receiver outlives the view.
		_broadcastReceiver = new CreditCardBillDetailTagReceiver();
		LocalBroadcastManager.getInstance(getThisView().getActivity()).registerReceiver(_broadcastReceiver, filter);
		
	}
	
	public void viewDidUnload(){
		
		LocalBroadcastManager.getInstance(getThisView().getActivity()).unregisterReceiver(_broadcastReceiver);
		
	}
	
	// Escapes single quotes so the value can be embedded in a quoted SQL literal
	private static String escapeSqlValue(String value){
		// Doubling each quote keeps the value inside its literal, e.g. O'Hara becomes O''Hara.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Runs the query synchronously on the calling thread, then hands only the posting of the
	 * result to the local DB queue. Any exception is logged and nothing is posted.
	 */
	public void findBillDetailTagInfo(final String billDetailId, final String notification){
		
		DBDataUtil db = null;
		try {
			
			db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
			String subWhere = ObjCStringFormat.stringWithFormat(" where td.billDetailId = '%@'", escapeSqlValue(billDetailId));
			// The left join still returns a transaction with no tag row; ifnull turns the missing
			// tag fields into empty strings and zero times, but hideDescFlg gets no default.
			final BillDetailTagInfo data = (BillDetailTagInfo)db.getSqliteUtil().findData(
					" select    td.billDetailId as billDetailId,   td.userId as userId,   td.bankType as bankType,   ifnull(td.cardPartialNum, '') as cardPartialNum,   td.currency as currency,   td.amount as amount,   td.transDate as transDate,   td.description as description," +
					"   ifnull(tdt.categoryCode, '') as categoryCode,   ifnull(tdt.categoryName, '') as categoryName,   ifnull(tdt.remark, '') as remark,   tdt.hideDescFlg as hideDescFlg,   ifnull(tdt.createTime, 0) as createTime,   ifnull(tdt.updateTime, 0) as updateTime " +
					"from BillDetail td left join BillDetailTag tdt on td.billDetailId = tdt.billDetailId" + subWhere, BillDetailTagInfo.class);
			// Kept for the later picture and save methods, which take no id argument.
			_billDetailId = data.getBillDetailId();
			_userId = data.getUserId();
			
			// data is final so the queued task can post the same object that was read here.
			AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable(){
				public void run(){
					AppService.singleton().getDataService().postNotification(notification, data);
				}
			});

		} catch (Exception e) {
			SSLog.e("CreditCardViewService.searchUserBillInfo", e.toString(), e);
		} finally {
			
			// Closed in finally so the connection is released whether the query succeeded or
			// threw.
			if (db != null)
				db.close();

		}
		
	}
	
	/**
	 * The whole lookup runs on the local DB queue. _billDetailId is read when the task runs, not
	 * when it is queued.
	 */
	public void findBillDetailTagPic(final String notification){
		
		AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable(){
			public void run(){
				DBDataUtil db = null;
				try{
					db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
					List<BillDetailTagPic> tagPicList = BillDetailTagPicService.singleton().findBillDetailTagPic(_billDetailId);
					AppService.singleton().getDataService().postNotification(notification, tagPicList);
				}catch(Exception e){
					SSLog.e("CreditCardViewService.searchUserBillInfo", e.toString(), e);
				}finally{
					if(db != null){
						db.close();
					}
				}
			}
		});
		
	}
	
	/**
	 * Shows a two-button sheet on the UI thread: button 0 opens the camera and button 1 opens the
	 * handy album. The screen orientation is locked while the sheet is open.
	 */
	public void selectPictureToAdd(String notification){
		
		_currentNotification = notification;
		
		getThisView().getActivity().runOnUiThread(new Runnable() {  
            public void run() {
            	
            	_delegate = new  CreditCardBillDetailTagActionSheetDelegate();  
   	         	final ActionSheet _menu = new ActionSheet(  
   	         		"",  
   	         		_delegate,   
   	         		AppService.singleton().getTextByKey("title.btn.cancel"),   
   	         		null,  
   	         		ServiceSupportUtil.newList(new String[]{
   	         			AppService.singleton().getTextByKey("cardBillDetailTagView.sheetForCamera.title.camera"),
   	         			AppService.singleton().getTextByKey("cardBillDetailTagView.sheetForCamera.title.handyAlbum")}),   
   	         		getThisView().getActivity());
   	            // If the activity is destroyed while the sheet is open, this listener dismisses it
   	            // and restores the orientation. It replaces any listener already set on that
   	            // activity.
   	            if(getThisView().getActivity() instanceof BaseViewControllerActivity){
                	((BaseViewControllerActivity)getThisView().getActivity()).onDestroyListener = new BaseViewControllerActivity.OnDestroyListener() {
						
						@Override
						public void onDestroy() {
							try {
								_menu.dismiss();
								getThisView().getActivity().setRequestedOrientation(_originalOrientation);
							} catch (Exception e) {
								SSLog.d("CameraAlbumPickerHelper", "", e);
							}
						}
					};
                }
   	            
   	            _menu.show();  
				
   	            // Read after show() but before the lock below, so the value saved is the one in
   	            // force before locking.
   	            _originalOrientation = getThisView().getActivity().getRequestedOrientation(); 
   	            getThisView().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }  
        }); 
		
	}
	
	/**
	 * Takes comma-separated picture ids; "a,b," splits to [a, b] because split drops trailing
	 * empties, while "a,,b" keeps an empty middle id. Null or empty input returns without touching
	 * the service.
	 */
	public void deleteBillDetailTags(final String tagPicIds){
		
		if(tagPicIds == null || tagPicIds.length() <= 0){
			return;
		}
		
		String[] tagPicIdArray = tagPicIds.split(",");
		BillDetailTagPicService.singleton().deleteByIdList(ServiceSupportUtil.newList(tagPicIdArray));
		
	}
	
	/**
	 * The picture id is turned into a file path, and the full-screen controller is pushed on the
	 * UI thread.
	 */
	public void gotoPicFullScreen(final String tagPicId){

		getThisView().getActivity().runOnUiThread(new Runnable() {  
            public void run() {  
                ImageViewController imageViewController = new ImageViewController();
            	imageViewController.setTitle(AppService.singleton().getTextByKey("handyAlbumView.title"));
            	imageViewController.setPicPath(BillDetailTagPicService.singleton().getPictureFilePathByPictureId(tagPicId));
                getThisView().pushView(imageViewController);
            }  
        }); 
		
	}
	
	/**
	 * Presents the login page modally, passing "1" under the "type" parameter; any failure while
	 * building or presenting it is logged and swallowed.
	 */
	public void login(){
		
		getThisView().getActivity().runOnUiThread(new Runnable() {  
            public void run() {  
            	
                try 
				{
					
                	CommonWebViewController loginVC = new CommonWebViewController(UserLoginViewService.class.getSimpleName());
					
					loginVC.setLocalPage("userLogin.html");
					loginVC.setTitle(AppService.singleton().getTextByKey("userLogin.title"));
					
					loginVC.setTransitionParam("1", "type");
					
					((CommonWebViewController)getThisView()).presentPageView(loginVC, true);
					
				} catch (Exception e) {
					SSLog.e("LoginService.showLoginView", e.toString(), e);
				}
            	
            }  
        });  
		
	}
	
	/**
	 * The call passes no arguments; the current values are read by the page itself.
	 */
	private void updateCurrentBillDetailTag(){
		
		getThisView().callJavaScript("getCurrentBillDetailTagInfoBeforeDisappear", null);
		
	}
	
	/**
	 * If the XML cannot be parsed, billDetailTagInfo stays the empty instance made above, and its
	 * default getters fill the record. The category name is not taken from the XML; it is looked
	 * up from the code in the two parallel option lists. createTime comes from the XML and
	 * updateTime is now.
	 */
	public void updateCurrentBillDetailTagBeforeDisappear(String dataXml){
		
		BillDetailTagInfo billDetailTagInfo = new BillDetailTagInfo();
		try {
			
			billDetailTagInfo = (BillDetailTagInfo) XmlDeserializer.stringToObject(dataXml, BillDetailTagInfo.class);  
			
		} catch (Exception e) {
			SSLog.e("CreditCardBillDetailTagViewService.updateCurrentBillDetailTagBeforeDisappear", e.toString(), e);
		}
		
		final BillDetailTag data = new BillDetailTag();
		data.setBillDetailId(_billDetailId);
		data.setUserId(_userId);
		data.setCategoryCode(billDetailTagInfo.getCategoryCode());
		data.setCategoryName(CommonOptionListService.singleton().getOptionNameByValue(
				data.getCategoryCode(), 
				CommonOptionListService.singleton().getCategoryCodeValueOptions(), 
				CommonOptionListService.singleton().getCategoryCodeNameOptions()));
		data.setRemark(billDetailTagInfo.getRemark());
		data.setHideDescFlg(billDetailTagInfo.getHideDescFlg());
		data.setCreateTime(billDetailTagInfo.getCreateTime());
		data.setUpdateTime(System.currentTimeMillis());
		
		
		DBDataUtil db = null;
		try {
			
			db = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
			
			BillDetailTag dataBeforeUpdate = (BillDetailTag)db.getSqliteUtil().findData(
					ObjCStringFormat.stringWithFormat("select * from BillDetailTag where billDetailId = '%@'", escapeSqlValue(_billDetailId)), 
					BillDetailTag.class);
			
			// A write happens only when there is no stored tag yet or one of the four compared
			// fields differs; updateTime alone never triggers one.
			if(dataBeforeUpdate == null 
					|| !dataBeforeUpdate.getCategoryCode().equals(data.getCategoryCode()) 
					|| !dataBeforeUpdate.getCategoryName().equals(data.getCategoryName())
					|| !dataBeforeUpdate.getRemark().equals(data.getRemark())
					|| dataBeforeUpdate.getHideDescFlg() != data.getHideDescFlg()){
				
				// A new row goes through insertOrUpdateDataByPK, and an existing one through
				// updateDataByPK.
				if(dataBeforeUpdate == null){
					db.insertOrUpdateDataByPK("BillDetailTag", data);
				}else{
					db.updateDataByPK("BillDetailTag", data);
				}
				
				/*
				 * 将《用户对商户标签的设置》操作, 添加到同步服务的操作队列中. 
				 */
				StringBuilder modItems = new StringBuilder();
				if(dataBeforeUpdate == null || !dataBeforeUpdate.getCategoryCode().equals(data.getCategoryCode())){
					if(modItems.length() > 0){modItems.append(",");};
					modItems.append("categoryCode");
				}
				if(dataBeforeUpdate == null || !dataBeforeUpdate.getCategoryName().equals(data.getCategoryName())){
					if(modItems.length() > 0){modItems.append(",");};
					modItems.append("categoryName");
				}
				if(dataBeforeUpdate == null || !dataBeforeUpdate.getRemark().equals(data.getRemark())){
					if(modItems.length() > 0){modItems.append(",");};
					modItems.append("remark");
				}
				if(dataBeforeUpdate == null || dataBeforeUpdate.getHideDescFlg() != data.getHideDescFlg()){
					if(modItems.length() > 0){modItems.append(",");};
					modItems.append("hideDescFlg");
				}
				// Queued only inside the change branch, so an unchanged tag adds no sync command.
				SyncDataService.singleton().addSyncCmdWithUserId(_userId, 
						0, data.getBillDetailId(), data, null, modItems.toString());
				
			}
			
			// Built and posted even when nothing changed, so listeners always get the current
			// picture count and tag fields after the view disappears.
			final CreditCardBillDetailTagUpdateInfo billDetailTagUpdateInfo = new CreditCardBillDetailTagUpdateInfo();
			billDetailTagUpdateInfo.setBillDetailId(_billDetailId);
			billDetailTagUpdateInfo.setBillDetailTagPicCount(db.getSqliteUtil().executeIntScalar(ObjCStringFormat.stringWithFormat("select count(1) from BillDetailTagPic where billDetailId = '%@'", escapeSqlValue(_billDetailId))));
			billDetailTagUpdateInfo.setCategoryCode(data.getCategoryCode());
			billDetailTagUpdateInfo.setRemark(data.getRemark());
			billDetailTagUpdateInfo.setHideDescFlg(data.getHideDescFlg());
			
			AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable(){
				@Override
				public void run() {
					// Posted on the local DB queue, after the count query above has finished.
					AppService.singleton().getDataService().postNotification("CreditCardBillDetailTagUpdated", billDetailTagUpdateInfo);
				}
			});
			 
			
		} catch (Exception e) {
			SSLog.e("CreditCardViewService.searchUserBillInfo", e.toString(), e);
		} finally {
			
			if (db != null)
				db.close();
			
		}
		
	}
	
	/**
	 * Stores the camera image as a tag picture for the current bill detail and posts a one-element
	 * list, the same shape the album path posts.
	 */
	private void imagePickerHelper(final String image){
		
		final BillDetailTagPic data = BillDetailTagPicService.singleton().addPicture(image, _billDetailId, _userId);
		
		final List<BillDetailTagPic> dataList = new ArrayList<BillDetailTagPic>();
		dataList.add(data);
		
		AppService.singleton().getDataService().postNotification(_currentNotification, dataList);
		
	}
	
	/**
	 * Each selected album picture and its thumbnail are copied into a new tag picture via their
	 * file paths. An empty selection still posts an empty list.
	 */
	private void handyAlbumDidFinishSelect(final List<HandyAlbum> handyAlbumList){
		
		final List<BillDetailTagPic> dataList = new ArrayList<BillDetailTagPic>();
		for(int i = 0; i < handyAlbumList.size(); i++){
			HandyAlbum handyAlbum = handyAlbumList.get(i);
			String handyPicPath = HandyAlbumService.singleton().getPictureFilePathByPictureId(handyAlbum.getPictureId());
			String handyThumbPath = HandyAlbumService.singleton().getThumbnailFilePathByPictureId(handyAlbum.getPictureId());
			BillDetailTagPic data = BillDetailTagPicService.singleton().addPictureCopyFromFilePath(handyPicPath, handyThumbPath, _billDetailId, _userId);
			dataList.add(data);
		}
		
		AppService.singleton().getDataService().postNotification(_currentNotification, dataList);
		
	}
	
	/**
	 * Only state 2 writes the title text; other states leave the label as the superclass left it.
	 */
	private void setTitleSetting(int state, String title){
		if(state == 2){
			_titleLabelText.setText(title);
		}
	}
	
	/**
	 * Only state 1 makes the left button pop this view.
	 */
	private void setLeftButtonSetting(int state){
		if(state == 1){
			_leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getThisView().popSelf();
				}
			});
		}
	}
	
	/**
	 * Presents the registration page modally on the UI thread, passing "present" under
	 * "actionName".
	 */
	public void gotoRegisterView(){

		getThisView().getActivity().runOnUiThread(new Runnable() {  
            public void run() {  
                
            	CommonWebViewController vc = new CommonWebViewController(
            			UserRegisterViewService.class.getSimpleName());
            	vc.setTitle(AppService.singleton().getTextByKey("UserRegisterView.title"));
            	vc.setLocalPage("userRegister.html");
                vc.setTransitionParam("present", "actionName");
                ((CommonWebViewController)getThisView()).presentPageView(vc, true);
                
            }  
        });  
		
	}
	
	/**
	 * Handles the picture-source sheet. Index 0 opens the camera and index 1 opens the read-only
	 * handy album. Each answers with a broadcast that CreditCardBillDetailTagReceiver listens for.
	 */
	private class CreditCardBillDetailTagActionSheetDelegate implements ActionSheetDelegate{
		
		@Override  
	    public void didDismissWithButtonIndex(ActionSheet actionSheet,Integer buttonIndex)  
	    {  
	        if(buttonIndex != ActionSheet.CANCEL_BUTTON_INDEX){
	        	
	        	new CameraAlbumPickerHelper();
	        	if(buttonIndex == 0){
	        		
	        		// This name is one of the actions registered in viewDidLoad, so the camera's
	        		// result reaches imagePickerHelper.
	        		CameraViewController cameraVC = new CameraViewController("CreditCardBillDetailTagViewService.notificationNameForDidSelect");
	        		cameraVC.setPresentFlag(true);
	        		((CommonWebViewController)getThisView()).presentPageView(cameraVC, true);
	        	}
	        	else if(buttonIndex == 1){
	        		
	        		HandyAlbumViewController handyAlbumVC = new HandyAlbumViewController();
	            	handyAlbumVC.setTitle(AppService.singleton().getTextByKey("handyAlbumView.title"));
	            	// Read-only mode matches the read-only select action the receiver handles.
	            	handyAlbumVC.setReadonly(true);
	            	((CommonWebViewController)getThisView()).presentPageView(handyAlbumVC, true);
	        		
	        	}
	        	
	        }
	        // The orientation is restored for every index, including CANCEL_BUTTON_INDEX.
	        getThisView().getActivity().setRequestedOrientation(_originalOrientation);
	    }  
		
	}
	
	/**
	 * Sends each broadcast by its action to the matching handler, after unwrapping the "result"
	 * payload through the application. Actions with no branch here are ignored.
	 */
	private class CreditCardBillDetailTagReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals("HandyAlbumViewService.notificationNameForDidSelectReadonly")){
	            // The payload is cast unchecked, so a broadcast carrying any other type would fail
	            // inside the handler.
	            @SuppressWarnings("unchecked")
				List<HandyAlbum> dataList = (List<HandyAlbum>) CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result");
	            handyAlbumDidFinishSelect(dataList);
			}
			
			if(intent.getAction().equals("CreditCardBillDetailTagViewService.notificationNameForDidSelect")){
	            String imageFilePath = (String) CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result");
	            imagePickerHelper(imageFilePath);
			}
			
		}
		
	}
	
}
