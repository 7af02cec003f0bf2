/*
 * Wraps an upstream record channel so that reading it yields only the records the lambda accepts.
 * Each request for an iterator builds a FilterRecordIterator over a fresh upstream iterator,
 * handing on the lambda, context, seed and record type.
 */
package com.qualara.ac.filterRecords;

import com.qualara.ae.asl.functions.LambdaFunction;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.aslafconversions.DataModelRecordType;
import com.qualara.datamodel.DataModel;

public class FilterRecordChannel implements RecordChannel {

	protected RecordChannel inputData;
	protected LambdaFunction lambda;
	private ComponentContext ctx;
	protected int randomSeed;
	private DataModelRecordType recordAslType;
	
	public FilterRecordChannel(RecordChannel inputData, LambdaFunction func, ComponentContext ctx, int randomSeed, DataModelRecordType recordAslType){
		this.inputData = inputData;
		this.lambda = func;
		this.ctx = ctx;
		this.randomSeed = randomSeed;
		this.recordAslType = recordAslType;
	}

	public String getName() {
		return "filterRecordsImmutableRecordChannel";
	}

	/**
	 * A new upstream iterator is requested on every call, so separate iterators filter the input
	 * independently.
	 */
	public RecordIterator getRecordIterator() {
		RecordIterator rit = new FilterRecordIterator(inputData.getRecordIterator(), lambda, ctx, randomSeed, recordAslType);
		return rit;
	}

	/**
	 * Filtering drops rows but never changes fields, so the input's data model is reported
	 * unchanged.
	 */
	public DataModel getDataModel() {
		return inputData.getDataModel();
	}

}
