package com.qualara.ac.outputdeprecated.common;

import java.util.List;

/**
 * An output of the component: it renders what it extracted through its template.
 */
public interface ExtractorBase {
    String Generator(TableGenerator tablegenerator, String path, List<ParameterTuple> parameters);

    boolean Validate();
}
