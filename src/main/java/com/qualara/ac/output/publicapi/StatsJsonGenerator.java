/*
 * Public front end that creates a model-specific generator through the factory and forwards each
 * call to it. When no generator could be created, the forwarding methods return null or do
 * nothing, except `getOutputSetting`.
 */
package com.qualara.ac.output.publicapi;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.util.LogUtils;
import com.qualara.ac.output.common.exception.OutputMessageException;

public class StatsJsonGenerator {

    private AbstractStatsJsonGenerator abstractGenerator;

    public StatsJsonGenerator(StatsJsonGeneratorInput input) {
        abstractGenerator = GeneratorFactory.createStatJsonGenerator(input);
    }

    /**
     * Reports whether the factory produced a generator. Callers can check it before relying on
     * results.
     */
    public boolean isValid() {
        return null != abstractGenerator;
    }

    public String getStatsJson() {
        try {
            if (abstractGenerator != null)
                return abstractGenerator.getStatsJson();
            else
                return null;
        } catch(OutputMessageException e) {
            // Exceptions from building the full document are logged and reported to the caller as
            // null.
            LogUtils.getInstance().addException(e).logError("Failed to get StatsJSON");
            return null;
        }
    }

    public String getStatsJson(String outputItemName) {
        if (abstractGenerator != null)
            return abstractGenerator.getStatsJson(outputItemName);
        else
            return null;
    }

    public JSONObject getStatsJSONObject(String outputItemName, int instance) {
        if (abstractGenerator != null)
            return abstractGenerator.getStatsJSONObject(outputItemName,instance);
        else
            return null;
    }

    public void setOutputSettings(String outputsettings){
        try {
            if (abstractGenerator != null)
                abstractGenerator.setOutputSettings(outputsettings);
        } catch(OutputMessageException e){
            // A parse failure is logged but not rethrown. The input's stored setting string has
            // already been replaced by then.
            LogUtils.getInstance().addException(e).logError("Failed to set output settings");
        }
    }

    public OutputSettingBase getOutputSetting() {
        // There is no null check here, so this throws `NullPointerException` when `isValid()` is
        // false.
        return abstractGenerator.getOutputSetting();
    }
}
