/*
 * Writes an object as XML text in one recursive pass. objectToString picks the root name;
 * writeElement then emits a start tag, followed by the list items, the scalar text or the bean's
 * properties, and finally the end tag. Properties come from getters in name order, so the output
 * is stable, and element names match what XmlDeserializer reads back.
 */
package FenriRo;

import FenriRo.Base.XmlParseException;
import FenriRo.Util.DataClassFinder;
import FenriRo.Util.PropertyDescriptor;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes beans as XML: the root element is the class's simple name and each property is a
 * child element of its name. A list is written as &lt;List&gt; holding one element per item,
 * named by the item's simple class name; a list property holds its items the same way. Null
 * values are left out; text is escaped.
 */
public class XmlSerializer {

	public static String objectToString(Object obj, Class cls) {
		StringBuilder sb = new StringBuilder();
		// The root is named List for any list and the simple class name otherwise; XmlDeserializer
		// ignores the root name either way.
		String root = obj instanceof List || DataClassFinder.IsList(cls) ? "List" : cls.getSimpleName();
		writeElement(sb, root, obj);
		return sb.toString();
	}

	/**
	 * value must be non-null: null items and null properties are filtered out before this is
	 * called.
	 */
	private static void writeElement(StringBuilder sb, String name, Object value) {
		sb.append('<').append(name).append('>');
		if (value instanceof List) {
			for (Object item : (List) value) {
				if (item != null) {
					// Each item element carries its simple class name, which the deserializer's
					// ClassFinder resolves back to a class.
					writeElement(sb, item.getClass().getSimpleName(), item);
				}
			}
		} else if (isScalar(value.getClass())) {
			escape(sb, scalarText(value));
		} else {
			for (Map.Entry<String, Object> property : readProperties(value).entrySet()) {
				writeElement(sb, property.getKey(), property.getValue());
			}
		}
		sb.append("</").append(name).append('>');
	}

	/* The non-null property values of a bean, by property name. */
	private static Map<String, Object> readProperties(Object bean) {
		// A TreeMap orders properties by name, so elements appear alphabetically, not in
		// declaration order.
		Map<String, Object> values = new TreeMap<String, Object>();
		for (PropertyDescriptor pd : PropertyDescriptor.getPropertyDescriptors(bean.getClass())) {
			try {
				Object value = pd.getReadMethod().invoke(bean);
				if (value != null) {
					values.put(pd.getName(), value);
				}
			} catch (Exception e) {
				// A failing getter is reported with the property name as the message and the
				// original exception as the cause.
				throw new XmlParseException(pd.getName(), e);
			}
		}
		return values;
	}

	static boolean isScalar(Class cls) {
		return cls.isPrimitive() || cls == String.class || Number.class.isAssignableFrom(cls)
				|| cls == Boolean.class || cls == Character.class;
	}

	private static String scalarText(Object value) {
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			// Finite values go through their shortest decimal string, so no exponent or trailing
			// zero appears; for example, 1.0E7 gives 10000000 and 1.0 gives 1. NaN and the
			// infinities use String.valueOf.
			if (!Double.isNaN(d) && !Double.isInfinite(d)) {
				return new BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString();
			}
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return String.valueOf(value);
	}

	private static void escape(StringBuilder sb, String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only <, > and & are escaped, which is enough for element text, since no attributes
			// are ever written.
			if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '&') {
				sb.append("&amp;");
			} else {
				sb.append(c);
			}
		}
	}
}
