/*
 * Builds an output container with the given name, writes the JSON string into it as statJson.json,
 * then closes the writer.
 */
package com.qualara.ac.outputdeprecated.base.component;

import com.qualara.ac.outputdeprecated.common.OutputContainerWriter;

public class ExportContainerWriter
{
    /**
     * The file name is fixed, so each container receives exactly one JSON file under this name.
     */
    static final String JSON_FILE_NAME = "statJson.json";

    public static void write(OutputContainerWriter ocWriter, String statJSON, String containerName)
    {
        ocWriter.buildOutputContainer(containerName);
        ocWriter.writeOutput(containerName, statJSON, JSON_FILE_NAME);
        ocWriter.close();
    }
}
