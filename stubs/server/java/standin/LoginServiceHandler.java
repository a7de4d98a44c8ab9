/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType LoginService.
 * Users are keyed on the part of loginId before '@' (login and registration use other domains); the
 * password is kept and compared exactly as the pages send it (js/pwd.js: the MD5 hex). A ticket is valid
 * for the device (uuid) it was issued to until ServerState.ticketLifeMillis has passed; a ticket login
 * renews it.
 * Codes: LoginUser.returnCode "0" ok, "-1" wrong id or password / invalid or expired ticket / id already
 * registered; validLoginId "0" free, "-1" already used; logout "0" (ticket dropped) or "-1"; the profile,
 * password and phone methods "0" done, "-1" refused. An SMS code is kept in ServerState.smsCodes by phone
 * number and used up when it is submitted.
 */
package standin;

import com.tortetor.card360.data.DB.LoginUser;
import com.tortetor.card360.data.DB.User;
import com.tortetor.card360.data.DB.UserBillImpInfo;
import com.tortetor.card360.data.DB.UserInfo;

import java.util.Random;

public class LoginServiceHandler {
	
	private final ServerState state;
	private final Random random = new Random();
	
	public LoginServiceHandler(ServerState state) {
		this.state = state;
	}
	
	public String loginForV109(ServiceRequest request) {
		User user = state.findUserByLoginId(request.get("loginId"));
		if (user == null || !user.getLoginPwd().equals(request.get("loginPwd"))) {
			return loginUser("-1", request.get("loginId"), null);
		}
		return loginUser("0", request.get("loginId"), state.newTicket(user, request));
	}
	
