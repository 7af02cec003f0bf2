package com.qualara.ac.tsc.reestimate.settings;

import com.qualara.ac.tsc.settings.ArimaVarParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReestimateARIMASetting {

    public boolean isIncludeConst = false;
    /**
     * every outliers for targets, key is target field name, value is point list
     */
    public Map<String, CommonClass.OutlierPoints> outPointList = new HashMap<String, CommonClass.OutlierPoints>();

    /**
     * every target re-estimate order for every pre. key: target name; value:
     * key: type field name; value:order
     */
    public Map<String, CommonClass.TargetPre> arModels = new HashMap<String, CommonClass.TargetPre>();
    public Map<Integer, List<ArimaVarParameter>> orders = new HashMap<Integer, List<ArimaVarParameter>>();

    /**
     * get the list of target with the same order
     */
    public Map<ArimaVarParameter, List<String>> getTargetOrderList() {
        // Targets share one list only when their tarSetting values are equal as HashMap keys, so
        // grouping follows ArimaVarParameter's equals and hashCode. An empty arModels gives an
        // empty map.
        Map<ArimaVarParameter, List<String>> res = new HashMap<ArimaVarParameter, List<String>>();

        for (Map.Entry<String, CommonClass.TargetPre> onepair : arModels.entrySet()) {
            ArimaVarParameter tarSet = onepair.getValue().tarSetting;
            // A null setting is keyed by a fresh default ArimaVarParameter rather than null.
            if (tarSet == null) {
                tarSet = new ArimaVarParameter();
            }
            // The first target seen with a given setting creates that setting's list.
            if (res.get(tarSet) == null) {
                res.put(tarSet, new ArrayList<String>());
            }
            res.get(tarSet).add(onepair.getKey());
        }
        return res;
    }

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }
}
