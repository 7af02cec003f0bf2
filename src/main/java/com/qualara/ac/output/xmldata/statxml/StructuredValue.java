/*
 * Has no fields or methods, so an instance holds no value of its own.
 */
package com.qualara.ac.output.xmldata.statxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class StructuredValue {
}
