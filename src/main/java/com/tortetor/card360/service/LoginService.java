/*
 * Keeps the logged-in user in memory and keeps it in step with a LoginUser table in the local
 * database and with a remote web service. A login either sends a login id and password hash, or
 * replays a stored auth ticket. Each login writes the returned LoginUser to the table, makes it
 * the current user, and posts a login/logout-finished notification to the app's data service.
 * checkLogin is the gate for pages: it accepts an unexpired in-memory user, else tries a ticket
 * login from the stored row, else opens the HTML login page on the UI thread. Expiry is always
 * judged by comparing the user's expiring time with the current clock in milliseconds.
 */
package com.tortetor.card360.service;

import FenriRo.Base.XmlParseException;
import FenriRo.XmlDeserializer;

import android.util.Log;

import com.tortetor.card360.ViewService.UserLoginViewService;
import com.tortetor.card360.data.DB.LoginUser;
import com.tortetor.card360.data.DB.UserInfo;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.datacore.SqliteUtilException;
import com.ralvevex.android.developer.RalvevexApplication;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.http.client.ClientProtocolException;

public class LoginService {
	
	/**
	 * Created lazily by singleton(). The public constructor still allows separate instances, each
	 * with its own current user.
	 */
	private static LoginService _loginService = null;
	
	/**
	 * Volatile, so a user written by a login on one thread is seen by readers on other threads. It
	 * stays null until a login or searchCurrentLoginUser sets it.
	 */
	private volatile LoginUser currentLoginUser;    
	public LoginUser getCurrentLoginUser(){
		return currentLoginUser;
	}
	
	public void setCurrentLoginUser(LoginUser currentLoginUser){
		this.currentLoginUser = currentLoginUser;
	}
	
	public LoginService(){
	}
	
	/**
	 * Creates the shared instance on the first call and returns the same one afterwards. The
	 * ticket logins post their notification through this instance.
	 */
	public static LoginService singleton(){
		if(_loginService==null){
			_loginService = new LoginService();
		}
		return _loginService;
	}
	
	
	/** 取得loginId中ID的部分 
	 * 比如 123@302112  返回 123
	 * **/
	public static String getIdPartOfLoginId(String loginId){
		// Only the first '@' splits: "a@b@c" gives "a". An id with no '@' is returned whole, and
		// an id starting with '@' gives an empty string.
		int id_end = loginId.indexOf('@');
		if(id_end>=0){
			return loginId.substring(0, id_end);
		}else{
			return loginId;
		}
	}
	
	/** 当前登录用户有效 **/
	public boolean isCurrentLoginUserNotExpired(){
		// A user whose expiring time equals the current millisecond counts as expired. logout sets
		// the time to 0 and failed ticket logins set it 1 ms in the past, so both read as expired
		// here.
		if(currentLoginUser!=null && currentLoginUser.getExpiringTime() > System.currentTimeMillis()){
			return true;
		}else{
			return false;
		}
	}
	
