package com.qualara.ac.acpmml.translator;

import com.qualara.ac.acpmml.model.ScoreModel;

import javax.xml.stream.XMLStreamReader;

/**
 * Builds a score model from a PMML model element. Implementations are found by name: the
 * translator of element X is com.qualara.ac.acpmml.translator.XTranslator (see ModelFactory).
 */
public interface ScoreTranslator {

    /**
     * Parses the model element the reader stands on, up to and including its end tag.
     * 
     * @param xmlReader the reader, on the start tag of the model element
     * @param parent the model holding the PMML header, data dictionary and transformation
     *            dictionary (or the enclosing model of an embedded one)
     * @return the parsed model
     */
    ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent);

    /**
     * @return the name of the model element this translator parses
     */
    String getModelName();
}
