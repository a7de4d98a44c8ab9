/*
 * Runs the information detail screen and its social sharing. viewDidLoad sets up the title, back
 * button and share button and creates the Umeng share service with a post listener; viewDidUnload
 * unregisters that listener, so the two must stay paired. Tapping share requires a logged-in user,
 * then fetches the item's detail on the web-service queue to get its title and picture id.
 * openShare builds the share text, link and image and opens the share panel on the UI thread. When
 * the listener reports code 200, a points request is sent with the current user's auth ticket.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.R;
import com.tortetor.card360.Util.ImageUtil;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.View.InformationData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMWXHandler;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.io.File;

public class InformationViewService extends CommonViewService {
	
	/**
	 * Created in viewDidLoad and used until viewDidUnload; openShare reconfigures it on every
	 * share.
	 */
	private UMSocialService mController;
	private SocializeListeners.SnsPostListener mSnsListener;
	/**
	 * Share title. It is reset to empty at each share, then filled on the queue thread from the
	 * fetched detail before openShare reads it.
	 */
	private String _content;
	
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_information_Show");
	}
	
	@Override
	public void viewDidLoad() {
		
		// ==========================固定属性设定开始==========================
		this.titleState = 2;		// 控制标题栏状态的属性
		this.leftState = 1;			// 控制导航栏的左边按钮状态属性
		// Right state 1 gives the share icon button, which calls shareButtonClick.
		this.rightState = 1;			// 控制导航栏的右边按钮状态属性
		// ==========================固定属性设定结束==========================
		
		// 调用父类的ViewDidLoad方法
		super.viewDidLoad();

		this.setTitleSetting(this.titleState, AppService.singleton().getTextByKey("information.title"));
		this.setLeftButtonSetting(this.leftState);
		this.setRightButtonSetting(this.rightState);
		
		// 配置需要分享的相关平台及分享内容
		mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		//成功、分享失败监听

		mSnsListener = new SocializeListeners.SnsPostListener(){
			
			@Override
			public void onStart() {}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				SSLog.d("SnsPostListener====onComplete","onComplete====" + String.valueOf(eCode));
				InformationViewService.this.didFinishGetUMSocialDataInViewController(eCode);
			};

		};
		
		// The listener stays registered until viewDidUnload removes it, and onComplete forwards
		// each result code to the reward check.
		mController.registerListener(mSnsListener);
	}
	
	@Override
	public void viewDidUnload() {
		super.viewDidUnload();
		mController.unregisterListener(mSnsListener);
	}
	
	// 标题栏的设定
	private void setTitleSetting(int titleStatus, String title) {
		if (titleStatus == 2) {
			this._titleLabelText.setText(title);
		}
	}
	
	// 左延边按钮的设定
	private void setLeftButtonSetting(int btnStatus) {
		
		if (btnStatus == 1) {
			this._leftBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InformationViewService.this.popSelfView();
				}
				
			});
		}
	}
	
	// 右延边按钮的设定
	private void setRightButtonSetting(int btnStatus) {
		
		if (btnStatus == 1) {
			this.initRightBtnForDrawable(this._rightBtn, R.drawable.btn_share_2x);
			
			this._rightBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InformationViewService.this.shareButtonClick();
				}
				
			});
		}
	}
	
	private void popSelfView() {
		
		this.getThisView().popSelf();
	}
	
	public void shareButtonClick() {
		
		try {
			// checkLogin decides whether sharing goes ahead; when it returns false nothing else
			// happens here.
			boolean isAlreadyLogin = LoginService.singleton().checkLogin((CommonWebViewController) this.getThisView());
			if (isAlreadyLogin) {
				// infoId comes from the transition parameter that the list view set when it pushed
				// this page.
				final String infoId = this.getThisView().getTransitionParamByName("infoId");
				
				// 标题 
				this._content = "";
				
				AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
					
					public void run() {
						
						try {
							String pictureId = "";
							String infoArrayXml = AppService.singleton().getDataService().getWebService().doGet(
								// URL
								"https://ws.app-service.example/appWS/cloudDataService.do",
								// Parameter Keys
								ServiceSupportUtil.newList("serviceType", "serviceMethod", "infoId"),
								// Parameter Values
								ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.InformationService",
										"searchInformationDetail", infoId)
							);
							
							// A null or empty reply leaves both the title and the picture id
							// empty, and openShare is still called with those empty values.
							if (infoArrayXml != null && infoArrayXml.length() > 0) {
								InformationData infoData = (InformationData) XmlDeserializer.stringToObject(infoArrayXml, InformationData.class);
								InformationViewService.this._content = infoData.getTitle();
								pictureId = infoData.getPictureId();
							}
							
							// 打开社会化分享控件
							InformationViewService.this.openShare(infoId, pictureId);
						}
						catch (Exception e) {
							SSLog.e("InformationViewService", "shareButtonClick", e);
						}
					}
				});
			}
		}
		catch (Exception e) {
			SSLog.e("InformationViewService", "shareButtonClick", e);
		}
	}
	
	private void openShare(final String infoId, final String pictureId) {
		
		// 设定分享标题内容
		final String CONTENT_URL_TEMP = "informationDetail.html?infoId=%@";
		// Builds the share link by putting infoId into the detail page template and that path
		// under the site root. The content template then joins the title and the link with a fixed
		// phrase.
		final String shareUrl = ObjCStringFormat.stringWithFormat("http://www.app-service.example/appWS/%@", ObjCStringFormat.stringWithFormat(CONTENT_URL_TEMP, infoId));
		final String CONTENT_TEMP = "%@，了解详情点击%@";
		final String shareContent = ObjCStringFormat.stringWithFormat(CONTENT_TEMP, this._content, shareUrl);
		
		String pictureFilePathTemp = "";
		// With no picture id the path stays empty; otherwise it points to res/<pictureId> under
		// the local web root.
		if (!"".equals(pictureId)) {
			pictureFilePathTemp = WebManager.getWebController().getWebRootDirPath() + File.separator + "res" + File.separator + pictureId;
		}
		final String pictureFilePath = pictureFilePathTemp;
		
		// Configure and open the share panel on the UI thread
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				// Config SHARE_MEDIA
				InformationViewService.this.mController.getConfig().removePlatform(SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL);
				InformationViewService.this.mController.getConfig().setPlatforms(SHARE_MEDIA.SINA);
				InformationViewService.this.mController.getConfig().setPlatformOrder(SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE);

				/* 微信分享设定 */
				UMWXHandler wxHandler = InformationViewService.this.mController.getConfig().supportWXPlatform(InformationViewService.this.getThisView().getActivity(),
						"YOUR_WEIXIN_APP_ID", shareUrl);
				// 支持微信朋友圈
				UMWXHandler wxCircleHandler = InformationViewService.this.mController.getConfig().supportWXCirclePlatform(InformationViewService.this.getThisView().getActivity(),
						"YOUR_WEIXIN_APP_ID", shareUrl);
				
				// Both WeChat handlers use the fetched item title as their title.
				wxHandler.setWXTitle(InformationViewService.this._content);
				wxCircleHandler.setCircleTitle(InformationViewService.this._content);
				
				InformationViewService.this.mController.setShareContent(shareContent);
				
				// 设置分享图片
				UMImage shareImg = new UMImage(InformationViewService.this.getThisView().getActivity(),
						ImageUtil.scaleImageToShare(pictureFilePath,AppService.singleton().getScaleShareImgFlag()));
				// The image comes from ImageUtil.scaleImageToShare, given the local picture path
				// and a flag from AppService, and is attached as the share media.
				InformationViewService.this.mController.setShareMedia(shareImg);
				
				// Show social share view
				InformationViewService.this.mController.openShare(InformationViewService.this.getThisView().getActivity(), false);
			}
		});
	}
	
	//定义完成时回调，作为分享成功后的应用奖励
	private void didFinishGetUMSocialDataInViewController(int responseCode) {
		
		// 根据responseCode得到的错误信息确认用户是否对来自SDK的分享操作进行了确认和取消
		if (responseCode == 200) {
			
			// Code 200 is the success result; any other code sends nothing. The ticket stays empty
			// unless the current login has not expired.
			String authTicketTmp = "";
			
			if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
				authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
			}
			final String authTicket = authTicketTmp;
			
			// The points request runs on the web-service queue, its reply is not used, and
			// failures are only logged.
			AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
				
				public void run() {
					
					try {
						AppService.singleton().getDataService().getWebService().doGet(
							// URL
							"https://ws.app-service.example/appWS/cloudDataService.do",
							// Parameter Keys
							ServiceSupportUtil.newList("serviceType", "serviceMethod", "authTicket"),
							// Parameter Values
							ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.AppPointService", "doWeiboTask", authTicket)
						);
					}
					catch (Exception e) {
						SSLog.e("InformationViewService.didFinishGetUMSocialDataInViewController", e.toString(), e);
					}
				}
			});
		}
	}
	
}
