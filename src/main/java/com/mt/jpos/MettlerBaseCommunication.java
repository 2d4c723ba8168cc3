/*
 * Contract for a communication line. Parameters are set first, then the line is opened with a
 * name, a timeout and an event callback. After that it can be read, written, refreshed or closed,
 * with an optional tracer.
 */
package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

import java.io.IOException;

public interface MettlerBaseCommunication {

	int openConnection(String name, int timeout,
			BaseCommunicationEventCallback link);

	int closeConnection();

	byte[] readContent() throws IOException;

	int writeContent(byte[] content) throws IOException;

	int setConnectionParameters(MettlerScaleParams configParams);

	int refreshConnection();

	void setTracer(Tracer tracer);
}
