/*
 * Backs the user-center web page. Lifecycle callbacks push the current login state and
 * start-password state into the page's JavaScript. Methods the page can invoke open other screens,
 * run web-service queries and report results back through named notifications. Network work and
 * logout are handed to the data service's web-service queue, while every screen transition is
 * posted to the activity's UI thread. The field _lastLoginStatusOnViewAppear carries the login
 * state seen at the last check across viewDidLoad, showUIByFormHasErrorFlag and logout. Choosing a
 * head picture is a round trip: the camera or album controller broadcasts a chosen path, the
 * receiver registered in viewDidLoad passes it to imagePickerHelper on the queue, and the upload
 * result returns as the UserPortraitUpload notification.
 */
package com.tortetor.card360.ViewService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.tortetor.card360.BaseHandyAlbumViewController;
import com.tortetor.card360.CameraViewController;
import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CommonView.LotteryWebViewController;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.HandyAlbumViewController;
import com.tortetor.card360.StartPwdViewController;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.AppStartPassword;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.HandyAlbumService;
import com.tortetor.card360.service.LoginService;
import com.tortetor.card360.service.UserPortraitService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.util.http.HttpClientUtil;
import com.ralvevex.android.util.http.MultiPartFile;
import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * View service for the user-center page. Its String-returning checks use "1" and "0" as flags, the
 * same encoding passed to the page's onCheckLogin and onCheckStartPwdExists callbacks.
 */
public class UserCenterViewService extends CommonViewService {

    /**
     * Written by viewDidLoad, by both branches of showUIByFormHasErrorFlag and by logout. Each
     * check compares it with the fresh status, so onCheckLogin("1") is sent only on a
     * false-to-true change. It starts false, so the first check after a logged-in start counts as
     * a change.
     */
    boolean _lastLoginStatusOnViewAppear = false; //此次viewDidAppear方法调用之前是否为已登录状态

    /**
     * Created and registered in viewDidLoad and unregistered in viewDidUnload; it is null until
     * viewDidLoad has run.
     */
    private HandyAlbumReceiver _broadcastReceiver = null;

    @Override
    public void viewWillAppear() {
    }

    @Override
    public void viewDidAppear() {
        // The base implementation runs first, then the tab bar is shown and the page is asked to
        // run checkFromHasErrorFlag with no arguments; no result from that call is read here.
        super.viewDidAppear();
        // tabBarHidden is assigned before setTabBarVisible is called, keeping the flag and the
        // visible state in step on every appearance, not only on first load.
        this.tabBarHidden = false;
        this.setTabBarVisible();
        this.getThisView().callJavaScript("checkFromHasErrorFlag", null);

        //友盟统计页面访问数据
        MobclickAgent.onEvent(this.getThisView().getActivity(), "F_userCenter_Show");
    }

    /**
     * Picks a path by the flag string. For "1", it re-logs in by ticket, asks the page to refresh
     * its form, then records the resulting status. Any other value, including null since
     * "1".equals(null) is false, compares the current status with the stored one and reports login
     * and start-password state.
     */
    public void showUIByFormHasErrorFlag(String formHasErrorFlag) {
        if ("1".equals(formHasErrorFlag)) { //表单中包含了错误，重新刷新表单
            try {
                // A failed ticket login is only logged, so the form refresh below still happens
                // either way.
                LoginService.singleton().loginByTicketForNoNotification();
            } catch (Exception ex) {
                SSLog.e("showUIByFormHasErrorFlag", ex.toString(), ex);
            }

            this.getThisView().callJavaScript("doRefreshFormWhenError", null);
            // Read after the ticket login so the stored status reflects its outcome; this branch
            // itself sends no onCheckLogin to the page.
            _lastLoginStatusOnViewAppear = LoginService.singleton().isCurrentLoginUserNotExpired();
        } else {
            boolean currentLoginStatus = LoginService.singleton().isCurrentLoginUserNotExpired();
            // Both tests together hold only when the stored status was false and the current one
            // is true. Example: stored false, now true sends onCheckLogin("1"). Stored true, now
            // true sends nothing here and only the start-password check below.
            if (currentLoginStatus && currentLoginStatus != _lastLoginStatusOnViewAppear) { //登录没过期并且状态发生了变更
                this.getThisView().callJavaScript("onCheckLogin", ServiceSupportUtil.newList("1"));
            }

            // When logged in, presence of a start password is reported through
            // checkStartPwdExists, which queries the database on this thread. When logged out,
            // onCheckLogin("0") is sent every time, not only on a change.
            if (currentLoginStatus) {
                String startPwdStatus = this.checkStartPwdExists();
                this.getThisView().callJavaScript("onCheckStartPwdExists", ServiceSupportUtil.newList(startPwdStatus));
            } else {
                this.getThisView().callJavaScript("onCheckLogin", ServiceSupportUtil.newList("0"));
            }
            _lastLoginStatusOnViewAppear = currentLoginStatus;
        }
    }

