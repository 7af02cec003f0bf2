package com.qualara.ac.outputdeprecated.common;

import java.util.Map;

/**
 * An output extracted from the inputs of the component, by their type, that reports how far its
 * processing got.
 */
public interface Extractor2 extends ExtractorBase {
    void Extract(Map<ParametersType, Object> parameters);

    ProcessStatus.process_status Status();

    void StatusReset(ProcessStatus.process_status status, Exception e);

    void StatusReset(ProcessStatus.process_status status, String message);
}
