/*
 * Lists the message identifiers of the analytic framework, each pairing a code with a subcode
 * string (here 400, 404, 500 or 501). As each constant is built, it records itself in a static
 * code-to-constant map, which is what lets fromCode map a code string back to its constant.
 * getBundleName returns the enum's class name, so all constants share one bundle name.
 */
package com.qualara.analyticframework.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {
	AEQAF0000E("AEQAF0000E", "500"),
	AEQAF0001E("AEQAF0001E", "400"),
	AEQAF0002E("AEQAF0002E", "400"),
	AEQAF0003E("AEQAF0003E", "400"),
	AEQAF0004E("AEQAF0004E", "400"),
	AEQAF0005E("AEQAF0005E", "400"),
	AEQAF0006E("AEQAF0006E", "501"),
	AEQAF0007E("AEQAF0007E", "501"),
	AEQAF0008E("AEQAF0008E", "400"),
	AEQAF0009E("AEQAF0009E", "400"),
	AEQAF0010E("AEQAF0010E", "400"),
	AEQAF0011E("AEQAF0011E", "400"),
	AEQAF0012E("AEQAF0012E", "400"),
	AEQAF0013E("AEQAF0013E", "400"),
	AEQAF0014E("AEQAF0014E", "400"),
	AEQAF0015E("AEQAF0015E", "400"),
	AEQAF0016E("AEQAF0016E", "400"),
	AEQAF0017E("AEQAF0017E", "500"),
	AEQAF0018E("AEQAF0018E", "500"),
	AEQAF0020E("AEQAF0020E", "500"),
	AEQAF0021E("AEQAF0021E", "500"),
	AEQAF0022E("AEQAF0022E", "500"),
	AEQAF0023E("AEQAF0023E", "500"),
	/**
	 * Named constants continue the numbered code series, so fromCode("AEQAF0024E") returns
	 * PARAMETER_NON_NULL.
	 */
	PARAMETER_NON_NULL("AEQAF0024E", "400"),
	TEMPFILE_CREATE_ERROR("AEQAF0025E", "500"),
	TEMPFILE_NOTFOUND("AEQAF0026E", "404"),
	
	AEQAF0100E("AEQAF0100E", "400"), 
	AEQAF0101E("AEQAF0101E", "400"),
	AEQAF0102E("AEQAF0102E", "500"),
	AEQAF0103E("AEQAF0103E", "500"),
	AEQAF0104E("AEQAF0104E", "400"),
	AEQAF0105E("AEQAF0105E", "400"),
	
	AEQAF0106E("AEQAF0106E", "400"),
	AEQAF0107E("AEQAF0107E", "400"),
	AEQAF0108E("AEQAF0108E", "400"),
	AEQAF0109E("AEQAF0109E", "400"),
	
	AEQAF0150E("AEQAF0150E", "500"),
	AEQAF0151E("AEQAF0151E", "400");

	public static final String COPYRIGHT = "Example Corp Confidential OCO Source Materials Example Products: Analytic Server " //$NON-NLS-1$
			+ "(C) Copyright Example Corp. 2012 " + "The source code for this program is not published or " //$NON-NLS-1$ //$NON-NLS-2$
			+ "otherwise divested of its trade " //$NON-NLS-1$
			+ "secrets, irrespective of what has been deposited with the U.S. " //$NON-NLS-1$
			+ "Copyright Office."; //$NON-NLS-1$

	/**
	 * An enum constructor cannot touch the enum's own non-constant static fields, so the map lives
	 * in a nested holder class; that class is initialized the first time a constant's constructor
	 * uses it, so the map exists before the first put.
	 */
	private static final class CodesCache
	{
		static HashMap<String,Messages> code2Enum = new HashMap<String,Messages>();
	}
	
	private String code;
	private String subCode;

	/**
	 * Leaves the subcode null; every constant listed here passes an explicit subcode instead.
	 */
	Messages(String code)
	{
		this(code,null);
	}

	Messages(String code, String subCode)
	{
		this.code = code;
		this.subCode = subCode;
		// If two constants shared a code, the one declared later would replace the earlier one in
		// the map.
		CodesCache.code2Enum.put(code,this);
	}

	public String getCode()
	{
		return code;
	}

	public String getSubCode()
	{
		return subCode;
	}

	/**
	 * getClass on these constants returns the enum class itself, so the result is always
	 * "com.qualara.analyticframework.i18n.Messages".
	 */
	public String getBundleName() {
		return this.getClass().getName();
	}
	
	/**
	 * Returns null for a code that no constant declares, including null.
	 */
	public static Messages fromCode(String code)
	{
		Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}
	
}
