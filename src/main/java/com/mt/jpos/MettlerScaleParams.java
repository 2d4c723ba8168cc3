/*
 * Mutable holder of serial line settings, passed to setConnectionParameters.
 */
package com.mt.jpos;

public class MettlerScaleParams {

	public String strCOMPort;
	public int baudRate;
	public int dataBits;
	public int parity;
	public int stopBits;
	public int flowControlMode;
	public long refreshInterval;
}
