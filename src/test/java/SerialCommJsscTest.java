/*
 * Tests the serial wrapper on a socat pty pair: writing a slice of a buffer, reading waiting
 * bytes, and reading a line without its line end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SerialCommJsscTest {
	static SocatPair pair;
	static SerialCommJssc comm;

	@BeforeClass
	public static void openPort() throws Exception {
		pair = new SocatPair();
		comm = new SerialCommJssc(pair.a, 115200);
	}

	@Test
	public void writeSendsTheBytesFromOffsetAndEchoesThem() throws Exception {
		// Offset 2 and length 3 select "234", which is echoed as the hex bytes 32 33 34.
		String printed = SocatPair.printedBy(() -> assertTrue(comm.write("0123456789".getBytes(), 2, 3)));
		assertEquals("Writing: 32 33 34\n", printed);
		byte[] got = new byte[3];
		assertEquals(3, pair.peerIn.readNBytes(got, 0, 3));
		assertEquals("234", new String(got));
		// The pause and the empty stream show that nothing beyond the three bytes was sent.
		Thread.sleep(200);
		assertEquals(0, pair.peerIn.available());
	}

	@Test
	public void readReturnsTheWaitingBytes() throws Exception {
		pair.send("abcd");
		// The pause lets the bytes reach the port first, because read returns only what is
		// waiting.
		Thread.sleep(200);
		byte[] buf = new byte[8];
		assertEquals(4, comm.read(buf, 0, 8));
		assertEquals("abcd", new String(buf, 0, 4));
	}

	@Test
	public void readLineDropsTheLineEnd() throws Exception {
		pair.send("12 34\r\n");
		assertEquals("12 34", comm.readLine());
	}
}
