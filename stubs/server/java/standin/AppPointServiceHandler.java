/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType AppPointService.
 * The users' point usage is seeded from data/UserUsageInfo.tsv (ServerState.usages); the points that
 * the daily tasks award (check-in, a completed Weibo share) from data/AppPointTaskSetting.tsv.
 */
package standin;

import com.tortetor.card360.data.DB.AppPointTaskHistory;
import com.tortetor.card360.data.DB.AppPointTaskSetting;
import com.tortetor.card360.data.DB.UserUsageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppPointServiceHandler {
	
	private final ServerState state;
	private final List<AppPointTaskSetting> taskSettings;
	/** Each task a user was awarded, with the day. */
	private final List<AppPointTaskHistory> taskHistories = new ArrayList<AppPointTaskHistory>();
	
	public AppPointServiceHandler(ServerState state) throws IOException {
		this.state = state;
		taskSettings = state.load(AppPointTaskSetting.class);
	}
	
	/** The point usage and grade of the ticket's user (grade 0 for a user without points), or "" for a bad ticket. */
	public String searchUserUsageInfo(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		UserUsageInfo usage = state.usage(ticket.userId);
		return Xml.bean(null, usage);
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
		for (AppPointTaskHistory history : taskHistories) {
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
		taskHistories.add(history);
		UserUsageInfo usage = state.usage(ticket.userId);
		usage.setAppPointCurrentAmount(usage.getAppPointCurrentAmount() + setting.getGetPoint());
		usage.setAppPointAccumAmount(usage.getAppPointAccumAmount() + setting.getGetPoint());
		usage.setUpdateTime(history.getUpdateTime());
		return "0," + (long) setting.getGetPoint();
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
		for (AppPointTaskHistory history : taskHistories) {
			if (history.getUserId().equals(userId) && history.getTaskType().equals(taskType)
					&& history.getUpdateYear() == today.get(Calendar.YEAR) && history.getUpdateMon() == today.get(Calendar.MONTH) + 1
					&& history.getUpdateDay() == today.get(Calendar.DAY_OF_MONTH)) {
				count++;
			}
		}
		return count;
	}
}
