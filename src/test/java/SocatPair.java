import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * Two connected virtual serial ports made with socat: the code under test opens a, and the test
 * talks to it through b.
 */
class SocatPair {
	final String a;
	final FileInputStream peerIn;
	final FileOutputStream peerOut;

	SocatPair() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		a = dir + "/a";
		File b = new File(dir, "b");
		Process socat = new ProcessBuilder("socat", "pty,rawer,link=" + a, "pty,rawer,link=" + b).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		while (!new File(a).exists() || !b.exists())
			Thread.sleep(20);
		peerIn = new FileInputStream(b);
		peerOut = new FileOutputStream(b);
	}

	void send(String text) throws Exception {
		peerOut.write(text.getBytes());
	}

	interface Job {
		void run() throws Exception;
	}

	/** Runs the job and returns what it printed to System.out. */
	static String printedBy(Job job) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			job.run();
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}
}