	/** 当前登录用户有效  For JS调用**/
	public String isCurrentLoginUserNotExpiredForJs(){
		// Same test as isCurrentLoginUserNotExpired, returned as the text "1" or "0" for
		// JavaScript callers.
		if(currentLoginUser==null){
			return "0";
		}else{		
			if( currentLoginUser.getExpiringTime() > System.currentTimeMillis()){
				return "1";
			}else{
				return "0";
			}
		}
	}
	
	
	/**
	 * checkLogin 检查登录的状态.
	 *
	 * 检查步骤如下

	 * 1. 检查当前登录的用户对象为不为空，且没有过期。如果未过期的话，直接返回为TRUE。
	 * 
	 * 2. 从本地数据库获取上次登录用户信息。如果本地数据库没有上次登录用户信息的话，
	 *          直接显示登录界面。
	 * 
	 * 3. 如果本地数据库有上次登录用户信息的话，将用户的信息举行账号登录，如果登录成功
	 *          则返回为TRUE。
	 * 
	 * 4. 如果3登录失败或者本地数据库没有上次登录用户的信息的话，显示登录界面。
	 *
	 * @return true 已登录
	 * @return false 未登录
	 * @throws Exception
	 */
	public boolean checkLogin(CommonWebViewController viewController) throws SqliteUtilException, IOException, XmlParseException, InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException{			
			if( isCurrentLoginUserNotExpired() ){
				return true;
			}else{
				boolean login_result = false;
				DBDataUtil dbDataUtil = null;
				try {
					// The helper opened here is handed to loginByTicket rather than that method
					// opening its own, so it must stay open until that call returns; finally
					// closes it afterwards.
					dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
					// The first row returned is taken as the last logged-in user.
					LoginUser dbLoginUser = (LoginUser)dbDataUtil.getSqliteUtil().findData("select * from LoginUser", LoginUser.class);
					if(dbLoginUser==null){
						// showLoginView only posts work to the UI thread, so checkLogin returns
						// false before the page appears.
						showLoginView(viewController);
					}else{
						/* 进行登录操作 */
						if(loginByTicket(dbLoginUser.getAuthTicket(), dbLoginUser.getLoginId(), dbDataUtil) == false){
							// A rejected or expired ticket falls back to the login page, and the
							// method still returns false.
							showLoginView(viewController);
						}else{
							login_result  = true;
						}
					}
				} finally {
					if(dbDataUtil!=null){
						dbDataUtil.close();
					}
				}
				
				// false covers both a missing row and a failed ticket. Network and parsing
				// exceptions propagate to the caller after the helper is closed.
				return login_result;				
			}	
	}	
	
	
	/** 进行账号登录  v109版本 **/
	public LoginUser loginWithLoginId(String loginId, String loginPwdMD5, long utcTime) {

		LoginUser returnLoginUser = null;

		String uuid = AppService.singleton().getUUID();
		String deviceToken = AppService.singleton().getDeviceToken();
		// When no push token is known, the device UDID is sent in its place as pushNotiToken.
		if (deviceToken == null)
			deviceToken = RalvevexApplication.getUDID();

		DBDataUtil dbDataUtil = null;
		try {
			// Parameter names and values are paired by position in the two lists, so their order
			// must match.
			String returnValueXml = AppService.singleton().getDataService().getWebService()
							.doPost("https://ws.app.example/appWS/cloudDataService.do",
									ServiceSupportUtil.newList("serviceType",
													"serviceMethod", "loginId",
													"loginPwd", "utcTime",
													"uuid", "pushNotiToken"),
									ServiceSupportUtil
											.newList(
													"com.TorteTor.CreditCardMate.ws.service.LoginService",
													"loginForV109", loginId, loginPwdMD5,
													String.valueOf(utcTime), uuid,
													deviceToken));

			// A null or empty response leaves the stored and in-memory users untouched, and the
			// method returns null.
			if (returnValueXml != null && returnValueXml.length() > 0) {

				// get the return LoginUser object
				returnLoginUser = (LoginUser) XmlDeserializer
						.stringToObject(returnValueXml, LoginUser.class);

				// set to local db
				dbDataUtil = AppService.singleton().getDataService()
						.getDbManager().createNewDBDataUtil();

				// update or insert LoginUser
				dbDataUtil.deleteAllData("LoginUser");
				// The table is cleared first, so only this account's row remains after a switch of
				// login id. The parsed user is stored and made current whatever its return code.
				dbDataUtil.insertOrUpdateDataByPK("LoginUser", returnLoginUser);

				// set to currentLoginUser
				LoginService.singleton().setCurrentLoginUser(returnLoginUser);

				// notification
				if (returnLoginUser != null && "0".equals(returnLoginUser.getReturnCode())) {
					// Only a return code of "0" triggers the notification.
					postNotificationOfLoginLogoutFinished();
				}
			}

		} catch (Exception ex) {
			// Network, parsing and database errors are logged and swallowed. The caller then gets
			// null, or the parsed user if the failure came after parsing.
			SSLog.e("LoginService.LoginUser", ex.toString(), ex);
		}
		finally {
			if (dbDataUtil != null)
				dbDataUtil.close();
		}

		return returnLoginUser;
	}
	
