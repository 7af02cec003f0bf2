package com.qualara.ac.output.base.util;

import java.util.ArrayList;

/**
 * Process-wide collector of debug lines. Every caller gets the same instance, so reset() clears
 * the state for all of them.
 */
public class DebugUtils {
	private ArrayList<String> mDebugText;
	private String mFailureReason; 
	/*
	 * Initialization-on-demand holder singleton pattern
	 * load on first execution of getInstance()
	 */
	private static class DebugUtilsSingletonHolder {
		private static final DebugUtils INSTANCE = new DebugUtils();
		private DebugUtilsSingletonHolder() {
			throw new IllegalStateException("Utility class");
		}
	}

	public static DebugUtils getInstance() {
		return DebugUtilsSingletonHolder.INSTANCE;
	}
	
	private DebugUtils() {}
	
	/**
	 * Reset for next set of debug calls
	 * @return this
	 */
	public DebugUtils reset() {
		this.mDebugText = null;
		this.mFailureReason = null;
		return this;
	}
	
	/**
	 * A pending failure reason is attached to the next line added. It is then cleared even when
	 * info is null, so a reason never applies past one call.
	 */
	public DebugUtils addDebugInfo(String info) {
		if (null != info) {
			if (null == this.mDebugText) {
				this.mDebugText = new ArrayList<String>();
			}
			if (null != this.mFailureReason) {
				this.mDebugText.add(info + " (" + mFailureReason + ")");
			} else {
				this.mDebugText.add(info);
			}
		}		
		this.mFailureReason = null;
		return this;
	}
	
	public DebugUtils setFailureReason(String reason) {
		this.mFailureReason = reason;
		return this;
	}
	
	public String getFailureReason() {
		return this.mFailureReason;
	}
	
	
	/**
	 * Returns an empty string when nothing has been added since the last reset.
	 */
	public String getHTMLComment() {
		String retval = "";
		
		if (null != this.mDebugText) {
			retval += "\n\t<!--\n";
			for (String text : this.mDebugText) {
				retval += "\t\t " + text + "\n";
			}
			retval += "\t-->";
		}
		return retval;
	}
	
	/*
	 * The max contents length can be set in the INPUT_MAX_LEN env variable 
	 */
	public static boolean saveContents(String contents) {
		if (null == contents) {
			return false;
		}
		
		// Default limit of 50000 characters. It is used when INPUT_MAX_LEN is unset or is not an
		// integer.
		Integer maxLen = 50000;
		String envMax= System.getenv("INPUT_MAX_LEN");
		if (null != envMax) {
			try {
				maxLen = Integer.parseInt(envMax);
			} catch (NumberFormatException e) {
				maxLen = 50000;  // if can't parse it fall back to the default
			}				
		}

		if (contents.length() > maxLen.intValue() ) {
			return false; // too long to save
		}
		return true;
	}

}
