/*
 * Median rank regression variants, with a case-insensitive string lookup.
 */
package com.qualara.ac.paramdistfit.enums;

/**
 * Median rank regression method
 */
public enum MedianRankRegMethod {

    STANDARD,
    RELIASOFT;
    
    public static MedianRankRegMethod fromString(String method) {
        // Null or unmatched input falls back to RELIASOFT; "standard" gives STANDARD.
        MedianRankRegMethod mrrMethod = RELIASOFT;
        for( MedianRankRegMethod val : values() ) {
            if( val.name().equalsIgnoreCase(method) ) {
                mrrMethod = val;
                break;
            }
        }
        
        return mrrMethod;
    }
    
}
