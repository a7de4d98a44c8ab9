/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType UserBillService.
 * An invalid or expired ticket answers "", which the client takes as failure.
 * Mailbox codes: "0" done, "-1" no such mailbox; checkBillImpUserMailExist answers how many other users
 * import from that address ("0": it is free).
 */
package standin;

import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.BillDetail;
import com.tortetor.card360.data.DB.BillDetailTag;
import com.tortetor.card360.data.DB.Pop3ConfigSetting;
import com.tortetor.card360.data.DB.UserBillImpInfo;
import com.tortetor.card360.data.View.OptionData;
import com.tortetor.card360.data.View.UserMailData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserBillServiceHandler {
	
	private final ServerState state;
	
	public UserBillServiceHandler(ServerState state) {
		this.state = state;
	}
	
	/** The user's bill-import mailboxes, as a list of UserMailData. */
	public String getBillImpUserMail(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		List<UserMailData> mails = new ArrayList<UserMailData>();
		for (UserBillImpInfo info : state.userMails) {
			if (info.getUserId().equals(ticket.userId) && info.getUserMail().length() > 0) {
				UserMailData mail = new UserMailData();
				mail.setUserMail(info.getUserMail());
				mails.add(mail);
			}
		}
		return Xml.list("Result", mails);
	}
	
	/** The user's bills that are not in billIdArray (the client's), with their details and tags, as one bundle; "" when there is none. */
	public String downloadUserBill(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		Set<String> clientBillIds = new HashSet<String>(Arrays.asList(String.valueOf(request.get("billIdArray")).split(",")));
		List<Bill> bills = new ArrayList<Bill>();
		Set<String> billIds = new HashSet<String>();
		for (Bill bill : state.bills) {
			if (bill.getUserId().equals(ticket.userId) && !clientBillIds.contains(bill.getBillId())) {
				bills.add(bill);
				billIds.add(bill.getBillId());
			}
		}
		if (bills.isEmpty()) {
			return "";
		}
		List<BillDetail> details = new ArrayList<BillDetail>();
		Set<String> detailIds = new HashSet<String>();
		for (BillDetail detail : state.billDetails) {
			if (billIds.contains(detail.getBillId())) {
				details.add(detail);
				detailIds.add(detail.getBillDetailId());
			}
		}
		List<BillDetailTag> tags = new ArrayList<BillDetailTag>();
		for (BillDetailTag tag : state.billDetailTags) {
			if (detailIds.contains(tag.getBillDetailId()) && tag.getUserId().equals(ticket.userId)) {
				tags.add(tag);
			}
		}
		return "<UserBillBundle>" + Xml.list("billList", bills) + Xml.list("billDetailList", details)
				+ Xml.list("billDetailTagList", tags) + "</UserBillBundle>";
	}
	
	/** Deletes the user's bill with its details and tags: "0", or "-1" when the user has no such bill. */
	public String deleteUserBill(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		String billId = String.valueOf(request.get("billId"));
		if (!state.bills.removeIf(bill -> bill.getBillId().equals(billId) && bill.getUserId().equals(ticket.userId))) {
			return "-1";
		}
		Set<String> detailIds = new HashSet<String>();
		for (BillDetail detail : state.billDetails) {
			if (detail.getBillId().equals(billId)) {
				detailIds.add(detail.getBillDetailId());
			}
		}
		state.billDetails.removeIf(detail -> detail.getBillId().equals(billId));
		state.billDetailTags.removeIf(tag -> detailIds.contains(tag.getBillDetailId()));
		return "0";
	}
	
	public String deleteUserBillImpUserMail(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		return state.userMails.remove(state.userMail(ticket.userId, request.get("userMail"))) ? "0" : "-1";
	}
	
	public String updateUserBillImpMethodToUserMailMode(ServiceRequest request) {
		return saveUserMail(request);
	}
	
	/** Saves the mailbox; a POP3 server the client found for a domain the server had no setting for is kept for all. */
	public String updateUserBillImpForV201(ServiceRequest request) {
		String popHost = request.get("popHost");
		String mail = String.valueOf(request.get("userMail"));
		String domain = mail.substring(mail.indexOf('@') + 1);
		if (state.validTicket(request.get("authTicket")) != null && popHost != null && popHost.length() > 0
				&& pop3ConfigSetting(domain) == null) {
			Pop3ConfigSetting setting = new Pop3ConfigSetting();
			setting.setDomain(domain);
			setting.setPopHost(popHost);
			setting.setPort(Integer.parseInt(request.get("port")));
			setting.setUseSSL(Integer.parseInt(request.get("useSSL")));
			setting.setUpdateTime(System.currentTimeMillis());
			state.pop3ConfigSettings.add(setting);
		}
		return saveUserMail(request);
	}
	
	public String checkBillImpUserMailExist(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		int count = 0;
		for (UserBillImpInfo info : state.userMails) {
			if (!info.getUserId().equals(ticket.userId) && info.getUserMail().equalsIgnoreCase(String.valueOf(request.get("userMail")))) {
				count++;
			}
		}
		return String.valueOf(count);
	}
	
	public String findPop3ConfigSetting(ServiceRequest request) {
		return Xml.list("Result", state.pop3ConfigSettings);
	}
	
	/** The address of the user's first bill-import mailbox, plain; "" when there is none. */
	public String getFirstBillImpUserMail(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		for (UserBillImpInfo info : state.userMails) {
			if (ticket != null && info.getUserId().equals(ticket.userId) && info.getUserMail().length() > 0) {
				return info.getUserMail();
			}
		}
		return "";
	}
	
	/** The user's bill-import mailboxes as options (value and name the address). */
	public String getMailOptionList(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		List<OptionData> options = new ArrayList<OptionData>();
		for (UserBillImpInfo info : state.userMails) {
			if (info.getUserId().equals(ticket.userId) && info.getUserMail().length() > 0) {
				OptionData option = new OptionData();
				option.setValue(info.getUserMail());
				option.setName(info.getUserMail());
				options.add(option);
			}
		}
		return Xml.list("Result", options);
	}
	
	private String saveUserMail(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		UserBillImpInfo info = state.userMail(ticket.userId, request.get("userMail"));
		if (info == null) {
			info = new UserBillImpInfo();
			info.setUserId(ticket.userId);
			info.setUserMail(request.get("userMail"));
			state.userMails.add(info);
		}
		info.setBillImpMethod(1);
		info.setUserMailPwd(request.get("userMailPwd"));
		info.setUpdateTime(System.currentTimeMillis());
		return "0";
	}
	
	private Pop3ConfigSetting pop3ConfigSetting(String domain) {
		for (Pop3ConfigSetting setting : state.pop3ConfigSettings) {
			if (setting.getDomain().equalsIgnoreCase(domain)) {
				return setting;
			}
		}
		return null;
	}
}
