/*
 * Event that carries its source object and an integer type code, read back through getType.
 */
package com.mt.jpos;

import java.util.EventObject;

public class BaseSerialEvent extends EventObject {

	private int type;

	public BaseSerialEvent(Object source, int type) {
		super(source);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
