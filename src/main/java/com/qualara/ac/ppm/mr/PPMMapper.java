/*
 * Runs the map phase for one job. initMapper stores the parameters, field list and shared data.
 * processRecords then encodes the incoming records against that field list and feeds each one to a
 * job-specific map result. It keeps that result's list for getMapperResults, so initMapper must
 * come first.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.EncodedRecordIterator;
import com.qualara.ac.ppm.base.CollectionMapper;
import com.qualara.ac.ppm.mr.results.PPMMapResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PPMMapper implements CollectionMapper {
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	protected final Logger log = Logger.getLogger(PPMMapper.class);
	private VarList varList;
	private Parameters parameters;
	private MapReduceJob mrJob;
	private DataInput sharedData;
	/**
	 * Stays null until processRecords has run at least once.
	 */
	private List<MultiSortRecord> result = null;

	public PPMMapper(MapReduceJob mrJob) {
		super();
		this.mrJob = mrJob;
	}

	@Override
	public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
		if(log.isEnabledFor(Level.INFO))
			log.info("initMapper");
		this.varList = varList;
		this.parameters = parameters;
		this.sharedData = sharedData;
	}

	@Override
	public void processRecords(RecordIterator recordIterator) {
		// Needs the varList stored by initMapper to encode the records.
		EncodedRecordIterator encodedRecordIterator = new EncodedRecordIterator(recordIterator,varList);
		// A new map result is made for each batch, so results are never carried over between
		// calls.
		PPMMapResult mrResult = ResultFactory.generateMapResult(mrJob);
		mrResult.init(parameters, varList, sharedData);
		while (encodedRecordIterator.hasNext()) {
			mrResult.updateResult(encodedRecordIterator.next());
		}
		// Replaces any list kept from an earlier processRecords call.
		result = mrResult.getResult();
	}

	@Override
	public List<MultiSortRecord> getMapperResults() {
		return result;
	}

}
