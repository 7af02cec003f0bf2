/*
 * Empty general regression target type without fields or methods.
 */
package com.qualara.ac.output.xmldata.pmml.generalregression;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Target {
}
