/*
 * Writes the selected model names into a container entry named modelSummary.json as UTF-8 JSON of
 * the form {"topNModels":{"IDs":[...]}}, keeping list order. The list is supplied at construction
 * and read only when exportJson runs.
 */
package com.qualara.ac.tcm.summary.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.tcm.Utility;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/** 
* @ClassName: SelectedModelExporter 
* @Description: export the model to json 
*
*/

public class SelectedModelExporter {
    public String copyright() { return "Copyright Example Vendor 2011"; }

	private List<String> seletedModelNameList = null;

	public SelectedModelExporter(List<String> seletedModelNameList) {
		this.seletedModelNameList = seletedModelNameList;
	}

	public void exportJson(WritableContainer container) {
		MetaData metaData = Utility
				.createMetaData(MimeType.APPLICATION_VND_SPSS_DATA_BIN);
		// The entry is created outside the try, so a failure here propagates as is instead of
		// being wrapped as a JSON export error.
		OutputStream outputStream = Utility.createContainerEntry(container,
									"modelSummary.json", metaData);

		// Stays null if the OutputStreamWriter cannot be built, in which case the finally block
		// closes the raw stream instead.
		Writer      writer     = null;
		try {
			writer = new OutputStreamWriter(outputStream,
										"UTF-8");
			JsonWriter  jwriter    = new JsonWriter(writer, false);

			jwriter.openObject();
			jwriter.field("topNModels");
			jwriter.openObject();

			jwriter.field("IDs");
			jwriter.openArray();

			// An empty list gives "IDs":[]. A null list throws inside the try and surfaces as
			// ACException with JSON_EXPORT_ERROR.
			for (String id : seletedModelNameList) {
				jwriter.value(id);
			}

			jwriter.closeArray();
			jwriter.closeObject();
			jwriter.closeObject();
			writer.flush();
			writer.close();
		} catch (Exception e) {
			throw new ACException(e, ACMessages.JSON_EXPORT_ERROR);
		} finally {
			// the original failure, if any, is already being reported
			IOUtils.close(writer != null ? writer : outputStream);
		}
	}
}
