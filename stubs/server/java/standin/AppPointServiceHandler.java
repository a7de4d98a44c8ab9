/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType AppPointService.
 * The users' point usage is seeded from data/UserUsageInfo.tsv (ServerState.usages); the points that
 * the daily tasks award (check-in, a completed Weibo share) from data/AppPointTaskSetting.tsv; what points
 * buy (shop coupons, real gifts, due-date reminder SMS) and the fee of a gift to a friend from
 * data/AppPointConsumeSetting.tsv. What users got and spent is kept in ServerState.taskHistories and
 * ServerState.consumeHistories, from which a user's history is computed.
 * Codes of the exchanges and gifts: "0,<points left>[,<number of the exchange>]" done; "-1" a bad ticket,
 * or a loginId and loginPwd (the MD5 hex the pages send) that are not the ticket's user's; "-2" too few
 * points; "-3" no such item, friend or amount. Nothing changes unless the answer is "0,…".
 */
package standin;

import com.tortetor.card360.data.DB.AppPointConsumeHistory;
import com.tortetor.card360.data.DB.AppPointConsumeSetting;
import com.tortetor.card360.data.DB.AppPointTaskHistory;
import com.tortetor.card360.data.DB.AppPointTaskSetting;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.PayWarnSmsTask;
import com.tortetor.card360.data.DB.User;
import com.tortetor.card360.data.DB.UserUsageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

public class AppPointServiceHandler {
	
	private final ServerState state;
	private final List<AppPointTaskSetting> taskSettings;
	private final List<AppPointConsumeSetting> consumeSettings;
	
	public AppPointServiceHandler(ServerState state) throws IOException {
		this.state = state;
		taskSettings = state.load(AppPointTaskSetting.class);
		consumeSettings = state.load(AppPointConsumeSetting.class);
	}
	
	/** The point usage and grade of the ticket's user (grade 0 for a user without points), or "" for a bad ticket. */
	public String searchUserUsageInfo(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		return Xml.bean(null, state.usage(ticket.userId));
	}
	
	/**
	 * The user's check-ins this month: whether today's is done (todayFlg), the points one brings,
	 * the days of the month checked in and the points the user has; "" for a bad ticket.
	 */
	public String searchUserCheckInData(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		Calendar today = Calendar.getInstance();
		StringBuilder days = new StringBuilder();
		for (AppPointTaskHistory history : state.taskHistories) {
			if (history.getUserId().equals(ticket.userId) && history.getTaskType().equals("checkIn")
					&& history.getUpdateYear() == today.get(Calendar.YEAR) && history.getUpdateMon() == today.get(Calendar.MONTH) + 1) {
				days.append(days.length() == 0 ? "" : ",").append(history.getUpdateDay());
			}
		}
		return "<CheckInData><todayFlg>" + todayCount(ticket.userId, "checkIn") + "</todayFlg><checkInPoint>"
				+ (long) setting("checkIn").getGetPoint() + "</checkInPoint><checkInDays>" + days + "</checkInDays><appPointCurrentAmount>"
				+ (long) state.usage(ticket.userId).getAppPointCurrentAmount() + "</appPointCurrentAmount></CheckInData>";
	}
	
	/** Today's check-in: "0,<points awarded>", "-2" when the user has checked in today, "-1" for a bad ticket. */
	public String checkIn(ServiceRequest request) {
		return award(request.get("authTicket"), "checkIn");
	}
	
	/** The points of a completed Weibo share, as many times a day as the task allows; answered as checkIn. */
	public String doWeiboTask(ServiceRequest request) {
		return award(request.get("authTicket"), "weiboTask");
	}
	
