/*
 * Empty PMML dictionary action type that declares no fields or methods.
 */
package com.qualara.ac.output.xmldata.pmml.dictionary;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Action {
}