	/**
	 * loginByTicket 登录操作。
	 * 
	 * 通过凭证、登录Id和设备的UUID，向服务器端申请登录。服务器端同时验证凭证以及UUID，如果验证
	 * 成功则返回LoginUser对象。否则将返回null。
	 * 
	 * 在成功返回LoginUser对象时，将更新LocalDB的LoginUser表，并且更新
	 * 内存中的当前登录用户对象。
	 * 
	 * @return true 如果成功登录
	 * @return false 如果登录失败
	 */	
	public boolean loginByTicket(String authTicket,String loginId,DBDataUtil dbDataUtil) throws SqliteUtilException, IOException, XmlParseException, InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException {
		
		boolean login_result = false;
		
		String uuid=AppService.singleton().getUUID();
		String deviceToken=AppService.singleton().getDeviceToken();
		if(deviceToken==null) deviceToken = RalvevexApplication.getUDID();
		
		// The ticket goes out in a GET. The server answers with a serialized LoginUser whose
		// return code and expiring time decide the outcome.
		String loginUserByTicketXml = 	AppService.singleton().getDataService().getWebService().doGet("https://ws.app.example/appWS/cloudDataService.do",
				ServiceSupportUtil.newList("serviceType","serviceMethod","loginId","authTicket","uuid","pushNotiToken"),
				ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.LoginService"
						,"loginByTicketForV109"
						,loginId
						, authTicket
						, uuid
						, deviceToken));
		
		
		LoginUser loginUser = (LoginUser)XmlDeserializer.stringToObject(loginUserByTicketXml, LoginUser.class);
		
		long currentTime = System.currentTimeMillis();
		