	private String award(String authTicket, String taskType) {
		ServerState.Ticket ticket = state.validTicket(authTicket);
		if (ticket == null) {
			return "-1";
		}
		AppPointTaskSetting setting = setting(taskType);
		if (todayCount(ticket.userId, taskType) >= setting.getActionCount()) {
			return "-2";
		}
		Calendar today = Calendar.getInstance();
		AppPointTaskHistory history = new AppPointTaskHistory();
		history.setTaskHistId(state.newId());
		history.setUserId(ticket.userId);
		history.setTaskType(taskType);
		history.setAction(setting.getAction());
		history.setGetPoint(setting.getGetPoint());
		history.setUpdateYear(today.get(Calendar.YEAR));
		history.setUpdateMon(today.get(Calendar.MONTH) + 1);
		history.setUpdateDay(today.get(Calendar.DAY_OF_MONTH));
		history.setUpdateTime(System.currentTimeMillis());
		state.taskHistories.add(history);
		UserUsageInfo usage = state.usage(ticket.userId);
		usage.setAppPointCurrentAmount(usage.getAppPointCurrentAmount() + setting.getGetPoint());
		usage.setAppPointAccumAmount(usage.getAppPointAccumAmount() + setting.getGetPoint());
		usage.setUpdateTime(history.getUpdateTime());
		return "0," + (long) setting.getGetPoint();
	}
	
	/**
	 * What the ticket's user got and spent in the last searchTimeType months (const.appPointSearchTimeValues),
	 * newest first: <AppPointSearchResult> with the sums (gotAmount, usedAmount) and a <row> each (updateTime,
	 * desc, point: more than 0 got, less than 0 spent); "" for a bad ticket.
	 */
	public String searchAppPointSearchResultData(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		Calendar since = Calendar.getInstance();
		since.add(Calendar.MONTH, -Integer.parseInt(request.get("searchTimeType")));
		List<Object[]> rows = new ArrayList<Object[]>();
		for (AppPointTaskHistory got : state.taskHistories) {
			if (got.getUserId().equals(ticket.userId) && got.getUpdateTime() >= since.getTimeInMillis()) {
				String desc = got.getTaskType().equals("giveFriend") ? got.getAction() : setting(got.getTaskType()).getDesc();
				rows.add(new Object[] { got.getUpdateTime(), desc, (long) got.getGetPoint() });
			}
		}
		for (AppPointConsumeHistory spent : state.consumeHistories) {
			if (spent.getUserId().equals(ticket.userId) && spent.getUpdateTime() >= since.getTimeInMillis()) {
				AppPointConsumeSetting item = consumeSetting(spent.getConsumeType(), String.valueOf(spent.getConsumeRowNum()));
				rows.add(new Object[] { spent.getUpdateTime(), item == null ? spent.getConsumeType() : item.getDesc(), -(long) spent.getPointAmount() });
			}
		}
		rows.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
		long got = 0;
		long used = 0;
		StringBuilder xml = new StringBuilder();
		for (Object[] row : rows) {
			got += Math.max((Long) row[2], 0);
			used -= Math.min((Long) row[2], 0);
			xml.append("<row><updateTime>").append(row[0]).append("</updateTime><desc>").append(row[1]).append("</desc><point>")
					.append(row[2]).append("</point></row>");
		}
		return "<AppPointSearchResult><gotAmount>" + got + "</gotAmount><usedAmount>" + used + "</usedAmount>" + xml + "</AppPointSearchResult>";
	}
	
	/** What points buy, of one consumeType ("" all kinds), the items from beginIndex on: <List> of <AppPointConsumeSetting>. */
	public String searchExchangeAppPointConsumeInfo(ServiceRequest request) {
		List<AppPointConsumeSetting> items = consumeSettings(request.get("consumeType"));
		int begin = Math.min(Integer.parseInt(request.get("beginIndex")), items.size());
		return Xml.list("List", items.subList(begin, Math.min(begin + Integer.parseInt(request.get("pageSize")), items.size())));
	}
	
	/** One item (<ExchangeDetail>: its <AppPointConsumeSetting> and the points the user has), or "" when there is no such item. */
	public String searchAppPointExchangeDetailData(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		AppPointConsumeSetting item = consumeSetting(request.get("consumeType"), request.get("consumeRowNum"));
		if (item == null) {
			return "";
		}
		return "<ExchangeDetail>" + Xml.bean(null, item) + "<appPointCurrentAmount>"
				+ (ticket == null ? 0 : (long) state.usage(ticket.userId).getAppPointCurrentAmount()) + "</appPointCurrentAmount></ExchangeDetail>";
	}
	
	/** The settings of one consumeType (the gift fee: transfFee) as a <List> of <AppPointConsumeSetting>. */
	public String searchAppPointConsumeInfo(ServiceRequest request) {
		return Xml.list("List", consumeSettings(request.get("consumeType")));
	}
	
