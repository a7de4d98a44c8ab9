/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType AppPointService.
 * The users' point usage is seeded from data/UserUsageInfo.tsv.
 */
package standin;

import com.tortetor.card360.data.DB.UserUsageInfo;

import java.io.IOException;
import java.util.List;

public class AppPointServiceHandler {
	
	private final ServerState state;
	private final List<UserUsageInfo> usages;
	
	public AppPointServiceHandler(ServerState state) throws IOException {
		this.state = state;
		usages = state.load(UserUsageInfo.class);
	}
	
	/** The point usage and grade of the ticket's user (grade 0 for a user without points), or "" for a bad ticket. */
	public String searchUserUsageInfo(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		UserUsageInfo usage = null;
		for (UserUsageInfo row : usages) {
			if (row.getUserId().equals(ticket.userId)) {
				usage = row;
			}
		}
		if (usage == null) {
			usage = new UserUsageInfo();
			usage.setUserId(ticket.userId);
			usages.add(usage);
		}
		return Xml.bean(null, usage);
	}
}
