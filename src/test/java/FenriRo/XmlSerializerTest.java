package FenriRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvevex.android.developer.RalvevexApplication;
import com.tortetor.card360.Util.MyStringUtil;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.DB.BillDetail;
import com.tortetor.card360.data.DB.SyncCmd;
import com.tortetor.card360.data.DB.UserCardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XmlSerializerTest {

	/* What SyncDataService sends: the list's items cut out of <List>...</List>, under <cmdList>. */
	private static String cmdListXml(List<SyncCmd> cmdList) {
		String xml = XmlSerializer.objectToString(cmdList, ArrayList.class);
		return "<cmdList>" + xml.substring(xml.indexOf("<List>") + 6, xml.indexOf("</List>")) + "</cmdList>";
	}

	@Test
	public void syncCmdListRoundTripsWithItsDataXml() throws Exception {
		UserCardInfo card = new UserCardInfo();
		card.setUserId("u1");
		card.setBankType(3);
		card.setRemark("a<b & c>");
		SyncCmd cmd = new SyncCmd();
		cmd.setUserId("u1");
		cmd.setDataTable("UserCardInfo");
		cmd.setAction(-1);
		cmd.setDataXml(XmlSerializer.objectToString(card, card.getClass()));
		cmd.setUpdateTime(1386000000000L);
		List<SyncCmd> cmdList = new ArrayList<SyncCmd>();
		cmdList.add(cmd);

		RalvevexApplication app = RalvevexApplication.singleton();
		List<SyncCmd> read = (List<SyncCmd>) XmlDeserializer.stringToObject(cmdListXml(cmdList), ArrayList.class, app);
		assertEquals(1, read.size());
		assertEquals(-1, read.get(0).getAction());
		assertEquals(1386000000000L, read.get(0).getUpdateTime());
		UserCardInfo data = (UserCardInfo) XmlDeserializer.stringToObject(read.get(0).getDataXml(),
				app.findClass(read.get(0).getDataTable()));
		assertEquals(3, data.getBankType());
		assertEquals("a<b & c>", data.getRemark());

		assertEquals("<cmdList></cmdList>", cmdListXml(new ArrayList<SyncCmd>()));
		assertTrue(((List) XmlDeserializer.stringToObject("<cmdList></cmdList>", ArrayList.class, app)).isEmpty());
	}

	@Test
	public void billBundleListsAreReadByItemClassName() {
		String bundle = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Result>"
				+ "<billList><Bill><billId>b1</billId><bankType>3</bankType><rmbNewBalance>1520.5</rmbNewBalance>"
				+ "<unknownField>x</unknownField></Bill></billList>"
				+ "<billDetailList>\n <BillDetail><billDetailId>d1</billDetailId><description>Caf&#233; &amp; Bar</description>"
				+ "<amount>-20</amount></BillDetail>\n <BillDetail><billDetailId>d2</billDetailId><amount/></BillDetail>"
				+ "</billDetailList><billDetailTagList></billDetailTagList></Result>";
		RalvevexApplication app = RalvevexApplication.singleton();

		List<Bill> bills = (List<Bill>) XmlDeserializer.stringToObject(
				MyStringUtil.searchNodeInXml(bundle, "billList", 0), ArrayList.class, app);
		List<BillDetail> details = (List<BillDetail>) XmlDeserializer.stringToObject(
				MyStringUtil.searchNodeInXml(bundle, "billDetailList", 0), ArrayList.class, app);
		List tags = (List) XmlDeserializer.stringToObject(
				MyStringUtil.searchNodeInXml(bundle, "billDetailTagList", 0), ArrayList.class, app);

		assertEquals("b1", bills.get(0).getBillId());
		assertEquals(3, bills.get(0).getBankType());
		assertEquals(1520.5, bills.get(0).getRmbNewBalance(), 0);
		assertEquals(2, details.size());
		assertEquals("Caf\u00e9 & Bar", details.get(0).getDescription());
		assertEquals(-20, details.get(0).getAmount(), 0);
		assertEquals("d2", details.get(1).getBillDetailId());
		assertTrue(tags.isEmpty());
	}
}