	/** The banks whose due-date reminder SMS the ticket's user has bought: a <List> of <PayWarnSmsTask>; "" for a bad ticket. */
	public String searchPayWarnSmsData(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		List<PayWarnSmsTask> tasks = new ArrayList<PayWarnSmsTask>();
		for (PayWarnSmsTask task : state.payWarnSmsTasks) {
			if (task.getUserId().equals(ticket.userId)) {
				tasks.add(task);
			}
		}
		return Xml.list("List", tasks);
	}
	
	/** A shop coupon; its number is the coupon's code. */
	public String exchangeShopGoods(ServiceRequest request) {
		return exchange(request, "shopGoods", paid -> { });
	}
	
	/** A real gift, sent to userName, phoneNum and address (ServerState.deliveries). */
	public String exchangeRealGoods(ServiceRequest request) {
		return exchange(request, "realGoods", paid -> state.deliveries.put(paid.getConsumeHistId(),
				request.get("userName") + "\n" + request.get("phoneNum") + "\n" + request.get("address")));
	}
	
	/**
	 * The due-date reminder SMS of each bank of bankTypeArray (a comma list of const.bankTypeValues), in place
	 * of one the user had: sent on the due date of the user's latest bill of that bank, to its name and card.
	 */
	public String exchangePayWarnSms(ServiceRequest request) {
		return exchange(request, "payWarnSms", paid -> {
			for (String bank : request.get("bankTypeArray").split(",")) {
				PayWarnSmsTask task = new PayWarnSmsTask();
				task.setSmsTaskId(state.newId());
				task.setUserId(paid.getUserId());
				task.setBankType(Integer.parseInt(bank.trim()));
				Bill latest = null;
				for (Bill bill : state.bills) {
					if (bill.getUserId().equals(task.getUserId()) && bill.getBankType() == task.getBankType()
							&& (latest == null || bill.getBillMonth().compareTo(latest.getBillMonth()) > 0)) {
						latest = bill;
					}
				}
				if (latest != null) {
					task.setSendDate(latest.getPaymentDueDate());
					task.setUserName(latest.getUserName());
					task.setMainCardPartialNum(latest.getMainCardPartialNum());
				}
				task.setUpdateTime(paid.getUpdateTime());
				state.payWarnSmsTasks.removeIf(had -> had.getUserId().equals(task.getUserId()) && had.getBankType() == task.getBankType());
				state.payWarnSmsTasks.add(task);
			}
		});
	}
	
