/*
 * Gives each message constant a fixed code string and lets callers map a code back to its
 * constant. Each constant adds itself to a shared code-to-constant map as it is built, so fromCode
 * can find every constant once the enum is loaded; getBundleName reports the enum's own class
 * name.
 */
package com.qualara.ac.srf.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {
		reserved ("AEQRF0001E"),
		
		SETTING_NO_TARGET_FIELD ("AEQRF0003E"),

		SETTING_INVALID_OBSERVED_VALUE ("AEQRF0004E"),

		SETTING_INVALID_PREDICTED_VALUE ("AEQRF0005E"),

		WRONG_TARGET_CATEGORY_VALUE_IN_PRIORITY_PROBABILITY("AEQRF0006E"),

		NOT_ALL_TARGET_CATEGORY_INCLUDED_IN_PRIORITY_PROBABILITY ("AEQRF0007E"),
        
        REDUNDANT_TARGET_CATEGORY_INCLUDED_IN_PRIORITY_PROBABILITY ("AEQRF0008E"),
        
        SUM_OF_PRIORITY_PROBABILITY_NOT_ONE ("AEQRF0009E"),
		
		DE_INVALID_STATISTICS_INFORMATION("AEQRF0011E"),
        
        SRF_INVALID_CLASS("AEQRF0012E"),
        
        SRF_INVALID_CLASS_VALUE("AEQRF0013E"),
        
        SRF_INVALID_PREDICTORS("AEQRF0014E"),
        
        SRF_INVALID_TOTALFREQ("AEQRF0015E"),
        
        SRF_INVALID_TOTALCASE("AEQRF0016E"),
        
        SRF_NO_INVALID_INPUT("AEQRF0017E"),
        
        SRF_NO_TARGET_VALUES("AEQRF0018E"),
        
        DE_GET_MEAN_MEDIAN_FAILED("AEQRF0051W"),
        
        DE_GET_BINNING_FAILED("AEQRF0052W"),
        
        DE_GET_CATEGORIES_FAILED("AEQRF0053W"),
            
        DE_GET_TARGET_FAILED("AEQRF0054W"),
        
        DE_GET_TOTAL_COUNT_FAILED("AEQRF0055W"),
        
        DE_GET_TOTAL_WEIGHTED_COUNT_FAILED ("AEQRF0056W"),
            
        DE_GET_INTERESTINGNESS_INDEXES_FAILED("AEQRF0057W"),
            
        DE_GET_TARGET_DISTRIBUTION_FAILED ("AEQRF0058W"),
        
        INVALID_INTERESTINGNESS_VALUE("AEQRF0059W"),
        
        VAR_FILTERED("AEQRF005AW"),
        ;
	
		public static final String COPYRIGHT = "Example Vendor Confidential Source Materials Example Vendor Products: Analytic Engine (C) Copyright Example Vendor 2015 The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";
	
		/**
		 * The map sits in a nested holder class because an enum constructor may not read the
		 * enum's own static fields, which are set only after all constants exist. The holder is
		 * set up on first use, so the map is ready when the first constructor runs.
		 */
		private static final class CodesCache {
			static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
		}
		
		/**
		 * Every constant shown uses this form, so subCode is always null.
		 */
		Messages(String code) { this(code, null); }

		Messages(String code, String subCode) {
			this.code = code;
			this.subCode = subCode;
			// Codes are map keys, so if two constants shared a code the later one would replace
			// the earlier.
			CodesCache.code2Enum.put(code, this);
		}
	
		public String getCode() { return code; }
	
		public String getSubCode() { return subCode; }
		
		public String getBundleName() { return this.getClass().getName(); }
	
		/**
		 * Returns null for a code that no constant registered.
		 */
		public static Messages fromCode(String code) { return CodesCache.code2Enum.get(code); }
	
		private String code;
		
		private String subCode;
}
