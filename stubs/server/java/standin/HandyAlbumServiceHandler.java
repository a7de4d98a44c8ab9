/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType HandyAlbumService.
 * The newcomer's task of the handy album gives its user POINTS points once: "0,<points>" then, "-1" when
 * the task was done before or the ticket is invalid.
 */
package standin;

import com.tortetor.card360.data.DB.UserUsageInfo;

import java.util.HashSet;
import java.util.Set;

public class HandyAlbumServiceHandler {
	
	static final int POINTS = 20;
	
	private final ServerState state;
	private final Set<String> rewardedUserIds = new HashSet<String>();
	
	public HandyAlbumServiceHandler(ServerState state) {
		this.state = state;
	}
	
	public String doAppPointTaskOfNewbyHandyAlbum(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null || !rewardedUserIds.add(ticket.userId)) {
			return "-1";
		}
		UserUsageInfo usage = state.usage(ticket.userId);
		usage.setAppPointCurrentAmount(usage.getAppPointCurrentAmount() + POINTS);
		usage.setAppPointAccumAmount(usage.getAppPointAccumAmount() + POINTS);
		usage.setUpdateTime(System.currentTimeMillis());
		return "0," + POINTS;
	}
}
