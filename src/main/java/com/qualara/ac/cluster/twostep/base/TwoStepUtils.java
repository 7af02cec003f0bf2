package com.qualara.ac.cluster.twostep.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class TwoStepUtils {
	
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }
	
	/**
	 * Create the map for the map-reduce key and values.
	 * 
	 * @param name
	 *            The map-reduce key.
	 * @param serResult
	 *            The map-reduce value which is an object of ACSerializable.
	 * @return Map<String, ACSerializable>
	 * 		  The result map.
	 */
	public static Map<String, ACSerializable> createResults(String name, 
			ACSerializable serResult) {
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
		result.put(name, serResult);
		return result;
	}
	
	/**
	 * Get the taskID from the parameters.
	 * 
	 * @param parameters
	 * 			  The parameters
	 * @return String
	 * 			  The Task ID
	 */
	public static String getTaskId(Parameters parameters) {
		// Returns "0" when no taskID parameter is present.
		String result = "0";
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam("taskID")) {
			result = parser.getString("taskID");
		}
		return result;
	}
	
	/**
	 * Get the totalBlocks from the parameters.
	 * 
	 * @param parameters
	 *            The parameters
	 * @return String The totalBlocks
	 */
	public static String getTotalBlocks(Parameters parameters) {
		// Returns "1" when absent, which is the same default TwoStepPlan uses for totalBlocks. The
		// value is returned as a string and not parsed.
		String result = "1";
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam("totalBlocks"))
			result = parser.getString("totalBlocks");
		return result;
	}

	/**
	 * Read the data dictionary from the record.
	 * @param record
	 * 		  The record.
	 * @return DataModel
	 * 		  The data dictionary.
	 */
	public static DataModel readDataModel(Record record) {
		// Returns null when the record has no fields or field 0 is not OPAQUE. Only field 0 is
		// read.
		DataModel result = null;
		int fields = record.getNumFields();
		if (fields > 0) {
			DataVal dataVal = record.getField(0);			
			if (dataVal.getDataType() == DataVal.DataType.OPAQUE) {
				ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
				XMLInputFactory factory = XMLInputFactory.newInstance();
				// External entities are turned off, so entity references in the payload are not
				// resolved from outside sources.
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				XMLStreamReader xmlReader = null;
				try {
					// The whole backing array is parsed from index 0, so the buffer is expected to
					// hold just the UTF-8 XML.
					xmlReader = factory.createXMLStreamReader(
							new ByteArrayInputStream(byteBuff.array()), "UTF-8");
					result = new DataModel();
					result.read(xmlReader);
				} catch (Exception e) {
					result = null;
					throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
				} finally {
					if (xmlReader != null) {
						try {
							xmlReader.close();
						} catch (XMLStreamException e) {
							result = null;
							throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
						}
					}
				}
			}
		}
		return result;
	}
}
