/*
 * Checks that a sync command whose dataXml holds another object's serialized XML survives being
 * wrapped in a cmdList and read back. The list is deserialized, the inner class is found by the
 * command's dataTable name, and markup characters in the inner remark come back unchanged.
 */
package FenriRo;

import static org.junit.Assert.assertEquals;

import com.ralvevex.android.developer.RalvevexApplication;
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
		// The +6 skips the six characters of "<List>", so only the items remain between the new
		// tags.
		return "<cmdList>" + xml.substring(xml.indexOf("<List>") + 6, xml.indexOf("</List>")) + "</cmdList>";
	}

	@Test
	public void syncCmdListRoundTripsWithItsDataXml() throws Exception {
		UserCardInfo card = new UserCardInfo();
		// The remark holds <, & and >, which must survive two levels of XML: once inside dataXml,
		// and again when dataXml sits inside the list.
		card.setRemark("a<b & c>");
		SyncCmd cmd = new SyncCmd();
		cmd.setDataTable("UserCardInfo");
		cmd.setDataXml(XmlSerializer.objectToString(card, card.getClass()));
		List<SyncCmd> cmdList = new ArrayList<SyncCmd>();
		cmdList.add(cmd);

		RalvevexApplication app = RalvevexApplication.singleton();
		List<SyncCmd> read = (List<SyncCmd>) XmlDeserializer.stringToObject(cmdListXml(cmdList), ArrayList.class, app);
		UserCardInfo data = (UserCardInfo) XmlDeserializer.stringToObject(read.get(0).getDataXml(),
				app.findClass(read.get(0).getDataTable()));
		assertEquals("a<b & c>", data.getRemark());
	}
}