		// Success needs all three: a parsed user, return code "0", and an expiring time later than
		// now. For example, code "0" with an expiring time one second in the past is treated as a
		// failure.
		if(loginUser!=null && "0".equals(loginUser.getReturnCode()) && loginUser.getExpiringTime()>currentTime){
			/* 存入本机的数据库中。 */
			dbDataUtil.insertOrUpdateDataByPK("LoginUser", loginUser);
			// The in-memory user is replaced only after the row is written, so an insert that
			// throws leaves the previous current user in place.
			this.currentLoginUser=loginUser;
			Log.i("loginByTicket","Login succeeded");
			singleton().postNotificationOfLoginLogoutFinished();
			login_result = true;
		}else{			
			// On failure the existing current user, if any, gets an expiring time 1 ms before now,
			// so every later expiry check reads it as logged out.
			if(this.currentLoginUser!=null){
				this.currentLoginUser.setExpiringTime(System.currentTimeMillis()-1);
				/* 已在内存中标识用户过期，也存入数据库中标识用户过期。 */
				dbDataUtil.insertOrUpdateDataByPK("LoginUser", this.currentLoginUser);
			}
			// The notification is posted on both outcomes, so listeners must re-read the current
			// user to learn which one happened.
			singleton().postNotificationOfLoginLogoutFinished();
			login_result = false;
		}
		return login_result;
	}
	
	/**
	 * loginByTicket 登录操作。(不发送完成通知)
	 * 
	 * 通过凭证、登录Id和设备的UUID，向服务器端申请登录。服务器端同时验证凭证以及UUID，如果验证
	 * 成功则返回LoginUser对象。否则将返回null。
	 * 
	 * 在成功返回LoginUser对象时，将更新LocalDB的LoginUser表，并且更新
	 * 内存中的当前登录用户对象。
	 * 
	 * @return true 如果成功登录
	 * @return false 如果登录失败
	 */	
	public boolean loginByTicketForNoNotification(String authTicket,String loginId,DBDataUtil dbDataUtil) throws SqliteUtilException, IOException, XmlParseException, InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException {
		
		// Same request and the same success and failure rules as loginByTicket with a helper, but
		// no notification is posted on either path.
		boolean login_result = false;
		
		String uuid=AppService.singleton().getUUID();
		String deviceToken=AppService.singleton().getDeviceToken();
		if(deviceToken==null) deviceToken = RalvevexApplication.getUDID();
			
		String loginUserByTicketXml = 	AppService.singleton().getDataService().getWebService().doGet("https://ws.app.example/appWS/cloudDataService.do",
				ServiceSupportUtil.newList("serviceType","serviceMethod","loginId","authTicket","uuid","pushNotiToken"),
				ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.LoginService"
						,"loginByTicketForV109"
						,loginId
						, authTicket
						, uuid
						, deviceToken));
		
		LoginUser loginUser = (LoginUser)XmlDeserializer.stringToObject(loginUserByTicketXml, LoginUser.class);
		
		long currentTime = System.currentTimeMillis();
		
		if(loginUser!=null && "0".equals(loginUser.getReturnCode()) && loginUser.getExpiringTime()>currentTime){
			/* 存入本机的数据库中。 */
			dbDataUtil.insertOrUpdateDataByPK("LoginUser", loginUser);
			this.currentLoginUser=loginUser;
			Log.i("loginByTicket","Login succeeded");
			login_result = true;
		}else{			
			if(this.currentLoginUser!=null){
				this.currentLoginUser.setExpiringTime(System.currentTimeMillis()-1);
				/* 已在内存中标识用户过期，也存入数据库中标识用户过期。 */
				dbDataUtil.insertOrUpdateDataByPK("LoginUser", this.currentLoginUser);
			}
			login_result = false;
		}
		return login_result;
	}
	
	/**
	 * loginByTicket 从本地的LoginUser表中获取上次登录的用户信息，并且向服务器发起
	 * 登录请求。
	 * 
	 * 在成功返回LoginUser对象时，将更新LocalDB的LoginUser表，并且更新
	 * 内存中的当前登录用户对象。
	 * 
	 * @return true 如果成功登录
	 * @return false 如果登录失败
	 */	
	public boolean loginByTicket() throws SqliteUtilException, IOException, XmlParseException, InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException {
		
		DBDataUtil dbDataUtil = null;
		
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();			
			LoginUser dbLoginUser = (LoginUser)dbDataUtil.getSqliteUtil().findData("select * from LoginUser", LoginUser.class);
			

			if(dbLoginUser==null){
				return false;
			}else{				
				// The stored row becomes the current user before the request. A failed ticket
				// login therefore marks this same object expired and writes it back.
				this.currentLoginUser = dbLoginUser;
				Log.d("loginByTicket","currentLoginUser not null");					
				// The return sits inside try, so the helper passed to the ticket login is closed
				// only after that login finishes.
				return loginByTicket(dbLoginUser.getAuthTicket(),dbLoginUser.getLoginId(),dbDataUtil);
			}
		}finally{
			if(dbDataUtil!=null){
				dbDataUtil.close();
			}
		}
	}
	
	/**
	 * loginByTicketForNoNotification 从本地的LoginUser表中获取上次登录的用户信息，并且向服务器发起
	 * 登录请求。(不发送完成通知)
	 * 
	 * 在成功返回LoginUser对象时，将更新LocalDB的LoginUser表，并且更新
	 * 内存中的当前登录用户对象。
	 * 
	 * @return true 如果成功登录
	 * @return false 如果登录失败
	 */	
	public boolean loginByTicketForNoNotification() throws SqliteUtilException, IOException, XmlParseException, InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException {
		
		DBDataUtil dbDataUtil = null;
		
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();			
			LoginUser dbLoginUser = (LoginUser)dbDataUtil.getSqliteUtil().findData("select * from LoginUser", LoginUser.class);
			

			if(dbLoginUser==null){
				return false;
			}else{				
				// As in loginByTicket(), the stored row is made current first, so a failure
				// expires it.
				this.currentLoginUser = dbLoginUser;
				Log.d("loginByTicket","currentLoginUser not null");					
				return loginByTicketForNoNotification(dbLoginUser.getAuthTicket(),dbLoginUser.getLoginId(),dbDataUtil);
			}
		}finally{
			if(dbDataUtil!=null){
				dbDataUtil.close();
			}
		}
	}
	
	
	/** 从手机本地数据库中，获取当前登录用户的信息. **/
	public void searchCurrentLoginUser(){
		
		DBDataUtil dbDataUtil = null;
		
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();			
			LoginUser dbLoginUser = (LoginUser)dbDataUtil.getSqliteUtil().findData("select * from LoginUser", LoginUser.class);
			// An empty table leaves any existing current user in place. Errors are only logged.
			if(dbLoginUser!=null){
				this.currentLoginUser = dbLoginUser;
			}
		}catch(Exception ex){
			SSLog.e("LoginService.searchCurrentLoginUser", ex.toString(), ex);
		}
		finally{
			if(dbDataUtil!=null){
				dbDataUtil.close();
			}
		}
	}
	
	
	/** 显示HTML登录界面 **/
	public void showLoginView(CommonWebViewController viewController){
		// Work is posted to the activity's UI thread, so this method returns before the page
		// shows. Failures inside are logged, not thrown.
		viewController.getActivity().runOnUiThread(new Runnable() {
			public void run() {		
				try{
					// The login page is a new controller named by UserLoginViewService's simple
					// class name. It loads the local userLogin.html with a localized title.
					CommonWebViewController uvc = new CommonWebViewController(UserLoginViewService.class.getSimpleName());
					uvc.setLocalPage("userLogin.html");		
					uvc.setTitle(AppService.singleton().getTextByKey("userLogin.title"));
					viewController.presentPageView(uvc,true);
				}catch(Exception ex){
					SSLog.e("LoginService.showLoginView", ex.toString(), ex);
				}
			}
		});		
	}
	
	/** 退出登录
	 * @throws IOException 
	 * @throws ClientProtocolException **/
	public void logout() throws ClientProtocolException, IOException{
		/* 清除前保留凭证，用于通知服务器退出 */
		String authTicket = currentLoginUser.getAuthTicket();
	    // Ticket and expiry are cleared in memory first, so the user reads as expired even if the
	    // database update below fails.
	    currentLoginUser.setAuthTicket("");
		currentLoginUser.setExpiringTime(0);
		DBDataUtil dbDataUtil = null;
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();			
			dbDataUtil.updateDataByPK("LoginUser", currentLoginUser);
		}catch(Exception ex){
			SSLog.e("UserLoginViewService.getLastLoginUser", ex.toString(), ex);
		}finally{
			if(dbDataUtil!=null){
				dbDataUtil.close();
			}
		}
		/* 退出登录的 通知 */
		singleton().postNotificationOfLoginLogoutFinished();
		
		// The server logout goes last, with the ticket saved before clearing. Its IOException
		// reaches the caller only after local state is cleared and the notification posted.
		AppService.singleton().getDataService().getWebService().doGet("https://ws.app.example/appWS/cloudDataService.do",
				ServiceSupportUtil.newList("serviceType","serviceMethod","authTicket"),
				ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.LoginService","logout",authTicket));
	}
	
	/* 通过UserId 获取UserInfo对象。
	 * 
	 * return 存在则返回 UserInfo对象 
	 *        不存在则返回null 
	 *        */
	public UserInfo findUserInfoByUserId(String userId) throws SqliteUtilException{
		
		DBDataUtil dbDataUtil = null;
		
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();			
			/* 转义单引号，防止SQL注入 */
			String stat = "select * from UserInfo where userId = '" + String.valueOf(userId).replace("'", "''") + "'";
			UserInfo data = (UserInfo)dbDataUtil.getSqliteUtil().findData(stat, UserInfo.class);
			
			return data;
		}finally{
			if(dbDataUtil!=null){
				dbDataUtil.close();
			}
		}

	}
	
	/** 当前用户的LoginId **/
	public String getCurrentLoginId(){
		// Returns null both when no user is set and when the user has expired.
		if(isCurrentLoginUserNotExpired()){
			return currentLoginUser.getLoginId();
		}else{
			return null;
		}
	}
	
	/** 向本程序的业务层发送通知(登录及退出的完毕通知) **/
	public void postNotificationOfLoginLogoutFinished(){
		// The notification carries a null payload. The login state itself lives only in this
		// service and the LoginUser table.
		AppService.singleton().getDataService().postNotification("LOGIN_SERVICE_NOTIFICATION_LOGIN_LOGOUT_FINISHED",null);
	}
	
	
}
