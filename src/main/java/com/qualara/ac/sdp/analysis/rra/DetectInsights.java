/*
 * For a single target, finds which explanatory fields are closely related to each modeling field.
 * detect first ranks the explanatory fields by their correlation with the target. Then, for each
 * modeling field, it takes the fields ranked below that field and splits them at a correlation
 * threshold into strongly related fields and the rest. Among the rest, it flags fields whose
 * modified z-score marks them as outliers. Every correlation and weight comes from the descriptive
 * result's bivariate statistics through getCorrAndWeight. The two result lists are then read back
 * through the getters.
 */
package com.qualara.ac.sdp.analysis.rra;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.stat.SDPBivStat;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.OutlierDetectionAlgorithms;

import java.util.ArrayList;
import java.util.List;

public class DetectInsights{
	

	/**
	 * Outlier scoring runs only when more than this many fields remain for a modeling field; with
	 * three or fewer, that field's high-correlation list stays empty.
	 */
	private static final int FIELD_NUM_FOR_OUTLIER_DETECTION = 3;
	protected SDPSettings settings;
	protected String target;
	protected List<String> modelingFieldList;
	protected List<String> expFieldList;
	protected DataDescriptiveRedResult ddResult;
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	//results
	protected List<List<String>> strongRelFieldsList = new ArrayList<List<String>>(1);
	/**
	 * Both result lists get one entry per modeling field, in modelingFieldList order; they are
	 * never cleared, so a second detect call appends another full set.
	 */
	protected List<List<String>> highCorrFieldsList = new ArrayList<List<String>>(1);
	
	
	// 1. The fields used for statistical analysis part are: expFieldList, target
	// 2. The fields used for PE part are: modelingFieldList
	public DetectInsights(SDPSettings settings, String target, List<String> modelingFieldList, List<String> expFieldList, DataDescriptiveRedResult ddResult) {
		this.settings = settings;
		this.target = target;

		this.modelingFieldList = modelingFieldList;

		this.expFieldList = expFieldList;
		this.ddResult = ddResult;
	}
	
	public void detect(){
		List<String> rankedExpFieldsList = rankExpFields();
		
		// A field's rank is its 1-based position in modelingFieldList, or the number of
		// explanatory fields if it is not a modeling field. E.g. ranked [A,B,C,D] with modeling
		// fields [B,A] gives A=2, B=1, C=4, D=4.
		int expFieldNum = rankedExpFieldsList.size();
		List<Integer> rankVals = new ArrayList<Integer>(expFieldNum);
		for (String field: rankedExpFieldsList){
			if (modelingFieldList.contains(field)) {
				int index = modelingFieldList.indexOf(field);
				rankVals.add(index + 1);
			}else {
				rankVals.add(expFieldNum);
			}
		}
		
		
		for (String mField: modelingFieldList){
			List<String> rrFields = new ArrayList<String>();
			// Each modeling field must also appear in expFieldList; otherwise indexOf gives -1 and
			// rankVals.get throws.
			int mIndex = rankedExpFieldsList.indexOf(mField);
			int mRank = rankVals.get(mIndex);
			// Keeps fields with a strictly larger rank; in the example, B (rank 1) gets A, C and
			// D, and A (rank 2) gets C and D.
			for (int i = 0; i < rankVals.size(); i++) {
				if (rankVals.get(i) > mRank 
						&& mIndex != i)
					rrFields.add(rankedExpFieldsList.get(i));


			}
			
			List<String> strongRelField = new ArrayList<String>();
			List<String> remainFields = new ArrayList<String>();			
			List<Double> corrOfRemainFields = new ArrayList<Double>();
			List<Double> weightOfRemainFields = new ArrayList<Double>();
						
			for (String field : rrFields){
				Tuple2<Double, Double> corrWeight = getCorrAndWeight(field, mField);
				double correlation = corrWeight.first.doubleValue();
				double weight = corrWeight.second.doubleValue();
				// The threshold is inclusive: a correlation equal to the setting counts as
				// strongly related, and every other field keeps its correlation and weight for
				// outlier scoring.
				if (correlation >= settings.getCorrelationThreshold()){
					strongRelField.add(field);
				} else {
					remainFields.add(field);
					corrOfRemainFields.add(correlation);
					weightOfRemainFields.add(weight);
				}
			}
			
			strongRelFieldsList.add(strongRelField);
			List<String> highCorrFields = new ArrayList<String>();
			if (remainFields.size() > FIELD_NUM_FOR_OUTLIER_DETECTION){
				// Scores are read by index against remainFields, so they are taken to line up with
				// the order of corrOfRemainFields and weightOfRemainFields.
				double[] outlierStrength = OutlierDetectionAlgorithms.modifiedZScore(corrOfRemainFields, weightOfRemainFields);
				
				for (int j = 0; j < outlierStrength.length; j++){
					if (outlierStrength[j] > settings.getOutlierStrengthThreshold()){
						highCorrFields.add(remainFields.get(j));
					}
				}
				
				highCorrFieldsList.add(highCorrFields);	
			} else{
				highCorrFieldsList.add(highCorrFields);	
			}
		
		}
	}


