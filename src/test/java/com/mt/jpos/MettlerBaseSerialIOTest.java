/*
 * Drives MettlerBaseSerialIO end to end over a pty pair that socat starts once per class. The test
 * thread plays the scale through plain file streams on B, while callback events from the library
 * are queued for the test thread to poll. Each test builds a fresh instance with accepted settings
 * and closes it afterwards. assertLineWorks is the shared check that a command goes out and a
 * reply comes back whole.
 */
package com.mt.jpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mt.jpos.utils.Tracer;

import gnu.io.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs MettlerBaseSerialIO on a socat pty pair: the library opens A, the test
 * acts as the scale on B.
 */
public class MettlerBaseSerialIOTest {

	/**
	 * Absolute paths, so the links socat makes under target resolve the same for socat, RXTX and
	 * the file streams.
	 */
	private static final String PORT_A = new File("target/ttyTestA").getAbsolutePath();
	private static final String PORT_B = new File("target/ttyTestB").getAbsolutePath();

	private static Process socat;
	private static FileInputStream scaleIn;
	private static FileOutputStream scaleOut;

	/**
	 * Events arrive on the library's thread; the blocking queue hands them over to the test
	 * thread, which polls with a timeout.
	 */
	private final BlockingQueue<BaseSerialEvent> events = new LinkedBlockingQueue<BaseSerialEvent>();
	private final BaseCommunicationEventCallback callback = new BaseCommunicationEventCallback() {
		public void fireBaseSerialEvent(BaseSerialEvent event) {
			events.add(event);
		}
	};
	private MettlerBaseSerialIO serialIO;

