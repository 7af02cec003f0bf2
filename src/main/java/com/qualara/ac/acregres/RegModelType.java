/*
 * Names the kinds of regression model and maps each one to a fixed string and back. toString and
 * fromString are inverses for all six constants, and fromString gives null for any other text.
 */
package com.qualara.ac.acregres;

public enum RegModelType {
        GENERAL_LINEAR, 
        MULTINOMIAL_LOGISTIC,    
        ORDINAL_MULTINOMIAL, 
        REGRESSION, 
        GENERALIZED_LINEAR, 
        COX_REGRESSION;
        
        /**
         * The switch handles all six constants, so the "Unknown" default is never returned.
         */
        public String toString() {
            String modelTypeStr = "Unknown";
            switch (this) {
            case GENERAL_LINEAR:
                modelTypeStr = "generalLinear";
                break;
            case MULTINOMIAL_LOGISTIC:
                modelTypeStr = "multinomialLogistic";
                break;
            case ORDINAL_MULTINOMIAL:
                modelTypeStr = "ordinalMultinomial";
                break;
            case REGRESSION:
                modelTypeStr = "regression";
                break;
            case GENERALIZED_LINEAR:
                modelTypeStr = "generalizedLinear";
                break;
            case COX_REGRESSION:
                // Unlike the others, this string starts with a capital letter, and fromString
                // matches it only in that exact case.
                modelTypeStr = "CoxRegression";
                break;
            }
            return modelTypeStr;
       }
        
        /**
         * Comparison is case-sensitive, and unmatched text returns null, so callers must check the
         * result. A null argument throws NullPointerException.
         */
        public static RegModelType fromString(String value) {
            RegModelType type = null;
            if (value.equals("multinomialLogistic")) {
                type = MULTINOMIAL_LOGISTIC;
            } else if (value.equals("ordinalMultinomial")) {
                type = ORDINAL_MULTINOMIAL;
            } else if (value.equals("regression")) {
                type = REGRESSION;
            } else if (value.equals("generalizedLinear")) {
                type = GENERALIZED_LINEAR;
            } else if (value.equals("CoxRegression")) {
                type = COX_REGRESSION;
            } else if (value.equals("generalLinear")) {
                type = GENERAL_LINEAR;
            }
            return type;
       }
    }