	public List<List<String>> getStrongRelFieldsList() {
		return strongRelFieldsList;
	}

	public List<List<String>> getHighCorrFieldsList() {
		return highCorrFieldsList;
	}

	/*
	 * Get explanatory fields list, ranked by correlation with the target in descending order
	 */
	private List<String> rankExpFields(){
		List<String> rankedExpFieldsList = new ArrayList<String>();
		List<Tuple2<String, Double>> corrStatList = new ArrayList<Tuple2<String, Double>>();
		for (int i = 0; i < expFieldList.size(); i++) {
			String field = expFieldList.get(i);
			// Only the correlation half of the tuple is used for ranking; the lookup throws
			// ACException if the field or the target has no bivariate statistic.
			double correlations = getCorrAndWeight(field, target).first.doubleValue();

			Tuple2<String, Double> tmpTuple = new Tuple2<String, Double>(field, correlations);
			corrStatList.add(tmpTuple);
		}
		SDPUtils.sort(corrStatList);
		// Walks the sorted tuples from last to first, so the ranking is the reverse of the order
		// SDPUtils.sort leaves them in.
		for (int i = corrStatList.size() - 1; i >= 0; i--)
			rankedExpFieldsList.add(corrStatList.get(i).first);
		return rankedExpFieldsList;
	}
	
	
	/*
	 * Get the correlation between fieldA and fieldB
	 * return tuple(correlation, weight) if fieldA and fieldB is qualified 
	 * Otherwise an ACException is thrown
	 */
	private Tuple2<Double, Double> getCorrAndWeight(String fieldA, String fieldB){		
		double correlations = MissingValue.getMissing();
		double weight = MissingValue.getMissing();
		// Names map first to their index in the settings, then to their position in the
		// descriptive result's scale or categorical index list; the matrices are keyed on that
		// position.
		int indexA = SDPUtils.getFieldIndex(settings, fieldA);
		int indexB = SDPUtils.getFieldIndex(settings, fieldB);
		
		SDPBivStat bivStat = null;

		// Scale-scale pairs use the scale matrix, categorical-categorical pairs the categorical
		// matrix, and mixed pairs the scale-by-categorical matrix, which takes the scale position
		// first, hence the swapped arguments when fieldA is categorical.
		int newIndexA = ddResult.getNewScaIndexList().indexOf(indexA);
		if (newIndexA != -1){
			int newIndexB = ddResult.getNewScaIndexList().indexOf(indexB);
			if (newIndexB != -1){
				bivStat = ddResult.getScaBivStatMatrix().get(newIndexA, newIndexB);
			}else{
				newIndexB = ddResult.getNewCatIndexList().indexOf(indexB);
				if (newIndexB != -1)
					bivStat = ddResult.getScaByCatBivStatMatrix().get(newIndexA, newIndexB);
			}
				
		} else{
			newIndexA = ddResult.getNewCatIndexList().indexOf(indexA);
			int newIndexB = ddResult.getNewScaIndexList().indexOf(indexB);
			if (newIndexB != -1){
				bivStat = ddResult.getScaByCatBivStatMatrix().get(newIndexB, newIndexA);
			}else{
				newIndexB = ddResult.getNewCatIndexList().indexOf(indexB);
				if (newIndexB != -1)
					bivStat = ddResult.getCatBivStatMatrix().get(newIndexA, newIndexB);
			}
		}
		

		// Reached when either field is found in neither index list.
		if (bivStat == null)
			 throw new ACException(ACMessages.INTERNAL_ERROR);
		correlations = bivStat.getCorrStat().getCorrelation();
		// The weight is the pair's total count from the bivariate statistic.
		weight = bivStat.getTotalCount();
		return new Tuple2<Double, Double>(correlations, weight);
	}

	
}
