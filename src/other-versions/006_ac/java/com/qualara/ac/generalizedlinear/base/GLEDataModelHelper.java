package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.RefCategType;
import com.qualara.ac.acregres.SortOrderType;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class contains a set of functions to adjust the content
 * of the data model. For now it provides functions to
 * <ul>
 * <li>change the categorical encoder according to the ref level for target for binomial distribution.</li>
 * <li>change the categorical encoder according to the ref level for target for nominal distribution.</li>
 * <li>change the categorical encoder according to the sort order for factor.</li>
 * </ul>
 */
public class GLEDataModelHelper {

	private GLESettings settings = null;
	
	/**
	 * Create a class with argument {@link GLESettings} containing all settings
	 * for adjusting the data model. 
	 * 
	 * @param settings The settings that can be used to calculate the models.
	 */
	public GLEDataModelHelper(GLESettings settings) {
		this.settings = settings;
	}
	
	/**
	 * Change the encoder of the target and factors.
	 * Based on the settings, the encoder of the target is sorted by its
	 * sort order and adjusted by the chosen ref level for binomial
	 * and nominal distributions.
	 * For factors, the encoders are adjusted by their sorting orders.
	 * 
	 * @param varList The {@link VarList} that will be 
	 * adjusted for target and factors.
	 */
	public void adjustEncodersForVarList(VarList varList) {

		// The encoders are replaced in place on the variables. createNewDataModel builds field
		// values from these encoders, so this must run first.
		Variable targetVar = varList.getTarget();			
		adjustEncoderForTargetVar(targetVar);
	
		for(Variable inputVar : varList.getInputs()) {
			adjustEncoderForInputVar(inputVar);
		}
	}
	
	/**
	 * Create a new {@link DataModel} by copying the contents of an old
	 * {@link DataModel}.
	 * In this function, the fields in the old {@link DataModel} that represent
	 * the same field of the target and factors in the {@link VarList}
	 * will be removed and replaced by a copy of the adjusted new {@link Field} .
	 * 
	 * @param orgDataModel The old {@link DataModel} used to create a new one.
	 * @param varList The {@link VarList} used to adjust the {@link Field}s
	 * in the old {@link DataModel}.
	 */
	public DataModel createNewDataModel(final DataModel orgDataModel, final VarList varList) {		
		// Summaries, formats, groups and record counts are used as returned by orgDataModel. Only
		// categorical target and input fields get new Field objects; all others are added as the
		// same objects.
		DataModel result = new DataModel() {{
			dataSummaries = orgDataModel.getDataSummaries();
			fieldFormats = orgDataModel.getFieldFormats();
			fieldGroups = orgDataModel.getFieldGroups();
			final Fields orgFields = orgDataModel.getFields();
			fields = new Fields() {{
				isCaseSensitive = orgFields.isCaseSensitive();
				isCaseSensitiveSet = orgFields.isCaseSensitiveSet();
			
				// Fields are matched to variables by position. varList must list its variables in
				// the same order as orgFields and have at least as many.
				int i = 0;
				for (Field orgField: orgFields) {
					Variable var = varList.getVar(i);
					if (var.isCategorical() && (var.isInput() || var.isTarget())) {
						addField(createNewField(orgField, var));
					} else {
						addField(orgField);
					}
					i++;
				}
			}};
			recordCounts = orgDataModel.getRecordCounts();
		}};
		return result;
	}
	
