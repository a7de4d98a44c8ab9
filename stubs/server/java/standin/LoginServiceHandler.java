/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType LoginService.
 * Users are keyed on the part of loginId before '@' (login and registration use other domains); the
 * password is kept and compared exactly as the pages send it (js/pwd.js: the MD5 hex). A ticket is valid
 * for the device (uuid) it was issued to until ServerState.ticketLifeMillis has passed; a ticket login
 * renews it.
 * Codes: LoginUser.returnCode "0" ok, "-1" wrong id or password / invalid or expired ticket / id already
 * registered; validLoginId "0" free, "-1" already used; logout "0" (ticket dropped) or "-1".
 */
package standin;

import com.tortetor.card360.data.DB.LoginUser;
import com.tortetor.card360.data.DB.User;
import com.tortetor.card360.data.DB.UserBillImpInfo;
import com.tortetor.card360.data.DB.UserInfo;

public class LoginServiceHandler {
	
	private final ServerState state;
	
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
		return ticket == null ? "" : Xml.bean(null, state.userInfo(ticket.userId));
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
