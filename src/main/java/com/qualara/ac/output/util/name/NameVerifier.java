package com.qualara.ac.output.util.name;

/**
 * Tells whether a suggested name may be used, e.g. because no other item has it.
 */
public interface NameVerifier {
	boolean verify(String name);
}
