/*
 * Turns XML text into beans and lists in two passes. First, parse builds a tree of Node objects,
 * each with a name, unescaped text and children, using one shared position index. Then toObject
 * walks that tree against the target class. A list class takes one item per child, whose class is
 * found from the child's name through a ClassFinder; a scalar class converts the node's text; any
 * other class is instantiated and gets each child whose name matches a writable property. Every
 * failure surfaces as XmlParseException, so callers catch one unchecked type.
 */
package FenriRo;

import FenriRo.Base.XmlParseException;
import FenriRo.Util.ClassFinder;
import FenriRo.Util.DataClassFinder;
import FenriRo.Util.PropertyDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the XML that XmlSerializer writes. The root element's name is not read: a bean takes its
 * properties from the child elements of the same names (others are skipped); a list takes one
 * item per child element, whose class is found by the element's name through the ClassFinder
 * (items of unknown classes are skipped).
 */
public class XmlDeserializer {

	public static final Charset DefaultCharset = StandardCharsets.UTF_8;

	/* An element: its name, its text and its child elements. */
	private static class Node {
		final String name;
		/**
		 * Gathers all character data of the element, including runs between child elements; for
		 * example, <a>x<b/>y</a> gives a the text xy.
		 */
		final StringBuilder text = new StringBuilder();
		final List<Node> children = new ArrayList<Node>();

		Node(String name) {
			this.name = name;
		}
	}

	/**
	 * The bean of cls read from xml; null when xml is blank. Items of nested lists are found in
	 * cls's package.
	 */
	public static Object stringToObject(String xml, Class cls) {
		// Blank means null or only whitespace; such input never reaches the parser, which would
		// otherwise throw "no root element".
		if (xml == null || xml.trim().length() == 0) {
			return null;
		}
		// parse runs to completion before toObject starts, so malformed text throws before any
		// bean is created.
		return toObject(parse(xml), cls, new DataClassFinder(cls.getPackage()));
	}

	/**
	 * The list (or bean) of listCls read from xml; an empty list when xml is blank.
	 */
	public static Object stringToObject(String xml, Class listCls, ClassFinder finder) {
		if (xml == null || xml.trim().length() == 0) {
			// A list class gets an empty list, so callers can iterate without a null check; any
			// other class gets null.
			return DataClassFinder.IsList(listCls) ? new ArrayList() : null;
		}
		return toObject(parse(xml), listCls, finder);
	}

