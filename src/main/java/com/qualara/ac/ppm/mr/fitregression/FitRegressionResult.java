/*
 * Accumulates, per map task, provisional means and cross-products (ProvMeans) of expanded
 * regression design rows and merges these partial results. The DataInput constructor reads a
 * FitRegressionSharedData and from it takes the location, target and area-size columns, the
 * invalid locations, the threshold and the design matrix, then sizes dense or sparse row buffers.
 * updateForIterator sends each record through processRecord, which filters it with
 * isInvalidRecord, rewrites the target as a log density in place, expands the row and feeds
 * ProvMeans. merge adds ProvMeans and record counts from other results. Only ProvMeans is
 * serialized, so the shared-data fields do not survive writeObject/readObject.
 */
package com.qualara.ac.ppm.mr.fitregression;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.IteratorUpdatable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmath.accumstats.ProvMeans;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.math.statistics.Power;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class FitRegressionResult implements ACSerializable, 
		IteratorUpdatable, Mergeable<FitRegressionResult> {
	
	private static final long serialVersionUID = 5729754679756481322L;
	
	private static final Logger log = 
			Logger.getLogger(FitRegressionResult.class);
	
	// the indexes of location variables
	private List<Integer> indexesOfLocations = null;
	// the index of count variable
	private int indexesOfTarget = -1; // initial with illegal value
	// the index of area-size variable
	private int indexesOfAreaSize = -1;
	/**
	 * Replaced by the number of location indexes when built from shared data.
	 */
	private int dimension = 2; // 2d or 3d
	
	// invalid cells, locations
	private Set<STPoint> invalidPoints = null;
	
	private LiteDesignMatrix designMatrix = null;
	private boolean hasIntercept = false;
	private double[] designRowValues = null;
	private int[] designIndices = null;
	private double[] designNonZeroValues = null;
	
	private ProvMeans provMeans = new ProvMeans ();
	
	private double nTotalRecs = 0.0;
	private double nValidRecs = 0.0;
	
	/**
	 * Counts this result plus each non-empty result merged into it.
	 */
	private int nResults = 1;
	
	/**
	 * Smallest target count a record may have and still be kept.
	 */
	private int targetThreshold = 10;
	
	public FitRegressionResult() {
	}
	
	public FitRegressionResult(DataInput input) {
		// A null input leaves every field at its default, as with the no-arg constructor.
		if(input == null) return;
		
		// read shared data
		FitRegressionSharedData sharedData = new FitRegressionSharedData();
		try {
			sharedData.readObject(input);
		} catch (IOException e) {
			throw new ACException(ACMessages.SERIALIZATION_ERROR);
		}
		indexesOfLocations = sharedData.getIndexesOfLocations();
		indexesOfAreaSize = sharedData.getIndexOfAreaSize();
		dimension = indexesOfLocations.size();
		designMatrix = sharedData.getDesignMatrix();
		invalidPoints = sharedData.getInvalidLocations();
		// The target column is whatever the design matrix treats as its dependent variable.
		indexesOfTarget = designMatrix.getDepVar();
		
		targetThreshold = sharedData.getTargetThreshold();
		
		// Covers the parameters plus the response, so ProvMeans tracks X and Y together, and the
		// last mean is Y's, as getyMean relies on.
		int nParams = designMatrix.getNParameters()+1;
		hasIntercept = designMatrix.hasIntercept();
		// With an intercept each row is expanded into a dense array of nParams values; otherwise
		// it is expanded into sparse index/value pairs sized nEffects+1.
		if(hasIntercept) {
			// dense
			designRowValues = new double[nParams];
		} else {
			int nEffects = designMatrix.getNEffects()+1;
			designIndices = new int[nEffects];
			designNonZeroValues = new double[nEffects];
		}
		// +1 for _DUMMYY variable
		provMeans = new ProvMeans(nParams, hasIntercept);
		
		log.debug("Intercept : " + hasIntercept);
		log.debug("Parameters : " + nParams);
		// Integer division, so 3 covariates out of 12 logs 25.
		log.debug("Percent of Covariates : " +
				designMatrix.getNCovariates()*100/nParams);
	}
	
	public LiteDesignMatrix getDesignMatrix() {
		return designMatrix;
	}
	
	public Set<STPoint> getInvalidPoints() {
		return invalidPoints;
	}

	public ProvMeans getProvMeans() {
		return provMeans;
	}

	public double getnTotalRecs() {
		return nTotalRecs;
	}

	public double getnValidRecs() {
		return nValidRecs;
	}
	
	public double getyMean() {
		double res = 1.0; // default when no means are available
		if (provMeans.getMeans() != null) {
			// The last slot holds the response mean: for means of length 5, pos is 4.
			int pos = provMeans.getMeans().length - 1;
			res = provMeans.getMeans()[pos];
		}
		return res;
	}
	
	protected boolean isInvalidRecord(double[] record) {
		boolean invalid = false; // valid by default
		// 1 - check for invalid locations
		if(invalidPoints != null && invalidPoints.size() > 0) {
			// Builds a point from the record's location columns so the invalid set can be searched
			// by STPoint.
			STPoint pt = new STPoint(dimension);
			for(int i=0; i<dimension; i++) {
				pt.setCoordinate(i, record[indexesOfLocations.get(i)]);
			}
			invalid = invalidPoints.contains(pt);
			pt = null;
		}
		// A record is kept only if its target is an integer count of at least targetThreshold. For
		// a count of 40 with area 4, the record's own array receives log(10), about 2.30. A count
		// of 9 with threshold 10 is rejected.
		if(!invalid) {
			// 2 - valid, update Y = log(count/areaSize)
			if(Power.isInteger(record[indexesOfTarget]) && 
					record[indexesOfTarget] >= targetThreshold) {
				// divide y with areaSize to get density
				record[indexesOfTarget] = Math.log(record[indexesOfTarget] / 
						record[indexesOfAreaSize]); // could be NaN or Infinity
			} else {
				// invalid record
				invalid = true;
			}
		}
		return invalid;
	}
	
	protected void processRecord(double[] record) {
		// data-preparation on valid records
		if(isInvalidRecord(record)) {
			return;
		}
		// 3 - expand design row and update provMeans
		boolean result = false;
		// The row form chosen in the constructor decides which expandRowXY and update overloads
		// apply.
		if(hasIntercept) {
			//dense
			result = designMatrix.expandRowXY(record, designRowValues);
			if(result) {
				result = provMeans.update(designRowValues, 1.0);
			}
		} else {
			// sparse
			result = designMatrix.expandRowXY(record, designIndices, 
					designNonZeroValues);
			if(result) {
				result = provMeans.update(designNonZeroValues, 
						designIndices, 1.0);
			}
		}
		
		// data-preparation ended
		if(!result) {
			// Any failed expansion or update aborts the whole pass, not just the record.
			log.error("Failed to update cross-products matrix.");
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
	}
	
	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		// Every record is consumed before the counts are read, because the iterator tallies them
		// as it goes.
		while(iter.hasNext()) {
			processRecord(iter.next());
		}
		// The iterator must be a FilterRecordIterator; its counts replace, rather than add to, any
		// earlier totals.
		nTotalRecs = ((FilterRecordIterator) iter).getNTotalRecords();
		nValidRecs = ((FilterRecordIterator) iter).getNValidRecords();
	}
	
	@Override
	public void merge(FitRegressionResult result) {
		// A null result, or one without means, is ignored and leaves nResults unchanged.
		if(result != null && result.getProvMeans() != null) {
			if(!provMeans.merge(result.getProvMeans())) {
				log.error("Error occured on merging cross-products.");
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			nTotalRecs += result.getnTotalRecs();
			nValidRecs += result.getnValidRecs();
			nResults++;
		}
	}
	
	@Override
	public int getNMerged() {
		log.debug("nTotalRecs = " + nTotalRecs);
		log.debug("nValidRecs = " + nValidRecs);
		log.debug("getNMerged() = " + nResults);
		return nResults;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.qualara.ac.acbase.serialization.ACSerializable#writeObject(java.io.DataOutput)
	 */
	@Override
	public void writeObject(DataOutput out) throws IOException {
		// Only the accumulated means are written; the shared-data fields and record counts are
		// not.
		ACSerializationUtils.writeObject(ProvMeans.class, provMeans, out);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.qualara.ac.acbase.serialization.ACSerializable#readObject(java.io.DataInput)
	 */
	@Override
	public Object readObject(DataInput in) throws IOException {
		// Replaces the means and leaves every other field as it was.
		provMeans = ACSerializationUtils.readObject(ProvMeans.class, in);
		return this;
	}
	
	@Override
	public String toString() {
		return "FitRegressionResult [designMatrix=" + designMatrix + ", hasIntercept=" +
				hasIntercept + ", designRowValues=" + Arrays.toString(designRowValues)
				+ ", designIndices=" + Arrays.toString(designIndices) + ", "
				+ "designNonZeroValues=" + Arrays.toString(designNonZeroValues)
				+ ", provMeans=" + provMeans + ", nTotalRecs=" + nTotalRecs +
				", nValidRecs=" + nValidRecs + ", nResults=" + nResults + "]";
	}
	
}
