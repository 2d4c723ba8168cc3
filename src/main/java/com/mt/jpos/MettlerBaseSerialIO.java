/*
 * Wraps one RXTX serial port so a scale driver can open it, write commands, read replies and be
 * told through a callback when data or DSR changes arrive. openConnection opens the port named by
 * the stored parameters, attaches this object as the port's event listener and keeps its streams.
 * serialEvent then turns DATA_AVAILABLE into event id 1 and DSR into id 2 for the callback, which
 * reads the bytes with readContent. Return codes are shared across methods: 0 success, 1 not open,
 * 2 invalid parameters, 3 communication disabled, -1 already open for this owner, -2 in use, -3 no
 * serial port, -4 bad arguments, -5 I/O failure.
 */
package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.TooManyListenersException;

public class MettlerBaseSerialIO implements MettlerBaseCommunication,
		SerialPortEventListener, MettlerScaleConst {

	private String ownerName;
	private String portName;
	private boolean isOpen;
	private BaseCommunicationEventCallback callbackLink;
	private boolean communicationState;
	private int receiveTimeout;

	private CommPortIdentifier portIdentifier;
	private RXTXPort serialPort;
	private OutputStream outputStream;
	private InputStream inputStream;

	private int baudrate;
	private int dataBits;
	private int stopBits;
	private int parity;
	private int flowControlMode;
	private String strCOMPort;
	private long refreshInterval;
	private long lastCommTimestamp;

	private Tracer tracer = null;

	/**
	 * Starts closed with communication enabled and a 1000 ms receive timeout, then applies 9600
	 * baud 8N1 with RTS/CTS flow control on COM1 and periodic refresh off.
	 */
	public MettlerBaseSerialIO() {
		ownerName = null;
		portName = null;
		isOpen = false;
		callbackLink = null;
		communicationState = true;
		receiveTimeout = 1000;

		portIdentifier = null;
		serialPort = null;
		outputStream = null;
		inputStream = null;

		setDefaultConnectionParameters();
	}

	@Override
	public int closeConnection() {
		try {
			if (!this.isOpen) {
				return 1;
			} else {
				// The open flag is cleared first, so a later call returns 1 even if a step below
				// throws and -5 is returned.
				this.isOpen = false;
				this.portIdentifier = null;
				this.inputStream.close();
				this.outputStream.close();
				this.serialPort.notifyOnDataAvailable(false);
				this.serialPort.notifyOnDSR(false);
				this.serialPort.removeEventListener();
				this.serialPort.close();
				this.serialPort = null;
				
			}
		} catch (Exception e) {
			traceDebug("closeConnection",
					"Error colsing connection:" + e.getMessage());
			return -5;
		}

		return 0;
	}

	@Override
	public void finalize() {
		this.closeConnection();
	}

	public boolean getCommunicationState() {
		return communicationState;
	}

	@Override
	public int openConnection(String name, int timeout,
			BaseCommunicationEventCallback link) {
		if (name == null || this.strCOMPort == null || timeout < 0
				|| link == null) {
			// Invalid parameters
			return -4;
		}

		// Only a repeat open by the same owner is refused; a different owner falls through and
		// takes the port over.
		if (isOpen && ownerName != null && ownerName.equals(name)) {
			// The port was already open for the same owner
			return -1;
		}

		// Any port this object already holds is closed before the new one is opened, so one
		// instance never owns two ports.
		this.closeConnection();
		this.isOpen = false;
		this.callbackLink = link;

		try {
			this.ownerName = new String(name);
			// The port name comes from the stored parameters, not from the argument, so
			// setConnectionParameters must run first to use a port other than COM1.
			this.portName = new String(this.strCOMPort);

			this.portIdentifier = CommPortIdentifier
					.getPortIdentifier(this.portName);
			if (this.portIdentifier.getPortType() != CommPortIdentifier.PORT_SERIAL) {
				this.portIdentifier = null;
				return -3;
			}

			this.serialPort = (RXTXPort) this.portIdentifier.open(
					this.ownerName, timeout);
			// The listener is attached before the port settings and notifications are enabled, so
			// serialEvent is in place when the first event arrives.
			this.serialPort.addEventListener(this);
			this.serialPort.setSerialPortParams(this.baudrate, this.dataBits,
					this.stopBits, this.parity);

			this.serialPort.setFlowControlMode(this.flowControlMode);
			this.serialPort.enableReceiveTimeout(this.receiveTimeout);
			this.serialPort.notifyOnDataAvailable(true);
			this.serialPort.notifyOnDSR(true);
			this.inputStream = this.serialPort.getInputStream();
			this.outputStream = this.serialPort.getOutputStream();

		} catch (NoSuchPortException e) {
			return -3;
		} catch (PortInUseException e) {
			this.portIdentifier = null;
			return -2;
		} catch (TooManyListenersException e) {
			this.serialPort.close();
			this.portIdentifier = null;
			return -5;
		} catch (UnsupportedCommOperationException e) {
			this.serialPort.close();
			this.portIdentifier = null;
			return -5;
		} catch (Exception e) {
			this.serialPort.close();
			this.portIdentifier = null;
			return -5;
		}

		this.isOpen = true;
		this.communicationState = true;
		// Starts the refresh clock that writeContent checks against refreshInterval.
		this.lastCommTimestamp = System.currentTimeMillis();
		return 0;
	}

	@Override
	public synchronized byte[] readContent() throws IOException {

		byte[] receiveBuffer = null;
		if (!this.isOpen) {
			return receiveBuffer;
		}

		if (!communicationState) {
			return receiveBuffer;
		}

		// Reads only the bytes already buffered, one call to read per byte. Returns null rather
		// than an empty array when the port is closed, communication is disabled or nothing is
		// waiting.
		int receiveLength = this.inputStream.available();
		if (receiveLength > 0) {
			receiveBuffer = new byte[receiveLength];
			for (int i = 0; i < receiveLength; i++) {
				receiveBuffer[i] = (byte) inputStream.read();
			}
		} else {
			return receiveBuffer;
		}

		return receiveBuffer;
	}

	@Override
	public void serialEvent(SerialPortEvent ev) {
		String TRACE_PREFIX = "[MettlerBaseSerialIO->fireBaseSerialEvent]";

		int evType = ev.getEventType();
		traceInfo(TRACE_PREFIX, "Received serial event of type " + evType);

		switch (ev.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			// While communication is disabled, incoming bytes are drained and logged by logEvent,
			// so they are lost rather than held for a later readContent.
			if (!communicationState) {
				logEvent(
						TRACE_PREFIX,
						"CommunicationState=false Data available but ignored : ",
						inputStream);
				return;
			}
			if (callbackLink != null) {
				callbackLink.fireBaseSerialEvent(new BaseSerialEvent(this,
						1));
			}
			break;

		case SerialPortEvent.DSR:
			if (callbackLink != null) {
				callbackLink.fireBaseSerialEvent(new BaseSerialEvent(this,
						2));
			}
			System.out.println("DSR is " + this.serialPort.isDSR());
			break;
		case SerialPortEvent.BI:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.RI:
		case SerialPortEvent.OE:
		case SerialPortEvent.FE:
		case SerialPortEvent.PE:
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			// logEvent consumes whatever input is pending, so any of these line events also
			// discards received bytes that have not been read yet.
			logEvent(TRACE_PREFIX, "Event [" + evType + "] ignored : ",
					inputStream);
			break;
		}
	}

	/**
	 * The net effect is a plain assignment of the flag. When it is false, readContent returns
	 * null, writeContent returns 3 and incoming data is dropped.
	 */
	public void setCommunicationState(boolean state) {
		if (state) {
			if (communicationState) {
				return;
			} else {
				communicationState = true;
			}
		} else {
			communicationState = false;
		}

	}

	@Override
	public int setConnectionParameters(MettlerScaleParams configParams) {
		// The nested switches accept only the listed baud rates, 5 to 8 data bits, parity 0 to 4
		// and stop bits 1 to 3; anything else returns 2 and leaves the stored settings unchanged.
		switch (configParams.baudRate) {
		case 110:
		case 300:
		case 600:
		case 1200:
		case 2400:
		case 4800:
		case 9600:
		case 14400:
		case 19200:
		case 38400:
		case 56000:
		case 57600:
		case 115200:
		case 128000:
		case 256000:
			switch (configParams.dataBits) {
			case 5:
			case 6:
			case 7:
			case 8:
				switch (configParams.parity) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					switch (configParams.stopBits) {
					case 1:
					case 2:
					case 3:
						int mask = 0;
						mask |= SerialPort.FLOWCONTROL_NONE;
						mask |= SerialPort.FLOWCONTROL_RTSCTS_IN;
						mask |= SerialPort.FLOWCONTROL_RTSCTS_OUT;
						mask |= SerialPort.FLOWCONTROL_XONXOFF_IN;
						mask |= SerialPort.FLOWCONTROL_XONXOFF_OUT;

						// Rejects any flow-control bit outside the five RXTX flags, so unknown
						// bits never reach the port.
						if ((configParams.flowControlMode & (~mask)) != 0) {
							return 2;
						}

						this.baudrate = configParams.baudRate;
						this.dataBits = configParams.dataBits;
						this.stopBits = configParams.stopBits;
						this.parity = configParams.parity;
						this.flowControlMode = configParams.flowControlMode;
						this.strCOMPort = configParams.strCOMPort;
						// The interval is given in minutes and stored in milliseconds: a value of
						// 5 becomes 5 * 60 * 1000 = 300000.
						this.refreshInterval = (configParams.refreshInterval)
								* 60 * 1000;

						// An open port is reconfigured at once. A new COM port name only takes
						// effect on the next open or refresh.
						if (isOpen == true) {
							try {
								serialPort.setSerialPortParams(
										configParams.baudRate,
										configParams.dataBits,
										configParams.stopBits,
										configParams.parity);
								serialPort
										.setFlowControlMode(configParams.flowControlMode);
							} catch (UnsupportedCommOperationException e) {
								return -5;
							}
						}
						return 0;

					default:
						return 2;
					}

				default:
					return 2;
				}

			default:
				return 2;
			}

		default:
			return 2;
		}
	}

	private void setDefaultConnectionParameters() {
		this.baudrate = 9600;
		this.dataBits = SerialPort.DATABITS_8;
		this.stopBits = SerialPort.STOPBITS_1;
		this.parity = SerialPort.PARITY_NONE;
		this.flowControlMode = SerialPort.FLOWCONTROL_RTSCTS_IN
				| SerialPort.FLOWCONTROL_RTSCTS_OUT;
		this.strCOMPort = "COM1";
		this.refreshInterval = 0;
		this.lastCommTimestamp = 0;
	}

	public int setReceiveTimeout(int receiveTimeout) {
		// The value is stored even when the port is closed, and openConnection applies it later.
		this.receiveTimeout = receiveTimeout;
		try {
			if (isOpen) {
				traceDebug("[MettlerBaseSerialIO->setReceiveTimeout]",
						"Receive Timeout set to " + receiveTimeout);
				this.serialPort.enableReceiveTimeout(receiveTimeout);
			}
		} catch (Exception e) {
			return -5;
		}
		return 0;
	}

	@Override
	public synchronized int writeContent(byte[] content) throws IOException {
		if (!this.isOpen) {
			return 1;
		}

		if (!communicationState) {
			return 3;
		}

		long crtTimestamp = System.currentTimeMillis();
		// The timestamp is only reset by a refresh or an open, not by each write, so the port is
		// reopened every interval whatever the traffic. For example, with 300000 ms and the last
		// refresh at 1000000, a write at 1300001 refreshes first.
		if ((this.refreshInterval > 0)
				&& (crtTimestamp > (this.lastCommTimestamp + this.refreshInterval))) {
			this.refreshConnection();
			// Overwrites the time set inside openConnection with the time this write started.
			this.lastCommTimestamp = crtTimestamp;
		}

		this.outputStream.write(content);
		return 0;
	}

	private void logEvent(String prefix, String text, InputStream io) {
		try {
			int receiveLength = io.available();
			byte[] array = new byte[receiveLength];
			// Reads exactly the byte count that was available, so the bytes are removed from the
			// stream. Read errors are swallowed, since this is only for logging.
			io.read(array, 0, receiveLength);
			traceDebug(prefix, text + Arrays.toString(array));
		} catch (IOException e) {
		}
	}

	@Override
	public int refreshConnection() {
		traceInfo(
				"[MettlerBaseSerialIO->refreshConnection]",
				"RefreshConnection at "
						+ DateFormat.getTimeInstance().format(
								System.currentTimeMillis()));
		// Reopens only when the close succeeded, reusing the stored owner and callback. The
		// receive timeout is passed as the open timeout.
		int ret = closeConnection();
		if (ret == 0) {
			ret = openConnection(this.ownerName, this.receiveTimeout,
					this.callbackLink);
		}
		return ret;
	}
	
	@Override
	public void setTracer(Tracer tracer) {
		this.tracer = tracer;
	}
	
	/**
	 * Both trace helpers do nothing when no tracer has been set, so tracing is optional.
	 */
	private void traceInfo(String prefix, String message) {
		if (tracer == null) {
			return;
		}
		
		tracer.info(prefix, message);
	}

	private void traceDebug(String prefix, String message) {
		if (tracer == null) {
			return;
		}
		
		tracer.debug(prefix, message);
	}
}
