/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType UserFavoriteService, the
 * users' favourite offers and shops (ServerState.favorites).
 */
package standin;

import com.tortetor.card360.data.DB.UserFavorite;

public class UserFavoriteServiceHandler {
	
	private final ServerState state;
	
	public UserFavoriteServiceHandler(ServerState state) {
		this.state = state;
	}
	
	/**
	 * Toggles the offer (dataType 0) or shop (1) dataId among the ticket's user's favourites: "1" when it
	 * is one now, "0" when it no longer is, "-1" for a bad ticket.
	 */
	public String doFavorite(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "-1";
		}
		UserFavorite favorite = favorite(state, ticket.userId, request.get("dataType"), request.get("dataId"));
		if (favorite != null) {
			state.favorites.remove(favorite);
			return "0";
		}
		favorite = new UserFavorite();
		favorite.setUserId(ticket.userId);
		favorite.setDataType(Integer.parseInt(request.get("dataType")));
		favorite.setDataId(request.get("dataId"));
		state.favorites.add(favorite);
		return "1";
	}
	
	static UserFavorite favorite(ServerState state, String userId, String dataType, String dataId) {
		for (UserFavorite favorite : state.favorites) {
			if (favorite.getUserId().equals(userId) && String.valueOf(favorite.getDataType()).equals(dataType)
					&& favorite.getDataId().equals(dataId)) {
				return favorite;
			}
		}
		return null;
	}
}