	// Functions for adjusting the target with all settings.
	private void adjustEncoderForTargetVar(Variable targetVar) {		
		if (targetVar.isCategorical()) {
			// The order of this list becomes the new category order of the encoder, so position i
			// is encoded as i.
			List<Tuple2<DataVal, String>> valueAndLabels = parserAndSortDataValues(targetVar.getEncoder(), settings.getTargetSortOrder());
			if (settings.isSingleDependentForBinomial()) {
				RefCategType refLevel = settings.getTargetRefLevel();
				if (valueAndLabels.size() != 2) {
					// there are only two categories for binomial distribution
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}
				// For binomial the reference category ends up at position 0. FIRST_CATEG keeps the
				// sorted order.
				if (refLevel != RefCategType.FIRST_CATEG) {
					if (refLevel == RefCategType.LAST_CATEG) {
						// only swap the first and second one
						swap(valueAndLabels, 0, 1);
					} else if (refLevel == RefCategType.VALUE_CATEG) {
						// find the specific order
						int referIndex = settings.getTargetRefLevelValue();
						// The configured value is an index into the encoder before sorting. It is
						// mapped to its position in the sorted list.
						int newReferIndex = getNewReferIndex(valueAndLabels, targetVar.getEncoder(), referIndex);
						if (newReferIndex == 1) {
							swap(valueAndLabels, 0, 1);
						}
					}
				}
				Encoder newEncoder = createNewCategoricalEncoder(valueAndLabels, targetVar.getEncoder());				
				targetVar.setEncoder(newEncoder);
			} 
			// For nominal the reference category goes last. With sorted [a, b, c], FIRST_CATEG
			// gives [b, c, a].
			if (settings.getDistributionType() == DistributionType.NOMINAL) {
				RefCategType refLevel = settings.getTargetRefLevel();
				int lastIndex = valueAndLabels.size() - 1;
				if (refLevel == RefCategType.FIRST_CATEG) {
					// Put the first one to the end of list.
					valueAndLabels.add(valueAndLabels.remove(0));
				} else if (refLevel == RefCategType.LAST_CATEG) {
					// Don't need to change anything.
				} else if (refLevel == RefCategType.VALUE_CATEG) {
					int referIndex = settings.getTargetRefLevelValue();
					int newReferIndex = getNewReferIndex(valueAndLabels, targetVar.getEncoder(), referIndex);
					if (newReferIndex != lastIndex) {
						// put the refer one to the end of list
						valueAndLabels.add(valueAndLabels.remove(newReferIndex));
					}
				}
				Encoder newEncoder = createNewCategoricalEncoder(valueAndLabels, targetVar.getEncoder());				
				targetVar.setEncoder(newEncoder);
			}
		}		
	}
	
	/**
	 * Decodes orgReferIndex with the given encoder and returns the position of that value in
	 * valueAndLabels. For example, categories [c, a, b] sort to [a, b, c]; index 0 decodes to c
	 * and maps to 2. Throws INTERNAL_ERROR when the value is absent.
	 */
	private int getNewReferIndex(List<Tuple2<DataVal, String>> valueAndLabels, Encoder encoder, int orgReferIndex) {
		DataVal dataVal = encoder.decode(orgReferIndex);
		int newReferIndex = -1;
		for(int i = 0; i < valueAndLabels.size(); i++) {
			if (dataVal.equals(valueAndLabels.get(i)._1())) {
				newReferIndex = i;
				break;
			}
		}
		if (newReferIndex == -1) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		return newReferIndex;
	}

	// Functions for adjusting factors.
	private void adjustEncoderForInputVar(Variable inputVar) {		
		if (inputVar.isCategorical()) {
			List<Tuple2<DataVal, String>> valueAndLabels = parserAndSortDataValues(inputVar.getEncoder(), settings.getFactorSortOrder());
			Encoder newEncoder = createNewCategoricalEncoder(valueAndLabels, inputVar.getEncoder());
			
			inputVar.setEncoder(newEncoder);
		}
	}	
	
