/*
 * Drives the About Us screen and the app's update flow. On load it sets the title text and wires
 * the left button to pop the screen. On each appearance it records an analytics event. checkUpdate
 * shows an update dialog only when the app service reports status "1". Choosing that dialog's
 * first button calls downloadNewVersion, which downloads the package file as a queued task. It
 * checks that the file's package name and signatures match the installed app, and only then
 * launches the installer and finishes the current activity. The static methods take a controller,
 * so they need no instance of this class.
 */
package com.tortetor.card360.ViewService;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.Util.FloatingMsg;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.service.AppService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.util.http.HttpClientUtil;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class AboutUsViewService extends CommonViewService{
	
	/**
	 * Holds the raw version name from the last successful getVersion call; a failing call leaves
	 * its previous value in place.
	 */
	private String _curVersion;
	
	 @Override
	public void viewDidAppear() {
		 super.viewDidAppear();
		 //友盟统计事件
		 MobclickAgent.onEvent(getThisView().getActivity(), "F_aboutUs_Show");
	 }

	@Override
	 public void viewDidLoad() {
		 // setTitleSetting acts only on 2 and setLeftButtonSetting only on 1; any other value
		 // leaves the title or the left button untouched.
		 titleState = 2;
		 leftState = 1;
		 super.viewDidLoad();
		 
		 setTitleSetting(titleState, AppService.singleton().getTextByKey("AboutUs.title"));
		 setLeftButtonSetting(leftState);
	 }
	
	/**
	 * Returns the installed version name with a platform prefix, for example a versionName of 2.1
	 * yields "Android,2.1". Returns an empty string when the package lookup throws.
	 */
	public String getVersion(){
		String version="";
		PackageManager pm=getThisView().getActivity().getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getThisView().getActivity().getPackageName(), 0);
			version = pi.versionName;
			_curVersion = version;
			SSLog.d("AboutUsViewService.getVersion","Version===" + _curVersion );
			version = "Android,"+version;
		} catch (Exception e) {
			SSLog.e("AboutUsViewService.getVersion",e.toString(), e);
			version = "";
		}
		return version;
	}
	
	public void checkUpdate(){
		if("1".equals(AppService.singleton().getUpdateStatus())){
			showDialogAlert((CommonWebViewController)getThisView());
		}
	}
	
    private void setTitleSetting(int state,String name){
        if(state == 2){
        	_titleLabelText.setText(name);
        }
    }
    private void setLeftButtonSetting(int state){
        if(state == 1){
           View.OnClickListener listener = new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				popSelfView();
			}
		};
		_leftBtn.setOnClickListener(listener);
        }
    }
    
    private void popSelfView() {
    	getThisView().popSelf();
    }

	public static void downloadNewVersion(final CommonWebViewController viewController) {
		final String url = ObjCStringFormat.stringWithFormat("http://merchant.oss.aliyuncs.com/%@", "card360.apk");
		
		// The package is always saved to the same fixed path, a file in a download folder under
		// the external storage root.
		String saveToPath = Environment.getExternalStorageDirectory() + File.separator + "download";
		viewController.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				FloatingMsg msg = new FloatingMsg(viewController.getActivity(), "开始下载", FloatingMsg.FloatingMsgAnimationType.FloatingMsgAnimationTypeMoveDownFromTop);
				msg.setYOffset(100);
				msg.showFor(5);
			}
		});
		File file = new File(saveToPath);
		
		if (!file.exists()) {
			file.mkdir();
		}
		final String saveToPathTmp = saveToPath + File.separator + "card360.apk";
		// The download and signature check run as a task on the data service's query queue; toasts
		// from that task are posted back through runOnUiThread.
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					boolean returnValue = HttpClientUtil.doGetMethodDownloadWithEncodedUrl(url, saveToPathTmp);
					// A completed download that fails the signature check is deleted and turned
					// into an exception. It then reaches the catch below and shows the failure
					// toast instead of being installed.
					if (returnValue && !isSignedLikeInstalledApp(viewController, saveToPathTmp)) {
						new File(saveToPathTmp).delete();
						throw new IllegalStateException("Downloaded APK signature does not match installed app");
					}
					if (returnValue) {
						SSLog.d("AboutUsViewService.downloadNewVersion", "下载成功!开始安装");
						// 安装下载好的APK
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(saveToPathTmp)),
								"application/vnd.android.package-archive");
						viewController.getActivity().startActivity(intent);
						viewController.getActivity().finish();
						
					}
				} catch (final Exception e) {
					SSLog.e("AppShortcutService.addDownloadTaskWithResId", e.toString(), e);
					viewController.getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							FloatingMsg msg = new FloatingMsg(viewController.getActivity(), "下载失败!请重新下载", FloatingMsg.FloatingMsgAnimationType.FloatingMsgAnimationTypeMoveDownFromTop);
							msg.setYOffset(100);
							msg.showFor(5);
						}
					});
				}
				
			}
		});
		
	}

	/**
	 * Returns true only when the archive parses, names the same package as the running app, and
	 * carries signatures equal element by element, in the same order, to the installed ones. Any
	 * missing data or thrown exception yields false.
	 */
	private static boolean isSignedLikeInstalledApp(CommonWebViewController viewController, String apkPath) {
		try {
			PackageManager pm = viewController.getActivity().getPackageManager();
			String packageName = viewController.getActivity().getPackageName();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| installedInfo == null || installedInfo.signatures == null) {
				return false;
			}
			if (!packageName.equals(archiveInfo.packageName)) {
				return false;
			}
			return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (Exception e) {
			SSLog.e("AboutUsViewService.isSignedLikeInstalledApp", e.toString(), e);
			return false;
		}
	}

    public static void showDialogAlert(final CommonWebViewController viewController) {
    	// Falls back to an empty current version when the lookup throws, so the dialog is still
    	// shown with a blank current version.
    	String version = "";
    	PackageManager pm=viewController.getActivity().getPackageManager();
    	try {
			PackageInfo pi = pm.getPackageInfo(viewController.getActivity().getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {
			SSLog.e("AboutUsViewService.getVersion",e.toString(), e);
		}
    	final String curVersionTmp = version;
		viewController.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
						viewController.getActivity());
				AlertDialog alert = alertBuilder.create();
				String message = "检查到新版本" + AppService.singleton().getUpdateInfo().version + "，您的当前版本是" + curVersionTmp + ", 是否要下载更新";
				final List<String> buttonTitleList = ServiceSupportUtil.newList(new String[]{"下载", "知道了"});
				alert.setTitle("");
				alert.setMessage(message);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						
						// Android passes negative button constants here. The positive button set
						// by setButton (-1) becomes 1 and starts the download. The negative button
						// set by setButton2 (-2) becomes 2 and only closes the dialog.
						switch (Math.abs(which)) {
						case 1:
							downloadNewVersion(viewController);
							break;
						case 2:
							break;
						default:
							break;
						}
					}
				};
				// Titles map to buttons in list order: the first to the positive slot, the second
				// to negative, a third to neutral.
				if (buttonTitleList.size() > 0) {
					alert.setButton(buttonTitleList.get(0), listener);
				}
				if (buttonTitleList.size() > 1) {
					alert.setButton2(buttonTitleList.get(1), listener);
				}
				if (buttonTitleList.size() > 2) {
					alert.setButton3(buttonTitleList.get(2), listener);
				}
				alert.show();
			}
		});
	}
}
