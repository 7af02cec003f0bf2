/*
 * Chooses, for each target, which fields to explore. select ranks each target's input fields by
 * correlation and caps the list. explorationFieldPruning then shares a global budget across
 * targets when limiting is enabled, and appends each target's modeling fields. inputFieldList,
 * corrFieldsVSTarget and modelingFieldsList are indexed in parallel with targetList. select also
 * fills totalExpFields with the union of targets, redundant fields and chosen exploration fields.
 */
package com.qualara.ac.sdp.analysis.rra;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.stat.corr.CorrStat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExplorationFieldSelection{
	
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	// input
	protected SDPSettings settings;
	protected List<List<String>> inputFieldList;
	protected List<String> targetList;
	protected List<List<CorrStat>> corrFieldsVSTarget;
	protected List<List<String>> modelingFieldsList;
	protected List<List<String>> redundantFieldsList;
	
	// temp information
	protected Set<String> totalExpFields = new HashSet<String>(); 

	
	/*
	 * 1. Relevant ranking
	 * 2. Explore fields list pruning
	 */
	public ExplorationFieldSelection(SDPSettings settings, List<List<String>> inputFieldList, List<String> targetList, List<List<CorrStat>> corrFieldsVSTarget,
							List<List<String>> modelingFieldsList, List<List<String>> redundantFieldsList){
		this.settings = settings;
		this.inputFieldList = inputFieldList;
		this.targetList = targetList;
		this.corrFieldsVSTarget = corrFieldsVSTarget;
		this.modelingFieldsList = modelingFieldsList;
		this.redundantFieldsList = redundantFieldsList;
	}	
	
	
	public List<List<String>> select(){
		// relevant ranking
		List<List<String>> candidateExpFieldsList = new ArrayList<List<String>>();
		for (int i = 0; i < inputFieldList.size(); i++){	
			List<String> candidateExpFields = relevanceRanking(inputFieldList.get(i), corrFieldsVSTarget.get(i));
			candidateExpFieldsList.add(candidateExpFields);
		}
		
		// exploration field pruning
		List<List<String>> expFieldsList = explorationFieldPruning(candidateExpFieldsList);
		
		//update totalExpFields
		for (String target : targetList) {
			// totalExpFields is never cleared, so repeated select calls keep accumulating names.
			totalExpFields.add(target);
		}
		for (List<String> obRedField : redundantFieldsList){
			for (String str : obRedField){
				totalExpFields.add(str);
			}
		}
		for (List<String> expField : expFieldsList){
			for (String str : expField){
				totalExpFields.add(str);
			}
		}
		return expFieldsList;
	}
	
	
	/*
	 * Get candidate exploration fields, which relevant with input fields
	 * If the number of candidate exploration fields is largest than the maximum value, the first "x" exploration fields are listed
	 */
	private List<String> relevanceRanking(List<String> inputFields, List<CorrStat> corrFT){
		// corrFT is matched to inputFields by index.
		List<Tuple2<String, Double>> fieldsCorrStat = new ArrayList<Tuple2<String, Double>>();
		for (int i = 0; i < inputFields.size(); i++){
			fieldsCorrStat.add(new Tuple2<String, Double>(inputFields.get(i), corrFT.get(i).getCorrelation()));
		}
		
		SDPUtils.sort(fieldsCorrStat);
		
		List<String> fieldsRanked = new ArrayList<String>(inputFields.size());
		for (int i = fieldsCorrStat.size() - 1; i >= 0; i--){
			fieldsRanked.add(fieldsCorrStat.get(i).first);
		}
	
		// Keeps the highest-ranked entries; e.g. with 12 ranked fields and a maximum of 8, the
		// last 4 are dropped, and the result is a subList view of fieldsRanked.
		if (fieldsRanked.size() > settings.getMaxNumOfRelevantFields()){
			fieldsRanked = fieldsRanked.subList(0, settings.getMaxNumOfRelevantFields());
		}
		return fieldsRanked;
	}
	

	/*
	 * Explore target list is the union of fields which correlate with targets   
	 */
	private List<List<String>> explorationFieldPruning(List<List<String>> candidateExpFieldsList){
		// Slots already taken: one per target plus every redundant and modeling field; num is what
		// remains of the total exploration budget.
		int totalNum = targetList.size() + getNum(redundantFieldsList, 0) + getNum(modelingFieldsList, 0);
		int num = settings.getMaxNumOfTotalExplorationFields() - totalNum;
		List<List<String>> expFieldsList = new ArrayList<List<String>>(targetList.size());
		if (getNum(candidateExpFieldsList, 0) > num
				&& settings.isLimitTotalExplorationFields()){

			for (int i = 0; i < targetList.size(); i++) {
				List<String> expFList = new ArrayList<String>();
				expFieldsList.add(expFList);
			}
			// distribute the remaining slots over the targets that still have candidates
			while(totalNum < settings.getMaxNumOfTotalExplorationFields()){
				// Each round gives every target that still has candidates up to ceil(rest / H)
				// more fields from the head of its list. E.g. budget 20, totalNum 14, four
				// non-empty lists: delta is 2, up to 8 fields are added, and totalNum can end
				// above the budget, which also ends the loop.
				double rest = (double) (settings.getMaxNumOfTotalExplorationFields() - totalNum);
				int H = getNum(candidateExpFieldsList, 1);
				int delta = (int)Math.ceil(rest / (double)H);
				int before = getNum(expFieldsList, 0);

				for (int i = 0; i < candidateExpFieldsList.size(); i++){
					List<String> fList = expFieldsList.get(i);
					List<String> candidateFList = candidateExpFieldsList.get(i);
					for (int j = 0; j < delta && j < candidateFList.size(); j++){
						fList.add(candidateFList.get(j));
					}
				}
				// Drops the fields just taken, so the next round starts from each list's next
				// candidate.
				candidateExpFieldsList = resetList(candidateExpFieldsList, delta);
				totalNum += getNum(expFieldsList, 0) - before;
			}
		} else{
			// Without pruning, each target keeps its full ranked candidate list.
			for (List<String> list : candidateExpFieldsList){
				expFieldsList.add(list);
			}
		}
		
		// add modeling field to expFieldsList
		for (int i = 0; i < expFieldsList.size(); i++){
			List<String> modelingFields = modelingFieldsList.get(i);
			for (String str : modelingFields){
				// Modeling fields are appended after the exploration fields, skipping any already
				// chosen, so they are kept whatever the budget.
				if (!expFieldsList.get(i).contains(str)){
					expFieldsList.get(i).add(str);
				}
			}
		}
		return expFieldsList;
	}
	
	
	/*
	 * flag = 0 : number of fields 
	 * flag = 1 : number of non-empty lists
	 */
	private int getNum(List<List<String>> fieldsList, int flag){
		int totalNum = 0;
		if (flag == 0){
			for (List<String> list : fieldsList){
				totalNum += list.size();
			}
		} else{
			for (List<String> list : fieldsList){
				if (list.size() > 0){
					totalNum ++;
				}
			}
		}
		return totalNum;
	}
	

	
	/**
	 * Returns new outer lists whose entries drop the first subLen items; a list of subLen or fewer
	 * items becomes a new empty list, and the non-empty results are subList views of the input
	 * lists.
	 */
	private List<List<String>> resetList(List<List<String>> fieldsList, int subLen) {
		
		List<List<String>> newList = new ArrayList<List<String>>();
		for (int i = 0; i < fieldsList.size(); i++) {
			List<String> subList = new ArrayList<String>();
			if (subLen < fieldsList.get(i).size())
				subList = fieldsList.get(i).subList(subLen, fieldsList.get(i).size());
			newList.add(subList);
		}
		return newList;
	}

	
	public Set<String> getTotalExpFields(){
		return totalExpFields;
	}
	
}
