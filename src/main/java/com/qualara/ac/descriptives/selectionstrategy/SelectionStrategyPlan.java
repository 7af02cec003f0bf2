/*
 * Describes one map-reduce job of the descriptives module. The parameters go to DEPlan, and two
 * shared-data objects travel separately to the mapper and reducer components named by the target
 * methods. Each shared-data getter turns its object into a (name, stream) pair through DEUtility
 * on every call.
 */
package com.qualara.ac.descriptives.selectionstrategy;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.descriptives.base.DEPlan;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

public class SelectionStrategyPlan extends DEPlan implements ReducerSharedData, MapperSharedData {
    
    private ACSerializable redSharedData;
    
    private ACSerializable mapSharedData;
    
    @Override
    public ComponentId getReducerTargetComponent() {
        return new ComponentId() {
            public String getModuleId() {
                return "descriptives";
            }
            
            public String getComponentId() {
                return "descriptives_reducer";
            }
        };
    }

    /**
     * Mapper data comes first and reducer data second; swapping them would send the reducer's
     * shared data to the mappers.
     */
    public SelectionStrategyPlan(MutableParameters pars, 
            ACSerializable mapSharedData, ACSerializable redSharedData) {
        super(pars);
        this.mapSharedData = mapSharedData;
        this.redSharedData = redSharedData;
    }
    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
        return DEUtility.generateSharedData("redSharedDataChannel", redSharedData);
    }

    public Tuple2<String, InputStream> getMapperSharedData() {
        return DEUtility.generateSharedData("mapSharedDataChannel", mapSharedData);
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        return new ComponentId() {
            public String getModuleId() {
                return "descriptives";
            }
            
            public String getComponentId() {
                return "descriptives_mapper";
            }
        };
    }
}
