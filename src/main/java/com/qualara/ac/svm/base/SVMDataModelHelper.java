/*
 * Reorders the categories of categorical input variables according to the configured factor sort
 * order. For each categorical input, every code of the existing encoder is decoded into a value
 * and its label, and the pairs are sorted by value. A new CategoricalEncoder is then built from
 * the sorted values and labels and set on the variable in place of the old one. Missing-value and
 * validity settings are copied across so that only the category order changes, and continuous
 * inputs are left as they are.
 */
package com.qualara.ac.svm.base;

import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acregres.SortOrderType;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SVMDataModelHelper {
	/**
	 * Supplies the factor sort order that is read for every categorical input.
	 */
	private SVMSettings settings;

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	public SVMDataModelHelper(SVMSettings setting) {
		settings = setting;
	}
	
	/**
	 * Adjusts the encoders of the categorical inputs in the VarList based on the SVM setting for factor sort order
	 * @param varList
	 */
	public void adjustEncodersForVarList(VarList varList) {
		for (Variable inputVar : varList.getInputs()){
			adjustEncoderForInputVar(inputVar);
		}
	}
	
	private void adjustEncoderForInputVar(Variable inputVar) {
		if (inputVar.isCategorical()) {
			// Decoding and sorting use the old encoder, which is replaced only after the new one
			// is built.
			List<Tuple2<DataVal, String>> valueAndLabels = parserAndSortDataValues(inputVar.getEncoder(), settings.getFactorSortOrder());
			Encoder newEncoder = createNewCategoricalEncoder(valueAndLabels, inputVar.getEncoder());
			inputVar.setEncoder(newEncoder);
		}
	}
	
	private List<Tuple2<DataVal, String>> parserAndSortDataValues(Encoder encoder, final SortOrderType sortType) {
		// Codes run from 0 to numOfCats - 1, so each category is visited once by its code.
		int numOfCats = encoder.getNumOfCategories(); 
		List<Tuple2<DataVal, String>> valueAndLabels = new ArrayList<Tuple2<DataVal, String>>(numOfCats);
		for (int i = 0; i < numOfCats; i++) {
			DataVal val = encoder.decode(i);
			String label = encoder.getLabelOfValue(i);
			valueAndLabels.add(new Tuple2<DataVal, String>(val, label));
		}
		
		// Sorting the pairs keeps each label with its value: values B, A, C sort to A, B, C in
		// ascending order and to C, B, A under DESCENDING. Any order other than DESCENDING sorts
		// ascending.
		Collections.sort(valueAndLabels, new Comparator<Tuple2<DataVal, String>>(){
			@Override
			public int compare(Tuple2<DataVal, String> object1, Tuple2<DataVal, String> object2) {
				int result = object1._1().compareTo(object2._1());
				if (sortType == SortOrderType.DESCENDING) {
					result = -result;
				}
				return result;
			}
		});
		return valueAndLabels;
	}
	
	private Encoder createNewCategoricalEncoder(List<Tuple2<DataVal, String>> valueAndLabels, Encoder orgEncoder) {
		List<DataVal> valueList = new ArrayList<DataVal>(valueAndLabels.size()); 
		List<String> labelList = new ArrayList<String>(valueAndLabels.size());
		for (Tuple2<DataVal, String> tup2 : valueAndLabels) {
			valueList.add(tup2._1());
			labelList.add(tup2._2());
		}
		Encoder newEncoder = new CategoricalEncoder(valueList);
		newEncoder.setValueLabels(labelList);
		
		//copy the other settings in encoding
		newEncoder.setMissingValueReplacement(orgEncoder.getMissingValueReplacement());
		newEncoder.setTrueValue(orgEncoder.getTrueValue());
		newEncoder.setIncludeNotValid(orgEncoder.isIncludeNotValid());
		newEncoder.setIncludeUMissing(orgEncoder.isIncludeUMissing());
		newEncoder.setValidInterval(orgEncoder.getValidInterval());
        List<Interval> missIntervals = orgEncoder.getMissingIntervals();
        if (missIntervals != null) {
	        for (Interval interval : missIntervals) {
	        	newEncoder.addMissingInterval(interval);
	        }
        }
        List<DataVal> missValues = orgEncoder.getMissingValues();
        List<String> missLabels = orgEncoder.getMissingValueLabels();
        if (missValues != null) {
	        int i = 0;
	        for (DataVal value : missValues) {
	        	// A missing value with no label at the same position gets a null label; with three
	        	// missing values and two labels, the third value is added with null.
	        	String label = null;
	        	if (missLabels != null && i < missLabels.size()) {
	        		label = missLabels.get(i);
	        	}
	        	newEncoder.addMissingValue(value, label);
	        	i++;
	        }
        }
        
		return newEncoder;
	}
}
