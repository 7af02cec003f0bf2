package com.qualara.ac.descriptives.datadescriptive;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.StatCalcSettings;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;

import java.util.Properties;

/**
 * Plan of the "multiKeyDataDes" job: the data descriptive plan with one reducer (every mapper
 * sends its statistics under one key).
 */
public class MultiKeyDataDescriptivePlan extends DataDescriptivePlan implements JobAware {

    private final FieldSettings fieldSettings;
    private final StatCalcSettings statCalcSettings;
    private Properties properties = null;

    public MultiKeyDataDescriptivePlan(MutableParameters pars, ACSerializable mapSharedData,
            ACSerializable redSharedData, FieldSettings fieldSettings, StatCalcSettings statCalcSettings) {
        super(pars, mapSharedData, redSharedData);
        this.fieldSettings = fieldSettings;
        this.statCalcSettings = statCalcSettings;
    }

    @Override
    public void setProperties(Properties props) {
        this.properties = props;
    }

    /**
     * Every mapper sends its statistics under one key, so one reducer merges them all.
     */
    @Override
    public Integer getNumReducersHint() {
        return 1;
    }

    public FieldSettings getFieldSettings() {
        return fieldSettings;
    }

    public StatCalcSettings getStatCalcSettings() {
        return statCalcSettings;
    }

    public Properties getProperties() {
        return properties;
    }
}