    @Override
    public void viewWillDisappear() {
    }

    @Override
    public void viewDidDisappear() {
    }

    @Override
    public void viewDidLoad() {
        // Guards against sending onCheckLogin("1") twice in one load, once for the change and once
        // in the logged-in block below.
        boolean isLoginDataReload = false; //是否因登录状态变化回调登录状态给html页面了
        // Status is read before the base viewDidLoad runs, and tabBarHidden and titleState are
        // assigned before it too, so any use of them during base setup sees these values.
        boolean currentLoginStatus = LoginService.singleton().isCurrentLoginUserNotExpired();
        this.tabBarHidden = false;
        this.titleState = 2;
        super.viewDidLoad();
        // titleState is 2 here, the only value setTitleSetting acts on.
        this.setTitleSetting(this.titleState);

        // On a false-to-true change, this sends onCheckLogin("1") and marks it as already sent.
        if (currentLoginStatus && currentLoginStatus != _lastLoginStatusOnViewAppear) { //登录没过期并且状态发生了变更
            if (currentLoginStatus) {
                this.getThisView().callJavaScript("onCheckLogin", ServiceSupportUtil.newList("1"));
                isLoginDataReload = true;
            } else {
                this.getThisView().callJavaScript("onCheckLogin", ServiceSupportUtil.newList("0"));
            }
        }

        // A logged-in load always yields exactly one onCheckLogin("1"), either here or above,
        // followed by onCheckStartPwdExists. A logged-out load sends nothing to the page, unlike
        // the logged-out branch of showUIByFormHasErrorFlag.
        if (currentLoginStatus) {
            if (!isLoginDataReload) {
                this.getThisView().callJavaScript("onCheckLogin", ServiceSupportUtil.newList("1"));
            }
            String startPwdStatus = this.checkStartPwdExists();
            this.getThisView().callJavaScript("onCheckStartPwdExists", ServiceSupportUtil.newList(startPwdStatus));
        }

        // Stored so the next showUIByFormHasErrorFlag compares against this load's status.
        _lastLoginStatusOnViewAppear = currentLoginStatus;

        //注册广播
        IntentFilter localBroadcastIntentFilter = new IntentFilter();
        // These literals equal the names built from getSimpleName() in modifyHeadPicByCamera and
        // modifyHeadPicByHandyAlbum. Renaming the class would change those built names but not
        // these literals, and the receiver would stop matching.
        localBroadcastIntentFilter.addAction("UserCenterViewService.notificationNameForDidSelect");
        localBroadcastIntentFilter.addAction("UserCenterViewService.notificationNameForDidCancel");
        // A new receiver is made on every load and registered with the activity's
        // LocalBroadcastManager, so only broadcasts sent within this process reach it.
        _broadcastReceiver = new HandyAlbumReceiver();
        LocalBroadcastManager.getInstance(this.getThisView().getActivity()).registerReceiver(_broadcastReceiver, localBroadcastIntentFilter);
    }

