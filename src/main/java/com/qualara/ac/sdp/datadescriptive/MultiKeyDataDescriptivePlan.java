/*
 * Builds on the base SDPPlan streams to set up this job. It reports the module and component ids
 * that the map and reduce work is routed to, hands each side its own shared-data object through
 * ACMapReduceUtils, and fixes the reducer count. The SDPSettings are only held here and returned
 * by getSdpSettings.
 */
package com.qualara.ac.sdp.datadescriptive;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPPlan;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Properties;

/**
 * The plan of the MULTIKEY_DATA_DESCRIPTIVE job of the RRA run: the map side runs "ra_mapper"
 * (which picks the mapper from "mrJobType"), the reduce side "rra_reducer"; both get the
 * DataSummaryResult as shared data ("mapSharedDataChannel", "redSharedDataChannel"). One reducer.
 */
public class MultiKeyDataDescriptivePlan extends SDPPlan implements MapperSharedData, ReducerSharedData, JobAware {

    public static final String MAPPER_ID = "ra_mapper";
    public static final String REDUCER_ID = "rra_reducer";

    /**
     * Passed to ACMapReduceUtils.generateSharedData on every getMapperSharedData call;
     * redSharedData is used the same way for the reducer.
     */
    private final ACSerializable mapSharedData;
    private final ACSerializable redSharedData;
    private final SDPSettings sdpSettings;
    private Properties properties;

    public MultiKeyDataDescriptivePlan(MutableParameters pars, ACSerializable mapSharedData, ACSerializable redSharedData,
            SDPSettings sdpSettings) {
        super(pars, MAPPER_ID, REDUCER_ID);
        this.mapSharedData = mapSharedData;
        this.redSharedData = redSharedData;
        this.sdpSettings = sdpSettings;
    }

    public SDPSettings getSdpSettings() {
        return sdpSettings;
    }

    @Override
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    public Integer getNumReducersHint() {
        // every mapper sends its statistics under one key, so one reducer gets them all
        return 1;
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        return componentId(MAPPER_ID);
    }

    @Override
    public ComponentId getReducerTargetComponent() {
        return componentId(REDUCER_ID);
    }

    /**
     * Builds a ComponentId that pairs module "sdp" with the given id, for example "ra_mapper" for
     * the map side.
     */
    private static ComponentId componentId(final String id) {
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return MODULE_ID;
            }

            @Override
            public String getComponentId() {
                return id;
            }
        };
    }

    /**
     * Each side uses its own channel name, so mapSharedData and redSharedData can be different
     * objects.
     */
    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapSharedData);
    }

    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
        return ACMapReduceUtils.generateSharedData("redSharedDataChannel", redSharedData);
    }
}