	/**
	 * Pays unitAmount of the item consumeType/consumeRowNum from the points of the ticket's user, whose loginId
	 * and loginPwd the request must hold, records it (then handing the record to done) and answers
	 * "0,<points left>,<its number>".
	 */
	private String exchange(ServiceRequest request, String consumeType, Consumer<AppPointConsumeHistory> done) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		User user = state.findUserByLoginId(request.get("loginId"));
		if (ticket == null || user == null || !user.getUserId().equals(ticket.userId) || !user.getLoginPwd().equals(request.get("loginPwd"))) {
			return "-1";
		}
		AppPointConsumeSetting item = consumeSetting(consumeType, request.get("consumeRowNum"));
		double units = Double.parseDouble(request.get("unitAmount"));
		if (item == null || units <= 0) {
			return "-3";
		}
		AppPointConsumeHistory paid = spend(ticket.userId, item, units, item.getPricePoint() * units);
		if (paid == null) {
			return "-2";
		}
		done.accept(paid);
		return "0," + (long) state.usage(ticket.userId).getAppPointCurrentAmount() + "," + paid.getShopGoodsSeq();
	}
	
	/**
	 * Gives unitAmount points of the ticket's user to the user of friendLoginId, who gets them less the fee of
	 * the transfFee row consumeRowNum (pricePoint points for each unit points given, rounded up): "0,<points left>".
	 */
	public String giveFriendAppPoint(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "-1";
		}
		User friend = state.findUserByLoginId(request.get("friendLoginId"));
		AppPointConsumeSetting fee = consumeSetting("transfFee", request.get("consumeRowNum"));
		long amount = Long.parseLong(request.get("unitAmount"));
		if (friend == null || friend.getUserId().equals(ticket.userId) || fee == null || amount <= 0) {
			return "-3";
		}
		AppPointConsumeHistory paid = spend(ticket.userId, fee, amount, amount);
		if (paid == null) {
			return "-2";
		}
		long got = amount - (long) Math.ceil(amount * fee.getPricePoint() / fee.getUnit());
		AppPointTaskHistory gift = new AppPointTaskHistory();
		gift.setTaskHistId(state.newId());
		gift.setUserId(friend.getUserId());
		gift.setTaskType("giveFriend");
		gift.setAction("好友" + ServerState.idPart(ticket.loginId) + "赠送");
		gift.setGetPoint(got);
		gift.setUpdateTime(paid.getUpdateTime());
		state.taskHistories.add(gift);
		UserUsageInfo usage = state.usage(friend.getUserId());
		usage.setAppPointCurrentAmount(usage.getAppPointCurrentAmount() + got);
		usage.setAppPointAccumAmount(usage.getAppPointAccumAmount() + got);
		usage.setUpdateTime(paid.getUpdateTime());
		return "0," + (long) state.usage(ticket.userId).getAppPointCurrentAmount();
	}
	
	/** Takes the points from the user and records what they paid for, or null (nothing taken) when the user has too few. */
	private AppPointConsumeHistory spend(String userId, AppPointConsumeSetting item, double units, double points) {
		UserUsageInfo usage = state.usage(userId);
		if (usage.getAppPointCurrentAmount() < points) {
			return null;
		}
		AppPointConsumeHistory paid = new AppPointConsumeHistory();
		paid.setConsumeHistId(state.newId());
		paid.setUserId(userId);
		paid.setConsumeType(item.getConsumeType());
		paid.setConsumeRowNum(item.getConsumeRowNum());
		paid.setUnitAmount(units);
		paid.setPointAmount(points);
		paid.setShopGoodsSeq(paid.getConsumeHistId().substring(0, 12).toUpperCase());
		paid.setUpdateTime(System.currentTimeMillis());
		state.consumeHistories.add(paid);
		usage.setAppPointCurrentAmount(usage.getAppPointCurrentAmount() - points);
		usage.setAppPointAccumUsedAmount(usage.getAppPointAccumUsedAmount() + points);
		usage.setUpdateTime(paid.getUpdateTime());
		return paid;
	}
	
	/** The items of one consumeType; for none ("" or null) all that points buy. */
	private List<AppPointConsumeSetting> consumeSettings(String type) {
		List<AppPointConsumeSetting> items = new ArrayList<AppPointConsumeSetting>();
		for (AppPointConsumeSetting item : consumeSettings) {
			if (type == null || type.length() == 0 ? item.getConsumeType().matches("shopGoods|realGoods|payWarnSms") : item.getConsumeType().equals(type)) {
				items.add(item);
			}
		}
		return items;
	}
	
	/** The item of that type and row, or null. */
	private AppPointConsumeSetting consumeSetting(String consumeType, String consumeRowNum) {
		for (AppPointConsumeSetting item : consumeSettings) {
			if (item.getConsumeType().equals(consumeType) && String.valueOf(item.getConsumeRowNum()).equals(consumeRowNum)) {
				return item;
			}
		}
		return null;
	}
	
	private AppPointTaskSetting setting(String taskType) {
		for (AppPointTaskSetting setting : taskSettings) {
			if (setting.getTaskType().equals(taskType)) {
				return setting;
			}
		}
		throw new IllegalArgumentException(taskType);
	}
	
	/** How often the user was awarded the task today. */
	private int todayCount(String userId, String taskType) {
		Calendar today = Calendar.getInstance();
		int count = 0;
		for (AppPointTaskHistory history : state.taskHistories) {
			if (history.getUserId().equals(userId) && history.getTaskType().equals(taskType)
					&& history.getUpdateYear() == today.get(Calendar.YEAR) && history.getUpdateMon() == today.get(Calendar.MONTH) + 1
					&& history.getUpdateDay() == today.get(Calendar.DAY_OF_MONTH)) {
				count++;
			}
		}
		return count;
	}
}
