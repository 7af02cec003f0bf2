/*
 * Merges the per-location cases that the init compute mappers send, then fits each location on the
 * time basis. The framework calls initReducer first, which reads the parameters and the time range
 * from shared data. Then mergeMapperResults runs for each batch of mapper records, adding to the
 * one shared result. Last, getReduceResults picks one basis size for all locations from the
 * sparsest location and fits with it.
 */
package com.qualara.ac.stc.initcomp;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reduce side of the init compute job: joins the cases of each location, finds how many basis
 * functions all locations allow and fits each location with that many (at most
 * numBasisPolynomials + 1).
 */
public class InitCompReducer implements Reducer {

	private InitCompResult result = new InitCompResult();
	private int numBasisPolynomials;
	private boolean adjustScale;
	private InitCompReducerShareData range = new InitCompReducerShareData();

	@Override
	public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
		ParamParser parser = ParamParser.getParser(parameters);
		numBasisPolynomials = parser.getInt("numBasisPolynomials");
		adjustScale = parser.getBool("adjustScale");
		// Without shared data, range keeps its default-constructed values and the fit scales time
		// on those.
		if (sharedData != null) {
			try {
				range.readObject(sharedData);
			} catch (IOException e) {
				throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
			}
		}
	}

	@Override
	public void mergeMapperResults(RecordIterator iterator) {
		while (iterator != null && iterator.hasNext()) {
			Record rec = iterator.next();
			DataVal dataVal = rec.getField(0);
			// Only opaque fields hold a serialized InitCompResult, so other fields are skipped.
			if (dataVal.getDataType() == DataVal.DataType.OPAQUE) {
				ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
				InitCompResult mapRes = new InitCompResult();
				try {
					mapRes.readObject(new DataInputStream(new ByteArrayInputStream(byteBuff.array())));
				} catch (IOException e) {
					throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
				}
				result.merge(mapRes);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, ACSerializable> getReduceResults() {
		// The common order is the smallest collapseTimes() - 1 over all locations; for example,
		// counts of 4 and 6 give min(3, 5) = 3.
		int maxOrder = Integer.MAX_VALUE;
		for (LocationStats stats : result.getInitCompResult().values()) {
			maxOrder = Math.min(maxOrder, stats.collapseTimes() - 1);
		}
		// No locations leaves MAX_VALUE, stored as -1, so nBasis is negative and nothing is
		// fitted.
		if (maxOrder == Integer.MAX_VALUE) {
			maxOrder = -1;
		}
		result.setMaxOrder(maxOrder);
		// the fit needs a residual degree of freedom at every location
		int nBasis = Math.min(numBasisPolynomials, maxOrder - 1);
		// With maxOrder 3 and numBasisPolynomials 5, nBasis = min(5, 2) = 2; below 1 the locations
		// are returned unfitted.
		if (nBasis >= 1) {
			for (Map.Entry<STPoint, LocationStats> e : result.getInitCompResult().entrySet()) {
				e.getValue().fit(range.getMinTime(), range.getMaxTime(), nBasis, adjustScale);
			}
		}
		Map<String, ACSerializable> res = new TreeMap<String, ACSerializable>();
		res.put("0", result);
		return res;
	}
}
