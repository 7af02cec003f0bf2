package com.qualara.ac.output.stp.settings;

import com.qualara.ac.outputdeprecated.common.settings.OutputSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the STP outputs, with the map projection each output is drawn with.
 */
public class STPOutputSettings extends OutputSettings {
    private final Map<String, String> projectNames = new HashMap<String, String>();

    public void setProjectName(String settingKey, String projectName) {
        projectNames.put(settingKey, projectName);
    }

    /**
     * The name of the map projection of the output, or null when none was set.
     */
    public String getProjectName(String settingKey) {
        return projectNames.get(settingKey);
    }
}
