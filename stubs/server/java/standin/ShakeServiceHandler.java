/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType ShakeService, one offer,
 * shop or goods item picked at random for a shake of the phone.
 */
package standin;

import com.tortetor.card360.data.DB.AppPointConsumeSetting;
import com.tortetor.card360.data.DB.Shop;
import com.tortetor.card360.data.View.CardActivityData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ShakeServiceHandler {
	
	private final ServerState state;
	/** The goods: the point prices of data/AppPointConsumeSetting.tsv of consumeType goods. */
	private final List<AppPointConsumeSetting> goods = new ArrayList<AppPointConsumeSetting>();
	private final Random random = new Random();
	
	public ShakeServiceHandler(ServerState state) throws IOException {
		this.state = state;
		for (AppPointConsumeSetting setting : state.load(AppPointConsumeSetting.class)) {
			if (setting.getConsumeType().equals("goods")) {
				goods.add(setting);
			}
		}
	}
	
	/** A running offer of the city (<CardActivityData>), or "" when it has none. */
	public String searchActivity(ServiceRequest request) {
		List<CardActivityData> found = new ArrayList<CardActivityData>();
		for (CardActivityData activity : state.activities) {
			if (ActivityServiceHandler.runsIn(activity, request.get("cityCd"))) {
				found.add(activity);
			}
		}
		return pick(found);
	}
	
	/** An open shop of the city (<Shop>), or "" when it has none. */
	public String searchShop(ServiceRequest request) {
		List<Shop> found = new ArrayList<Shop>();
		for (Shop shop : state.shops) {
			if (shop.getActiveFlg() == 1 && (ActivityServiceHandler.empty(request.get("cityCd")) || shop.getCityCd().equals(request.get("cityCd")))) {
				found.add(shop);
			}
		}
		return pick(found);
	}
	
	/** A goods item (<AppPointConsumeSetting>: desc, pricePoint), or "" when there are none. */
	public String searchGoods(ServiceRequest request) {
		return pick(goods);
	}
	
	private String pick(List<?> items) {
		return items.isEmpty() ? "" : Xml.bean(null, items.get(random.nextInt(items.size())));
	}
}
