package com.qualara.analyticframework.directorapi.plans.mixins;

import java.util.Properties;

/**
 * A plan that wants the properties of the job running it before it is run.
 */
public interface JobAware {
    void setProperties(Properties props);
}
