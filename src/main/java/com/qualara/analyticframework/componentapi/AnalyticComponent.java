package com.qualara.analyticframework.componentapi;

import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * A unit of work in a stream. The framework calls init, then setInputData and setInputContainers,
 * then reads the outputs of the producer interfaces it implements, and finally release. cancel may
 * come at any time from another thread.
 */
public interface AnalyticComponent {
    /**
     * The component's copyright notice (components that declare their own override it).
     */
    default String copyright() {
        return "";
    }

    ComponentDescriptor getDescriptor();

    void init(ComponentContext context, Parameters parameters);

    void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers);

    void setInputData(TraversableBuilder<RecordChannel> inputData);

    void release();

    void cancel();
}
