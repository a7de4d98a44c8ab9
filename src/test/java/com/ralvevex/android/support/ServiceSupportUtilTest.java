package com.ralvevex.android.support;

import static org.junit.Assert.assertEquals;

import com.ralvevex.android.developer.RalvevexApplication;
import com.tortetor.card360.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ServiceSupportUtilTest {

	@Test
	public void stringsTableIsReadFromTheAppsTextFile() throws Exception {
		ServiceSupportUtil.loadStringsFile("text_ch",
				RalvevexApplication.singleton().getResources().openRawResource(R.raw.text_ch));
		assertEquals("信用卡", ServiceSupportUtil.getStringsValueByKey("tabbar.item0.title", "text_ch"));
		assertEquals("no.such.key", ServiceSupportUtil.getStringsValueByKey("no.such.key", "text_ch"));

		ServiceSupportUtil.loadStringsFile("t", new ByteArrayInputStream(
				"// c\n\"a.b\" = \"say \\\"hi\\\"; ok\";\n/* x */ \"c\"=\"1,2\";".getBytes(StandardCharsets.UTF_8)));
		assertEquals("say \"hi\"; ok", ServiceSupportUtil.getStringsValueByKey("a.b", "t"));
		assertEquals("1,2", ServiceSupportUtil.getStringsValueByKey("c", "t"));
	}
}