    @Override
    public void viewWillUnload() {
    }

    @Override
    public void viewDidUnload() {
        // Unregisters the instance registered in viewDidLoad, so this call relies on viewDidLoad
        // having run first for the same object.
        LocalBroadcastManager.getInstance(this.getThisView().getActivity()).unregisterReceiver(_broadcastReceiver);
    }

    /**
     * Only the value 2 sets the label, and viewDidLoad always passes titleState, which it has just
     * set to 2. The text comes from the app's keyed strings.
     */
    private void setTitleSetting(int tabBarState) {
        if (tabBarState == 2) {
            _titleLabelText.setText(AppService.singleton()
                    .getTextByKey("userCenter.title"));
        }
    }

    public String checkLogin() {
        // Returns "1" while the current login has not expired, otherwise "0".
        return LoginService.singleton().isCurrentLoginUserNotExpired() ? "1" : "0";
    }

    //登录
    public void login() {
        // Building and presenting a controller touches views, so the work is posted to the UI
        // thread and this method may be called from any thread.
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The controller is keyed by UserLoginViewService's simple class name, loads
                    // the local userLogin.html and is presented rather than pushed. Any exception
                    // is logged and no screen appears.
                    CommonWebViewController userLoginView = new CommonWebViewController(
                            UserLoginViewService.class.getSimpleName());
                    userLoginView.setLocalPage("userLogin.html");
                    userLoginView.setTitle(AppService.singleton()
                            .getTextByKey("userLogin.title"));
                    ((CommonWebViewController) UserCenterViewService.this
                            .getThisView()).presentPageView(userLoginView, true);
                } catch (Exception ex) {
                    SSLog.e("UserCenterViewService.login", ex.toString(), ex);
                }
            }

        });
    }

    //退出
    public void logout() {
        // Server logout runs on the web-service queue. Its failure is only logged and is not
        // reported back to the page.
        AppService
                .singleton()
                .getDataService()
                .getQueueForQueryWebService()
                .execute(
                        new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    LoginService.singleton().logout();
                                } catch (Exception ex) {
                                    SSLog.e("UserCenterViewService.logout",
                                            ex.toString(), ex);
                                }
                            }

                        }
                );
        // Cleared at once on the calling thread, before the queued logout finishes. A later check
        // that still finds the user logged in therefore counts as a change and sends
        // onCheckLogin("1").
        _lastLoginStatusOnViewAppear = false;
    }

    /**
     * The ticket is read on the calling thread before queuing. When not logged in it stays the
     * empty string and is still sent. The notification named by the caller always fires, with the
     * response body or an empty string.
     */
    public void searchUserInfo(String notification) {
        String authTicketTmp = "";
        if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
            authTicketTmp = LoginService.singleton().getCurrentLoginUser()
                    .getAuthTicket();
        }
        // Final copy so the anonymous Runnable can capture the ticket chosen above.
        final String authTicket = authTicketTmp;

        AppService
                .singleton()
                .getDataService()
                .getQueueForQueryWebService()
                .execute(
                        new Runnable() {

                            @Override
                            public void run() {
                                String returnXml = null;
                                try {
                                    returnXml = AppService.singleton()
                                            .getDataService()
                                            .getWebService()
                                            .doGet(
                                                    "https://ws.service.example/creditCardMateWS/cloudDataService.do",
                                                    ServiceSupportUtil
                                                            .newList("serviceType",
                                                                    "serviceMethod",
                                                                    "authTicket"),
                                                    ServiceSupportUtil
                                                            .newList("com.TorteTor.CreditCardMate.ws.service.LoginService",
                                                                    "getUserInfoData",
                                                                    authTicket));

                                } catch (Exception ex) {
                                    SSLog.e(
                                            "UserCenterViewService.searchUserInfo",
                                            ex.toString(), ex);
                                }

                                // A failed request (returnXml still null) and an empty reply both
                                // post "", so the page cannot tell them apart.
                                if (returnXml == null || returnXml.length() == 0) {
                                    AppService
                                            .singleton()
                                            .getDataService()
                                            .postNotification(notification, "");
                                } else {
                                    AppService.singleton().getDataService()
                                            .postNotification(notification, returnXml);
                                }
                            }

                        }
                );
    }

    /**
     * Uses the same request and notification pattern as searchUserInfo, but with
     * getUserCenterData. After queuing, it also calls onCheckUpdate with the app's update status
     * right away on the calling thread, usually before the queued reply arrives.
     */
    public void searchUserCenterData(String notification) {
        String authTicketTmp = "";
        if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
            authTicketTmp = LoginService.singleton().getCurrentLoginUser()
                    .getAuthTicket();
        }
        final String authTicket = authTicketTmp;

        //获取用户中心数据
        AppService
                .singleton()
                .getDataService()
                .getQueueForQueryWebService()
                .execute(
                        new Runnable() {

                            @Override
                            public void run() {
                                String returnXml = null;
                                try {
                                    returnXml = AppService.singleton()
                                            .getDataService()
                                            .getWebService()
                                            .doGet(
                                                    "https://ws.service.example/creditCardMateWS/cloudDataService.do",
                                                    ServiceSupportUtil
                                                            .newList("serviceType",
                                                                    "serviceMethod",
                                                                    "authTicket"),
                                                    ServiceSupportUtil
                                                            .newList("com.TorteTor.CreditCardMate.ws.service.LoginService",
                                                                    "getUserCenterData",
                                                                    authTicket)
                                    );

                                } catch (Exception ex) {
                                    SSLog.e(
                                            "UserCenterViewService.searchUserCenterData",
                                            ex.toString(), ex);
                                }

                                if (returnXml == null || returnXml.length() == 0) {
                                    AppService
                                            .singleton()
                                            .getDataService()
                                            .postNotification(notification, "");
                                } else {
                                    AppService.singleton().getDataService()
                                            .postNotification(notification, returnXml);
                                }
                            }

                        }
                );

        //用户中心的版本更新状态
        this.getThisView().callJavaScript("onCheckUpdate",
                ServiceSupportUtil.newList(AppService.singleton()
                        .getUpdateStatus()));

    }

    //计算缓存文件
    private String calcuFileCache() {
        // Sums the bytes under the res folder of the web root, converts them to megabytes and
        // rounds to two decimals, half up. Example: 3,670,016 bytes / 1024 / 1024 = 3.5, which
        // gives "3.50". An empty or missing folder gives "0.00".
        long totalVolumn = this.calcuFileVolumnTotalInByteOfDir(WebManager
                .getWebController().getWebRootDirPath()
                + File.separator
                + "res");
        // The division is done in double, and new BigDecimal(double) keeps that binary value
        // exactly until setScale rounds it to two places.
        double volInMB = totalVolumn / 1024d / 1024d;
        String cacheFileSize = new BigDecimal(volInMB).setScale(2,
                BigDecimal.ROUND_HALF_UP).toString();

        return cacheFileSize;
    }

    private long calcuFileVolumnTotalInByteOfDir(String dir) {
        // listFiles() returns null when the path is missing or not a directory, and that case
        // counts as 0 bytes.
        File[] filesEnum = new File(dir).listFiles();
        long vol;
        long totalVolumn = 0;
        if (filesEnum == null) {
            return totalVolumn;
        }
        for (int i = 0; i < filesEnum.length; i++) {
            // Recursive: a directory adds the total of its contents and a file adds its length.
            // Example: a.png of 100 bytes plus sub/b.js of 50 bytes gives 150.
            vol = filesEnum[i].isDirectory() ? this.calcuFileVolumnTotalInByteOfDir(filesEnum[i].getPath()) : filesEnum[i].length();
            totalVolumn += vol;
        }

        return totalVolumn;
    }

    public void clearCacheFile(String notification) {
        // Measured before deleting, so the notification reports how much was cleared, not what is
        // left.
        String cacheFileSize = this.calcuFileCache();

        //删除指定目录下的文件
        String cacheRootDir = WebManager.getWebController().getWebRootDirPath()
                + File.separator + "res";
        // Only the direct children of res are handed to FileService.deleteFile; the res folder
        // itself is kept. A null listing skips deletion, but the notification is still posted.
        File[] filesEnum = new File(cacheRootDir).listFiles();
        if (filesEnum != null) {
            for (int i = 0; i < filesEnum.length; i++) {
                File file = filesEnum[i];
                FileService.singleton().deleteFile(file.getPath());
            }
        }

        AppService.singleton().getDataService()
                .postNotification(notification, cacheFileSize);
    }

    //用相机拍照
    public void modifyHeadPicByCamera() {
        // The camera controller receives the DidSelect action name that HandyAlbumReceiver listens
        // for. Without the registration made in viewDidLoad, the captured path would reach no
        // handler.
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                CameraViewController cameraView = new CameraViewController(
                        UserCenterViewService.class.getSimpleName() + ".notificationNameForDidSelect"
                );
                cameraView.setPresentFlag(true); //在相机采集获得到数据并返回时 会触发notificationNameForDidSelect这个消息
                ((CommonWebViewController) UserCenterViewService.this.getThisView())
                        .presentPageView(cameraView, true);
            }

        });
    }


    //选取照片文件
    public void modifyHeadPicByHandyAlbum() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The album picker gets the same DidSelect action name as the camera, so both
                // sources end in the same imagePickerHelper upload.
                BaseHandyAlbumViewController handyAlbumView = new BaseHandyAlbumViewController(
                        UserCenterViewService.class.getSimpleName() + ".notificationNameForDidSelect"
                );

                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).presentPageView(handyAlbumView, true);
            }
        });
    }

    //头像上传
    public void imagePickerHelper(final String image) {
        // Runs the whole upload synchronously on the caller's thread; the receiver calls it from
        // the web-service queue. A null path posts "0" on UserPortraitUpload and stops without any
        // request.
        if (image == null) {
            AppService.singleton().getDataService()
                    .postNotification("UserPortraitUpload", "0");
            return;
        }
        // The chosen image goes through UserPortraitService.addPicture first. The path it returns,
        // not the original, is what gets uploaded.
        String thumbnailPath = UserPortraitService.singleton()
                .addPicture(image);
        // The ticket is left empty when the login has expired, and the upload is still attempted
        // with it.
        String authTicket = "";
        if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
            authTicket = LoginService.singleton().getCurrentLoginUser()
                    .getAuthTicket();
        }
        // The single multipart part carries the file under the field name imageFile, alongside the
        // same three service parameters the other requests use.
        List<MultiPartFile> partFileList = new ArrayList<MultiPartFile>();
        MultiPartFile partFile = new MultiPartFile();
        partFile.setFile(new File(thumbnailPath));
        partFile.setName("imageFile");
        partFileList.add(partFile);
        try {
            // The server's reply is posted unchanged on UserPortraitUpload. On an exception only a
            // log entry is written and nothing is posted, so the page receives no result.
            String returnPicId = HttpClientUtil.doPost(
                    "https://ws.service.example/creditCardMateWS/cloudDataService.do",
                    ServiceSupportUtil.newList("serviceType", "serviceMethod",
                            "authTicket"),
                    ServiceSupportUtil
                            .newList("com.TorteTor.CreditCardMate.ws.service.UserPortraitUploadService",
                                    "upload", authTicket), partFileList
            );
            SSLog.d("头像ID==========", returnPicId);
            AppService.singleton().getDataService()
                    .postNotification("UserPortraitUpload", returnPicId);
        } catch (Exception ex) {
            SSLog.e(
                    "UserCenterViewService.imagePickerHelper",
                    ex.toString(), ex);
        }
    }

    //判断开机密码是否存在 0：开机密码不存在，1：开机密码存在
    public String checkStartPwdExists() {
        // Looks up a row for this installation's UUID. An exception is logged and treated as not
        // found, so "0" means either no password or a failed query.
        String uuidTmp = AppService.singleton().getUUID();
        AppStartPassword appPwd = null;

        //从db中查询开机密码
        DBDataUtil dbDataUtil = null;
        try {
            dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
            // The UUID is placed into the quoted %@ slot of the SQL text.
            String sql = ObjCStringFormat.stringWithFormat("select * from AppStartPassword where uuid = '%@'", uuidTmp);
            appPwd = (AppStartPassword) dbDataUtil
                    .getSqliteUtil()
                    .findData(sql, AppStartPassword.class);
        } catch (Exception ex) {
            SSLog.e("UserCenterViewService.checkStartPwdExists", ex.toString(), ex);
        } finally {
            // Closed in finally so the helper is released whether the query succeeded or threw; it
            // stays null if creating it failed.
            if (dbDataUtil != null) {
                dbDataUtil.close();
            }
        }

        return appPwd == null ? "0" : "1";
    }

    //删除开机密码
    public void deleteStartPwd(String notificationName) {
        // Deletes this UUID's row. "0", meaning no start password as in checkStartPwdExists, is
        // posted only after executeUpdate returns normally. On failure nothing is posted.
        String uuidTmp = AppService.singleton().getUUID();

        //从db中删除开机密码
        DBDataUtil dbDataUtil = null;
        try {
            dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
            String sql = ObjCStringFormat.stringWithFormat("delete from AppStartPassword where uuid = '%@'", uuidTmp);
            dbDataUtil
                    .getSqliteUtil()
                    .executeUpdate(sql);

            //调用js
            AppService.singleton().getDataService().postNotification(notificationName, "0");
        } catch (Exception ex) {
            SSLog.e("UserCenterViewService.deleteStartPwd", ex.toString(), ex);
        } finally {
            // Released in finally on both success and failure, matching checkStartPwdExists.
            if (dbDataUtil != null) {
                dbDataUtil.close();
            }
        }
    }

    // 记录用户是否使用过手机微相册功能，如果使用过，提供积分
    public void doAppPointTaskOfHandyAlbum() {
        //向云平台发起任务
        AppService
                .singleton()
                .getDataService()
                .getQueueForQueryWebService()
                .execute(
                        new Runnable() {

                            // The local picture check and the request both run on the web-service
                            // queue, off the calling thread. The response is not read, and
                            // failures are only logged.
                            @Override
                            public void run() {
                                //先判断本地是否使用过手机微相册功能
                                if (HandyAlbumService.singleton().pictureFileExists()) {
                                    try {
                                        AppService
                                                .singleton()
                                                .getDataService()
                                                .getWebService()
                                                .doGet(
                                                        "https://ws.service.example/creditCardMateWS/cloudDataService.do",
                                                        ServiceSupportUtil
                                                                .newList("serviceType", "serviceMethod", "authTicket"),
                                                        ServiceSupportUtil
                                                                .newList("com.TorteTor.CreditCardMate.ws.service.HandyAlbumService",
                                                                        "doAppPointTaskOfNewbyHandyAlbum",
                                                                        LoginService.singleton().getCurrentLoginUser().getAuthTicket())
                                                );
                                    } catch (Exception ex) {
                                        SSLog.e(
                                                "UserCenterViewService.doAppPointTaskOfHandyAlbum",
                                                ex.toString(), ex);
                                    }
                                }
                            }
                        }
                );
    }

    //转到用户等级介绍页面
    public void gotoUserGradeDescView(final String userGrade) {
        //接收前端带过来的等级值 显示下一等级
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            // The grade value from the page is forwarded to the next page under the key userGrade.
            // Argument order is value first, then key.
            @Override
            public void run() {
                CommonWebViewController vc = new CommonWebViewController(
                        UserGradeDescViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey(
                        "UserGradeDescView.title"));
                vc.setLocalPage("userGradeDesc.html");
                // The transition parameter is set before pushing, so the target page has it when
                // it loads.
                vc.setTransitionParam(userGrade,"userGrade");
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(vc, true);
            }
        });
    }

    //转到用户资料设置页面
    public void gotoUserInfoSetView() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Follows the pattern of the other goto methods: a controller keyed by the target
                // view service's simple class name, a title from the keyed strings, and a local
                // page, pushed onto this view's stack on the UI thread.
                CommonWebViewController vc = new CommonWebViewController(
                        UserInfoSetViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey(
                        "UserInfoSetView.title"));
                vc.setLocalPage("userInfoSet.html");
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(vc, true);
            }
        });
    }

    //转到账单导入页面
    public void gotoBillImportView() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The bill import page is pushed with no transition parameters.
                CommonWebViewController vc = new CommonWebViewController(
                        BillImportViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton()
                        .getTextByKey("BillImport.title"));
                vc.setLocalPage("billImport.html");
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(vc, true);
            }
        });
    }

    public void gotoAppPointSearchView() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The points search page is pushed with no transition parameters.
                CommonWebViewController vc = new CommonWebViewController(
                        AppPointSearchViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey(
                        "AppPointSearchView.title"));
                vc.setLocalPage("appPointSearch.html");
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(vc, true);
            }
        });
    }

    //去签到页面
    public void gotoCheckIn() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The check-in page is pushed and, like the others, built on the UI thread.
                CommonWebViewController vc = new CommonWebViewController(
                        CheckInViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey(
                        "CheckIn.title"));
                vc.setLocalPage("checkIn.html");
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(vc, true);
            }
        });
    }

    //绑定手机界面
    public void gotoBindPhoneCodeView() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Reuses the phone-code validation screen from registration, keyed by
                // UserRegisterVaildPhoneCodeViewService, for binding a phone.
                CommonWebViewController vc = new CommonWebViewController(
                        UserRegisterVaildPhoneCodeViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey(
                        "userRegisterValidPhoneCode.title"));
                vc.setLocalPage("userRegisterValidPhoneCode.html");
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(vc, true);
            }
        });
    }

    //手机微相册界面
    public void gotoHandyAlbumView() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A native HandyAlbumViewController is used, so no local page is set; only the
                // title is assigned before pushing.
                HandyAlbumViewController handyAlbum = new HandyAlbumViewController();
                handyAlbum.setTitle(AppService.singleton().getTextByKey(
                        "handyAlbumView.title"));
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(handyAlbum, true);
            }
        });
    }

    //转到积分购买记录页面
    public void gotoAppPointPurchaseListView() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The purchase list page is pushed with no transition parameters.
                CommonWebViewController vc = new CommonWebViewController(
                        AppPointPurchaseListViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey(
                        "AppPointPurchaseList.title"));
                vc.setLocalPage("appPointPurchaseList.html");
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(vc, true);
            }
        });
    }
    //转到抽奖界面
    public void gotoLottery() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // LotteryWebViewController is used instead of the plain controller, and it loads
                // the Android-specific lottery_android.html.
                LotteryWebViewController vc = new LotteryWebViewController(
                        LotteryViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey(
                        "Lottery.title"));
                vc.setLocalPage("lottery_android.html");
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(vc, true);
            }
        });
    }

    //转到积分兑换记录页面
    public void gotoAppPointExchangeListView() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The exchange list page is pushed with no transition parameters.
                CommonWebViewController vc = new CommonWebViewController(
                        AppPointExchangeListViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey(
                        "AppPointExchangeList.title"));
                vc.setLocalPage("appPointExchangeList.html");
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(vc, true);
            }
        });
    }


    //用户消费排行
    public void gotoUserConsumeRankView() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The consumption ranking page is pushed with no transition parameters.
                CommonWebViewController vc = new CommonWebViewController(
                        UserConsumeRankViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey(
                        "UserConsumeRank.title"));
                vc.setLocalPage("userConsumeRank.html");
                ((CommonWebViewController) UserCenterViewService.this.getThisView()).pushPageView(vc, true);
            }
        });
    }

    //用户积分排行
    public void gotoAppPointRankView() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The points ranking page is keyed by UserAppPointRankViewService.
                CommonWebViewController vc = new CommonWebViewController(
                        UserAppPointRankViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey(
                        "UserAppPointRank.title"));
                vc.setLocalPage("userAppPointRank.html");
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(vc, true);
            }
        });
    }

    //积分送给朋友页面
    public void gotoGiveFriendView() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Keyed by AppPointGiveFriendService rather than a ...ViewService class name; the
                // string key giveFriend.title supplies the title.
                CommonWebViewController vc = new CommonWebViewController(
                        AppPointGiveFriendService.class.getSimpleName());
                vc.setTitle(AppService.singleton()
                        .getTextByKey("giveFriend.title"));
                vc.setLocalPage("appPointGiveFriend.html");
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(vc, true);
            }
        });
    }

    //消息反馈页面
    public void gotoUserFeedbackView() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The feedback page is pushed with no transition parameters.
                CommonWebViewController vc = new CommonWebViewController(
                        UserFeedbackViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey(
                        "userFeedback.title"));
                vc.setLocalPage("userFeedback.html");
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(vc, true);
            }
        });
    }

    //设置开机密码
    public void gotoSetStartPwdView(int flag) {
        // The flag argument is not read. StartPwdViewController is presented through
        // BaseViewControllerActivity from the activity rather than pushed on this web view.
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                StartPwdViewController vc = new StartPwdViewController();
                BaseViewControllerActivity.presentViewController(UserCenterViewService.this.getThisView().getActivity(), vc);
            }
        });
    }

    //吐槽页面
    public void gotoCommentView() {
    }

    //关于我们
    public void gotoAboutUsView() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                CommonWebViewController vc = new CommonWebViewController(
                        AboutUsViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton()
                        .getTextByKey("AboutUs.title"));
                vc.setLocalPage("aboutUs.html");
                // The current update status is passed to the about page under the key
                // updateStatus, the same value searchUserCenterData sends through onCheckUpdate.
                vc.setTransitionParam(
                        AppService.singleton().getUpdateStatus(),
                        "updateStatus"
                );
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).pushPageView(vc, true);
            }
        });
    }

    //转去注册页面
    public void gotoRegisterView() {
        this.getThisView().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                CommonWebViewController vc = new CommonWebViewController(
                        UserRegisterViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton()
                        .getTextByKey("UserRegisterView.title"));
                vc.setLocalPage("userRegister.html");
                // "present" is passed under actionName, and this page is presented rather than
                // pushed, matching how login is shown.
                vc.setTransitionParam("present", "actionName");
                ((CommonWebViewController) UserCenterViewService.this
                        .getThisView()).presentPageView(vc, true);
            }
        });
    }

    public void commentHide(String notification) {
        // Only posts an empty string on the named notification; no other state changes.
        AppService.singleton().getDataService()
                .postNotification(notification, "");
    }

    //广播接受者HandyAlbumReceiver
    private class HandyAlbumReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread. The chosen path is read from the
            // wrapped "result" data, and the upload is moved to the web-service queue so the
            // network call stays off that thread.
            if (intent.getAction().equals("UserCenterViewService.notificationNameForDidSelect")) {
                // Copied into a final local so the queued Runnable can capture it. A null value
                // reaches imagePickerHelper, which posts "0".
                final String imageFilePath = (String) CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result");
                AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
                    @Override
                    public void run() {
                        UserCenterViewService.this.imagePickerHelper(imageFilePath);
                    }
                });
            }
            if (intent.getAction().equals("UserCenterViewService.notificationNameForDidCancel")) {
                //取消选择时不做处理
            }
        }

    }
}
