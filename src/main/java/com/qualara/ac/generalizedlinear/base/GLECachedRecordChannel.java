package com.qualara.ac.generalizedlinear.base;

import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;

import java.util.List;

/**
 * A record channel over encoded rows held in memory (the records model selection fetched or
 * sampled), which the selection stages pass over as often as they need.
 */
public class GLECachedRecordChannel implements RecordChannel {

	private final List<double[]> rows;

	public GLECachedRecordChannel(List<double[]> rows) {
		this.rows = rows;
	}

	@Override
	public String getName() {
		return "cachedRecordChannel";
	}

	@Override
	public RecordIterator getRecordIterator() {
		return new GLECachedRecordIterator(rows);
	}

	@Override
	public DataModel getDataModel() {
		return new DataModel();
	}

	/**
	 * @return the number of rows held
	 */
	public int size() {
		return rows.size();
	}
}
