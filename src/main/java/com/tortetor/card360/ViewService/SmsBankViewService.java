/*
 * Backs the SMS one-step transfer web page: it keeps the title-bar text, makes the back button pop
 * the page, lists SMS business options for the phone's carrier, composes a prefilled SMS, and
 * opens the editor page. findBusinessList and sendSms both call initMobilType, so the carrier code
 * it returns (0 to 3) decides which options are listed and which text keys are looked up.
 * findBusinessList returns its result by posting the list to the callback name it was given.
 * sendSms leaves the app through an SMS intent instead.
 */
package com.tortetor.card360.ViewService;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.View.OptionData;
import com.tortetor.card360.data.View.SmsBankData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.tortetor.card360.service.SmsBankService;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/** 
 * sms一键转账view类 
 *
 */
public class SmsBankViewService extends CommonViewService  {
	//===================== super =======================
	@Override
	public void viewDidAppear() {
		// The page-shown analytics event is sent after the base class has handled the appearance.
		super.viewDidAppear();
		//友盟页面统计 开始
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_smsBank_Show");
		//友盟页面统计 结束	
	}
	@Override
	public void viewDidLoad() {
		// The title text is read before super.viewDidLoad and written back afterwards by
		// setTitleSetting. The states are assigned before the base call, and the title and back
		// button are wired after it with the same values; keep this order when adding states.
		TitleBar titleBar=((CommonWebViewController)this.getThisView()).getTitleBarLayout();
		String title=titleBar.getTitleTextView().getText().toString();
		
		titleState=2;		
		leftState=1;

		super.viewDidLoad();		
		
		setTitleSetting(titleState,title);
		setLeftButtonSetting(leftState);
	}
	
	public int initMobilType() {
		//mob类型
		int mobilType = 0;
		// getSimOperator returns the SIM's operator code. The code groups marked below map to 1, 2
		// or 3, and any other code returns 0, in which case findBusinessList keeps only the
		// carrier-neutral entries.
		TelephonyManager telephonyManager = (TelephonyManager) this.getThisView().getActivity().getSystemService(Context.TELEPHONY_SERVICE);  
	    String operator = telephonyManager.getSimOperator();  
	    if (operator.equals("46000")||operator.equals("46002")||operator.equals("46007")) {   
	        //中国移动  
	    	  mobilType =1;
	    }     
	    else if (operator.equals("46001")) {  
	        //中国联通  
	    	  mobilType =2;
	    }   
	    else if (operator.equals("46003")) {  
	        //中国电信  
	         mobilType =3;
	    }
		return mobilType;
	}
	
	/** 
	 * 根据业务类型取得业务列表
	 * @param callback
	 * @param businessType
	 */
	public void findBusinessList(final String callback, final int businessType) {
		// An empty list is still posted, so the page always gets its callback.
		List<OptionData> rets = new ArrayList<OptionData>();
		List<SmsBankData> list = SmsBankService.singleton().findSmsBankDataList(businessType);
		//mob类型
		int mobilType = initMobilType();
		for (int i = 0; i < list.size(); i++) {
			SmsBankData data = list.get(i);
			//match sms 对应mob类型
			if(data.getMobilType() == 0 || data.getMobilType() == mobilType){
				OptionData odata = new OptionData();
				// The integer smsType becomes a decimal string (5 becomes "5") and is used as the
				// option value; smsTypeName is used as the label.
				odata.setValue(ObjCStringFormat.stringWithFormat("%d", data.getSmsType()));
				odata.setName(data.getSmsTypeName());
				rets.add(odata);
			};
		}
		AppService.singleton().getDataService().postNotification(callback, rets);
	}
	
