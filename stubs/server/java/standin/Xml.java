/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): the app's FenriRo XML, written and read
 * with the app's own XmlSerializer and XmlDeserializer, as the client parses and builds it.
 */
package standin;

import FenriRo.Util.ClassFinder;
import FenriRo.XmlDeserializer;
import FenriRo.XmlSerializer;

import java.util.ArrayList;
import java.util.List;

final class Xml {
	
	/** Item classes by simple name, from the app's data packages. */
	static final ClassFinder FINDER = new ClassFinder() {
		public Class findClass(String name) throws ClassNotFoundException {
			try {
				return Class.forName("com.tortetor.card360.data.DB." + name);
			} catch (ClassNotFoundException ex) {
				return Class.forName("com.tortetor.card360.data.View." + name);
			}
		}
	};
	
	private Xml() {
	}
	
	/** The bean as <name>its properties</name> (or as <SimpleClassName>…</SimpleClassName> when name is null). */
	static String bean(String name, Object bean) {
		return rename(XmlSerializer.objectToString(bean, bean.getClass()), name);
	}
	
	/** The items as <name><ItemClass>…</ItemClass>…</name>. */
	static String list(String name, List<?> items) {
		return rename(XmlSerializer.objectToString(new ArrayList<Object>(items), ArrayList.class), name);
	}
	
	private static String rename(String xml, String name) {
		if (name == null) {
			return xml;
		}
		return "<" + name + ">" + xml.substring(xml.indexOf('>') + 1, xml.lastIndexOf("</")) + "</" + name + ">";
	}
	
	/** The items of a list element, each of the class its element names. */
	@SuppressWarnings("unchecked")
	static <T> List<T> readList(String xml) {
		return (List<T>) XmlDeserializer.stringToObject(xml, ArrayList.class, FINDER);
	}
	
	/** The first <name>…</name> element of xml, tags included, or "" when there is none. */
	static String element(String xml, String name) {
		int begin = xml.indexOf("<" + name + ">");
		int end = xml.indexOf("</" + name + ">", begin);
		return begin < 0 || end < 0 ? "" : xml.substring(begin, end + name.length() + 3);
	}
	
	/** The text of the first <name> element, or "" when there is none. */
	static String text(String xml, String name) {
		String element = element(xml, name);
		return element.length() == 0 ? "" : element.substring(name.length() + 2, element.length() - name.length() - 3);
	}
}
