package com.qualara.ac.ppm.mr.refitarmodel;

import com.qualara.ac.stp.mr.refitarmodel.RefitARModelRedShareData;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmath.accumstats.ProvMeans;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.base.SequenceValues;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.ppm.mr.results.PPMReduceResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseRectMatrix;

import java.io.DataInput;

import org.apache.log4j.Logger;

/**
 * Reducer for the AR refit. Within one reducer key it collects the z values of each time point and
 * transforms each complete point with HsInv. Once enough earlier points are held, it adds one row
 * per location to a ProvMeans of lagged predictors and target.
 */
public class RefitArModelReduceResult extends PPMReduceResult {
	
	private static final Logger log = Logger.getLogger(RefitArModelReduceResult.class);
	private ProvMeansState reducerResult;
	private int arLag;
	private RefitARModelRedShareData reducerData;
	private double[] zOriginal;           // original z values of one time point, indexed by location
	private double[] zTrans;              // transformed data D = HS^-1 z of one time point
	private SequenceValues<double[]> zLagTransform;  // transformed z vectors of the latest time points
	private int gzCount;
	private long reducerKey;
	private int zNum;                                 // number of z values received for the current time point
	private double[] zlagPredictorsAndTarget;         // lagged transformed z, missing indicators and target value
	private DenseRectMatrix iMiss;                    // N[t] = I_miss[t], n rows by gzCount columns
	private DenseRectMatrix iMissTrans;               // R[t] = H^-1 N[t], n rows by gzCount columns
   
	
	@Override
	public void init(Parameters parameters, DataInput sharedData) {
		super.init(parameters, sharedData);
		ParamParser parser = ParamParser.getParser(parameters);
		this.arLag = parser.getInt("arLag");
		reducerData = PPMUtils.readObject(RefitARModelRedShareData.class, sharedData);
		this.gzCount = reducerData.getRecordsQZ().calculateSize();
		// Row layout: slots 0..arLag-1 hold lags 1..arLag, the next gzCount slots hold missing
		// indicators, and the last slot holds the target. For example, arLag=2 and gzCount=3 gives
		// length 6.
		zlagPredictorsAndTarget = new double[arLag + gzCount + 1];
		reducerResult = new ProvMeansState(new ProvMeans(zlagPredictorsAndTarget.length, false));
		int n = reducerData.getMatHsInv().getNRows();
		zOriginal = new double[n];
		zTrans = new double[n];
		iMiss = new DenseRectMatrix(n,gzCount);
		iMissTrans = new DenseRectMatrix(n,gzCount);
		
		zNum = 0;
		// Sentinel so that the first record's key differs and starts a new sequence.
		reducerKey = Integer.MIN_VALUE;
		log.debug("init RefitArModelReduceResult");
	}
	@Override
	public void mergeResult(Record record) {
		MultiSortRecord multiRecord = MultiSortRecord.readMultiSortRecord(1, 2, 1, record, null);
		long currentReducerKey = ((IntVal) multiRecord.getSortingFields().get(0)).getVal();
		RealVal zValue = multiRecord.getRealValueList().get(0);
		// The time index arrives as a real value and is truncated to int.
		int timeIndex = (int) ((RealVal) multiRecord.getSecondarySortingFields().get(0)).getVal(); 
		long pointIndex = ((IntVal) multiRecord.getSecondarySortingFields().get(1)).getVal();
		// pointIndex must lie in [0, n), where n is the row count of HsInv.
		zOriginal[(int) pointIndex] = zValue.getVal();
		zNum+=1;
		
		if(this.reducerKey != currentReducerKey){
			this.reducerKey = currentReducerKey;
			// Capacity arLag+1 holds the target point plus its arLag lagged points.
			zLagTransform = new SequenceValues<double[]>(arLag+1,timeIndex);//construct a new sequence for a new time series(period or group)
		}
		// The count assumes that all locations of one time point arrive together, as ordered
		// by the secondary sort on time index and then point index.
		if(zNum>=reducerData.getMatHsInv().getNRows()){//all locations of this time point received
			zNum = 0;
			reducerData.getMatHsInv().computeLV(zOriginal,zTrans);
			zLagTransform.increaseSequence(zTrans);
			// Rows are emitted only once enough history is held, so every lag slot read in
			// constructZLagRecord exists.
			if(zLagTransform.hasInitialValues()){
				//map the gz locations of this time point and construct N[t] with n rows and gzCount columns
				PPMUtils.setIMissMatrix(reducerData.getRecordsQZ().getLocationsByTime(timeIndex), iMiss);
				reducerData.getMatHsInv().computeLR(iMiss,iMissTrans);
				int n = reducerData.getMatHsInv().getNRows();
				// Each location gives one ProvMeans row, and the row buffer is refilled for
				// each one.
				for(int i=0;i<n;++i){
					constructZLagRecord(zLagTransform,iMissTrans.getRow(i),i);
					reducerResult.getProvMeans().update(zlagPredictorsAndTarget);
				}        
			}
		}
		
	}

	@Override
	public ACSerializable getReduceResult() {
		log.debug("get RefitArModelReduceResult");
		return reducerResult;
	}
	
	//fills the lagged values and missing indicators as predictors and the newest value as target for one location
	private void constructZLagRecord(SequenceValues<double[]> zLagTransform, double[] miss, int locationIndex){
		// Index of the newest time point, which is the target. For example, lower index 5 and size
		// 3 give 7; the lags are then 6 and 5.
		int iLagStart = zLagTransform.getLowerIndexOfSequences()+zLagTransform.getSizeOfSequences()-1;
		// With gzCount 0 there are no indicators to copy.
		if(miss.length>0){
			System.arraycopy(miss,0,zlagPredictorsAndTarget,arLag,miss.length);
		}
		zlagPredictorsAndTarget[zlagPredictorsAndTarget.length-1]= zLagTransform.getValue(iLagStart)[locationIndex];
		for(int i=0;i<arLag;++i){
			iLagStart-=1;
			zlagPredictorsAndTarget[i]=zLagTransform.getValue(iLagStart)[locationIndex];
		}
	}

	

}
