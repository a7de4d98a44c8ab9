/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType RankService, the users ranked
 * by their accumulated points (ServerState.usages) and by last month's card spending (the new charges of their
 * bills of the previous calendar month, ServerState.bills), among all users or those of one city (their
 * UserInfo.cityCd). A user's rank is one more than the number of users ahead of them.
 */
package standin;

import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.User;
import com.tortetor.card360.data.DB.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RankServiceHandler {
	
	private final ServerState state;
	
	public RankServiceHandler(ServerState state) {
		this.state = state;
	}
	
	/** The ticket's user's city (<UserCity>: cityCd, cityName, empty when none is set), or "" for a bad ticket. */
	public String searchUserCity(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		UserInfo info = state.userInfo(ticket.userId);
		return "<UserCity><cityCd>" + info.getCityCd() + "</cityCd><cityName>" + info.getCityName() + "</cityName></UserCity>";
	}
	
	/** The ticket's user's accumulated points (amount) and their ranks; see rank. */
	public String searchAppPointRank(ServiceRequest request) {
		return rank(request, "AppPointRank", points());
	}
	
	/** The ticket's user's spending of last month (month yyyyMM, amount) and their ranks; see rank. */
	public String searchConsumeRank(ServiceRequest request) {
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		String month = new SimpleDateFormat("yyyyMM").format(lastMonth.getTime());
		Map<String, Double> spent = new LinkedHashMap<String, Double>();
		for (String userId : points().keySet()) {
			spent.put(userId, 0.0);
		}
		for (Bill bill : state.bills) {
			if (bill.getBillMonth().equals(month) && spent.containsKey(bill.getUserId())) {
				spent.put(bill.getUserId(), spent.get(bill.getUserId()) + bill.getRmbNewCharges());
			}
		}
		String rank = rank(request, "ConsumeRank", spent);
		return rank.length() == 0 ? rank : rank.replace("<ConsumeRank>", "<ConsumeRank><month>" + month + "</month>");
	}
	
	/**
	 * The users by accumulated points, most first, all of them (rankType "0") or those of city cityCd (rankType
	 * "1"): a <List> of <RankUser> (rank, userName, amount, mine 1 for the ticket's user, else 0).
	 */
	public String searchAppPointRankList(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		Map<String, Double> points = points();
		List<String> ranked = "1".equals(request.get("rankType")) ? inCity(points, request.get("cityCd")) : new ArrayList<String>(points.keySet());
		ranked.sort((a, b) -> Double.compare(points.get(b), points.get(a)));
		StringBuilder xml = new StringBuilder("<List>");
		for (String userId : ranked) {
			UserInfo info = state.userInfo(userId);
			xml.append("<RankUser><rank>").append(rank(userId, points, ranked)).append("</rank><userName>")
					.append(info.getUserName().length() > 0 ? info.getUserName() : ServerState.idPart(user(userId).getLoginId()))
					.append("</userName><amount>").append((long) (double) points.get(userId)).append("</amount><mine>")
					.append(ticket != null && ticket.userId.equals(userId) ? 1 : 0).append("</mine></RankUser>");
		}
		return xml.append("</List>").toString();
	}
	
	/**
	 * The ticket's user's value and ranks as <name>: amount, allRank of allCount users, and cityRank in their
	 * city (cityCd, cityName); "" for a bad ticket.
	 */
	private String rank(ServiceRequest request, String name, Map<String, Double> values) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		UserInfo info = state.userInfo(ticket.userId);
		return "<" + name + "><amount>" + (long) (double) values.get(ticket.userId) + "</amount><allRank>"
				+ rank(ticket.userId, values, values.keySet()) + "</allRank><allCount>" + values.size() + "</allCount><cityCd>"
				+ info.getCityCd() + "</cityCd><cityName>" + info.getCityName() + "</cityName><cityRank>"
				+ rank(ticket.userId, values, inCity(values, info.getCityCd())) + "</cityRank></" + name + ">";
	}
	
	private static int rank(String userId, Map<String, Double> values, Iterable<String> among) {
		int rank = 1;
		for (String other : among) {
			if (values.get(other) > values.get(userId)) {
				rank++;
			}
		}
		return rank;
	}
	
	/** The accumulated points of each user. */
	private Map<String, Double> points() {
		Map<String, Double> points = new LinkedHashMap<String, Double>();
		for (User user : state.users) {
			if (user.getDelFlg() == 0) {
				points.put(user.getUserId(), state.usage(user.getUserId()).getAppPointAccumAmount());
			}
		}
		return points;
	}
	
	private List<String> inCity(Map<String, Double> values, String cityCd) {
		List<String> users = new ArrayList<String>();
		for (String userId : values.keySet()) {
			if (state.userInfo(userId).getCityCd().equals(cityCd)) {
				users.add(userId);
			}
		}
		return users;
	}
	
	private User user(String userId) {
		for (User user : state.users) {
			if (user.getUserId().equals(userId)) {
				return user;
			}
		}
		return null;
	}
}
