package com.qualara.ac.output.base;

/**
 * Collects the warnings raised while the stats JSON is generated.
 */
public interface MessagePool {
	void put(String message);

	String generateMessage();
}
