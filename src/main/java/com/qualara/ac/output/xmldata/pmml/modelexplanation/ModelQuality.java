/*
 * Empty model quality type that carries no fields or methods.
 */
package com.qualara.ac.output.xmldata.pmml.modelexplanation;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class ModelQuality {
}
