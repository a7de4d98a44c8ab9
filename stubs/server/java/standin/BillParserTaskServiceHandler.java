/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType BillParserTaskService, the
 * bill import by mail. Reading a bank statement out of a mail is the real server's work and no package does
 * it, so upload reads the bills from the uploaded mails in one plain format of this stand-in's own: the
 * mail's text body holds "name: value" lines, each name a Bill property (bankType, billMonth,
 * mainCardPartialNum, userName, billDate, paymentDueDate, creditLimit, rmbBalanceBF, ...), and one line
 * "detail: transDate|postDate|description|amount" per transaction (a payment has a negative amount).
 * The bill's RMB charges, payments, new balance and minimum payment are computed from its transactions;
 * other lines are passed over, and a mail without a billMonth line holds no bill. A task (insertBillParserTask) follows the uploads of its
 * mailbox: status 10 until one arrives, then 99 with the bills read, or 70 when the mails held none.
 */
package standin;

import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.BillDetail;
import com.tortetor.card360.data.DB.BillParserTask;
import com.tortetor.card360.data.DB.UserBillImpInfo;

import org.apache.james.mime4j.descriptor.BodyDescriptor;
import org.apache.james.mime4j.parser.AbstractContentHandler;
import org.apache.james.mime4j.parser.MimeStreamParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BillParserTaskServiceHandler {
	
	private final ServerState state;
	
	public BillParserTaskServiceHandler(ServerState state) {
		this.state = state;
	}
	
	public String insertBillParserTask(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		BillParserTask task = findTask(request.get("taskId"), request.get("userMail"));
		if (task == null) {
			task = new BillParserTask();
			task.setTaskId(request.get("taskId"));
			task.setUserId(ticket.userId);
			task.setUserMail(request.get("userMail"));
			state.billParserTasks.add(task);
		}
		task.setStatus(10);
		task.setUpdateTime(System.currentTimeMillis());
		return Xml.bean(null, task);
	}
	
	public String getBillParserTask(ServiceRequest request) {
		BillParserTask task = findTask(request.get("taskId"), request.get("userMail"));
		if (state.validTicket(request.get("authTicket")) == null || task == null) {
			return "";
		}
		return Xml.bean(null, task);
	}
	
	public String getUserMailPwd(ServiceRequest request) {
		UserBillImpInfo mail = userMail(request);
		return mail == null ? "" : mail.getUserMailPwd();
	}
	
	public String getUserMailLastSentTime(ServiceRequest request) {
		UserBillImpInfo mail = userMail(request);
		return String.valueOf(mail == null ? 0 : mail.getUserMailLastSentTime());
	}
	
	/** Reads the bills out of the zipped mails (billFile), keeps them for the user and answers the bundle. */
	public String upload(ServiceRequest request) throws Exception {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		byte[] zip = request.file("billFile");
		if (ticket == null || zip == null) {
			return "";
		}
		List<Bill> bills = new ArrayList<Bill>();
		List<BillDetail> details = new ArrayList<BillDetail>();
		int mailCount = 0;
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (!entry.isDirectory()) {
					mailCount++;
					readBill(mailText(in.readAllBytes()), ticket.userId, bills, details);
				}
			}
		}
		state.bills.addAll(bills);
		state.billDetails.addAll(details);
		UserBillImpInfo mail = userMail(request);
		if (mail != null) {
			mail.setUserMailLastSentTime(Math.max(mail.getUserMailLastSentTime(), Long.parseLong(request.get("sentDateTime"))));
		}
		for (BillParserTask task : state.billParserTasks) {
			if (task.getUserId().equals(ticket.userId) && task.getUserMail().equals(request.get("userMail"))) {
				task.setStatus(bills.isEmpty() ? 70 : 99);
				task.setBillCnt(mailCount);
				task.setBillParserSucceedCnt(bills.size());
				task.setUpdateTime(System.currentTimeMillis());
			}
		}
		return "<UserBillBundle>" + Xml.list("billList", bills) + Xml.list("billDetailList", details)
				+ Xml.list("billDetailTagList", new ArrayList<Object>()) + "</UserBillBundle>";
	}
	
	/** The text body of a mail (its first text part, transfer decoding undone). */
	private static String mailText(byte[] mail) throws Exception {
		final StringBuilder text = new StringBuilder();
		MimeStreamParser parser = new MimeStreamParser();
		parser.setContentDecoding(true);
		parser.setContentHandler(new AbstractContentHandler() {
			@Override
			public void body(BodyDescriptor descriptor, InputStream body) throws IOException {
				if (text.length() == 0 && "text".equals(descriptor.getMediaType())) {
					String charset = descriptor.getCharset();
					text.append(new String(body.readAllBytes(), Charset.isSupported(charset) ? charset : "UTF-8"));
				}
			}
		});
		parser.parse(new ByteArrayInputStream(mail));
		return text.toString();
	}
	
	/** One bill from the mail's lines, its sums computed from its transactions; none without a billMonth. */
	private void readBill(String text, String userId, List<Bill> bills, List<BillDetail> details) {
		Bill bill = new Bill();
		List<BillDetail> rows = new ArrayList<BillDetail>();
		double charges = 0;
		double payments = 0;
		for (String line : text.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String name = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			try {
				if (name.equals("detail")) {
					String[] cells = value.split("\\|", -1);
					BillDetail detail = new BillDetail();
					detail.setTransDate(cells[0].trim());
					detail.setPostDate(cells[1].trim());
					detail.setDescription(cells[2].trim());
					detail.setAmount(Double.parseDouble(cells[3].trim()));
					rows.add(detail);
				} else {
					ServerState.setProperty(bill, name, value);
				}
			} catch (RuntimeException | ReflectiveOperationException ex) {
				// not a line of the format: other text of the mail
			}
		}
		for (BillDetail detail : rows) {
			if (detail.getAmount() < 0) {
				payments -= detail.getAmount();
			} else {
				charges += detail.getAmount();
			}
		}
		if (bill.getBillMonth().length() == 0) {
			return;
		}
		bill.setBillId(state.newId());
		bill.setUserId(userId);
		bill.setRmbNewCharges(charges);
		bill.setRmbPayment(payments);
		bill.setRmbNewBalance(bill.getRmbBalanceBF() + charges - payments);
		bill.setRmbMinPayment(Math.round(bill.getRmbNewBalance() * 10) / 100.0);
		bill.setCreateTime(System.currentTimeMillis());
		for (int i = 0; i < rows.size(); i++) {
			BillDetail detail = rows.get(i);
			detail.setBillDetailId(state.newId());
			detail.setBillId(bill.getBillId());
			detail.setUserId(userId);
			detail.setBankType(bill.getBankType());
			detail.setBillMonth(bill.getBillMonth());
			detail.setRowNum(i + 1);
			detail.setCardPartialNum(bill.getMainCardPartialNum());
			detail.setCreateTime(bill.getCreateTime());
		}
		bills.add(bill);
		details.addAll(rows);
	}
	
	private BillParserTask findTask(String taskId, String userMail) {
		for (BillParserTask task : state.billParserTasks) {
			if (task.getTaskId().equals(taskId) && task.getUserMail().equals(userMail)) {
				return task;
			}
		}
		return null;
	}
	
	/** The logged-in user's mailbox named by userMail, or null. */
	private UserBillImpInfo userMail(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		return ticket == null ? null : state.userMail(ticket.userId, request.get("userMail"));
	}
}
