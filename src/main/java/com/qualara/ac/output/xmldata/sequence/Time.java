/*
 * Declares no members, so an instance carries nothing beyond its type.
 */
package com.qualara.ac.output.xmldata.sequence;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Time {
}
