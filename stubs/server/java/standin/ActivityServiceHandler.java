/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType ActivityService, the card
 * offers of data/CardActivityData.tsv with their shops (data/Shop.tsv, data/ActivityShop.tsv).
 */
package standin;

import com.tortetor.card360.data.DB.ActivityShop;
import com.tortetor.card360.data.DB.Shop;
import com.tortetor.card360.data.DB.UserFavorite;
import com.tortetor.card360.data.View.CardActivityData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityServiceHandler {
	
	private final ServerState state;
	
	public ActivityServiceHandler(ServerState state) {
		this.state = state;
	}
	
	/**
	 * A page (beginIndex from 0, pageSize) of the running offers of the type (all when empty) in the city
	 * (all when empty; an offer without cities runs everywhere) of the banks of the comma list
	 * bankTypeArray (all when empty) whose title or summary holds the keyword, recommended ones first.
	 */
	public String searchActivity(ServiceRequest request) {
		return page(request, request.get("bankTypeArray"), request.get("keyword"));
	}
	
	/** As searchActivity, for the one bank bankType and no keyword. */
	public String searchActivityByBankType(ServiceRequest request) {
		return page(request, request.get("bankType"), "");
	}
	
	private String page(ServiceRequest request, String bankTypes, String keyword) {
		List<CardActivityData> found = new ArrayList<CardActivityData>();
		for (int recommended = 1; recommended >= 0; recommended--) {
			for (CardActivityData activity : state.activities) {
				if (activity.getRecommendFlg() == recommended && runsIn(activity, request.get("cityCd"))
						&& matches(String.valueOf(activity.getActivityType()), request.get("activityType"))
						&& (empty(bankTypes) || Arrays.asList(bankTypes.split(",")).contains(String.valueOf(activity.getBankType())))
						&& (empty(keyword) || activity.getPromoTitle().contains(keyword) || activity.getPromoBriefDesc().contains(keyword))) {
					found.add(activity);
				}
			}
		}
		int begin = Math.min(Integer.parseInt(request.get("beginIndex")), found.size());
		return Xml.list("List", found.subList(begin, Math.min(begin + Integer.parseInt(request.get("pageSize")), found.size())));
	}
	
	/** A running offer that covers the city (any city when cityCd is empty). */
	static boolean runsIn(CardActivityData activity, String cityCd) {
		return activity.getActiveFlg() == 1 && (empty(cityCd) || empty(activity.getCoveredCity())
				|| Arrays.asList(activity.getCoveredCity().split(";")).contains(cityCd));
	}
	
	/** Whether a type code such as 1 matches the requested one ("01"; any when empty). */
	private static boolean matches(String value, String wanted) {
		return empty(wanted) || Integer.parseInt(wanted) == Integer.parseInt(value);
	}
	
	static boolean empty(String text) {
		return text == null || text.length() == 0;
	}
	
	/**
	 * The offer (<CardActivityData>), whether it is a favourite of the ticket's user (favoriteFlg) and the
	 * shops taking part, in the city when one is given (<shopList>); "" for an unknown offer.
	 */
	public String getActivityDetail(ServiceRequest request) {
		String activityCd = request.get("activityCd");
		CardActivityData activity = activity(state, activityCd);
		if (activity == null) {
			return "";
		}
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		List<Shop> shops = new ArrayList<Shop>();
		for (ActivityShop activityShop : state.activityShops) {
			for (Shop shop : state.shops) {
				if (activityShop.getActivityCd().equals(activityCd) && shop.getShopCd().equals(activityShop.getShopCd())
						&& (empty(request.get("cityCd")) || shop.getCityCd().equals(request.get("cityCd")))) {
					shops.add(shop);
				}
			}
		}
		return "<ActivityDetail>" + Xml.bean(null, activity) + "<favoriteFlg>"
				+ (ticket != null && isFavorite(ticket.userId, activityCd) ? 1 : 0)
				+ "</favoriteFlg>" + Xml.list("shopList", shops) + "</ActivityDetail>";
	}
	
	private boolean isFavorite(String userId, String activityCd) {
		for (UserFavorite favorite : state.favorites) {
			if (favorite.getUserId().equals(userId) && favorite.getDataType() == 0 && favorite.getDataId().equals(activityCd)) {
				return true;
			}
		}
		return false;
	}
	
	static CardActivityData activity(ServerState state, String activityCd) {
		for (CardActivityData activity : state.activities) {
			if (activity.getActivityCd().equals(activityCd)) {
				return activity;
			}
		}
		return null;
	}
}
