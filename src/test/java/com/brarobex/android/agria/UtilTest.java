/*
 * Checks Util's static helpers with worked inputs: number and duration formatting, the shared byte
 * buffer for writing and reading, UTF-8 reading from a stream, and typed lookups in Properties.
 * The byte-buffer test treats DataOutputStream's layout as the reference. The buffer is reset
 * before writing and then loaded with the written bytes before reading back, so those calls must
 * come in that order.
 */
package com.brarobex.android.agria;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/** The Util helpers. */
public class UtilTest
{
	@Test
	public void formatsNumbersAndTimes()
	{
		assertEquals("999 ", Util.getHumanReadablePrefix(999));
		// Three significant digits are kept: 1234 becomes 1.23 K, while 999 stays below the first
		// prefix and gets only a trailing space.
		assertEquals("1.23 K", Util.getHumanReadablePrefix(1234));
		assertEquals("12.3 K", Util.getHumanReadablePrefix(12345));
		assertEquals("123 K", Util.getHumanReadablePrefix(123456));
		assertEquals("1.05 M", Util.getHumanReadablePrefix(1050000));
		assertEquals("2 G", Util.getHumanReadablePrefix(2000000000));
		// 412990 ms is 412.99 s, which is 6 min 52.99 s, and the fraction is dropped. 694861000 ms
		// is 604800 + 86400 + 3600 + 60 + 1 seconds, one of each unit.
		assertEquals("6m 52s", Util.getHumanReadableTimeWDHMS(412990));
		assertEquals("1W 1D 1h 1m 1s", Util.getHumanReadableTimeWDHMS(694861000L));
	}

	@Test
	public void byteBufferRoundTripsNumbersAndUtfStrings() throws Exception
	{
		String text = "Hästskötsel åäö €";
		Util.baio_reset();
		Util.baio_writeInt(0x12345678);
		Util.baio_writeShort(0xABCD);
		Util.baio_writeInt24(-2);
		Util.baio_writeUTF(text);
		byte[] data = Util.baio_getData(true);

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		out.writeInt(0x12345678);
		out.writeShort(0xABCD);
		// An int24 of -2 is the low three bytes of its two's complement. Reading it back must
		// sign-extend to give -2 again.
		out.write(new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xFE});
		out.writeUTF(text);
		assertArrayEquals("the layout DataOutputStream writes", expected.toByteArray(), data);

		Util.baio_setData(data);
		assertEquals(0x12345678, Util.baio_readInt());
		assertEquals(0xABCD, Util.baio_readShort());
		assertEquals(-2, Util.baio_readInt24());
		assertEquals(text, Util.baio_readUTF());
		// The read pointer ending at the data's length shows that every written byte was consumed,
		// including the two-byte length in front of the UTF string.
		assertEquals(data.length, Util.baio_getPtr());
	}

	@Test
	public void readsUtf8LinesAndChars() throws Exception
	{
		InputStream in = new ByteArrayInputStream("Hästar\r\n\nKatt och ö".getBytes(StandardCharsets.UTF_8));
		assertEquals('H', Util.utf8_readChar(in));
		assertEquals('ä', Util.utf8_readChar(in));
		// The two readChar calls consumed H and the two-byte ä. The line ends at CRLF with the CR
		// dropped, the lone LF that follows gives an empty line, and the last line is returned
		// without a newline.
		assertEquals("star", Util.utf8_readLine(in));
		assertEquals("", Util.utf8_readLine(in));
		assertEquals("Katt och ö", Util.utf8_readLine(in));
		assertNull(Util.utf8_readLine(in));
		assertEquals(-1, Util.utf8_readChar(in));
	}

	@Test
	public void parsesProperties()
	{
		Properties p = new Properties();
		p.setProperty("count", "42");
		p.setProperty("animals", " häst , hund,katt ");
		p.setProperty("sizes", "3, 5 ,8");
		assertEquals(42, Util.property_getInt(p, "count"));
		assertEquals(0, Util.property_getInt(p, "missing"));
		// Items are split on the separator and trimmed, so surrounding spaces disappear. A missing
		// key gives 0 for an int and null for the arrays.
		assertEquals(Arrays.asList("häst", "hund", "katt"), Arrays.asList(Util.property_getArray(p, "animals", ",")));
		assertArrayEquals(new int[] {3, 5, 8}, Util.property_getIntArray(p, "sizes", ","));
		assertNull(Util.property_getArray(p, "missing", ","));
		assertNull(Util.property_getIntArray(p, "missing", ","));
	}
}