	public String loginByTicketForV109(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null || !ticket.uuid.equals(request.get("uuid"))
				|| !ServerState.idPart(ticket.loginId).equalsIgnoreCase(ServerState.idPart(request.get("loginId")))) {
			return loginUser("-1", request.get("loginId"), null);
		}
		ticket.expiringTime = System.currentTimeMillis() + state.ticketLifeMillis;
		state.device(ticket.uuid).setPushNotiToken(String.valueOf(request.get("pushNotiToken")));
		return loginUser("0", request.get("loginId"), ticket);
	}
	
	public String logout(ServiceRequest request) {
		return state.tickets.remove(String.valueOf(request.get("authTicket"))) == null ? "-1" : "0";
	}
	
	/** Registers a new user, logged in on the device at once. */
	public String registerUserForV109(ServiceRequest request) {
		String loginId = request.get("loginId");
		if (ServerState.idPart(loginId).length() == 0 || state.findUserByLoginId(loginId) != null) {
			return loginUser("-1", loginId, null);
		}
		long now = System.currentTimeMillis();
		User user = new User();
		user.setUserId(state.newId());
		user.setLoginId(loginId);
		user.setLoginPwd(String.valueOf(request.get("loginPwd")));
		user.setCreateTime(now);
		user.setUpdateTime(now);
		state.users.add(user);
		UserInfo info = state.userInfo(user.getUserId());
		info.setUserName(ServerState.idPart(loginId));
		info.setCityCd(String.valueOf(request.get("cityCd")));
		info.setCityName(String.valueOf(request.get("cityName")));
		return loginUser("0", loginId, state.newTicket(user, request));
	}
	
	public String validLoginId(ServiceRequest request) {
		return state.findUserByLoginId(request.get("loginId")) == null ? "0" : "-1";
	}
	
	/** The ticket's user's UserInfo, or "" for a ticket that is not valid. */
	public String getUserInfoData(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		String xml = Xml.bean(null, state.userInfo(ticket.userId));
		String birthday = state.birthdays.get(ticket.userId);
		return birthday == null ? xml : xml.replace("</UserInfo>",
				"<birthday>" + birthday.replace("&", "&amp;").replace("<", "&lt;") + "</birthday></UserInfo>");
	}
	
	/**
	 * The user centre's summary of the ticket's user: <UserCenterData> with UserUsageInfo's properties (points
	 * and grade) and, once one was uploaded, portraitId; "" for a bad ticket.
	 */
	public String getUserCenterData(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		String xml = Xml.bean("UserCenterData", state.usage(ticket.userId));
		String portraitId = state.portraits.get(ticket.userId);
		return portraitId == null ? xml : xml.replace("</UserCenterData>", "<portraitId>" + portraitId + "</portraitId></UserCenterData>");
	}
	
	/** Stores the ticket's user's profile: "0", or "-1" for a ticket that is not valid. */
	public String updateUserInfo(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "-1";
		}
		UserInfo info = state.userInfo(ticket.userId);
		String gender = String.valueOf(request.get("gender"));
		info.setGender(gender.matches("\\d+") ? Integer.parseInt(gender) : 0);
		info.setUserName(String.valueOf(request.get("userName")));
		info.setCityCd(String.valueOf(request.get("cityCd")));
		info.setCityName(String.valueOf(request.get("cityName")));
		info.setAddress(String.valueOf(request.get("address")));
		info.setEmail(String.valueOf(request.get("email")));
		info.setUpdateTime(System.currentTimeMillis());
		state.birthdays.put(ticket.userId, String.valueOf(request.get("birthday")));
		return "0";
	}
	
	/** Binds a Weibo account to the ticket's user: "0", or "-1" for a ticket that is not valid. */
	public String submitWeiboInfo(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "-1";
		}
		UserInfo info = state.userInfo(ticket.userId);
		info.setWeiboAccount(String.valueOf(request.get("weiboAccount")));
		info.setUpdateTime(System.currentTimeMillis());
		return "0";
	}
	
	/** Changes the ticket's user's password: "0", or "-1" for a wrong original password or a ticket that is not valid. */
	public String modifyPwd(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		User user = ticket == null ? null : state.findUserByLoginId(ticket.loginId);
		if (user == null || !user.getLoginPwd().equals(request.get("originalPwd"))) {
			return "-1";
		}
		return setPwd(user, request.get("loginPwd"));
	}
	
	/** Sends a code to the user's bound phone: "0", or "-1" when the id and phone number do not belong together. */
	public String getForgetIndentifyCode(ServiceRequest request) {
		User user = state.findUserByLoginId(request.get("loginId"));
		String phone = request.get("phoneCode");
		if (user == null || phone == null || !phone.equals(boundPhone(user.getUserId()))) {
			return "-1";
		}
		return sendCode(phone);
	}
	
	/** Sets a new password with the code sent to the user's bound phone: "0", or "-1". */
	public String forgetPwd(ServiceRequest request) {
		User user = state.findUserByLoginId(request.get("loginId"));
		String phone = request.get("phoneCode");
		if (user == null || phone == null || !phone.equals(boundPhone(user.getUserId()))
				|| !takeCode(phone, request.get("indentifyCode"))) {
			return "-1";
		}
		return setPwd(user, request.get("loginPwd"));
	}
	
	/** Sends a code to a phone number the ticket's user wants to bind: "0", or "-1". */
	public String getNewIndentifyCode(ServiceRequest request) {
		String phone = String.valueOf(request.get("phoneCode"));
		if (state.validTicket(request.get("authTicket")) == null || !phone.matches("\\d{5,}")) {
			return "-1";
		}
		return sendCode(phone);
	}
	
	/** Binds the phone number with the code sent to it and the user's password: "0", or "-1". */
	public String submitIndentifyCode(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		User user = ticket == null ? null : state.findUserByLoginId(ticket.loginId);
		String phone = request.get("newPhoneCode");
		if (user == null || !user.getLoginPwd().equals(request.get("loginPwd"))
				|| !takeCode(phone, request.get("newIndentifyCode"))) {
			return "-1";
		}
		UserBillImpInfo bound = null;
		for (UserBillImpInfo info : state.userMails) {
			if (info.getUserId().equals(user.getUserId())) {
				bound = info;
				info.setPhoneNum(phone);
				info.setPhoneNumValidFlg(1);
			}
		}
		if (bound == null) {
			bound = new UserBillImpInfo();
			bound.setUserId(user.getUserId());
			bound.setPhoneNum(phone);
			bound.setPhoneNumValidFlg(1);
			bound.setUpdateTime(System.currentTimeMillis());
			state.userMails.add(bound);
		}
		return "0";
	}
	
	/** The user's bound phone number, or null. */
	private String boundPhone(String userId) {
		for (UserBillImpInfo info : state.userMails) {
			if (info.getUserId().equals(userId) && info.getPhoneNum().length() > 0) {
				return info.getPhoneNum();
			}
		}
		return null;
	}
	
	/** Keeps a new six-digit code for the phone, as if sent by SMS. */
	private String sendCode(String phone) {
		state.smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
		return "0";
	}
	
	/** Whether the code is the one sent to the phone; a right code is used up. */
	private boolean takeCode(String phone, String code) {
		if (phone == null || code == null || !code.equals(state.smsCodes.get(phone))) {
			return false;
		}
		state.smsCodes.remove(phone);
		return true;
	}
	
	private String setPwd(User user, String loginPwd) {
		if (loginPwd == null || loginPwd.length() == 0) {
			return "-1";
		}
		user.setLoginPwd(loginPwd);
		user.setUpdateTime(System.currentTimeMillis());
		return "0";
	}
	
	/** The ticket's user's bill-import info that holds the bound phone (phoneNum "" when none), or "" for a ticket that is not valid. */
	public String getUserPhoneCode(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		UserBillImpInfo phone = new UserBillImpInfo();
		phone.setUserId(ticket.userId);
		for (UserBillImpInfo info : state.userMails) {
			if (info.getUserId().equals(ticket.userId) && info.getPhoneNum().length() > 0) {
				phone.setPhoneNum(info.getPhoneNum());
				phone.setPhoneNumValidFlg(info.getPhoneNumValidFlg());
			}
		}
		return Xml.bean(null, phone);
	}
	
	private String loginUser(String returnCode, String loginId, ServerState.Ticket ticket) {
		LoginUser loginUser = new LoginUser();
		loginUser.setReturnCode(returnCode);
		loginUser.setLoginId(String.valueOf(loginId));
		if (ticket != null) {
			loginUser.setUserId(ticket.userId);
			loginUser.setAuthTicket(ticket.authTicket);
			loginUser.setExpiringTime(ticket.expiringTime);
		}
		return Xml.bean(null, loginUser);
	}
}
