/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): serviceType LotteryService (asked over
 * https), the lottery wheel of data/LotteryPrize.tsv at the price of data/AppPointConsumeSetting.tsv's
 * lottery row, paid from the user's points (ServerState.usages).
 */
package standin;

import com.tortetor.card360.data.DB.AppPointConsumeSetting;
import com.tortetor.card360.data.DB.LotteryPrize;
import com.tortetor.card360.data.DB.UserUsageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LotteryServiceHandler {
	
	/** A prize a user has drawn, with the delivery details of real goods. */
	static class PrizeHist {
		String prizeHistId;
		String userId;
		LotteryPrize prize;
		String delivery = "";
	}
	
	private final ServerState state;
	private final AppPointConsumeSetting setting;
	/** The prizes in wheel order. */
	private final List<LotteryPrize> prizes;
	private final List<PrizeHist> prizeHists = new ArrayList<PrizeHist>();
	private final Random random = new Random();
	
	public LotteryServiceHandler(ServerState state) throws IOException {
		this.state = state;
		prizes = state.load(LotteryPrize.class);
		AppPointConsumeSetting lottery = null;
		for (AppPointConsumeSetting row : state.load(AppPointConsumeSetting.class)) {
			if (row.getConsumeType().equals("lottery")) {
				lottery = row;
			}
		}
		setting = lottery;
	}
	
	/** The price of a draw (<AppPointConsumeSetting> with pricePoint). */
	public String getLotterySetting(ServiceRequest request) {
		return Xml.bean(null, setting);
	}
	
	/** The ticket's user's points, draws and won real goods (prizeHistId, title, whether delivery details are in); "" for a bad ticket. */
	public String getLotteryUserInfo(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "";
		}
		int draws = 0;
		StringBuilder goods = new StringBuilder();
		for (PrizeHist hist : prizeHists) {
			if (hist.userId.equals(ticket.userId)) {
				draws++;
				if (hist.prize.getPrizeType() == 2) {
					goods.append("<PrizeHist><prizeHistId>").append(hist.prizeHistId).append("</prizeHistId><title>").append(hist.prize.getTitle())
							.append("</title><deliveryFlg>").append(hist.delivery.length() > 0 ? 1 : 0).append("</deliveryFlg></PrizeHist>");
				}
			}
		}
		return "<LotteryUserInfo><appPointCurrentAmount>" + (long) state.usage(ticket.userId).getAppPointCurrentAmount()
				+ "</appPointCurrentAmount><drawCnt>" + draws + "</drawCnt><prizeList>" + goods + "</prizeList></LotteryUserInfo>";
	}
	
	/** The rules: the price of a draw and the prizes still in stock. */
	public String getLotteryRule(ServiceRequest request) {
		StringBuilder rule = new StringBuilder("每次抽奖花费" + (long) setting.getPricePoint() + "积分，奖品以转盘停止处为准。");
		for (LotteryPrize prize : prizes) {
			if (prize.getPrizeType() != 0) {
				rule.append(prize.getTitle()).append("：剩余").append(prize.getInventoryCnt()).append("份。");
			}
		}
		return "<LotteryRule><pricePoint>" + (long) setting.getPricePoint() + "</pricePoint><rule>" + rule + "</rule></LotteryRule>";
	}
	
	/** The prizes in wheel order (<LotteryPrize>). */
	public String findLotteryPrizeList(ServiceRequest request) {
		return Xml.list("List", prizes);
	}
	
	/**
	 * A draw for the price of one from the ticket's user's points: a slot picked at random, weighted by
	 * the stock of each prize (by its weight for the nothing slot). returnCode 0 with the won prize,
	 * -10 for nothing, or -20 and the reason (bad ticket, not enough points) with no draw; the reply also
	 * names the prize (wonPrizeId, prizeHistId, level, title, prizeType) and the points left.
	 */
	public String drawLottery(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		if (ticket == null) {
			return "<DrawResult><returnCode>-20,请先登录</returnCode></DrawResult>";
		}
		UserUsageInfo usage = state.usage(ticket.userId);
		if (usage.getAppPointCurrentAmount() < setting.getPricePoint()) {
			return "<DrawResult><returnCode>-20,积分不足</returnCode><appPointCurrentAmount>" + (long) usage.getAppPointCurrentAmount()
					+ "</appPointCurrentAmount></DrawResult>";
		}
		usage.setAppPointCurrentAmount(usage.getAppPointCurrentAmount() - setting.getPricePoint());
		usage.setAppPointAccumUsedAmount(usage.getAppPointAccumUsedAmount() + setting.getPricePoint());
		int total = 0;
		for (LotteryPrize prize : prizes) {
			total += prize.getInventoryCnt();
		}
		int at = random.nextInt(total);
		LotteryPrize won = null;
		for (int i = 0; won == null; i++) {
			at -= prizes.get(i).getInventoryCnt();
			if (at < 0) {
				won = prizes.get(i);
			}
		}
		PrizeHist hist = new PrizeHist();
		hist.prizeHistId = state.newId();
		hist.userId = ticket.userId;
		hist.prize = won;
		prizeHists.add(hist);
		if (won.getPrizeType() != 0) {
			won.setInventoryCnt(won.getInventoryCnt() - 1);
			usage.setAppPointCurrentAmount(usage.getAppPointCurrentAmount() + won.getAppPointAmount());
			usage.setAppPointAccumAmount(usage.getAppPointAccumAmount() + won.getAppPointAmount());
		}
		usage.setUpdateTime(System.currentTimeMillis());
		return "<DrawResult><returnCode>" + (won.getPrizeType() == 0 ? "-10" : "0") + "</returnCode><wonPrizeId>" + won.getPrizeId()
				+ "</wonPrizeId><prizeHistId>" + hist.prizeHistId + "</prizeHistId><level>" + won.getLevel() + "</level><title>"
				+ won.getTitle() + "</title><prizeType>" + won.getPrizeType() + "</prizeType><appPointCurrentAmount>"
				+ (long) usage.getAppPointCurrentAmount() + "</appPointCurrentAmount></DrawResult>";
	}
	
	/** Keeps where the ticket's user's real-goods prize prizeHistId goes: "0", or "-1" for no such prize of the user. */
	public String updatePrizeOfRealGoodsUserInfo(ServiceRequest request) {
		ServerState.Ticket ticket = state.validTicket(request.get("authTicket"));
		for (PrizeHist hist : prizeHists) {
			if (ticket != null && hist.userId.equals(ticket.userId) && hist.prizeHistId.equals(request.get("prizeHistId"))
					&& hist.prize.getPrizeType() == 2) {
				hist.delivery = request.get("userName") + "\n" + request.get("phoneNum") + "\n" + request.get("address");
				return "0";
			}
		}
		return "-1";
	}
}
