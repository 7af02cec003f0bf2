package com.qualara.ac.output.base.impl;

import com.qualara.ac.output.base.MessagePool;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps each distinct warning once, in the order first raised; null and empty ones are dropped.
 */
public class MessagePoolImpl implements MessagePool {
	private final Set<String> messages = new LinkedHashSet<String>();

	@Override
	public void put(String message) {
		if (message != null && !message.isEmpty())
			messages.add(message);
	}

	/**
	 * The warnings one per line; "" when there are none.
	 */
	@Override
	public String generateMessage() {
		return String.join("\n", messages);
	}
}
