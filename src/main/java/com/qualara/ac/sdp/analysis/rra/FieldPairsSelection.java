/*
 * Builds an ordered list of field pairs up to a configured maximum. selection puts the enforced
 * pairs first. Next it pairs each target's modeling fields with that target, giving each target an
 * equal share of the remaining slots. It fills what is left with pairs of exploration fields,
 * ordered by the correlation from getCorrelation. Duplicates are skipped by Tuple2 equality at
 * each stage.
 */
package com.qualara.ac.sdp.analysis.rra;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.stat.SDPBivStat;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

public class FieldPairsSelection{
	
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	// input
	protected SDPSettings settings;
	protected List<String> targetList;
	protected List<String> expFieldsList;
	protected DataDescriptiveRedResult ddResult;
	protected List<List<String>> modelingFieldsList;
	protected List<Tuple2<String, String>> enforcedPairs;

	
	/*
	 * 1. 1st seg: the enforced pairs
	 * 2. 2nd seg: pairs of the header modeling fields with their targets
	 * 3. 3rd seg: sort the left exploration field pairs based on their correlation
	 */
	public FieldPairsSelection(SDPSettings settings, List<String> targetList, List<String> expFieldsList,
			DataDescriptiveRedResult ddResult, List<List<String>> modelingFieldsList, List<Tuple2<String, String>> enforcedPairs){
		this.settings = settings;
		this.targetList = targetList;
		this.expFieldsList = expFieldsList;
		this.ddResult = ddResult;
		this.modelingFieldsList = modelingFieldsList;
		this.enforcedPairs = enforcedPairs;
	}
	
	public List<Tuple2<String, String>> selection(){
		List<Tuple2<String, String>> selectedFieldPairs = new ArrayList<Tuple2<String, String>>();
		// enforcedPairs may be null; enforced pairs are always taken in full, even beyond the
		// maximum.
		if(enforcedPairs != null){
			for (Tuple2<String, String> field : enforcedPairs){
				selectedFieldPairs.add(field);
			}
		}
		List<List<Tuple2<String, String>>> pFieldsList = new ArrayList<List<Tuple2<String, String>>>();
		for (int i = 0; i < targetList.size(); i++){
			List<Tuple2<String, String>> pField = new ArrayList<Tuple2<String, String>>();
			List<String> modelingFields = modelingFieldsList.get(i);
			for (String str : modelingFields){
				// Modeling-field pairs are ordered (modeling field, target).
				pField.add(new Tuple2<String, String>(str, targetList.get(i)));
			}
			pFieldsList.add(pField);
		}
		int totalNum = selectedFieldPairs.size();
		// A single round takes delta = ceil(rest / non-empty targets) pairs from the head of each
		// target's list. E.g. maximum 10, 2 enforced, 3 targets with pairs: rest 8, delta 3, so up
		// to 9 are added, the total can exceed the maximum, and the third stage then adds nothing.
		if (totalNum < settings.getMaxNumOfFieldPairs() && getNum(pFieldsList, 0) > 0){
			int rest = settings.getMaxNumOfFieldPairs() - totalNum;
			int nonEmptyNum = getNum(pFieldsList, 1);
			int delta = (int) Math.ceil((double) rest/nonEmptyNum);
			for (int i = 0; i < pFieldsList.size(); i++){
				List<Tuple2<String, String>> pFields = pFieldsList.get(i);
				for (int j = 0; j < delta && j < pFields.size(); j++){
					if (!selectedFieldPairs.contains(pFields.get(j)))
						selectedFieldPairs.add(pFields.get(j));
				}
			}
			pFieldsList = resetList(pFieldsList, delta);
			
			totalNum = selectedFieldPairs.size();
		}
		totalNum = selectedFieldPairs.size();
		if (totalNum < settings.getMaxNumOfFieldPairs()){
			int d = settings.getMaxNumOfFieldPairs() - totalNum;
			List<Tuple3<String, String, Double>> corrStatList = new ArrayList<Tuple3<String, String, Double>>();
			// Only pairs with j < i are built, so each unordered exploration pair is considered
			// once, as (later field, earlier field); pairs already selected in either orientation
			// are skipped before their correlation is looked up.
			for (int i = 0; i < expFieldsList.size(); i++){
				for (int j = 0; j < i; j++){
					String fieldA = expFieldsList.get(i);
					String fieldB = expFieldsList.get(j);
					if (!selectedFieldPairs.contains(new Tuple2<String, String>(fieldA, fieldB)) && 
							!selectedFieldPairs.contains(new Tuple2<String, String>(fieldB, fieldA)) ){
							//filter
					
						double correlations = getCorrelation(fieldA, fieldB);
						Tuple3<String, String, Double> tmpTuple = new Tuple3<String, String, Double>(fieldA, fieldB, correlations);
						corrStatList.add(tmpTuple);
					}
				}
			}
			
			// Pairs are read from the end of the sorted list, so they are taken in the reverse of
			// SDPUtils.sort3's order.
			SDPUtils.sort3(corrStatList);
			
			// With more candidates than free slots, adding stops as soon as d new pairs are in;
			// otherwise every remaining candidate is added.
			if (corrStatList.size() > d){
				int addCount = 0;
				for (int i = corrStatList.size() - 1; i >= 0; i--){
					Tuple3<String, String, Double> tp = corrStatList.get(i);
					Tuple2<String, String> newPair = new Tuple2<String, String>(tp.first, tp.second); 
					// Only the exact (first, second) orientation is checked here.
					if (!selectedFieldPairs.contains(newPair)){
						selectedFieldPairs.add(newPair);
						addCount++;
					}
					if (addCount >= d)
						return selectedFieldPairs;
				}
			} else{
				for (int i = corrStatList.size() - 1; i >= 0; i--){
					Tuple3<String, String, Double> tp = corrStatList.get(i);
					Tuple2<String, String> newPair = new Tuple2<String, String>(tp.first, tp.second); 
					if (!selectedFieldPairs.contains(newPair)){
						selectedFieldPairs.add(newPair);
					}
				}
			}
		}
		return selectedFieldPairs;
	}
	
