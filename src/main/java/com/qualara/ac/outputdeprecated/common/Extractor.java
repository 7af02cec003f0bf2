package com.qualara.ac.outputdeprecated.common;

import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.statxml.StatXML;

import java.util.Map;

/**
 * An output extracted from the model's PMML and StatXML.
 */
public interface Extractor extends ExtractorBase {
    void Extract(PMML pmml, StatXML statxml, Map<ParametersType, Object> parameters);
}