	/**
	 * Labels stay paired with their values while sorting. Order is by DataVal.compareTo, reversed
	 * for DESCENDING. Collections.sort is stable, so equal values keep their encoder order.
	 */
	private List<Tuple2<DataVal, String>> parserAndSortDataValues(Encoder encoder, final SortOrderType sortType) {
		int numOfCats = encoder.getNumOfCategories();
		final List<Tuple2<DataVal, String>> valueAndLabels = new ArrayList<Tuple2<DataVal, String>>(numOfCats);
		for(int i = 0; i < numOfCats; i++) {
			DataVal val = encoder.decode(i);
			String label = encoder.getLabelOfValue(i);
			valueAndLabels.add(new Tuple2<DataVal, String>(val, label));
		}
		Collections.sort(valueAndLabels, new Comparator<Tuple2<DataVal, String>>() {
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
	
	private void swap(List<Tuple2<DataVal, String>> valueAndLabels, int startPos, int endPos) {
		Tuple2<DataVal, String> startObj = valueAndLabels.get(startPos);
		valueAndLabels.set(startPos, valueAndLabels.get(endPos));
		valueAndLabels.set(endPos, startObj);
	}
	
	/**
	 * The new encoder's categories follow the list order. It carries over the missing-value,
	 * valid-interval, true-value and include flags of orgEncoder.
	 */
	private Encoder createNewCategoricalEncoder(List<Tuple2<DataVal, String>> valueAndLabels, Encoder orgEncoder) {
		List<DataVal> valueList = new ArrayList<DataVal>(valueAndLabels.size());
		List<String> labelList = new ArrayList<String>(valueAndLabels.size());		
		for(Tuple2<DataVal, String> tup2 : valueAndLabels) {
			valueList.add(tup2._1());
			labelList.add(tup2._2());
		}
	
		Encoder newEncoder = new CategoricalEncoder(valueList);
		newEncoder.setValueLabels(labelList);
		// Add other attributes
		newEncoder.setMissingValueReplacement(orgEncoder.getMissingValueReplacement());
		newEncoder.setTrueValue(orgEncoder.getTrueValue());
		newEncoder.setIncludeNotValid(orgEncoder.isIncludeNotValid());
		newEncoder.setIncludeUMissing(orgEncoder.isIncludeUMissing());
		newEncoder.setValidInterval(orgEncoder.getValidInterval());
		List<Interval> missIntervals = orgEncoder.getMissingIntervals();
		if (missIntervals != null ) {
			for(Interval interval : missIntervals) {
				newEncoder.addMissingInterval(interval);
			}
		}
		List<DataVal> missValues = orgEncoder.getMissingValues();
		List<String> missLabels = orgEncoder.getMissingValueLabels();
		if (missValues != null) {
			int i = 0;
			for(DataVal value : missValues) {
				String label = null;
				// Missing labels pair with missing values by position. Values beyond the end of
				// the label list get a null label.
				if (missLabels != null && i < missLabels.size()) {
					label = missLabels.get(i);
				}
				newEncoder.addMissingValue(value, label);
				i++;
			}
		}
		
		return newEncoder;
	}
		
	// Functions for adjusting with changed sort order
	private Field createNewField(final Field orgField, final Variable var) {
		// All attributes are taken from orgField except the base content, whose values follow the
		// adjusted encoder.
		return new Field() {{
			displayLabel = orgField.getDisplayLabel();
			maxStringLength = orgField.getMaxStringLength();
			measure = orgField.getMeasure();
			name = orgField.getName();
			role = orgField.getRole();
			storage = orgField.getStorage();
			subRole = orgField.getSubRole();
			baseField = orgField.getBaseField();
			baseFieldContent = createBaseFieldContent(orgField.getBaseFieldContent(), var);
		}};
	}
	
	/**
	 * The encoder of var must already be adjusted, since the valid values are built from it.
	 */
	private BaseFieldContent createBaseFieldContent(final BaseFieldContent ordContent, final Variable var) {		
		return new BaseFieldContent() {{
			continuousStatistics = ordContent.getContinuousStatistics();
			discreteStatistics = ordContent.getDiscreteStatistics();
			displayLabels = ordContent.getDisplayLabels();
			fieldFormat = ordContent.getFieldFormat();
			missingValues = ordContent.getMissingValues();
			modelField = ordContent.getModelField();
			range = ordContent.getRange();
			// value labels are not copied
			valueLabels = null;
			// values are rebuilt from the adjusted encoder
			values = VarListHelper.createValidValues(var.getEncoder(), var.isFlag());
		}};
	}
}