	/*
	 * flag = 0 : number of fields 
	 * flag = 1 : number of non-empty lists
	 */
	private int getNum(List<List<Tuple2<String, String>>> fieldsList, int flag){
		// flag 0 counts pairs across all lists; any other flag counts the lists that hold at least
		// one pair.
		int totalNum = 0;
		if (flag == 0){
			for (List<Tuple2<String, String>> list : fieldsList){
				totalNum += list.size();
			}
		} else{
			for (List<Tuple2<String, String>> list : fieldsList){
				if (list.size() > 0){
					totalNum ++;
				}
			}
		}
		return totalNum;
	}

	
	/**
	 * Returns new outer lists whose entries drop the first subLen pairs; shorter lists become new
	 * empty lists.
	 */
	private List<List<Tuple2<String, String>>> resetList(List<List<Tuple2<String, String>>> fieldsList, int subLen) {
		List<List<Tuple2<String, String>>> newList = new ArrayList<List<Tuple2<String, String>>>();
		for (int i = 0; i < fieldsList.size(); i++) {
			List<Tuple2<String, String>> subList = new ArrayList<Tuple2<String, String>>();
			if (subLen < fieldsList.get(i).size())
				subList = fieldsList.get(i).subList(subLen, fieldsList.get(i).size());
			newList.add(subList);
		}
		return newList;
	}
	
	/*
	 * Get the correlation between fieldA and fieldB
	 * Otherwise an ACException is thrown
	 */
	private double getCorrelation(String fieldA, String fieldB){		
		double correlations = MissingValue.getMissing();
		int indexA = SDPUtils.getFieldIndex(settings, fieldA);
		int indexB = SDPUtils.getFieldIndex(settings, fieldB);
		
		SDPBivStat bivStat = null;
		int newIndexB = -1;
		// The lookup mirrors DetectInsights.getCorrAndWeight: the scale-by-categorical matrix is
		// keyed (scale position, categorical position), so the arguments are swapped when fieldA
		// is categorical.
		int newIndexA = ddResult.getNewScaIndexList().indexOf(indexA);
		if (newIndexA != -1){
			newIndexB = ddResult.getNewScaIndexList().indexOf(indexB);
			if (newIndexB != -1){
				bivStat = ddResult.getScaBivStatMatrix().get(newIndexA, newIndexB);
			}else{
				newIndexB = ddResult.getNewCatIndexList().indexOf(indexB);
				if (newIndexB != -1)
					bivStat = ddResult.getScaByCatBivStatMatrix().get(newIndexA, newIndexB);
			}
		} else{
			newIndexA = ddResult.getNewCatIndexList().indexOf(indexA);
			newIndexB = ddResult.getNewScaIndexList().indexOf(indexB);
			if (newIndexB != -1){
				bivStat = ddResult.getScaByCatBivStatMatrix().get(newIndexB, newIndexA);
			}else{
				newIndexB = ddResult.getNewCatIndexList().indexOf(indexB);
				if (newIndexB != -1)
					bivStat = ddResult.getCatBivStatMatrix().get(newIndexA, newIndexB);
			}
		}
		

		// Thrown when either field is found in neither index list of the descriptive result.
		if (bivStat == null)
			 throw new ACException(ACMessages.INTERNAL_ERROR);
		correlations = bivStat.getCorrStat().getCorrelation();
		return correlations;
	}
	
}
