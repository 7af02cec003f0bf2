package com.qualara.ac.output.util;

/**
 * The time the output library reads; a test may set its own.
 */
public class Clock {
	private static Clock instance = new Clock();

	public static Clock getInstance() {
		return instance;
	}

	public static void setInstance(Clock clock) {
		instance = clock;
	}

	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
