/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType AppPointService.
 * The users' point usage (ServerState.usages) is seeded from data/UserUsageInfo.tsv.
 */
package standin;

import com.tortetor.card360.data.DB.UserUsageInfo;

public class AppPointServiceHandler {
	
	private final ServerState state;
	
	public AppPointServiceHandler(ServerState state) {
		this.state = state;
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
}
