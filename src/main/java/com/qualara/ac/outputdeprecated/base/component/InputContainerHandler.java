package com.qualara.ac.outputdeprecated.base.component;

import com.qualara.ac.output.base.InputContainer;
import com.qualara.analyticframework.api.container.ReadableContainer;

import java.util.List;

/**
 * Reads the input containers of an output component into the inputs its outputs are extracted
 * from.
 */
public interface InputContainerHandler
{
    InputContainer handle(List<ReadableContainer> containers);
}
