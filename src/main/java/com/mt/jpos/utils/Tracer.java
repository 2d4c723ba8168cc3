/*
 * Writes info and debug messages to standard output as level, prefix and message.
 */
package com.mt.jpos.utils;

public class Tracer {

	public void info(String prefix, String message) {
		System.out.println("INFO " + prefix + " " + message);
	}

	public void debug(String prefix, String message) {
		System.out.println("DEBUG " + prefix + " " + message);
	}
}
