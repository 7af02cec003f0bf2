package com.qualara.ac.stp.mr;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.EncodedRecordIterator;
import com.qualara.ac.ppm.base.CollectionMapper;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.mr.results.StpMapResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class implements CollectionMapper. Before mapper take action,
 * intialization of Mapper has to be completed. So METHOD initMapper() is used
 * to initialize. Second, METHOD processRecords runs the mapper over all
 * records of the given iterator. Lastly we have to get the result of
 * processing. So METHOD getMapperResults is used.
 */
public class StpMapper implements CollectionMapper {

	public String copyright(){
		return "Copyright Example Vendor 2011";
	}
	protected final Logger log = Logger.getLogger(StpMapper.class);

	private VarList varList;
	private Parameters parameters;
	private MapReduceJob mrJob;
	private DataInput sharedData;
	private List<MultiSortRecord> result = null;

	public StpMapper(MapReduceJob mrJob) {
		this.mrJob = mrJob;
	}

	public void initMapper(Parameters parameters, VarList varList,
			DataInput sharedData) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("initMapper");
		}
		this.varList = varList;
		this.parameters = parameters;
		this.sharedData = sharedData;
	}

	/**
	 * Records are decoded through the variable list. A new map result is built per call, replacing
	 * any earlier result.
	 */
	public void processRecords(RecordIterator recordIterator) {
		EncodedRecordIterator encodedRecordIterator = new EncodedRecordIterator(
				recordIterator, varList);
		StpMapResult mrResult = ResultFactory.generateMapResult(mrJob);
		mrResult.init(parameters, varList, sharedData);
		while (encodedRecordIterator.hasNext()) {
			mrResult.updateResult(encodedRecordIterator.next());
		}
		this.result = mrResult.getResult();
	}

	/**
	 * Null until processRecords has run.
	 */
	public List<MultiSortRecord> getMapperResults() {
		return result;
	}
}