	/**
	 * Buffers the whole stream in memory and then parses it; this method does not close the
	 * Reader, so the caller still owns it.
	 */
	public Object Deserialize(Reader in, Class listCls, ClassFinder finder) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			sb.append(buf, 0, n);
		}
		return stringToObject(sb.toString(), listCls, finder);
	}

	private static Object toObject(Node node, Class cls, ClassFinder finder) {
		// A type of exactly List.class counts as a list, whatever IsList answers for it, so a
		// property declared as plain List is read as a list.
		if (DataClassFinder.IsList(cls) || cls == List.class) {
			List list = new ArrayList();
			for (Node child : node.children) {
				Class itemCls = null;
				try {
					// XmlSerializer names each item element by its simple class name, so the
					// finder maps that name back to a class and the recursion reads the item as
					// that class.
					itemCls = finder.findClass(child.name);
				} catch (ClassNotFoundException e) {
					// an item of an unknown class is skipped
				}
				if (itemCls != null) {
					list.add(toObject(child, itemCls, finder));
				}
			}
			return list;
		}
		// A scalar takes only the node's own text; any child elements under it are ignored.
		if (XmlSerializer.isScalar(cls)) {
			return scalar(node.text.toString(), cls);
		}
		try {
			// Needs an accessible no-argument constructor; a missing or failing one is wrapped
			// below in an XmlParseException naming the element and the class.
			Object bean = cls.newInstance();
			// Keyed by exact property name, so matching is case-sensitive: an element <Name> does
			// not fill a property called name.
			Map<String, PropertyDescriptor> props = new HashMap<String, PropertyDescriptor>();
			for (PropertyDescriptor pd : PropertyDescriptor.getPropertyDescriptors(cls)) {
				props.put(pd.getName(), pd);
			}
			for (Node child : node.children) {
				PropertyDescriptor pd = props.get(child.name);
				// Children with no matching property, or with a read-only one, are skipped rather
				// than failing the whole read.
				if (pd != null && pd.getWriteMethod() != null) {
					Object value = toObject(child, pd.getPropertyType(), finder);
					// A null value, such as one read from a blank number, leaves the bean's
					// default in place; invoking a primitive setter with null would fail.
					if (value != null) {
						pd.getWriteMethod().invoke(bean, value);
					}
				}
			}
			return bean;
		} catch (XmlParseException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlParseException("cannot read " + node.name + " as " + cls.getName(), e);
		}
	}

	/* The text as the scalar type; null (the default stays) for blank numbers. */
	private static Object scalar(String text, Class type) {
		// Strings keep their text untrimmed, surrounding whitespace included.
		if (type == String.class) {
			return text;
		}
		String t = text.trim();
		if (t.length() == 0) {
			return null;
		}
		try {
			if (type == int.class || type == Integer.class) {
				return Integer.valueOf(t);
			} else if (type == long.class || type == Long.class) {
				return Long.valueOf(t);
			} else if (type == double.class || type == Double.class) {
				return Double.valueOf(t);
			} else if (type == float.class || type == Float.class) {
				return Float.valueOf(t);
			} else if (type == boolean.class || type == Boolean.class) {
				// Any other text reads as false; for example, yes gives false and TRUE gives true.
				return "true".equalsIgnoreCase(t) || "1".equals(t);
			} else if (type == BigDecimal.class) {
				return new BigDecimal(t);
			}
		} catch (NumberFormatException e) {
			// Wraps the parse failure with the trimmed text, for example "not a number: 1,5".
			throw new XmlParseException("not a number: " + t, e);
		}
		// Types not listed above, such as short or char, give null, so their properties keep their
		// defaults.
		return null;
	}

	/* Parses the root element, skipping a declaration, comments and attributes. */
	private static Node parse(String xml) {
		// A one-element array serves as a mutable position shared by all the parse helpers; each
		// helper advances pos[0] past what it consumed.
		int[] pos = { 0 };
		skipMarkup(xml, pos);
		// After the prolog the next character must open an element, so input that holds only
		// markup, or starts with text, fails here.
		if (pos[0] >= xml.length() || xml.charAt(pos[0]) != '<') {
			throw new XmlParseException("no root element");
		}
		// Nothing after the root element's end tag is examined.
		return parseElement(xml, pos);
	}

	/* Skips blanks, <?...?>, <!--...--> and <!...> before an element. */
	private static void skipMarkup(String xml, int[] pos) {
		while (true) {
			while (pos[0] < xml.length() && Character.isWhitespace(xml.charAt(pos[0]))) {
				pos[0]++;
			}
			// <!-- is tested before <! because the shorter prefix also matches a comment and would
			// end the skip at the first > inside it.
			if (xml.startsWith("<?", pos[0])) {
				pos[0] = end(xml, "?>", pos[0]);
			} else if (xml.startsWith("<!--", pos[0])) {
				pos[0] = end(xml, "-->", pos[0]);
			} else if (xml.startsWith("<!", pos[0])) {
				// Any other <! declaration, such as a DOCTYPE, ends at its first >.
				pos[0] = end(xml, ">", pos[0]);
			} else {
				return;
			}
		}
	}

	/**
	 * Returns the index just past the first token at or after from; for example, end("a?>b", "?>",
	 * 0) is 3. A missing token throws.
	 */
	private static int end(String xml, String token, int from) {
		int i = xml.indexOf(token, from);
		if (i < 0) {
			throw new XmlParseException("'" + token + "' missing");
		}
		return i + token.length();
	}

	/* pos is at '<' of a start tag; on return it is after the element's end tag. */
	private static Node parseElement(String xml, int[] pos) {
		// tagEnd - 1 is the > itself, so the substring is the inside of the tag; for example, <a
		// x="1"/> gives a x="1"/.
		int tagEnd = end(xml, ">", pos[0]);
		String tag = xml.substring(pos[0] + 1, tagEnd - 1).trim();
		// A trailing / marks a self-closing element, which gets neither text nor children.
		boolean empty = tag.endsWith("/");
		if (empty) {
			tag = tag.substring(0, tag.length() - 1).trim();
		}
		int nameEnd = 0;
		// The name runs up to the first whitespace; attributes after it are dropped.
		while (nameEnd < tag.length() && !Character.isWhitespace(tag.charAt(nameEnd))) {
			nameEnd++;
		}
		Node node = new Node(tag.substring(0, nameEnd));
		pos[0] = tagEnd;
		if (empty) {
			return node;
		}
		while (true) {
			// The text before the next < is unescaped and appended, so text runs split by child
			// elements add up in node.text.
			int lt = xml.indexOf('<', pos[0]);
			if (lt < 0) {
				throw new XmlParseException("</" + node.name + "> missing");
			}
			unescape(xml.substring(pos[0], lt), node.text);
			pos[0] = lt;
			if (xml.startsWith("</", lt)) {
				// The end tag's name is not compared with the start tag: the first </ found closes
				// the current element.
				pos[0] = end(xml, ">", lt);
				return node;
			} else if (xml.startsWith("<![CDATA[", lt)) {
				int close = end(xml, "]]>", lt);
				// lt + 9 skips the nine characters of <![CDATA[ and close - 3 drops ]]>, so the
				// CDATA content is appended as is, without unescaping.
				node.text.append(xml, lt + 9, close - 3);
				pos[0] = close;
			} else if (xml.startsWith("<!--", lt) || xml.startsWith("<?", lt)) {
				// skipMarkup starts at lt, passes the comment or instruction and any whitespace
				// after it, and the loop then continues with the text that follows.
				skipMarkup(xml, pos);
			} else {
				// The recursive call leaves pos just after the child's end tag, so the loop
				// resumes with the parent's text that follows the child.
				node.children.add(parseElement(xml, pos));
			}
		}
	}

	private static void unescape(String text, StringBuilder out) {
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// Only an & that has a ; somewhere after it is treated as a reference; any other
			// character is copied as it is.
			int semi = c == '&' ? text.indexOf(';', i) : -1;
			if (semi < 0) {
				out.append(c);
				i++;
				continue;
			}
			String entity = text.substring(i + 1, semi);
			// The five predefined XML entities; any other name is tried as a numeric reference
			// below.
			String value = entity.equals("lt") ? "<" : entity.equals("gt") ? ">" : entity.equals("amp") ? "&"
					: entity.equals("quot") ? "\"" : entity.equals("apos") ? "'" : null;
			try {
				if (value == null && entity.startsWith("#x")) {
					// A hex reference, for example #x41 gives A; Character.toChars yields a
					// surrogate pair for code points above the Basic Multilingual Plane.
					value = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
				} else if (value == null && entity.startsWith("#")) {
					value = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
				}
			} catch (IllegalArgumentException e) {
				value = null;
			}
			// An unknown reference keeps its & and the scan resumes at the next character, so
			// &foo; comes out unchanged.
			if (value == null) {
				out.append(c);
				i++;
			} else {
				out.append(value);
				i = semi + 1;
			}
		}
	}
}
