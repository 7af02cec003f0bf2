/*
 * Names the two ways a minimal-support threshold can be expressed and turns an exact constant name
 * back into its constant.
 */
package com.qualara.ac.srf.settings;

public enum SRFWayOfThresholdOfMinimalSupport {
    AbsoluateValue, Percentage;

    public static SRFWayOfThresholdOfMinimalSupport fromString( String str ) {
        for ( SRFWayOfThresholdOfMinimalSupport way : SRFWayOfThresholdOfMinimalSupport.values() ) {
            String name = way.name();
            if ( 0 == name.compareTo( str ) ) {
                return way;
            }
        }

        // Reached for any text that is not an exact, case-sensitive constant name; a null argument
        // throws NullPointerException in compareTo instead.
        return null;
    }
}
