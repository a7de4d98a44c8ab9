/*
 * Backs the user's favorites page, which pages through saved activities, shops or goods and opens
 * their detail pages. searchUserFavorite reads the login ticket and the last location on the
 * calling thread and then queues one request chosen by dataType. Every branch reports through the
 * given notification name: activities arrive as a deserialized list with bank names filled in,
 * while shops and goods arrive as raw XML. The goto methods push a new web controller on the UI
 * thread, passing identifiers to it as transition parameters.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.data.View.CardActivityData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.CommonOptionListService;
import com.tortetor.card360.service.GeoLocationService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class UserFavoriteViewService  extends CommonViewService{
	
	public void viewDidAppear() {
		super.viewDidAppear();
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_userFavorite_Show");
	}
	
	public void viewDidLoad() {
		// The title text is read before super.viewDidLoad() and reapplied afterwards through
		// setTitleSetting.
		TitleBar titleLayout = ((CommonWebViewController) this.getThisView()).getTitleBarLayout();
		String title = titleLayout.getTitleTextView().getText().toString();

		this.titleState = 2;
		this.leftState = 1;

		super.viewDidLoad();

		this.setTitleSetting(this.titleState, title);
		this.setLeftButtonSetting(this.leftState);
		
	}
	
	@SuppressWarnings("unchecked")
	public void searchUserFavorite(int beginIndex,int pageSize,String dataType,final String notification){
		 // With no unexpired login the ticket stays "" and the request is still sent.
		 String authTicket = "";
		    	
    	if(LoginService.singleton().isCurrentLoginUserNotExpired())
    	{
    		authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
    	}
    	
    	final String authTicketTmp = authTicket;
    	// Paging values are turned into strings because every request value is passed as a string.
    	final String beginIndexTmp = String.valueOf(beginIndex);
    	final String pageSizeTmp = String.valueOf(pageSize);
    	
    	// Expects a "lat,lng" string; for example, "31.2,121.4" gives latitude "31.2" and
    	// longitude "121.4". A string with no comma throws here, before anything is queued.
    	String[] locationArray = GeoLocationService.singleton().getLastLocationStrMars().split(",");
    	
    	final String latitude = locationArray[0];
    	final String longitude = locationArray[1];
    	
    	AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			// dataType picks the service method: "0" is activities, "1" is shops and "2" is goods.
			// Any other value posts "".
			@Override
			public void run() {
				//活动类型
				if("0".equals(dataType)){
				    String activityArrayXml;
					try {
						// The activity request sends "-1" for both coordinates, not the location
						// read above.
						activityArrayXml = AppService.singleton().getDataService().getWebService().doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
								ServiceSupportUtil.newList("serviceType", "serviceMethod","beginIndex","pageSize","authTicket","dataType","latitude","longitude"),
								ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.UserFavoriteService","searchUserFavoriteActivity",beginIndexTmp,pageSizeTmp,authTicketTmp,dataType,"-1","-1"));
						if(activityArrayXml == null || activityArrayXml.length() == 0){
			                	AppService.singleton().getDataService().postNotification(notification, "");
			            } else {
							// Only this branch posts a deserialized List<CardActivityData> instead
							// of a string.
							List<CardActivityData> dataList = (List<CardActivityData>) XmlDeserializer.stringToObject(activityArrayXml, ArrayList.class, CreditCardMateApplication.singleton());
							if(dataList != null){
								for(int i = 0; i<dataList.size();i++){
									CardActivityData cardActivityData = dataList.get(i);
									// The bank name comes from indexing the option array with
									// bankType; for example, bankType 3 takes element [3]. An
									// index outside the array throws and reaches the catch, which
									// posts "".
									cardActivityData.setBankName(CommonOptionListService.singleton().getBankTypeNameOptions()[cardActivityData.getBankType()]);
								}
								
								AppService.singleton().getDataService().postNotification(notification, dataList);
							} else {
								// A null deserialization result is reported as "".
								AppService.singleton().getDataService().postNotification(notification, "");
							}
				        }
					} catch (Exception e) {
						SSLog.e("UserFavoriteViewService.searchUserFavorite", e.toString(), e);
						// In the activity branch, errors are logged and then posted as "", so
						// observers still get a reply.
						AppService.singleton().getDataService().postNotification(notification, "");
					}
				}else 
					//商户类型
					if("1".equals(dataType)){
						try {
							// Shops are the only query that sends the device coordinates; the raw
							// XML is posted unchanged.
							String shopArrayXml = AppService.singleton().getDataService().getWebService().doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
									ServiceSupportUtil.newList("serviceType", "serviceMethod","beginIndex","pageSize","authTicket","dataType","latitude","longitude"),
									ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.UserFavoriteService","searchUserFavoriteShop",beginIndexTmp,pageSizeTmp,authTicketTmp,dataType,latitude,longitude));
							if(shopArrayXml == null || shopArrayXml.length() == 0){
				                	AppService.singleton().getDataService().postNotification(notification, "");
				            } else{
					                	AppService.singleton().getDataService().postNotification(notification, shopArrayXml);
					            } 
						} catch (Exception e) {
							// Shop errors are only logged, and no notification is posted.
							SSLog.e("UserFavoriteViewService.searchUserFavorite", e.toString(), e);
						}
				}else 
					//商品类型
					if("2".equals(dataType)){
						try {
							// The goods request sends no location parameters at all.
							String goodsArrayXml = AppService.singleton().getDataService().getWebService().doGet("https://ws.service.example/creditCardMateWS/cloudDataService.do",
									ServiceSupportUtil.newList("serviceType", "serviceMethod","beginIndex","pageSize","authTicket","dataType"),
									ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.UserFavoriteService","searchUserFavoriteGoods",beginIndexTmp,pageSizeTmp,authTicketTmp,dataType));
							if(goodsArrayXml == null || goodsArrayXml.length() == 0){
				                	AppService.singleton().getDataService().postNotification(notification, "");
				            } else{
					                	AppService.singleton().getDataService().postNotification(notification, goodsArrayXml);
					            } 
						} catch (Exception e) {
							// Goods errors are only logged, and no notification is posted.
							SSLog.e("UserFavoriteViewService.searchUserFavorite", e.toString(), e);
						}
				}else{
						AppService.singleton().getDataService().postNotification(notification, "");
				}
			}
		});
	}
	
	/**
	 * 跳转卡活动详情
	 * @param activityCd
	 */
	public void gotoCardActivityDetailView(final String activityCd) {
		// Builds and pushes the detail controller on the UI thread. The controller is keyed by the
		// detail service's simple class name, and setTransitionParam takes the value first and the
		// key second.
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonWebViewController vc = new CommonWebViewController(CardActivityDetailViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("CardActivityDetail.title")); //活动详情
				vc.setLocalPage("cardActivityDetail.html");
				vc.setTransitionParam(activityCd, "activityCd");
				((CommonWebViewController) (UserFavoriteViewService.this.getThisView())).pushPageView(vc,true);
			}
		});
	}
	
	public void gotoCardShopDetail(final String shopCd, final String activityCd){
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The shop detail page receives both shopCd and activityCd.
				CommonWebViewController cardShopDetailView = new CommonWebViewController(
						CardShopDetailViewService.class.getSimpleName());
				cardShopDetailView.setTitle(AppService.singleton().getTextByKey("CardShopDetail.title")); //商家详情
				cardShopDetailView.setLocalPage("cardShopDetail.html");

				cardShopDetailView.setTransitionParam(shopCd, "shopCd");
				cardShopDetailView.setTransitionParam(activityCd, "activityCd");
				((CommonWebViewController) (UserFavoriteViewService.this
						.getThisView())).pushPageView(cardShopDetailView, true);
			}
		});
	}
	
	public void gotoGoodsDetailView(final String goodsId){
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same push sequence as above, keyed by GoodsDetailViewService and passing
				// goodsId.
				CommonWebViewController vc = new CommonWebViewController(GoodsDetailViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("GoodsDetail.title"));
				vc.setLocalPage("goodsDetail.html");
				vc.setTransitionParam(goodsId, "goodsId");
				((CommonWebViewController) UserFavoriteViewService.this.getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	private void setLeftButtonSetting(final int state)
	{
		// Only state 1 wires the back action.
		if (state == 1)
		{

			_leftBtn.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					UserFavoriteViewService.this.getThisView().popSelf();
				}
			});
		}
		
	}
	
	private void setTitleSetting(final int state, final String str) {
		// Only state 2 writes the captured title into the label.
		if (state == 2) {
			this._titleLabelText.setText(str);
		}
	}

}
