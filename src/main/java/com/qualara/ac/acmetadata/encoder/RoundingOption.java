package com.qualara.ac.acmetadata.encoder;

/** Rounding options to be used with {@link RoundEncoder} */
public enum RoundingOption {
	/** Truncates decimal part of number. */
	Truncate,
	
	/** 
	 * Rounds the value.<br>
	 * eg. 1.4 to 1, 1.64 to 2
	 */
	Round,
	
	/** Doesn't change data. */
	AsIs;

	@Override
	public String toString() {
		// The default case covers Truncate.
		String ropt = "Truncate";
		switch (this) {
		case Round:
			ropt = "Round";
			break;
		case AsIs:
			ropt = "AsIs";
			break;
		default:
			break;
		}
		
		return ropt;
	}

	public static RoundingOption fromString(String value) {
		// Unrecognized names fall back to Truncate. A null name throws NullPointerException.
		RoundingOption ropt = RoundingOption.Truncate;
		if (value.equals("Round")) {
			ropt = RoundingOption.Round;
		} else if (value.equals("AsIs")) {
			ropt = RoundingOption.AsIs;
		} 
		
		return ropt;
	}
}
