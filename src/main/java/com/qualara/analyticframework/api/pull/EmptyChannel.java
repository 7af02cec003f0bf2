package com.qualara.analyticframework.api.pull;

import com.qualara.utilities.control.Progressable;

/**
 * The output of a component that hands nothing on (it writes somewhere itself): compute() does
 * the component's work.
 */
public interface EmptyChannel {
    Progressable getProgressable();

    void compute();
}