	@BeforeClass
	public static void startLine() throws Exception {
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT_A,
				"pty,raw,echo=0,link=" + PORT_B).inheritIO().start();
		long deadline = System.currentTimeMillis() + 5000;
		// socat creates the links asynchronously, so the test polls every 20 ms and fails after
		// five seconds if either link is missing.
		while (!(new File(PORT_A).exists() && new File(PORT_B).exists())) {
			assertTrue("socat made no ptys", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
		// RXTX reads this property for the port names it offers. It is set before any instance
		// opens a port, so the pty path on A is accepted.
		System.setProperty("gnu.io.rxtx.SerialPorts", PORT_A);
		// The scale side is opened on B twice, once for each direction, and stays open for all
		// tests.
		scaleIn = new FileInputStream(PORT_B);
		scaleOut = new FileOutputStream(PORT_B);
	}

	@AfterClass
	public static void stopLine() throws Exception {
		scaleIn.close();
		scaleOut.close();
		// Streams on B are closed before socat is stopped.
		socat.destroy();
	}

	@Before
	public void configure() {
		serialIO = new MettlerBaseSerialIO();
		assertEquals(0, serialIO.setConnectionParameters(params()));
	}

	@After
	public void close() {
		// Runs even after a test has already closed the line. That second close then just returns
		// a code, which is ignored here.
		serialIO.closeConnection();
	}

	private static MettlerScaleParams params() {
		MettlerScaleParams params = new MettlerScaleParams();
		params.strCOMPort = PORT_A;
		params.baudRate = 9600;
		params.dataBits = SerialPort.DATABITS_8;
		params.parity = SerialPort.PARITY_NONE;
		params.stopBits = SerialPort.STOPBITS_1;
		params.flowControlMode = SerialPort.FLOWCONTROL_NONE;
		return params;
	}

	private void open() {
		assertEquals(0, serialIO.openConnection("test", 1000, callback));
	}

	/** Reads on B until n bytes came or two seconds passed. */
	private static byte[] readScale(int n) throws Exception {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + 2000;
		// Stops on the deadline with fewer than n bytes; the caller's array comparison then fails.
		while (got.size() < n && System.currentTimeMillis() < deadline) {
			// Reads only what is available, so read never blocks past the deadline.
			if (scaleIn.available() > 0) {
				got.write(scaleIn.read());
			} else {
				Thread.sleep(10);
			}
		}
		return got.toByteArray();
	}

	/** Writes on B; each data event must be of type 1; collects what readContent gives for two seconds. */
	private byte[] scaleSends(byte[] data) throws Exception {
		scaleOut.write(data);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + 2000;
		// One event may cover any number of bytes. With the 18-byte reply, for example, the loop
		// keeps waiting for events and reading until all 18 are collected. Every wait must yield a
		// type 1 event within two seconds.
		while (got.size() < data.length && System.currentTimeMillis() < deadline) {
			BaseSerialEvent event = events.poll(2, TimeUnit.SECONDS);
			assertNotNull("no data event", event);
			assertEquals(1, event.getType());
			byte[] read = serialIO.readContent();
			if (read != null) {
				got.write(read);
			}
		}
		return got.toByteArray();
	}

	private void assertLineWorks() throws Exception {
		byte[] command = "SI\r\n".getBytes("US-ASCII");
		assertEquals(0, serialIO.writeContent(command));
		assertArrayEquals(command, readScale(command.length));
		byte[] reply = "S S      12.34 g\r\n".getBytes("US-ASCII");
		assertArrayEquals(reply, scaleSends(reply));
	}

	@Test
	public void configureTakesGoodSettingsAndRefusesOutOfRange() {
		// Each copy puts exactly one field out of range; each must be refused with 2.
		MettlerScaleParams[] outOfRange = { params(), params(), params(), params(), params() };
		outOfRange[0].baudRate = 100;
		outOfRange[1].dataBits = 9;
		outOfRange[2].parity = 5;
		outOfRange[3].stopBits = 0;
		outOfRange[4].flowControlMode = 0x100;
		for (MettlerScaleParams params : outOfRange) {
			assertEquals(2, serialIO.setConnectionParameters(params));
		}
		MettlerScaleParams params = params();
		// Combining the two XON/XOFF flags is accepted, so the flow control mode is a bit mask
		// rather than a single value.
		params.flowControlMode = SerialPort.FLOWCONTROL_XONXOFF_IN
				| SerialPort.FLOWCONTROL_XONXOFF_OUT;
		assertEquals(0, serialIO.setConnectionParameters(params));
	}

	@Test
	public void openChecksItsArgumentsAndPort() throws Exception {
		// A null name, a null callback and a negative timeout are each refused with -4 before any
		// port is tried.
		assertEquals(-4, serialIO.openConnection(null, 1000, callback));
		assertEquals(-4, serialIO.openConnection("test", 1000, null));
		assertEquals(-4, serialIO.openConnection("test", -1, callback));
		MettlerScaleParams params = params();
		params.strCOMPort = "/dev/ttyNoSuchPort";
		// Settings for a port that does not exist are accepted, and the failure only shows as -3
		// on open.
		assertEquals(0, serialIO.setConnectionParameters(params));
		assertEquals(-3, serialIO.openConnection("test", 1000, callback));
		assertEquals(0, serialIO.setConnectionParameters(params()));
		open();
		// Opening again under the same name gives -1, while a different name gives 0. The line
		// still carries data afterwards.
		assertEquals(-1, serialIO.openConnection("test", 1000, callback));
		assertEquals(0, serialIO.openConnection("other", 1000, callback));
		assertLineWorks();
	}

	@Test
	public void sendsAndReceives() throws Exception {
		open();
		assertLineWorks();
	}

	@Test
	public void suspendRefusesAndTracesWhatArrives() throws Exception {
		final BlockingQueue<String> traced = new LinkedBlockingQueue<String>();
		serialIO.setTracer(new Tracer() {
			public void debug(String prefix, String message) {
				traced.add(prefix + " " + message);
			}
		});
		open();
		// While suspended, a write is refused with 3. An incoming byte is only traced with its
		// decimal value (65 for 'A'): no event is queued and readContent returns null.
		serialIO.setCommunicationState(false);
		assertFalse(serialIO.getCommunicationState());
		assertEquals(3, serialIO.writeContent("S\r\n".getBytes("US-ASCII")));
		scaleOut.write('A');
		assertEquals("[MettlerBaseSerialIO->fireBaseSerialEvent]"
				+ " CommunicationState=false Data available but ignored : [65]",
				traced.poll(2, TimeUnit.SECONDS));
		assertNull(serialIO.readContent());
		assertTrue(events.isEmpty());
		// Resuming must restore both directions without reopening.
		serialIO.setCommunicationState(true);
		assertTrue(serialIO.getCommunicationState());
		assertLineWorks();
	}

	@Test
	public void refreshReopensTheLine() throws Exception {
		open();
		// After a refresh the same instance must still send and receive.
		assertEquals(0, serialIO.refreshConnection());
		assertLineWorks();
	}

	@Test
	public void closeOnceThenRefuses() throws Exception {
		open();
		assertEquals(0, serialIO.closeConnection());
		// After the first close, a second close and a write both return 1, and a read gives null.
		assertEquals(1, serialIO.closeConnection());
		assertEquals(1, serialIO.writeContent("S\r\n".getBytes("US-ASCII")));
		assertNull(serialIO.readContent());
	}
}
