/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType UserBillService.
 * An invalid or expired ticket answers "", which the client takes as failure.
 */
package standin;

import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.BillDetail;
import com.tortetor.card360.data.DB.BillDetailTag;
import com.tortetor.card360.data.DB.UserBillImpInfo;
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
			if (info.getUserId().equals(ticket.userId)) {
				UserMailData mail = new UserMailData();
				mail.setUserMail(info.getUserMail());
				mails.add(mail);
			}
		}
		return Xml.list("Result", mails);
	}
	
	/** The user's bills that are not in billIdArray (the client's), with their details and tags, as one bundle. */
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
}
