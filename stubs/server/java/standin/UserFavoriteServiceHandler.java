/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType UserFavoriteService, the
 * users' favourites (ServerState.favorites).
 */
package standin;

import com.tortetor.card360.data.DB.UserFavorite;

public class UserFavoriteServiceHandler {
	
	private final ServerState state;
	
	public UserFavoriteServiceHandler(ServerState state) {
		this.state = state;
	}
	
	/**
	 * Toggles the ticket's user's favourite of dataType (0 activity, 1 shop, 2 goods) and dataId: "1" when it
	 * is now a favourite, "0" when it no longer is, "-1" for a ticket that is not valid.
	 */
	public String doFavorite(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "-1";
		}
		int dataType = Integer.parseInt(request.get("dataType"));
		for (UserFavorite favorite : state.favorites) {
			if (favorite.getUserId().equals(ticket.userId) && favorite.getDataType() == dataType
					&& favorite.getDataId().equals(request.get("dataId"))) {
				state.favorites.remove(favorite);
				return "0";
			}
		}
		UserFavorite favorite = new UserFavorite();
		favorite.setUserId(ticket.userId);
		favorite.setDataType(dataType);
		favorite.setDataId(request.get("dataId"));
		state.favorites.add(favorite);
		return "1";
	}
}
