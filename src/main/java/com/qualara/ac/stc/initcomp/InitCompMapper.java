package com.qualara.ac.stc.initcomp;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.ac.stc.utils.STCFilterRecordIterator;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.HashMap;
import java.util.Map;

/**
 * Map side of the init compute job: gathers the valid (time, target) cases of each location in
 * its part of the data, for the reducer to fit.
 */
public class InitCompMapper {

	private InitCompResult result = new InitCompResult();
	private String outputChannelName = "mapResultsChannel";

	/**
	 * Reads all records of the iterator through the STC record filter.
	 */
	public InitCompMapper(Parameters parameters, DataModel dataModel, RecordIterator recIter) {
		STCSettings settings = new STCSettings();
		VarList varList = VarListHelper.createVarList(dataModel, parameters);
		settings.parseAndValidation(parameters, varList, dataModel);
		STCFilterRecordIterator iterator = new STCFilterRecordIterator(recIter, dataModel, settings);
		double[] pt = new double[2];
		STPoint loc = new STPoint(pt);
		while (iterator.hasNext()) {
			Record rec = iterator.next();
			// the filter gives x, y, time and target in fields 0 to 3
			pt[0] = ACUtils.doubleValue(rec.getField(0));
			pt[1] = ACUtils.doubleValue(rec.getField(1));
			loc.setLocation(pt);
			result.addCase(loc, ACUtils.doubleValue(rec.getField(2)), ACUtils.doubleValue(rec.getField(3)));
		}
	}

	public void setOutputChannelName(String outputChannelName) {
		this.outputChannelName = outputChannelName;
	}

	/**
	 * @return the gathered cases as one serialized result
	 */
	public RecordChannel getOutputRecordChannel() {
		Map<String, ACSerializable> out = new HashMap<String, ACSerializable>();
		out.put("0", result);
		return RecordChannelHelper.generateCustomRecordChannelMultiChunks(outputChannelName, out);
	}
}
