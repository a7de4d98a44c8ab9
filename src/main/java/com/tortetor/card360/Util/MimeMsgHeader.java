/*
 * Reads the Subject and Date of a MIME message's top-level header through mime4j's
 * MimeStreamParser, all inside the constructor. An anonymous ContentHandler receives the parser's
 * callbacks during parse() and writes into this object's fields. After the first endHeader
 * callback, all later fields are ignored. The getters return null for a header that was absent or
 * could not be read.
 */
package com.tortetor.card360.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.codec.DecoderUtil;
import org.apache.james.mime4j.descriptor.BodyDescriptor;
import org.apache.james.mime4j.field.datetime.DateTime;
import org.apache.james.mime4j.field.datetime.parser.DateTimeParser;
import org.apache.james.mime4j.parser.ContentHandler;
import org.apache.james.mime4j.parser.Field;
import org.apache.james.mime4j.parser.MimeStreamParser;
import org.apache.james.mime4j.util.MimeUtil;

public class MimeMsgHeader {
	private Date _sentDate;
	private String _subject;
	private boolean _didEndHeader = false;
	public MimeMsgHeader(Reader reader) throws IOException, MimeException {
		this(convertToInputStreamOfReader(reader));
	}
	/**
	 * Reads the whole Reader into memory, then re-encodes it with the platform's default charset
	 * via getBytes(), because the parser reads bytes, not characters.
	 */
	private static InputStream convertToInputStreamOfReader(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] chBuf = new char[128];
		while(true) {
			int readCnt = reader.read(chBuf, 0, chBuf.length);
			if (readCnt < 0) {
				break;
			}
			// A read of zero characters appends nothing; only a negative count ends the loop.
			if (readCnt > 0) {
				sb.append(chBuf, 0, readCnt);
			}
		}
		return new ByteArrayInputStream(sb.toString().getBytes());
	}
	public MimeMsgHeader(InputStream mimeMsgInput) throws MimeException, IOException {
		final MimeStreamParser parser = new MimeStreamParser();
		parser.setContentHandler(new ContentHandler(){

			@Override
			public void body(BodyDescriptor arg0, InputStream arg1)
					throws MimeException, IOException {
			}

			@Override
			public void endBodyPart() throws MimeException {
			}

			@Override
			public void endHeader() throws MimeException {
				_didEndHeader = true;
			}

			@Override
			public void endMessage() throws MimeException {
			}

			@Override
			public void endMultipart() throws MimeException {
			}

			@Override
			public void epilogue(InputStream arg0) throws MimeException,
					IOException {
			}

			@Override
			public void field(Field field) throws MimeException {
				// The flag blocks fields from headers that follow the first one, such as a body
				// part's own Subject inside a multipart message.
				if (_didEndHeader) return;
				if (field.getName().equalsIgnoreCase("subject")) {
					try {
						// Folded lines are joined first, then encoded words are decoded. If
						// decoding fails, the trace is printed and _subject keeps its earlier
						// value. With duplicate headers, the last one decoded wins.
						_subject = DecoderUtil.decodeEncodedWords(MimeUtil.unfold(field.getBody()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (field.getName().equalsIgnoreCase("date")) {
					final ByteArrayInputStream bis = new ByteArrayInputStream(field.getBody().getBytes());
					final DateTimeParser dtParser = new DateTimeParser(bis);
					final DateTime dt = dtParser.date_time();
					// The zone ID is built from the sign and absolute value of the parsed offset;
					// for example, -500 gives "GMT-500".
					final GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(
							"GMT" + (dt.getTimeZone() >= 0 ? "+" : "-") 
							+ Math.abs(dt.getTimeZone())));
					// Calendar months are zero-based, so the parsed month is reduced by one. The
					// fields are cleared first, so the milliseconds are 0, not the current time's.
					cal.clear();
					cal.set(dt.getYear(), dt.getMonth() - 1, dt.getDay(), dt.getHour(), dt.getMinute(), dt.getSecond());
					_sentDate = cal.getTime();
				}
			}

			@Override
			public void preamble(InputStream arg0) throws MimeException,
					IOException {
			}

			@Override
			public void raw(InputStream arg0) throws MimeException, IOException {
			}

			@Override
			public void startBodyPart() throws MimeException {
			}

			@Override
			public void startHeader() throws MimeException {
			}

			@Override
			public void startMessage() throws MimeException {
			}

			@Override
			public void startMultipart(BodyDescriptor arg0)
					throws MimeException {
			}
			
		});
		parser.parse(mimeMsgInput);
	}
	
	public String getSubject() {
		return _subject;
	}
	public Date getSentDate() {
		return _sentDate;
	}
	
}
