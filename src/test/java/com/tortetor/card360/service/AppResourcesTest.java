/*
 * Checks the app's text table and the lists built from it, with AppService initialised against a
 * BackendStandIn before each test. One test scans the main sources for getTextByKey calls with
 * literal keys and checks that each key resolves, then checks the key families the SMS bank page
 * builds at run time. The other tests check option lists, POP3 settings by mail domain and SMS
 * bank entries. Option lists that answer by local broadcast are caught by listen(), which stores
 * each result in received under its broadcast name, to be read after the main looper is idled.
 */
package com.tortetor.card360.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.View.OptionData;
import com.tortetor.card360.data.View.Pop3Config;
import com.tortetor.card360.data.View.SmsBankData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

	private BackendStandIn server;

	/**
	 * Filled by the receivers that listen() registers, keyed by broadcast action.
	 */
	private final Map<String, Object> received = new HashMap<String, Object>();

	@Before
	public void setUp() throws Exception {
		server = new BackendStandIn().start().useAsProxy();
		AppService.singleton().initApp();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String text(String key) {
		return AppService.singleton().getTextByKey(key);
	}

	/* Counts the getTextByKey calls with a literal key in the sources under dir; a missing text comes back as its key. */
	private int assertTextsOfCallsIn(File dir) throws Exception {
		// Matches one or more string literals joined by +, as in getTextByKey("a." + "b"), but no
		// call whose key uses a variable; group 1 holds the joined literals.
		Pattern call = Pattern.compile("getTextByKey\\(\\s*((?:\"[^\"]*\"\\s*\\+?\\s*)+)\\)");
		int count = 0;
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				count += assertTextsOfCallsIn(file);
			} else if (file.getName().endsWith(".java")) {
				Matcher m = call.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				for (; m.find(); count++) {
					// Joins the literals: "a." + "b" becomes a.b once the quote-plus-quote joins
					// and the remaining quotes are removed.
					String key = m.group(1).replaceAll("\"\\s*\\+\\s*\"", "").replace("\"", "").trim();
					// The message names the file and the key, so a failure points at the call.
					assertNotEquals(file.getName() + " reads " + key, key, text(key));
				}
			}
		}
		return count;
	}

	@Test
	public void everyTextTheCodeReadsIsInTheTable() throws Exception {
		// Requiring more than 100 matches guards against the pattern silently matching nothing.
		assertTrue(assertTextsOfCallsIn(new File("src/main/java")) > 100);
		assertEquals("张三，欢迎您", ObjCStringFormat.stringWithFormat(text("creditCard.title.welcome"), "张三"));
		// The SMS bank page builds its keys from the carrier ("" when unknown) and the bank type.
		for (String carrier : new String[] { "中国移动", "中国联通", "中国电信", "" }) {
			for (String bankType : new String[] { "0", "12" }) {
				// With carrier "" the key has an empty segment, as in const.elecBill..0.
				String key = ObjCStringFormat.stringWithFormat("const.elecBill.%@.%@", carrier, bankType);
				// Each e-bill text has one %@ for the mailbox, placed after a #.
				assertTrue(ObjCStringFormat.stringWithFormat(text(key), "u1@cardapp.example").endsWith("#u1@cardapp.example"));
				assertNotEquals(text("const.billQuery." + carrier + "." + bankType), "const.billQuery." + carrier + "." + bankType);
				assertTrue(text("const.tel." + carrier + "." + bankType).matches("\\d+"));
			}
		}
		// Bank types 1 to 11 also have keys without a carrier.
		for (int bankType = 1; bankType < 12; bankType++) {
			assertTrue(text("const.tel." + bankType).matches("\\d+"));
			assertNotEquals("const.elecBill." + bankType, text("const.elecBill." + bankType));
			assertNotEquals("const.billQuery." + bankType, text("const.billQuery." + bankType));
		}
	}

	private void listen(String name) {
		LocalBroadcastManager.getInstance(CreditCardMateApplication.singleton()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The result is unwrapped from the intent's "result" extra; a later broadcast of
				// the same name overwrites it.
				received.put(intent.getAction(), CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result"));
			}
		}, new IntentFilter(name));
	}

	@Test
	public void optionListsAreBuiltFromTheTable() {
		CommonOptionListService options = CommonOptionListService.singleton();
		String[] bankTypes = options.getBankTypeValueOptions();
		// A bank type is an index into the names and into the phone numbers.
		for (int i = 0; i < bankTypes.length; i++) {
			assertEquals(i, Integer.parseInt(bankTypes[i]));
		}
		assertEquals(bankTypes.length, options.getBankTypeNameOptions().length);
		assertEquals(bankTypes.length, options.getBankPhoneValueOptions().length);
		assertEquals("工商银行", options.getBankTypeNameOptions()[3]);
		assertEquals("民生银行", options.getBankTypeNameOptions()[12]);
		assertEquals(options.getCategoryCodeValueOptions().length, options.getCategoryCodeNameOptions().length);
		assertEquals(options.getBusiTypeValueOptions().length, options.getBusiTypeNameOptions().length);
		assertEquals(options.getInfoTypeValueOptions().length, options.getInfoTypeNameOptions().length);
		assertEquals(options.getAppPointSearchTimeValueOptions().length, options.getAppPointSearchTimeNameOptions().length);

		listen("bankOptions");
		listen("categoryOptions");
		listen("areaOptions");
		options.getBankTypeOptionsForActivity("1", "bankOptions");
		options.getCategoryOptions("1", "categoryOptions");
		// With no city chosen the area list is only its "all" entry, answered without the server.
		options.getAreaOptions("", "1", "areaOptions");
		// The option answers are posted to the main looper and are delivered only here.
		ShadowLooper.idleMainLooper();
		List<OptionData> banks = (List<OptionData>) received.get("bankOptions");
		// The activity bank list has two entries before the banks, the "all" entry and one with
		// value "-1", so bank type 3 sits at index 2 + 3.
		assertEquals(bankTypes.length + 2, banks.size());
		assertEquals("全部银行", banks.get(0).getName());
		assertEquals("-1", banks.get(1).getValue());
		assertEquals("工商银行", banks.get(2 + 3).getName());
		List<OptionData> categories = (List<OptionData>) received.get("categoryOptions");
		assertEquals("全部分类", categories.get(0).getName());
		// The category list has its "all" entry first, so the eighth category sits at index 1 + 7
		// and carries value "07".
		assertEquals("07", categories.get(1 + 7).getValue());
		List<OptionData> areas = (List<OptionData>) received.get("areaOptions");
		assertEquals(1, areas.size());
		assertEquals("全部区域", areas.get(0).getName());
	}

	@Test
	public void pop3SettingsAreFoundByMailDomain() {
		// Settings are looked up by mail domain; a domain not in the table gives null.
		Pop3Config qq = Pop3ConfigService.singleton().findPop3ConfigData("qq.com");
		assertEquals("pop.qq.com", qq.getPopHost());
		assertEquals(995, qq.getPort());
		assertEquals(1, qq.getUseSSL());
		Pop3Config sohu = Pop3ConfigService.singleton().findPop3ConfigData("sohu.com");
		assertEquals(110, sohu.getPort());
		assertEquals(0, sohu.getUseSSL());
		assertNull(Pop3ConfigService.singleton().findPop3ConfigData("unknown.example"));
	}

	@Test
	public void smsBankListGivesEachBankItsSmsEntry() {
		// Looked up by bank type 3, smsType 0 and a further code of 1.
		SmsBankData data = SmsBankService.singleton().findSmsBankData(3, 0, 1);
		assertEquals("工商银行", data.getBankTypeName());
		assertEquals("95588", data.getSmsBankNo());
		// The editor fills the %@ with the fields whose flag is 1: last four digits, then the mailbox.
		assertEquals(1, data.getBankCard4DispFlag());
		assertEquals(1, data.getEmailAddrDispFlag());
		assertEquals("DZZD#1234#u1@mail.example",
				ObjCStringFormat.stringWithFormat(data.getSmsSendStr(), "1234", "u1@mail.example"));
		// Every bank of the table has its e-bill entry (smsType 0), the one bill import opens.
		for (String bankType : CommonOptionListService.singleton().getBankTypeValueOptions()) {
			// Looked up for every bank type of the option table, so a bank name added without an
			// SMS entry fails here.
			assertNotNull(SmsBankService.singleton().findSmsBankData(Integer.parseInt(bankType), 0, 0));
		}
	}
}
