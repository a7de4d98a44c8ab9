/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType UserFavoriteService.
 * A user's favourites are ServerState.favorites rows (dataType 0 a card offer, 1 a shop, 2 goods), listed
 * newest first, page by page (beginIndex, pageSize). doFavorite toggles: it answers "0" when the offer or
 * shop is now among the user's favourites, "1" when it no longer is, "-1" for an unknown one or an invalid
 * ticket; the lists answer "" for an invalid ticket.
 */
package standin;

import com.tortetor.card360.data.DB.Shop;
import com.tortetor.card360.data.DB.UserFavorite;
import com.tortetor.card360.data.View.CardActivityData;
import com.tortetor.card360.data.View.CardShopData;

import java.util.ArrayList;
import java.util.List;

public class UserFavoriteServiceHandler {
	
	private final ServerState state;
	
	public UserFavoriteServiceHandler(ServerState state) {
		this.state = state;
	}
	
	public String doFavorite(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		String dataType = String.valueOf(request.get("dataType"));
		String dataId = String.valueOf(request.get("dataId"));
		if (ticket == null || !("0".equals(dataType) ? activity(dataId) != null : "1".equals(dataType) && shop(dataId) != null)) {
			return "-1";
		}
		for (UserFavorite favorite : state.favorites) {
			if (favorite.getUserId().equals(ticket.userId) && String.valueOf(favorite.getDataType()).equals(dataType)
					&& favorite.getDataId().equals(dataId)) {
				state.favorites.remove(favorite);
				return "1";
			}
		}
		UserFavorite favorite = new UserFavorite();
		favorite.setUserId(ticket.userId);
		favorite.setDataType(Integer.parseInt(dataType));
		favorite.setDataId(dataId);
		state.favorites.add(favorite);
		return "0";
	}
	
	/** The user's favourite offers, as a list of CardActivityData. */
	public String searchUserFavoriteActivity(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		List<CardActivityData> activities = new ArrayList<CardActivityData>();
		for (String id : page(favoriteIds(ticket.userId, 0), request)) {
			activities.add(activity(id));
		}
		return Xml.list("Result", activities);
	}
	
	/** The user's favourite shops, as a list of CardShopData. */
	public String searchUserFavoriteShop(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		List<CardShopData> shops = new ArrayList<CardShopData>();
		for (String id : page(favoriteIds(ticket.userId, 1), request)) {
			shops.add(shop(id));
		}
		return Xml.list("Result", shops);
	}
	
	/** The user's favourite goods, as a list of UserFavorite (the goods' ids). */
	public String searchUserFavoriteGoods(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		List<UserFavorite> goods = new ArrayList<UserFavorite>();
		for (String id : page(favoriteIds(ticket.userId, 2), request)) {
			UserFavorite favorite = new UserFavorite();
			favorite.setUserId(ticket.userId);
			favorite.setDataType(2);
			favorite.setDataId(id);
			goods.add(favorite);
		}
		return Xml.list("Result", goods);
	}
	
	/** The ids of the user's favourites of that type, newest first. */
	private List<String> favoriteIds(String userId, int dataType) {
		List<String> ids = new ArrayList<String>();
		for (UserFavorite favorite : state.favorites) {
			if (favorite.getUserId().equals(userId) && favorite.getDataType() == dataType) {
				ids.add(0, favorite.getDataId());
			}
		}
		return ids;
	}
	
	private static List<String> page(List<String> ids, ServiceRequest request) {
		int begin = Math.min(Math.max(Integer.parseInt(request.get("beginIndex")), 0), ids.size());
		return ids.subList(begin, Math.min(begin + Integer.parseInt(request.get("pageSize")), ids.size()));
	}
	
	private CardActivityData activity(String activityCd) {
		for (CardActivityData activity : state.activities) {
			if (activity.getActivityCd().equals(activityCd)) {
				return activity;
			}
		}
		return null;
	}
	
	private CardShopData shop(String shopCd) {
		for (Shop shop : state.shops) {
			if (shop.getShopCd().equals(shopCd)) {
				return ShopServiceHandler.cardShopData(shop);
			}
		}
		return null;
	}
}
