/*
 * Checked exception thrown by Parser and SerializeUtil, most often wrapping a reflection failure
 * as its cause.
 */
package com.qualara.ac.output.common.json.parser;

public class JSONParseException extends Exception {

	private static final long serialVersionUID = -1719538737063925732L;


	public JSONParseException()
	{}
	
	public JSONParseException(Throwable t)
	{
		super(t);
	}
	
	public JSONParseException(String msg) {
		super(msg);
	}

}
