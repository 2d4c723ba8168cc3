/*
 * Callback through which an opened connection hands its serial events back to the caller.
 */
package com.mt.jpos;

public interface BaseCommunicationEventCallback {

	void fireBaseSerialEvent(BaseSerialEvent event);
}
