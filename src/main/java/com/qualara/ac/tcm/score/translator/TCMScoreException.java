package com.qualara.ac.tcm.score.translator;

/**
 * Unchecked error that carries only an integer code. In this package, 2 marks a missing attribute
 * or element and 3 a stream failure.
 */
public class TCMScoreException extends RuntimeException {
	/**
	 * error code of exception
	 */
	protected int code;

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	public TCMScoreException(int code) {
		setCode(code);
	}

	/**
	 * get error code
	 * 
	 * @return - code of the error
	 */
	public int getErrCode() {
		return this.code;
	}

	/**
	 * set error code
	 * 
	 * @param code
	 *            - code of the error
	 */
	private void setCode(int code) {
		this.code = code;
	}
}
