/*
 * Defines message identifiers, each pairing a code with a second value, plus a reverse lookup from
 * code to constant. Each constant puts itself into a shared map as it is constructed, so fromCode
 * can find every constant once the enum has initialized.
 */
package com.qualara.ac.legacy.alm.i18n;

import com.qualara.utilities.i18n.LocMsgId;

public enum Messages implements LocMsgId {
	INVALID_INPUT_DATA_MODEL ("AEQFC3000E", "400"),
	INVALID_INPUT_DATA ("AEQFC3001E", "400"),
   INVALID_INPUT_FIELD ("AEQFC3002E", "400"),	
	OPERATION_NOT_SUPPORTED ("AEQFC3003E", "403"),
	INTERNAL_ERROR_OCCURED ("AEQFC3004E", "500"),
	IO_ERROR_OCCURED ("AEQFC3005E", "500"), 
	CF_ERROR ("AEQFC3006E", "400"),
   ;

	public static final String COPYRIGHT = "IBM Confidential OCO Source Materials IBM SPSS "
		+ "Products: Analytic Server (C) Copyright IBM Corp. 2012 The source code for this "
		+ "program is not published or otherwise divested of its trade secrets, irrespective "
		+ "of what has been deposited with the U.S. Copyright Office.";
	
	private String code;
	private String subCode;
	
	@SuppressWarnings("synthetic-access")
	Messages(String code) {
		this(code, null);
	} 
	
	@SuppressWarnings("synthetic-access")
   Messages(String code, String subCode) {
	   this.code = code;
	   this.subCode = subCode;
	   // Enum constants are built before the enum's own static fields, so the map lives in a
	   // nested holder that initializes on first use; a constant with a duplicate code would
	   // replace the earlier entry.
	   CodesCache.code2Enum.put(code, this);
   }

	public String getCode() {
		return code;
	}
	
	public String getSubCode() {
	   return subCode;
	}
	
	public String getBundleName() {
		return this.getClass().getName();
	}
	
   // Holder class so the map exists before the enum constants register themselves
   private static final class CodesCache {
      static java.util.HashMap<String,Messages> code2Enum = new java.util.HashMap<String,Messages>();
   }
	
	public static Messages fromCode(String code) {
	   // An unknown code, or null, gives null.
	   Messages msgId = CodesCache.code2Enum.get(code);
		return msgId;
	}
}
