/*
 * Backs the information list screen, working together with its page script. The title bar holds a
 * search box: pressing search stores the text in _searchValue and asks the page to run
 * doSearchData. searchInformations then fetches one page of results on the web-service queue,
 * using the stored type and search value, and posts the XML under the notification name it was
 * given. The right button shows a category label of at most two characters and hands clicks to the
 * page's combo handler; resetInfoTypeInfo changes the category. Opening an item downloads and
 * unzips its HTML bundle once, then pushes a detail controller for the local page.
 */
package com.tortetor.card360.ViewService;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.service.AppService;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InformationListViewService extends CommonViewService {
	/**
	 * _infoType and _searchValue are read by searchInformations on a queue thread. Both stay null
	 * until resetInfoTypeInfo or a search sets them, and they are passed to the request as they
	 * are.
	 */
	private String _infoType = null;
	/**
	 * Display name of the current category, cut to at most two characters whenever it is set.
	 */
	private String _infoTypeName = null;
	// 检索值
	private String _searchValue = null;
	
	
	@Override
	public void viewDidAppear() {
		
		// 调用父类的ViewDidAppear方法
		super.viewDidAppear();
		
		// tab栏的显示设定
		super.tabBarHidden = false;
		// The tab bar is made visible on every appearance, not only at load.
		super.setTabBarVisible();
		
		// Refresh web data
		this.getThisView().callJavaScript("doRefreshFormWhenError", null);
		
		// Both script calls are made each time the view appears, including when returning from a
		// pushed detail view.
		this.getThisView().callJavaScript("getCurrentLoginIdOrTestId", null);
		
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_informationList_Show");
	}

	@Override
	public void viewDidLoad() {
		
		// ==========================固定属性设定开始==========================
		this.titleState = 1;		// 控制标题栏状态的属性
		// Title state 1 makes the title an editable search box and right state 2 makes the right
		// button the category label, as handled by setTitleSetting and setRightButtonSetting.
		this.rightState = 2;				// 控制导航栏的右边按钮状态属性
		// tab栏的属性信息	false:隐藏 true:显示
		this.tabBarHidden = false;
		// ==========================固定属性设定结束==========================
		
		// 将标题栏TextView替换为EditText
		// 此处必须在super.viewDidLoad();调用前进行，否则无效
		this.addTitleCenterView(this.titleState);
		
		// 设定成空字符串，便于label的文字对齐
		this.setTitleSetting(this.titleState, "");
		
		// 调用父类的ViewDidLoad方法
		super.viewDidLoad();
		
		// With state 1 no label text is applied; this call only attaches the search action
		// listener to _titleEditText.
		this.setTitleSetting(this.titleState, AppService.singleton().getTextByKey("informationList.title"));
		this.setRightButtonSetting(this.rightState);
	}
	
	/**
	 * Reset the information type
	 */
	public void resetInfoTypeInfo(String infoType, String infoTypeName) {
		
		// Infomation Type ID
		this._infoType = infoType;
		
		// Information Type Name
		this._infoTypeName = infoTypeName;
		// Names longer than two characters are cut to the first two, so "ABCD" becomes "AB".
		if (this._infoTypeName.length() > 2) {
			this._infoTypeName = this._infoTypeName.substring(0, 2);
		}

		// Set the information type name on UI
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			
			// Label and listener updates are posted to the UI thread, so resetInfoTypeInfo can be
			// called from any thread; the click listener is attached again on each reset.
			public void run() {
			
				// Set the information type name on UI
				InformationListViewService.this._rightTextView.setText(InformationListViewService.this._infoTypeName);
				
				// Set a click event listener for the information type name
				InformationListViewService.this._rightTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// Show the information type combox list
						InformationListViewService.this.infoTypeBtnClick();
					}
				});
			}
		});
	}
	
	/**
	 * Obtain the information list
	 */
	public void searchInformations(final int beginIndex, final int pageSize, final String notificationName) {
		
		// Returns immediately; the request runs on the shared web-service queue and the reply
		// arrives as the payload of the posted notification.
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			
			public void run() {
				
				// Result from web service
				String informationsArrayXml = null;
				
				try {
					// Get the web service access result
					informationsArrayXml = AppService.singleton().getDataService().getWebService().doGet(
						// URL
						"https://ws.app-service.example/appWS/cloudDataService.do",
						// Parameter Keys
						ServiceSupportUtil.newList("serviceType", "serviceMethod", "beginIndex", "pageSize", "infoType", "searchValue"),
						// Parameter Values
						ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.InformationService", "searchInformations", String.valueOf(beginIndex),
								String.valueOf(pageSize), InformationListViewService.this._infoType, InformationListViewService.this._searchValue)
					);
				}
				catch (Exception e) {
					// If the request throws, the error is logged and the notification below still
					// fires, carrying the initial null value.
					SSLog.e("InformationListViewService.searchInformations", e.toString(), e);
				}
				
				// Send to js 
				AppService.singleton().getDataService().postNotification(notificationName, informationsArrayXml);
			}
		});
	}
	
	/**
	 * Detail pages are cached under <web root>/res/<infoId>. For infoId 42, res/42/42.zip is the
	 * download target and res/42/information.htm the entry page, so a second visit skips the
	 * download.
	 */
	public void gotoInformationDetailView(final String infoId, final String title) {
		
		// Get the information detail file
		String webRootDir = WebManager.getWebController().getWebRootDirPath();
		
		// Zip files download folder
		final String tempZipDirPath = webRootDir + File.separator + "res" + File.separator + infoId;
		
		// Zip file
		final String tempZipFilePath = tempZipDirPath + File.separator + infoId + ".zip";
		
		// Create a folder if the folder is not exist.
		File file = new File(tempZipDirPath);
		// mkdirs creates the item's folder, and any missing parents, before the download writes
		// into it.
		if (!file.exists()) {
			file.mkdirs();
		}
		
		// Obtain the downloaded information file
		File infoFile = new File(tempZipDirPath, "information.htm");
		// If downloaded then go to the information detail view page
		if (infoFile.exists()) {
			
			// The page is already unpacked, so it opens directly with no network call.
			this.showInformationView(infoId, title);
		}
		// If not downloaded then download informations from cloud service
		else {
			
			// Download the information file from the web server, only use Zip type file  
			AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
				
				public void run() {
					
					// Result of webservice
					boolean result = false;
					
					try {
						// Download information file to the local
						result = AppService.singleton().getDataService().getWebService().doDownloadToSave(
							// URL
							"https://ws.app-service.example/appWS/cloudDataService.do",
							// Parameter Keys
							ServiceSupportUtil.newList("serviceType", "serviceMethod", "infoId"),
							// Parameter Values
							ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.InformationService", "downloadFile", infoId),
							tempZipFilePath);
						
						// If the call webservice get failture then show an alert
						if (result == false) {

							// A failed download shows a network-error alert with a single cancel
							// button. The alert is built on the UI thread because this code runs
							// on the queue thread.
							InformationListViewService.this.getThisView().getActivity().runOnUiThread(new Runnable() {
								
								public void run() {
									
									try {
										String message = AppService.singleton().getTextByKey("alert.msg.NetworkError");
										String buttonTitle = AppService.singleton().getTextByKey("title.btn.alert.cancel");
										List<String> buttonTitleList = new ArrayList<String>();
										buttonTitleList.add(buttonTitle);
										
										((CommonWebViewController) InformationListViewService.this.getThisView()).showAlert("", message,
												buttonTitleList, null);
									}
									catch (Exception e) {
										SSLog.e("InformationListViewService.gotoInformationDetailView", e.toString(), e);
									}
								}
							});
						}
						// Otherwise decompressed the information file
						else {
							// Decompressed the information file
							FileService.singleton().decompressZip(tempZipFilePath, tempZipDirPath);
							
							// Delete the zip file
							FileService.singleton().deleteFile(tempZipFilePath);
							
							// When decompress success show the information detail view page
							File detailFile = new File(tempZipDirPath, "information.htm");
							// The zip is unpacked into its own folder and then deleted. The detail
							// view opens only if the archive held information.htm; otherwise
							// nothing is shown.
							if (detailFile.exists()) {
								InformationListViewService.this.showInformationView(infoId, title);
							}
						}
					}
					catch (Exception e) {
						SSLog.e("InformationListViewService", "gotoInformationDetailView", e);
					}
				}
			});
		}
	}
	
	/**
	 * Pushes a new CommonWebViewController bound to InformationViewService by class name. It loads
	 * the cached page and passes infoId and title as transition parameters; InformationViewService
	 * reads infoId back when sharing.
	 */
	private void showInformationView(final String infoId, final String title) {
		
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				
				try {
					// Create a controller for information view
					CommonWebViewController vc = new CommonWebViewController(InformationViewService.class.getSimpleName());
					vc.setTitle(AppService.singleton().getTextByKey("information.title"));
					vc.setLocalPage("res" + File.separator + infoId + File.separator + "information.htm");
					vc.setTransitionParam(infoId, "infoId");
					vc.setTransitionParam(title, "title");
					// Add the information view controller
					((CommonWebViewController) InformationListViewService.this.getThisView()).pushPageView(vc, true);
				}
				catch (Exception e) {
					SSLog.e("InformationListViewService", "showInformationView", e);
				}
			}
		});
	}

	/**
	 * State 2 sets plain label text. State 1 wires the search box instead and ignores the title
	 * argument.
	 */
	private void setTitleSetting(int titleStatus, String title) {
		
		if (titleStatus == 2) {
			this._titleLabelText.setText(title);
		}
		
		if (titleStatus == 1) {

			// 为输入框设定一个输入完成的处理事件
			this._titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean result = false;
					
			        // Treats either the IME search action or a hardware Enter key as a submit.
			        // Returning true marks the event consumed, and false leaves other actions to
			        // the system.
			        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
			        		(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			            // 检索
			            InformationListViewService.this.searchBarSearchButtonClicked(InformationListViewService.this._titleEditText);
						// 隐藏软键盘
						InformationListViewService.this.collapseSoftInputMethod(InformationListViewService.this._titleEditText);
						
						result = true;
			        }
			        else {
			        	result = false;
			        }
			        
			        return result;
				}
			});
		}
	}
	
	/**
	 * Stores the search text for the next searchInformations call and asks the page to run
	 * doSearchData; a missing value becomes an empty string.
	 */
	private void searchBarSearchButtonClicked(EditText searchBar) {
		
		String value = searchBar.getText().toString();
		if (value == null) {
			value = "";
		}
		
		this._searchValue = value;
		this.getThisView().callJavaScript("doSearchData", null);
	}
	
	private void setRightButtonSetting(int btnStatus) {
		
		// Falls back to the localized "all" option name when no category is set yet, then applies
		// the same two-character cut as resetInfoTypeInfo.
		if (btnStatus == 2) {

			String infoTypeName = AppService.singleton().getTextByKey("const.infoTypeOptionAllName");
			if (this._infoTypeName != null && !this._infoTypeName.equals("")) {
				infoTypeName = this._infoTypeName;
			}
			if (infoTypeName.length() > 2) {
				infoTypeName = infoTypeName.substring(0, 2);
			}
			
			this._rightTextView.setText(infoTypeName);
			this._rightTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Show/hide the information type combox list
					InformationListViewService.this.infoTypeBtnClick();
				}
			});
		}
	}
	
	// 信息类型下列表的点击处理&列表内元素点击事件处理
	public void infoTypeBtnClick() {

		// Hands the combo handling to the page script function
		// infoTypeComboxCommon.naviSelectBtnClick.
		this.getThisView().callJavaScript("infoTypeComboxCommon.naviSelectBtnClick", null);
	}
	
	// 收起软键盘
	public void collapseSoftInputMethod(EditText inputText) {
		
		InputMethodManager imm = (InputMethodManager) this.getThisView().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS hides the keyboard unless the user explicitly forced it open.
		imm.hideSoftInputFromWindow(inputText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

}
