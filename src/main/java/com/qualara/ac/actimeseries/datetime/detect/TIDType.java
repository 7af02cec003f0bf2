package com.qualara.ac.actimeseries.datetime.detect;

/**
 * The type of variables.
 */
public enum TIDType {
	DATE, TIME, TIMESTAMP, CYCLICS;
	
	/**
	 * tag if the var is standard time var.
	 * @param type
	 * @return true if type is date or time or timestamp.
	 */
	public static boolean isStdTime(TIDType type){
		// Only DATE, TIME and TIMESTAMP are standard, so each non-null value satisfies exactly one
		// of isStdTime and isNonStdTime; null satisfies neither.
		if(type==TIDType.DATE || type==TIDType.TIME || type==TIDType.TIMESTAMP)
			return true;
		return false;
	}
	
	/**
	 * tag if the var is cyclic period index var.
	 * @param type
	 * @return true if type is cyclics.
	 */
	public static boolean isNonStdTime(TIDType type){
		// CYCLICS is the only non-standard type.
		if(type==TIDType.CYCLICS)
			return true;
		return false;
	}
}
