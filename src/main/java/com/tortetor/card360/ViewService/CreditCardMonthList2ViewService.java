/*
 * Backs a web-page screen for one credit card's bill, connecting JavaScript calls on the page to
 * the local database and to other screens. searchUserCardInfo builds a card record from a bill,
 * merges it with any stored UserCardInfo row, keeps it in _userCardInfoData and posts it as a
 * notification. That field is then read by the picture, viewing and save methods, so they rely on
 * a search having run first. New pictures come back from a camera screen as a local broadcast to
 * the receiver registered in viewDidLoad, which hands the file to imagePickerHelper. When the view
 * disappears the page is asked for its edits, which are passed to UserCardPicService.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.tortetor.card360.CameraViewController;
import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.UserCardInfoImageViewController;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.WebSiteViewController;
import com.tortetor.card360.data.DB.UserCardInfo;
import com.tortetor.card360.data.View.OptionData;
import com.tortetor.card360.data.View.UserCardInfoData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.CommonOptionListService;
import com.tortetor.card360.service.UserCardPicService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CreditCardMonthList2ViewService extends CommonViewService {
	
	/**
	 * Set only by searchUserCardInfo; viewDidAppear refreshes its picture fields and
	 * imagePickerHelper writes new picture paths into it.
	 */
	private UserCardInfoData _userCardInfoData;
	/**
	 * Created and registered in viewDidLoad and unregistered in viewDidUnload.
	 */
	private CreditCardMonthList2Receiver _broadcastReceiver = null;
	
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		// Compares the in-memory picture paths with the stored record, so a picture changed while
		// another screen was shown is pushed to the page.
		if (_userCardInfoData != null) {
			DBDataUtil dbutil = null;
			try {
				dbutil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
				UserCardInfo dataTmp = (UserCardInfo) dbutil.findDataByPK("UserCardInfo", _userCardInfoData);
				if (dataTmp != null) {
					// Because of the else-if, one appearance refreshes at most one slot; if both
					// changed, slot 1 is picked up on the next appearance, once slot 0 already
					// matches.
					if (!_userCardInfoData.getCardPic0().equals(dataTmp.getCardPic0())) {
						_userCardInfoData.setCardPic0(dataTmp.getCardPic0());
						getThisView().callJavaScript("reloadCardPic", ServiceSupportUtil.newList(new String[] {"0", _userCardInfoData.getCardPic0()}));
					}
					else if (!_userCardInfoData.getCardPic1().equals(dataTmp.getCardPic1())) {
						_userCardInfoData.setCardPic1(dataTmp.getCardPic1());
						getThisView().callJavaScript("reloadCardPic", ServiceSupportUtil.newList(new String[] {"1", _userCardInfoData.getCardPic1()}));
					}
				}
			}
			catch (Exception e) {
				SSLog.e("CreditCardMonthList2ViewService.viewDidAppear", e.toString(), e);
			}
			finally {
				// Closed whether the lookup succeeded or threw.
				if (dbutil != null) 
					dbutil.close();
			}
		}
		// The analytics event is recorded on every appearance, even when no card record has been
		// loaded.
		MobclickAgent.onEvent(getThisView().getActivity(), "F_creditCardMonthList2_Show");
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		// Asks the page to hand back its current edits while it is still attached.
		updateUserCardInfo();
	}

	@Override
	public void viewDidLoad () {
		///////// 以下 カスタマイズ
		TitleBar titleBar = ((CommonWebViewController)getThisView()).getTitleBarLayout();
		// The title text is read from the title bar before super.viewDidLoad runs and written back
		// by setTitleSetting afterwards.
		String titleStr = titleBar.getTitleTextView().getText().toString();
		
		//////// 共通部分
		titleState = 2;
		leftState = 1;
		
		// 親クラスの　viewDidLoad
		super.viewDidLoad();
		
		///////// 以下 カスタマイズ
		setTitleSetting(titleState, titleStr);
		setLeftButtonSetting(leftState);
		
		// broadcast
		IntentFilter intentFilter = new IntentFilter();
    	// onReceive acts only on the DidSelect action; the other two reach the receiver and change
    	// nothing.
    	intentFilter.addAction("HandyAlbumViewService.notificationNameForDidSelectReadonly");
    	intentFilter.addAction("CreditCardMonthList2ViewService.notificationNameForDidSelect");
    	intentFilter.addAction("HandyAlbumViewService.notificationNameForDidCancel");
    
    	_broadcastReceiver = new CreditCardMonthList2Receiver();
    	// A LocalBroadcastManager receiver only gets intents sent within this app's process.
    	LocalBroadcastManager.getInstance(getThisView().getActivity()).registerReceiver(_broadcastReceiver, intentFilter);
	}
	
	@Override
	public void viewDidUnload() {
		// unregister
		LocalBroadcastManager.getInstance(getThisView().getActivity()).unregisterReceiver(_broadcastReceiver);
	}
	
	private void setTitleSetting(int state, String titleStr) {
		if  (state == 2 ) {
			// title text
			_titleLabelText.setText(titleStr);
		}
	}
	
	private void setLeftButtonSetting(int state) {
		if ( state == 1 ) {
			//_leftBtn
			_leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                	// The left button closes this screen.
                	getThisView().popSelf();
                }
            });
		}
	}
	
	public void searchUserCardInfo(String billId, final String notification){
		// billId is embedded in SQL literals, so quotes are escaped
		String escapedBillId = billId == null ? null : billId.replace("'", "''");
		// The aliases map Bill columns onto UserCardInfoData property names, e.g.
		// mainCardPartialNum becomes cardPartialNum and userName becomes ownerName.
		String sql = ObjCStringFormat.stringWithFormat("select userId, bankType, mainCardPartialNum as cardPartialNum, userName as ownerName, creditLimit, cashAdvanceLimit, billDate, paymentDueDate  from Bill where billId='%@'", escapedBillId);
		
		DBDataUtil dbutil = null;
		try {
			dbutil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
			UserCardInfoData dataTmp = (UserCardInfoData)dbutil.getSqliteUtil().findData(sql, UserCardInfoData.class);
			// bankType is used directly as an index into both option arrays, so it must be in
			// range for each.
			dataTmp.setBankName(CommonOptionListService.singleton().getBankTypeNameOptions()[dataTmp.getBankType()]);
			dataTmp.setBankPhone(CommonOptionListService.singleton().getBankPhoneValueOptions()[dataTmp.getBankType()]);
			SSLog.d("getBankPhone====",dataTmp.getBankPhone());
			// For an empty partial number, any bill with the same userId, bankType,
			// mainCardPartialNum and userName as this bill is joined to its detail rows, and the
			// first non-empty cardPartialNum found is used (limit 0,1 takes one row).
			if (dataTmp.getCardPartialNum() == null || dataTmp.getCardPartialNum().length() == 0) {
				// 该账单里的クレジットカード番号が「主紙」である場合
				// 紙カードの情報は明細の中から探す
				String subsql = ObjCStringFormat.stringWithFormat("  join Bill b1 on b1.billId='%@'", escapedBillId);
				String cardPartialNum = dbutil.getSqliteUtil().executeStringScalar(
							" select bd.cardPartialNum from BillDetail bd "
						+ " join ("
						+ "   select b2.billId "
						+ "   from Bill b2 "
						+ subsql
						+ "     and b1.userId = b2.userId and b1.bankType = b2.bankType "
						+ "     and b1.mainCardPartialNum = b2.mainCardPartialNum and b1.userName = b2.userName"
						+ " ) b3 on bd.billId = b3.billId where length(bd.cardPartialNum) > 0 limit 0,1");
				
				dataTmp.setCardPartialNum(cardPartialNum);
				// If no detail row has a number either, "0" is stored so the record still has a
				// non-empty key part.
				if (dataTmp.getCardPartialNum() == null || dataTmp.getCardPartialNum().length() == 0) {
					// 紙カードの情報はない場合、「主紙」という情報は設定する
					dataTmp.setCardPartialNum("0");				
				}
			}
			
			// The stored record is found by the primary key of the record just built; when it
			// exists its own fields, such as the pictures, are kept and only the values shown from
			// the bill are overwritten.
			UserCardInfoData dataCur = (UserCardInfoData)dbutil.findDataByPK("UserCardInfo", dataTmp);		
			if (dataCur == null) {
				_userCardInfoData = dataTmp;
			}
			else {
				_userCardInfoData = dataCur;
				// 画面で表示された項目の値を更新する
				_userCardInfoData.setCreditLimit(dataTmp.getCreditLimit());
				_userCardInfoData.setCashAdvanceLimit(dataTmp.getCashAdvanceLimit());
				_userCardInfoData.setBillDate(dataTmp.getBillDate());
				_userCardInfoData.setPaymentDueDate(dataTmp.getPaymentDueDate());
				_userCardInfoData.setBankPhone(dataTmp.getBankPhone());
				_userCardInfoData.setBankName(dataTmp.getBankName());
			}
			
			// The notification is posted from the local-DB queue, and the runnable reads
			// _userCardInfoData when it runs, not when it is queued.
			AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable() {
				public void run() {
					AppService.singleton().getDataService().postNotification(notification, _userCardInfoData);
				}
			});	
		}
		catch (Exception e) {
			SSLog.e("CreditCardMonthList2ViewService.searchUserCardInfo", e.toString(), e);
		}
		finally {
			if (dbutil != null) 
				dbutil.close();
		}
	}
	
	///////// 特殊処理以下
	public void addCardPic() {
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The camera screen is given the action name this service's receiver listens for,
				// so its chosen image comes back through onReceive.
				CameraViewController picker = new CameraViewController("CreditCardMonthList2ViewService.notificationNameForDidSelect");
				picker.setPresentFlag(true);
				((CommonWebViewController)getThisView()).presentPageView(picker, true);
			}
		});
	}
	
	public void imagePickerHelper(String imgFilename) {

		// Slot 0 is filled first; once it holds a path every new picture goes to slot 1, replacing
		// whatever slot 1 held.
		int idx = 0;
		if (_userCardInfoData.getCardPic0() == null || _userCardInfoData.getCardPic0().length() == 0) {
			idx = 0;
		}
		else {
			idx = 1;
		}
		
		// カード画像追加・更新
		String outfile = UserCardPicService.singleton().updateCardPic(imgFilename, idx, _userCardInfoData.getUserId(), _userCardInfoData.getBankType(), _userCardInfoData.getCardPartialNum(), _userCardInfoData.getOwnerName());
				
		if (idx == 0) {
			_userCardInfoData.setCardPic0(outfile);	
		}
		else if (idx == 1) {
			_userCardInfoData.setCardPic1(outfile);	
		}

		// The page is told which slot changed and the path returned by updateCardPic.
		getThisView().callJavaScript("reloadCardPic", ServiceSupportUtil.newList(new String[] {String.valueOf(idx), outfile}));
	}

	public void showCardPic0() {
		showCardPic(0);
	}
	
	public void showCardPic1() {
		showCardPic(1);
	}
	
	private void showCardPic(int idx) {
		// Copied to a final local so the anonymous Runnable can read it.
		final int cardPicIndex = idx;
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				UserCardInfoImageViewController imageViewController = new UserCardInfoImageViewController();
				imageViewController.setCardPicIndex(cardPicIndex);
				imageViewController.setUserCardInfo(_userCardInfoData);
				getThisView().pushView(imageViewController);
			}
		});
	}
	
	public void findBankList(final String notification) {
		// Entries are added in a fixed display order; each value is the bankType index as a
		// string, and the names are fixed here rather than read from the option arrays.
		List<OptionData> resList = new ArrayList<OptionData> ();
	
		// 先順
		OptionData option = new OptionData();
		option.setValue("3");
		option.setName("工商银行");
		
		resList.add(option);
		
		option = new OptionData();
		option.setValue("4");
		option.setName("建设银行");
		
		resList.add(option);
		
		option = new OptionData();
		option.setValue("2");
		option.setName("中国银行");
			
		resList.add(option);
		
		TelephonyManager tm  = (TelephonyManager) getThisView().getActivity().getSystemService(Context.TELEPHONY_SERVICE); 
		String simOperator  =  tm.getSimOperator(); 
		// The entry with value "0" is added, fourth in the list, only when the SIM operator code
		// is exactly "46003", the operator named in the comment below; with any other code it is
		// absent.
		if (simOperator != null && simOperator.equals("46003")) {
			//中国电信
			option = new OptionData();
			option.setValue("0");
			option.setName("招商银行");
				
			resList.add(option);
		}

		option = new OptionData();
		option.setValue("1");
		option.setName("交通银行");
		
		resList.add(option);	
		
		option = new OptionData();
		option.setValue("7");
		option.setName("中信银行");
		
		resList.add(option);
		
		option = new OptionData();
		option.setValue("10");
		option.setName("兴业银行");
		
		resList.add(option);
		
		option = new OptionData();
		option.setValue("11");
		option.setName("光大银行");
		
		resList.add(option);
		
		option = new OptionData();
		option.setValue("8");
		option.setName("平安银行");
		
		resList.add(option);
		
		option = new OptionData();
		option.setValue("9");
		option.setName("浦发银行");
		
		resList.add(option);
		
		option = new OptionData();
		option.setValue("12");
		option.setName("民生银行");
		
		resList.add(option);
		
		option = new OptionData();
		option.setValue("6");
		option.setName("广发银行");
		
		resList.add(option);

		// Unlike searchUserCardInfo, this posts on the calling thread without going through the DB
		// queue.
		AppService.singleton().getDataService().postNotification(notification, resList);
	}
	

	/**
	 * bankType indexes the bank name options for the title and is passed on to the next page as
	 * the "bankType" parameter.
	 */
	public void gotoSmsBankView(final int bankType) {
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				String name = CommonOptionListService.singleton().getBankTypeNameOptions()[bankType];
				CommonWebViewController pv = new CommonWebViewController(SmsBankViewService.class.getSimpleName());
				pv.setTitle(name);
				pv.setLocalPage("smsBank.html");
				pv.setTransitionParam(String.valueOf(bankType), "bankType");			
				((CommonWebViewController)getThisView()).pushPageView(pv, true);
			}
		});
	}
	
	// クレジットカードショップ
	public void gotoShopView(final String bankType) {
		// Same pattern as gotoActivityView, differing in page, title key and the display flag
		// value "2".
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
		       	CommonWebViewController pv = new CommonWebViewController(CardShopViewService.class.getSimpleName());
		       	pv.setTitle(AppService.singleton().getTextByKey("CardShop.title"));
		       	pv.setLocalPage("cardShopList.html");
				pv.setTransitionParam("2", "cardShopListDispFlag");
				pv.setTransitionParam(String.valueOf(bankType), "bankType");			
				((CommonWebViewController)getThisView()).pushPageView(pv, true);
			}
		});
	}
	
	// 銀行イベント
	public void gotoActivityView(final String bankType) {
		// Pushes the activity page with display flag "1" and the given bankType.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
		       	CommonWebViewController pv = new CommonWebViewController(CardActivityViewService.class.getSimpleName());
		       	pv.setTitle(AppService.singleton().getTextByKey("CardActivity.title"));
		       	pv.setLocalPage("cardActivity.html");
				pv.setTransitionParam("1", "cardActivityDispFlag");
				pv.setTransitionParam(String.valueOf(bankType), "bankType");			
				((CommonWebViewController)getThisView()).pushPageView(pv, true);
			}
		});
	}
	
	// 網点
	public void gotoBankPointCityWebsite(final String bankPointCityUrl) {
		// The URL is passed to the web view exactly as given by the page.
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				WebSiteViewController webSite = new WebSiteViewController();
				webSite.setTitle(AppService.singleton().getTextByKey("PointCityWebsite.title"));				
				webSite.setUrl(bankPointCityUrl);
				((CommonWebViewController)getThisView()).presentPageView(webSite, true);
			}
		});
	}
	
	public void gotoRegisterView() {
		// The register page is presented modally and told so through the "actionName" parameter
		// set to "present".
		getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				CommonWebViewController pv = new CommonWebViewController(UserRegisterViewService.class.getSimpleName());
				pv.setTitle(AppService.singleton().getTextByKey("UserRegisterView.title"));
				pv.setLocalPage("userRegister.html");
				pv.setTransitionParam("present", "actionName");
				((CommonWebViewController)getThisView()).presentPageView(pv, true);
			}
		});		
	}
	
	private void updateUserCardInfo() {
		// Only triggers the page's function; the edited values arrive through the BeforeDisappear
		// methods below.
		getThisView().callJavaScript("updateCurrentUserCardInfoBeforeDisappear", null);
	}
	
	/**
	 * The card is identified by the four key fields of the current record; the page supplies the
	 * three editable values.
	 */
	public void updateUserCardInfoBeforeDisappear(String cardNo, String validDate, String remark) {
		
		// the card number itself is not written to the log
		SSLog.d("CreditCardMonthList2ViewService.updateUserCardInfoBeforeDisappear", "cardNum ==" + (cardNo == null ? "null" : "***"));
		SSLog.d("CreditCardMonthList2ViewService.updateUserCardInfoBeforeDisappear", "validDate ==" + validDate);
		SSLog.d("CreditCardMonthList2ViewService.updateUserCardInfoBeforeDisappear", "remark ==" + remark);
		
		UserCardPicService.singleton().updateUserCardInfoWithUserId(
				_userCardInfoData.getUserId(),
				_userCardInfoData.getBankType(),
				_userCardInfoData.getCardPartialNum(),
				_userCardInfoData.getOwnerName(),
				cardNo,
				validDate,
				remark);
	}
	
	/**
	 * Same save as updateUserCardInfoBeforeDisappear, but the three values arrive as one XML
	 * string deserialized into UserCardInfoData.
	 */
	public void updateDataBeforeDisappear(String xml) {
		SSLog.d("CreditCardMonthList2ViewService.updateDataBeforeDisappear", "updateDataBeforeDisappear start");
		
		// If parsing throws, this empty instance is kept, so the save still runs with whatever
		// values a fresh object holds.
		UserCardInfoData userCardInfoDataTmp = new UserCardInfoData();
		
		try {
			userCardInfoDataTmp = (UserCardInfoData)XmlDeserializer.stringToObject(xml, UserCardInfoData.class);
		}
		catch (Exception e) {
		    SSLog.e("CreditCardMonthList2ViewService.updateDataBeforeDisappear", e.toString(), e);
		}
		
		UserCardPicService.singleton().updateUserCardInfoWithUserId(
				_userCardInfoData.getUserId(),
				_userCardInfoData.getBankType(),
				_userCardInfoData.getCardPartialNum(),
				_userCardInfoData.getOwnerName(),
				userCardInfoDataTmp.getCardNum(),
				userCardInfoDataTmp.getValidDate(),
				userCardInfoDataTmp.getRemark());
	}
		
	/**
	 * Inner class, so its callback calls imagePickerHelper on this service instance.
	 */
	private class CreditCardMonthList2Receiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// handle intent
    		String action = intent.getAction();
    		// The image path is unwrapped from the broadcast under the "result" key and stored in
    		// the next free picture slot.
    		if (action.equals("CreditCardMonthList2ViewService.notificationNameForDidSelect")) {
    			String imgFileFullPath = (String)CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result");
    			imagePickerHelper(imgFileFullPath);
    		}
    	  
    	}
    }
	
}
