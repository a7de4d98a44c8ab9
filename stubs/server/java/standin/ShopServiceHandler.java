/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType ShopService, the merchants
 * that take the users' cards (ServerState.shops, their offers in activities and activityShops). Distances
 * are in metres from the request's GCJ-02 latitude and longitude; lists come nearest first.
 */
package standin;

import com.tortetor.card360.data.DB.Activity;
import com.tortetor.card360.data.DB.ActivityShop;
import com.tortetor.card360.data.DB.Shop;
import com.tortetor.card360.data.DB.UserFavorite;
import com.tortetor.card360.data.View.CardShopData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ShopServiceHandler {
	
	private final ServerState state;
	
	public ShopServiceHandler(ServerState state) {
		this.state = state;
	}
	
	/**
	 * A page of the active shops of the city and area, whose name or address holds the keyword, of one of
	 * the business types and taking a card of one of the banks (each list a comma list, "" for all), within
	 * distanceType metres ("" for any): <List><Shop>…<distance/><promoBriefDesc/></Shop>…</List>.
	 */
	public String searchShopByBaiduArea(ServiceRequest request) {
		double[] from = point(request);
		List<Shop> found = new ArrayList<Shop>();
		for (Shop shop : state.shops) {
			if (matches(shop, request) && (empty(request.get("keyword")) || shop.getShopName().contains(request.get("keyword"))
					|| shop.getShopAddress().contains(request.get("keyword")))) {
				found.add(shop);
			}
		}
		return page(nearest(found, from), request, from);
	}
	
	/** A page of the active shops taking the offer, of the brand, the bank and in the city (each "" for any). */
	public String searchShopByActivity(ServiceRequest request) {
		double[] from = point(request);
		List<Shop> found = new ArrayList<Shop>();
		for (Shop shop : state.shops) {
			if (shop.getActiveFlg() == 1 && (empty(request.get("cityCd")) || shop.getCityCd().equals(request.get("cityCd")))
					&& (empty(request.get("brandCd")) || shop.getBrandCd().equals(request.get("brandCd")))
					&& !offers(shop, request.get("activityCd"), request.get("bankType")).isEmpty()) {
				found.add(shop);
			}
		}
		return page(nearest(found, from), request, from);
	}
	
	/** The shops of searchShopByBaiduArea within maxDistance km of the point, as <List><CardShopData>…</List>. */
	public String searchShopMapDataByBaiduArea(ServiceRequest request) {
		double[] from = point(request);
		double maxDistance = Double.parseDouble(request.get("maxDistance")) * 1000;
		List<CardShopData> found = new ArrayList<CardShopData>();
		for (Shop shop : nearest(state.shops, from)) {
			if (matches(shop, request) && distance(shop, from) <= maxDistance) {
				found.add(cardShopData(shop));
			}
		}
		return Xml.list("List", found);
	}
	
	/** The shop as the app lists it. */
	static CardShopData cardShopData(Shop shop) {
		CardShopData data = new CardShopData();
		data.setShopCd(shop.getShopCd());
		data.setShopName(shop.getShopName());
		data.setShopAddress(shop.getShopAddress());
		data.setShopTel(shop.getShopTel());
		data.setPictureId1(shop.getPictureId1());
		data.setLatitude(String.valueOf(shop.getLatitude()));
		data.setLongitude(String.valueOf(shop.getLongitude()));
		return data;
	}
	
	/**
	 * The shop with its offers (only activityCd's when one is given), whether it is a favourite of the
	 * ticket's user, how many shops its brand has, and the address of its review page when the stand-in
	 * holds reviews of it (data/res/review_<shopCd>.xml); "" for an unknown shop.
	 */
	public String searchShopDetail(ServiceRequest request) throws IOException {
		Shop shop = shop(request.get("shopCd"));
		if (shop == null) {
			return "";
		}
		StringBuilder offers = new StringBuilder("<activityList>");
		for (ActivityShop offer : offers(shop, request.get("activityCd"), "")) {
			offers.append(Xml.bean(null, offer).replace("</ActivityShop>",
					"<bankType>" + activity(offer.getActivityCd()).getBankType() + "</bankType></ActivityShop>"));
		}
		int branches = 0;
		for (Shop other : state.shops) {
			if (shop.getBrandCd().length() > 0 && other.getActiveFlg() == 1 && other.getBrandCd().equals(shop.getBrandCd())) {
				branches++;
			}
		}
		String review = "review_" + shop.getShopCd() + ".xml";
		return "<ShopDetail>" + Xml.bean(null, shop) + offers + "</activityList><favoriteFlg>" + (favorite(request, shop) ? 1 : 0)
				+ "</favoriteFlg><brandShopCnt>" + branches + "</brandShopCnt><reviewUrl>"
				+ (state.resource(review) == null ? "" : "http://www.dianping.example/" + review + "?shopCd=" + shop.getShopCd())
				+ "</reviewUrl><websiteUrl>http://www.dianping.example/shop/" + shop.getShopCd() + "</websiteUrl></ShopDetail>";
	}
	
	private boolean favorite(ServiceRequest request, Shop shop) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		for (UserFavorite favorite : state.favorites) {
			if (ticket != null && favorite.getUserId().equals(ticket.userId) && favorite.getDataType() == 1
					&& favorite.getDataId().equals(shop.getShopCd())) {
				return true;
			}
		}
		return false;
	}
	
	/** Active, in the city and area, of the business types, taking the banks' cards, within distanceType metres. */
	private boolean matches(Shop shop, ServiceRequest request) {
		String distanceType = request.get("distanceType");
		return shop.getActiveFlg() == 1 && (empty(request.get("cityCd")) || shop.getCityCd().equals(request.get("cityCd")))
				&& (empty(request.get("areaCd")) || shop.getAreaCd().equals(request.get("areaCd")))
				&& (empty(request.get("busiTypeArray"))
						|| Arrays.asList(request.get("busiTypeArray").split(",")).contains(String.valueOf(shop.getBusiType())))
				&& (empty(request.get("bankTypeArray")) || !offers(shop, "", request.get("bankTypeArray")).isEmpty())
				&& (empty(distanceType) || distance(shop, point(request)) <= Double.parseDouble(distanceType));
	}
	
	/** The shop's offers of active activities: of activityCd and of one of the banks (a comma list), each "" for any. */
	private List<ActivityShop> offers(Shop shop, String activityCd, String bankTypes) {
		List<ActivityShop> found = new ArrayList<ActivityShop>();
		for (ActivityShop offer : state.activityShops) {
			Activity activity = activity(offer.getActivityCd());
			if (offer.getShopCd().equals(shop.getShopCd()) && activity != null && activity.getActiveFlg() == 1
					&& (empty(activityCd) || activityCd.equals(offer.getActivityCd()))
					&& (empty(bankTypes) || Arrays.asList(bankTypes.split(",")).contains(String.valueOf(activity.getBankType())))) {
				found.add(offer);
			}
		}
		return found;
	}
	
	private Activity activity(String activityCd) {
		for (Activity activity : state.activities) {
			if (activity.getActivityCd().equals(activityCd)) {
				return activity;
			}
		}
		return null;
	}
	
	private Shop shop(String shopCd) {
		for (Shop shop : state.shops) {
			if (shop.getShopCd().equals(shopCd)) {
				return shop;
			}
		}
		return null;
	}
	
	/** Items beginIndex (from 0) to beginIndex + pageSize, each with its distance and first offer. */
	private String page(List<Shop> shops, ServiceRequest request, double[] from) {
		int begin = Integer.parseInt(request.get("beginIndex"));
		StringBuilder xml = new StringBuilder("<List>");
		for (int i = begin; i < shops.size() && i < begin + Integer.parseInt(request.get("pageSize")); i++) {
			List<ActivityShop> offers = offers(shops.get(i), "", "");
			xml.append(Xml.bean(null, shops.get(i)).replace("</Shop>", "<distance>" + Math.round(distance(shops.get(i), from))
					+ "</distance><promoBriefDesc>" + (offers.isEmpty() ? "" : offers.get(0).getPromoBriefDesc()) + "</promoBriefDesc></Shop>"));
		}
		return xml.append("</List>").toString();
	}
	
	private static List<Shop> nearest(List<Shop> shops, final double[] from) {
		List<Shop> sorted = new ArrayList<Shop>(shops);
		sorted.sort(Comparator.comparingDouble(shop -> distance(shop, from)));
		return sorted;
	}
	
	private static double[] point(ServiceRequest request) {
		return new double[] { Double.parseDouble(request.get("latitude")), Double.parseDouble(request.get("longitude")) };
	}
	
	/** Great-circle distance in metres. */
	private static double distance(Shop shop, double[] from) {
		double dLat = Math.toRadians(shop.getLatitude() - from[0]);
		double dLng = Math.toRadians(shop.getLongitude() - from[1]);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(from[0]))
				* Math.cos(Math.toRadians(shop.getLatitude())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
	
	private static boolean empty(String value) {
		return value == null || value.length() == 0;
	}
}
