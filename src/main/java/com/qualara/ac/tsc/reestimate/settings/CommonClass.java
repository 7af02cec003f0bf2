/*
 * Holds small public data types for ARIMA re-estimation settings: an outlier given by its type and
 * time-point index, a list of such outliers, and for one target a map from predictor name to ARIMA
 * parameters beside the target's own parameters. All fields are public and mutable, so callers
 * fill and read them directly.
 */
package com.qualara.ac.tsc.reestimate.settings;

import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.settings.ArimaVarParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface CommonClass {

    public static class OutlierPoint {

        public BFSharedConst.OutlierType type = BFSharedConst.OutlierType.kOUndefined;
        public int point = 0;

        public OutlierPoint(BFSharedConst.OutlierType type, int point) {
            this.type = type;
            this.point = point;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)return true;
            if (obj == null)return false;
            if (!(obj instanceof OutlierPoint))return false;

            // Two points are equal only when both the outlier type and the index match, e.g. two
            // points at index 5 with different types are unequal.
            OutlierPoint other =(OutlierPoint)obj;
            if(!other.type.equals(this.type)){
                return false;
            }
            if(other.point != this.point){
                return false;
            }
            return true;
        }
        public String copyright() {
            return "Copyright Example Vendor 2011";
        }
    }

    public static class OutlierPoints {
        public List<OutlierPoint> outP = new ArrayList<OutlierPoint>();
        public String copyright() {
            return "Copyright Example Vendor 2011";
        }
    }

    public static class TargetPre {
        public Map<String, ArimaVarParameter> preAndSetting = new HashMap<String, ArimaVarParameter>();
        public ArimaVarParameter tarSetting = new ArimaVarParameter();
        public String copyright() {
            return "Copyright Example Vendor 2011";
        }
    }

}
