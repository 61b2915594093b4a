/*
 * Tests the scrolling serial plotter against a socat pseudo-terminal pair by sending text lines
 * into one end and checking what the plotter prints and what its chart shows. One plotter is
 * opened once on a named port and shared by most tests. plotLines feeds lines and captures the
 * echo, and chart renders the panel so single pixels can be checked. Separate tests cover choosing
 * a port from the list and a missing port ending the program with code 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScrollPlotJsscTest {
	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00,
			MAGENTA = 0xFFFF00FF, CYAN = 0xFF00FFFF;
	static SocatPair pair;
	static ScrollPlotJssc plot;

	@BeforeClass
	public static void startOnNamedPort() throws Exception {
		pair = new SocatPair();
		// commName is static, so it is cleared before a plotter is built.
		ScrollPlotJssc.commName = null;
		plot = new ScrollPlotJssc(new String[] {"-v", pair.a});
		// The empty task waits until every Swing event queued so far has run.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Sends each line to the plotter, has it read the line, and returns what it printed. */
	static String plotLines(String... lines) throws Exception {
		return SocatPair.printedBy(() -> {
			for (String line : lines) {
				pair.send(line + "\r\n");
				// Calling the handler directly makes the plotter read the line just sent, so the
				// echo lands inside this capture.
				plot.actionPerformed(null);
			}
		});
	}

	/** The chart as the panel shows it: column 599 is the newest line. */
	static int[] chart(ScrollPlotJssc p) {
		// The 600 by 400 size matches the index used by at().
		BufferedImage shown = new BufferedImage(600, 400, BufferedImage.TYPE_INT_ARGB);
		p.image.paint(shown.getGraphics());
		return shown.getRGB(0, 0, 600, 400, null, 0, 600);
	}

	static int at(int[] chart, int x, int y) {
		return chart[y * 600 + x];
	}

	@Test
	public void namedPortPlotsEachLineAsOneColumn() throws Exception {
		assertFalse(plot.list.isEnabled());
		// Six hundred filler lines fill every column, so leftovers from other tests on the shared
		// plotter are pushed off.
		plotLines("0 1023\n".repeat(600).split("\n"));
		plotLines("0 1023 512 256 768 100");
		int[] chart = chart(plot);
		// Each pair is a row and the colour of one value in the last line, for example 0 in red at
		// row 349 and 1023 in green at row 50.
		int[][] expected = {{349, RED}, {50, GREEN}, {199, BLUE}, {274, YELLOW}, {124, MAGENTA}, {319, CYAN}};
		for (int[] rowColour : expected)
			assertEquals(rowColour[1], at(chart, 599, rowColour[0]));
		assertEquals(RED, at(chart, 598, 349));
		assertEquals(GREEN, at(chart, 598, 50));
	}

	@Test
	public void verboseEchoesEachLineWithoutCarriageReturn() throws Exception {
		assertEquals("5 6\n", plotLines("5 6"));
	}

	@Test
	public void badLinesAreDroppedAndPlottingGoesOn() throws Exception {
		String printed = plotLines("0", "12 x", "1 2 3 4 5 6 7", "5000", "1023");
		// "0" and "1023" are accepted, while "12 x", seven values and "5000" each print an error
		// after their echo.
		assertTrue(printed.contains("12 x\nERROR: 12 x\n1 2 3 4 5 6 7\nERROR: "));
		assertEquals(3, printed.split("ERROR: ").length - 1);
		int[] chart = chart(plot);
		assertEquals(RED, at(chart, 599, 50));
		// Bad lines add no column, so the "0" sits right behind the final "1023".
		assertEquals(RED, at(chart, 598, 349));
	}

	@Test
	public void clickPausesAndResumesTheChart() throws Exception {
		plotLines("0");
		int[] before = chart(plot);
		click();
		assertEquals("1023\n", plotLines("1023"));
		// While paused the line is still echoed but the chart stays the same.
		assertArrayEquals(before, chart(plot));
		click();
		plotLines("1023");
		int[] chart = chart(plot);
		assertEquals(RED, at(chart, 599, 50));
		assertEquals(RED, at(chart, 598, 349));
	}

	static void click() {
		plot.dispatchEvent(new MouseEvent(plot, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false));
	}

	@Test
	public void choosingAPortFromTheListOpensItAndPlots() throws Exception {
		SocatPair chosen = new SocatPair();
		ScrollPlotJssc.commName = null;
		// With no arguments the port comes from the list, and the chosen pty is put first and
		// selected.
		ScrollPlotJssc fromList = new ScrollPlotJssc(new String[0]);
		SwingUtilities.invokeAndWait(() -> {
			fromList.list.insertItemAt(chosen.a, 0);
			fromList.list.setSelectedItem(chosen.a);
		});
		assertFalse(fromList.list.isEnabled());
		fromList.start();
		chosen.send("1023\r\n");
		// After start the plotter reads on its own, so the test polls up to 50 times at 100 ms.
		for (int i = 0; i < 50 && at(chart(fromList), 599, 50) != RED; i++)
			Thread.sleep(100);
		assertEquals(RED, at(chart(fromList), 599, 50));
	}

	@Test
	public void missingPortEndsTheProgramWithCode3() throws Exception {
		// A separate JVM is used because the program ends its process, and its exit code is
		// checked.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "ScrollPlotJssc", "/dev/ttyUSB-missing").start();
		String printed = new String(child.getInputStream().readAllBytes());
		assertEquals(3, child.waitFor());
		assertTrue(printed.contains("ERROR cannot find port /dev/ttyUSB-missing\n"));
	}
}
