/*
 * Copies every valid, encoded record of a channel into memory so that model selection can pass
 * over the rows repeatedly without reading its input again. Partial results from separate tasks
 * join by appending their rows, and the rows travel between tasks as a count followed by one
 * double array per row.
 */
package com.qualara.ac.generalizedlinear.modelselection.base;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Fetches the valid records, encoded, so that model selection can pass over them as often as it
 * needs without reading the input again (used when the data are small enough not to be
 * sampled).
 */
public class ModelSelectFetchDataMRResult implements ModelSelectMRResult {

	private transient GLESettings settings = null;
	private transient VarList varList = null;
	private ArrayList<double[]> data = new ArrayList<double[]>();
	private int nMerged = 0;

	public ModelSelectFetchDataMRResult() {
	}

	public ModelSelectFetchDataMRResult(GLESettings settings, VarList varList) {
		this.settings = settings;
		this.varList = varList;
	}

	@Override
	public void processRecordChannel(RecordChannel recordChannel) {
		updateForIterator(new GLEFilterRecordIterator(recordChannel.getRecordIterator(), varList, settings));
	}

	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		while (iter.hasNext()) {
			// Cloning keeps the stored rows independent of the array the iterator returned.
			data.add(iter.next().clone());
		}
	}

	@Override
	public void merge(GLEMRResult result) {
		// Appends the other result's rows as they are, without copying them. The other result must
		// be of this class.
		data.addAll(((ModelSelectFetchDataMRResult) result).data);
		nMerged++;
	}

	@Override
	public int getNMerged() {
		return nMerged;
	}

	@Override
	public void computeAfterMR() {
	}

	/**
	 * @return the encoded valid records
	 */
	public ArrayList<double[]> getData() {
		return data;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// The row count precedes the rows. Settings, variables and nMerged are not written.
		out.writeInt(data.size());
		for (double[] row : data) {
			ACSerializationUtils.writeDoubleArray(row, out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			// Rows are appended to those already held rather than replacing them.
			data.add(ACSerializationUtils.readDoubleArray(in));
		}
		return this;
	}
}
