package com.qualara.ac.srf.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.json.JsonWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class JSONModelWriter {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * Writes the model result as an empty JSON object.
     *
     * @param os         - the output stream.
     * @param settings   - the settings of the model.
     * @param parameters - the global parameters.
     */
    public static void writeModelResultToJson(OutputStream os, SRFSettings settings, Parameters parameters) {
    	OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(os, "UTF-8");
            JsonWriter jsonWriter = new JsonWriter(writer, false);
            // for the whole json object
            jsonWriter.openObject();
            jsonWriter.closeObject();
            // Closing the writer flushes the buffered UTF-8 bytes and also closes the stream os.
            writer.close();
        } catch (Exception e) {
            // Any failure, including a write error, is reported as a JSON export error, and the
            // cause is not attached.
            throw new ACException(ACMessages.JSON_EXPORT_ERROR, new Object[0]);
        }
    }
}