	/** 
	 * js调用发送短信方法
	 * @param businessType
	 * @param telType
	 */
	public void sendSms(String businessType, String telType) {
		String smsContent = "";
		String telNo = "";
		//电费缴费类型时，需要拼接用户邮箱地址
		StringBuilder builder=new StringBuilder();
		// Needs a current login user, because its id is read before any branch, even when the
		// business type never uses the address built from it.
		String loginId = LoginService.singleton().getCurrentLoginUser().getLoginId();
		builder.append(LoginService.getIdPartOfLoginId(loginId));
		builder.append("@cardapp.example");
		String email=builder.toString();
		// telType "0" or "12" selects carrier-specific keys built from the carrier name chosen
		// below. Example: businessType "elecBill" with telType "12" reads the content key
		// const.elecBill.<carrier name>.12 with the address filled in, and the number key
		// const.tel.<carrier name>.12.
		if ("0".equals(telType) || "12".equals(telType)) {
			//全国统一缴费类型 需要对应mob类型处理
			//mob类型
			int mobilType = initMobilType();
			String mob = "";
			//设置对应mob名称
			if (mobilType == 1){
				mob = "中国移动";
			} else if (mobilType == 2){
				mob = "中国联通";
			} else if (mobilType == 3){
				mob = "中国电信";
			}
			if("elecBill".equals(businessType)){
				// The looked-up text is itself a format template; the outer stringWithFormat
				// substitutes the built address into it.
				smsContent = ObjCStringFormat.stringWithFormat(AppService.singleton().getTextByKey(ObjCStringFormat.stringWithFormat("const.elecBill.%@.%@", mob, telType)), email);
			} else {
				smsContent = AppService.singleton().getTextByKey(ObjCStringFormat.stringWithFormat("const.%@.%@.%@", businessType, mob, telType));
			}
			telNo = AppService.singleton().getTextByKey(ObjCStringFormat.stringWithFormat("const.tel.%@.%@", mob, telType));
		}else if ("elecBill".equals(businessType) && ("3".equals(telType) || "7".equals(telType))) {
			// Electricity bills with telType "3" or "7" use carrier-independent keys but still
			// fill in the address.
			smsContent = ObjCStringFormat.stringWithFormat(AppService.singleton().getTextByKey(ObjCStringFormat.stringWithFormat("const.elecBill.%@", telType)), email);
			telNo = AppService.singleton().getTextByKey(ObjCStringFormat.stringWithFormat("const.tel.%@", telType));
		} 
		else {
			//单独缴费类型 无需对应mob处理
			smsContent = AppService.singleton().getTextByKey(ObjCStringFormat.stringWithFormat("const.%@.%@", businessType, telType));
			// Every other combination reads const.<businessType>.<telType> for the content and
			// const.tel.<telType> for the number, with no carrier or address involved.
			telNo = AppService.singleton().getTextByKey(ObjCStringFormat.stringWithFormat("const.tel.%@", telType));
		};		
		// ACTION_SENDTO with an smsto URI opens the messaging app addressed to telNo, and sms_body
		// prefills the text; the user still has to send it.
		Uri smsToUri = Uri.parse("smsto:"+ telNo);
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", smsContent);
		this.getThisView().getActivity().startActivity(intent);
	}
	
	/** 
	 * 跳转短信一键转账编辑view
	 * @param bankType
	 * @param smsType
	 */
	public void gotoSmsBankEditorView(final String bankType, final String smsType) {
		// The controller is created and pushed inside runOnUiThread because views may only be
		// touched on the main thread.
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				//创建短信一键转账编辑页面并进行跳转
				CommonWebViewController vc=new CommonWebViewController(SmsBankEditorViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("SmsBankEditor.title"));
				vc.setLocalPage("smsBankEditor.html");				
				
				// setTransitionParam takes the value first and the parameter name second.
				vc.setTransitionParam(bankType, "bankType");
				vc.setTransitionParam(smsType, "smsType");
				((CommonWebViewController)getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	//==================== private method ================
	private void setLeftButtonSetting(final int leftState){
		// Only state 1 attaches a listener, which pops this page; any other state leaves the
		// button unwired.
		if(leftState == 1){
			_leftBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					getThisView().popSelf();
				}
			});
		}
	}
	
	private void setTitleSetting(final int titleState, final String title){
		// Only state 2 writes the captured title back into the label.
		if(titleState == 2){
			_titleLabelText.setText(title);
		}
	}
}
