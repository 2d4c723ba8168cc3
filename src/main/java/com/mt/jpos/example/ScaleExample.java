/*
 * The event callback runs apart from main: it reads whatever arrived, prints it and releases a
 * permit. The command loop in main waits on that permit, so each command gets up to two seconds
 * for a reply before the next one goes out.
 */
package com.mt.jpos.example;

import com.mt.jpos.BaseCommunicationEventCallback;
import com.mt.jpos.BaseSerialEvent;
import com.mt.jpos.MettlerBaseSerialIO;
import com.mt.jpos.MettlerScaleParams;
import com.mt.jpos.utils.Tracer;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Configures the line, opens it, sends each command with CR LF, prints what
 * comes back and closes. Arguments: the port, then one or more commands.
 */
public class ScaleExample {

	public static void main(String[] args) throws Exception {
		final MettlerBaseSerialIO serialIO = new MettlerBaseSerialIO();
		// Starts with zero permits, so the first tryAcquire waits until a reply has actually been
		// read.
		final Semaphore replies = new Semaphore(0);

		MettlerScaleParams params = new MettlerScaleParams();
		params.strCOMPort = args[0];
		params.baudRate = 9600;
		params.dataBits = SerialPort.DATABITS_8;
		params.parity = SerialPort.PARITY_NONE;
		params.stopBits = SerialPort.STOPBITS_1;
		params.flowControlMode = SerialPort.FLOWCONTROL_NONE;
		// Settings are checked and stored before opening; any nonzero code stops the example
		// before the port is touched.
		int ret = serialIO.setConnectionParameters(params);
		if (ret != 0) {
			System.out.println("setConnectionParameters returned " + ret);
			return;
		}
		serialIO.setTracer(new Tracer());

		ret = serialIO.openConnection("ScaleExample", 2000,
				new BaseCommunicationEventCallback() {
					public void fireBaseSerialEvent(BaseSerialEvent event) {
						// Type 2 is the DSR change; every other type is treated as data waiting to
						// be read.
						if (event.getType() == 2) {
							System.out.println("DSR changed");
							return;
						}
						try {
							// Reading inside the callback keeps the reply paired with the event
							// that announced it.
							byte[] data = serialIO.readContent();
							if (data != null) {
								System.out.println("Reply: "
										+ new String(data, "US-ASCII").trim());
								// Each non-null read releases one permit. A reply that arrives
								// over several reads therefore leaves extra permits, and a later
								// tryAcquire can then return at once.
								replies.release();
							}
						} catch (IOException e) {
							System.out.println("Read failed: " + e.getMessage());
						}
					}
				});
		if (ret != 0) {
			System.out.println("openConnection returned " + ret);
			return;
		}

		for (int i = 1; i < args.length; i++) {
			System.out.println("Sending " + args[i]);
			ret = serialIO.writeContent((args[i] + "\r\n").getBytes("US-ASCII"));
			if (ret != 0) {
				System.out.println("writeContent returned " + ret);
				break;
			}
			// The boolean result is ignored, so a command without a reply within two seconds just
			// moves on to the next one.
			replies.tryAcquire(2, TimeUnit.SECONDS);
		}

		System.out.println("closeConnection returned " + serialIO.closeConnection());
	}
}
