package com.qualara.ac.outputdeprecated.base;

import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.outputdeprecated.common.TableGenerator;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * Writes the stats JSON of an output component from its inputs.
 */
public interface StatsJsonGenerator
{
    String getStatsJson(TableGenerator tableGenerator, InputContainer inputContainer, RecordChannel recordChannel);
}
