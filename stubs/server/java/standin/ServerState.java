/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): the server's state, in memory, shared by
 * all handlers (each call runs while holding this object's lock). Seeded from the data files in
 * stubs/server/data: <BeanClass>.tsv holds rows of the app's own data beans, a header line naming the
 * bean properties and one tab-separated row per bean ("#" lines are comments); res/<id> files are the
 * pictures and other resources served by id.
 */
package standin;

import com.tortetor.card360.data.DB.ActivityShop;
import com.tortetor.card360.data.DB.AppPointConsumeHistory;
import com.tortetor.card360.data.DB.AppPointTaskHistory;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.BillDetail;
import com.tortetor.card360.data.DB.BillDetailTag;
import com.tortetor.card360.data.DB.BillParserTask;
import com.tortetor.card360.data.DB.BusinessBaseInfo;
import com.tortetor.card360.data.DB.City;
import com.tortetor.card360.data.DB.PayWarnSmsTask;
import com.tortetor.card360.data.DB.Pop3ConfigSetting;
import com.tortetor.card360.data.DB.Shop;
import com.tortetor.card360.data.DB.SyncCmd;
import com.tortetor.card360.data.DB.User;
import com.tortetor.card360.data.DB.UserBillImpInfo;
import com.tortetor.card360.data.DB.UserDevice;
import com.tortetor.card360.data.DB.UserFavorite;
import com.tortetor.card360.data.DB.UserInfo;
import com.tortetor.card360.data.DB.UserUsageInfo;
import com.tortetor.card360.data.View.CardActivityData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServerState {
	
	/** How long a ticket stays valid after a login; a test may shorten it. */
	public long ticketLifeMillis = 7L * 24 * 60 * 60 * 1000;
	
	final File dataDir;
	public final List<User> users;
	public final List<UserInfo> userInfos;
	public final List<City> cities;
	public final List<BusinessBaseInfo> businessBaseInfos;
	/** The users' bills as the server parsed them, with their details and tags. */
	public final List<Bill> bills;
	public final List<BillDetail> billDetails;
	public final List<BillDetailTag> billDetailTags;
	/** The users' bill-import mailboxes: one row per mailbox. */
	public final List<UserBillImpInfo> userMails;
	/** POP3 settings by mail domain, handed to clients; a test may add one for its own mail server. */
	public final List<Pop3ConfigSetting> pop3ConfigSettings;
	/** The users' points and grades. */
	public final List<UserUsageInfo> usages;
	/** The points users got (daily tasks, gifts of friends) and spent (exchanges, gifts to friends), each with its time. */
	public final List<AppPointTaskHistory> taskHistories = new ArrayList<AppPointTaskHistory>();
	public final List<AppPointConsumeHistory> consumeHistories = new ArrayList<AppPointConsumeHistory>();
	/** Where each real gift goes ("name\nphone\naddress"), by consumeHistId. */
	public final Map<String, String> deliveries = new HashMap<String, String>();
	/** The due-date reminder SMS users have bought, one row a bank. */
	public final List<PayWarnSmsTask> payWarnSmsTasks = new ArrayList<PayWarnSmsTask>();
	/**
	 * The card offers and shops (positions in GCJ-02) the server lists, which shop takes which offer, and the
	 * users' favourites (dataType 0 offer, 1 shop, 2 goods).
	 */
	public final List<CardActivityData> activities;
	public final List<Shop> shops;
	public final List<ActivityShop> activityShops;
	public final List<UserFavorite> favorites;
	/** The feedback mails users sent, each {userId ("" when not logged in), opinion, reply address}. */
	public final List<String[]> feedbacks = new ArrayList<String[]>();
	/** Bill import tasks, by taskId and userMail. */
	final List<BillParserTask> billParserTasks = new ArrayList<BillParserTask>();
	/** Devices by uuid. */
	public final Map<String, UserDevice> devices = new HashMap<String, UserDevice>();
	/** Logged-in sessions by authTicket. */
	final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
	/** The SyncCmds that devices sent, in the order they came. */
	public final List<StoredCmd> syncCmds = new ArrayList<StoredCmd>();
	/** The last SMS code sent to each phone number (no SMS leaves the machine; a test reads it here). */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	/** Birthdays by userId, as the profile page sends them (UserInfo has no such property). */
	final Map<String, String> birthdays = new HashMap<String, String>();
	/** The id of each user's portrait (a resource), by userId. */
	final Map<String, String> portraits = new HashMap<String, String>();
	/** Resources (pictures, files) received from clients, by id; the seeded ones are read from data/res. */
	final Map<String, byte[]> resources = new HashMap<String, byte[]>();
	
	public static class Ticket {
		public String authTicket;
		public String userId;
		public String loginId;
		public String uuid;
		public long expiringTime;
	}
	
	/** A SyncCmd as the server keeps it: for the user of the ticket it came with, from that device. */
	public static class StoredCmd {
		public final SyncCmd cmd;
		final String userId;
		final String uuid;
		final long serverTime;
		
		StoredCmd(SyncCmd cmd, String userId, String uuid, long serverTime) {
			this.cmd = cmd;
			this.userId = userId;
			this.uuid = uuid;
			this.serverTime = serverTime;
		}
	}
	
	ServerState(File dataDir) throws IOException {
		this.dataDir = dataDir;
		users = load(User.class);
		userInfos = load(UserInfo.class);
		cities = load(City.class);
		businessBaseInfos = load(BusinessBaseInfo.class);
		bills = load(Bill.class);
		billDetails = load(BillDetail.class);
		billDetailTags = load(BillDetailTag.class);
		userMails = load(UserBillImpInfo.class);
		pop3ConfigSettings = load(Pop3ConfigSetting.class);
		usages = load(UserUsageInfo.class);
		activities = load(CardActivityData.class);
		shops = load(Shop.class);
		activityShops = load(ActivityShop.class);
		favorites = load(UserFavorite.class);
	}
	
	/** The rows of data/<SimpleName>.tsv as beans; none when there is no such file. */
	<T> List<T> load(Class<T> cls) throws IOException {
		List<T> rows = new ArrayList<T>();
		File file = new File(dataDir, cls.getSimpleName() + ".tsv");
		if (!file.exists()) {
			return rows;
		}
		String[] header = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] cells = line.split("\t", -1);
			if (header == null) {
				header = cells;
				continue;
			}
			try {
				T row = cls.getDeclaredConstructor().newInstance();
				for (int i = 0; i < header.length && i < cells.length; i++) {
					setProperty(row, header[i], cells[i]);
				}
				rows.add(row);
			} catch (ReflectiveOperationException ex) {
				throw new IOException(file + ": " + line, ex);
			}
		}
		return rows;
	}
	
	static void setProperty(Object bean, String name, String text) throws ReflectiveOperationException {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method method : bean.getClass().getMethods()) {
			if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
				Class<?> type = method.getParameterTypes()[0];
				Object value = text;
				if (type == int.class) {
					value = Integer.valueOf(text);
				} else if (type == long.class) {
					value = Long.valueOf(text);
				} else if (type == double.class) {
					value = Double.valueOf(text);
				}
				method.invoke(bean, value);
				return;
			}
		}
		throw new NoSuchMethodException(bean.getClass().getSimpleName() + "." + setter);
	}
	
	/** A new id for tickets, users and data. */
	String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
	
	/** The user whose login id has the same part before '@' (login and registration use other domains). */
	User findUserByLoginId(String loginId) {
		String id = idPart(loginId);
		for (User user : users) {
			if (user.getDelFlg() == 0 && idPart(user.getLoginId()).equalsIgnoreCase(id)) {
				return user;
			}
		}
		return null;
	}
	
	static String idPart(String loginId) {
		String id = loginId == null ? "" : loginId.trim();
		return id.indexOf('@') >= 0 ? id.substring(0, id.indexOf('@')) : id;
	}
	
	/** The user's UserInfo, made on first use. */
	UserInfo userInfo(String userId) {
		for (UserInfo info : userInfos) {
			if (info.getUserId().equals(userId)) {
				return info;
			}
		}
		UserInfo info = new UserInfo();
		info.setUserId(userId);
		info.setUpdateTime(System.currentTimeMillis());
		userInfos.add(info);
		return info;
	}
	
	/** The user's points and grade (grade 0 and no points for a user not seeded), made on first use. */
	UserUsageInfo usage(String userId) {
		for (UserUsageInfo usage : usages) {
			if (usage.getUserId().equals(userId)) {
				return usage;
			}
		}
		UserUsageInfo usage = new UserUsageInfo();
		usage.setUserId(userId);
		usages.add(usage);
		return usage;
	}
	
	/** The user's bill-import mailbox of that address, or null. */
	UserBillImpInfo userMail(String userId, String userMail) {
		for (UserBillImpInfo info : userMails) {
			if (info.getUserId().equals(userId) && info.getUserMail().equalsIgnoreCase(String.valueOf(userMail))) {
				return info;
			}
		}
		return null;
	}
	
	/** The session of a ticket that has not expired, or null. */
	public Ticket validTicket(String authTicket) {
		Ticket ticket = authTicket == null ? null : tickets.get(authTicket);
		if (ticket == null || ticket.expiringTime <= System.currentTimeMillis()) {
			return null;
		}
		return ticket;
	}
	
	/** A new session of the user on the request's device (uuid, pushNotiToken), under the request's loginId. */
	Ticket newTicket(User user, ServiceRequest request) {
		Ticket ticket = new Ticket();
		ticket.authTicket = newId();
		ticket.userId = user.getUserId();
		ticket.loginId = request.get("loginId");
		ticket.uuid = String.valueOf(request.get("uuid"));
		UserDevice device = device(ticket.uuid);
		device.setUserId(user.getUserId());
		device.setPushNotiToken(String.valueOf(request.get("pushNotiToken")));
		ticket.expiringTime = System.currentTimeMillis() + ticketLifeMillis;
		tickets.put(ticket.authTicket, ticket);
		return ticket;
	}
	
	/** The device of this uuid, made on first sight. */
	UserDevice device(String uuid) {
		UserDevice device = devices.get(uuid);
		if (device == null) {
			device = new UserDevice();
			device.setUuid(uuid);
			devices.put(uuid, device);
		}
		device.setUpdateTime(System.currentTimeMillis());
		return device;
	}
	
	/** Serves the file's content as the resource of that id from now on (e.g. the app's APK download). */
	public void serve(String id, File file) throws IOException {
		resources.put(id, Files.readAllBytes(file.toPath()));
	}
	
	/** A resource by id: one a client sent, else data/res/<id>; null when there is none. */
	byte[] resource(String id) throws IOException {
		if (resources.containsKey(id)) {
			return resources.get(id);
		}
		File file = new File(new File(dataDir, "res"), id);
		if (id.length() == 0 || id.contains("..") || !file.isFile()) {
			return null;
		}
		return Files.readAllBytes(file.toPath());
	}
}
