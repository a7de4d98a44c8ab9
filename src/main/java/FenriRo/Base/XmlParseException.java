/*
 * Unchecked error for XML the reader cannot parse or map; XmlSerializer also wraps failing getters
 * in it.
 */
package FenriRo.Base;

/**
 * XML text that the deserializer cannot read.
 */
public class XmlParseException extends RuntimeException {

	public XmlParseException(String message) {
		super(message);
	}

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
