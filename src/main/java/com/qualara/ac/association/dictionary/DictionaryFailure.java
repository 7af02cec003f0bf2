package com.qualara.ac.association.dictionary;

/**
 * A set dictionary cannot take a set: it is there already, or does not fit the dictionary.
 */
public class DictionaryFailure extends Exception {
	private static final long serialVersionUID = 1L;

	public DictionaryFailure(String message) {
		super(message);
	}
}
