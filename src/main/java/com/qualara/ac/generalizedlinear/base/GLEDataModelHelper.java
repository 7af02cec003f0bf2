/*
 * Rewrites the categorical encoders of a variable list into sorted order with the reference
 * category moved into place, and can build a data model whose categorical input and target fields
 * list values from those encoders. adjustEncodersForVarList reads each categorical variable's
 * categories with their labels and sorts them by the configured sort order. For binomial or
 * nominal targets it then moves the reference category. Each adjusted variable gets a new
 * CategoricalEncoder that carries over the old encoder's missing-value and validity settings.
 * createNewDataModel reads the encoders current when it is called, so calling it after the
 * adjustment gives the new order.
 */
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
 * helper class for data model
 */
public class GLEDataModelHelper
{
    /**
     * Supplies the sort orders, the reference-level choice and the distribution type used by each
     * adjustment.
     */
    private GLESettings settings;

    public String copyright()
    {
        return "Copyright Sample Vendor 2011";
    }

    public GLEDataModelHelper(GLESettings settings)
    {
        this.settings = settings;
    }

    /**
     * adjust the data value in variable's encoder
     * 
     * @param varList
     */
    public void adjustEncodersForVarList(VarList varList)
    {
        // adjust target variable
        Variable targetVar = varList.getTarget();
        // The target is handled first, then each input; non-categorical variables pass through
        // both helpers unchanged.
        adjustEncoderForTargetVar(targetVar);

        // adjust input variables
        for ( Variable inputVar : varList.getInputs() )
        {
            adjustEncoderForInputVar(inputVar);
        }
    }

    /**
     * create the new data model
     * 
     * @param orgDataModel
     * @param varList
     * @return
     */
    public DataModel createNewDataModel(final DataModel orgDataModel, final VarList varList)
    {
        // An anonymous subclass with an instance initializer takes the original model's summaries,
        // formats, groups and record counts from its getters and rebuilds only the field list.
        DataModel result = new DataModel()
        {{
            this.dataSummaries = orgDataModel.getDataSummaries();
            this.fieldFormats = orgDataModel.getFieldFormats();
            this.fieldGroups = orgDataModel.getFieldGroups();
            final Fields orgFields = orgDataModel.getFields();
            this.fields = new Fields()
            {{
                this.isCaseSensitive = orgFields.isCaseSensitive();
                this.isCaseSensitiveSet = orgFields.isCaseSensitiveSet();
                int i = 0;
                for( Field orgField : orgFields)
                {
                    // Fields and variables are paired by position, so the variable list has to
                    // follow the same order as the model's fields.
                    Variable var = varList.getVar(i);
                    // Only categorical variables that are inputs or the target get a rebuilt
                    // field; every other field is added as the original object.
                    if( var.isCategorical() && ( var.isInput() || var.isTarget() ) )
                        this.addField(createNewField(orgField, var));
                    else
                        this.addField(orgField);

                    i++;
                }
            }};
            this.recordCounts = orgDataModel.getRecordCounts();
        }};

        return result;
    }

    /**
     * adjust the data value in target variable's encoder
     * 
     * @param targetVar
     */
    private void adjustEncoderForTargetVar(Variable targetVar)
    {
        if( targetVar.isCategorical() )
        {
            // Categories start in sorted order; the steps below only move the reference category.
            List<Tuple2<DataVal,String>> valueAndLabels = parserAndSortDataValues(targetVar.getEncoder(), settings.getTargetSortOrder());

            if( settings.isSingleDependentForBinomial() )
            {
                RefCategType refLevel = settings.getTargetRefLevel();

                // A single-dependent binomial target needs exactly two categories; any other count
                // is an internal error.
                if( valueAndLabels.size() != 2 )
                    throw new ACException(ACMessages.INTERNAL_ERROR);

                // For a binomial target the reference ends up in position 0: FIRST leaves the
                // order, LAST swaps the pair, and VALUE swaps only when the chosen category sorted
                // into position 1.
                if( refLevel == RefCategType.FIRST_CATEG )
                    ; // do nothing
                else if( refLevel == RefCategType.LAST_CATEG )
                    swap(valueAndLabels, 0, 1);
                else if( refLevel == RefCategType.VALUE_CATEG )
                {
                    int referIndex = settings.getTargetRefLevelValue();
                    // The setting is an index into the old encoder; it is decoded to a value and
                    // then located in the sorted list.
                    int newReferIndex = getNewReferIndex(valueAndLabels, targetVar.getEncoder(), referIndex);
                    if( newReferIndex == 1)
                        swap(valueAndLabels, 0, 1);
                }

                Encoder newEncoder = createNewCategoricalEncoder(valueAndLabels, targetVar.getEncoder());
                targetVar.setEncoder(newEncoder);
            }

            // Nominal targets put the reference category last; for example, sorted [a,b,c] with
            // FIRST_CATEG becomes [b,c,a], and with VALUE_CATEG naming b it becomes [a,c,b]. If
            // both this block and the binomial block apply, this one starts from the list as the
            // binomial block left it.
            if( settings.getDistributionType() == DistributionType.NOMINAL)
            {
                RefCategType refLevel = settings.getTargetRefLevel();

                int lastIndex = valueAndLabels.size()-1;
                if( refLevel == RefCategType.FIRST_CATEG )
                    valueAndLabels.add(valueAndLabels.remove(0));
                else if( refLevel == RefCategType.LAST_CATEG )
                    ; // do nothing
                else if( refLevel == RefCategType.VALUE_CATEG )
                {
                    int referIndex = settings.getTargetRefLevelValue();
                    int newReferIndex = getNewReferIndex(valueAndLabels, targetVar.getEncoder(), referIndex);

                    if( newReferIndex != lastIndex )
                        valueAndLabels.add(valueAndLabels.remove(newReferIndex));
                }

                Encoder newEncoder = createNewCategoricalEncoder(valueAndLabels, targetVar.getEncoder());
                targetVar.setEncoder(newEncoder);
            }
        }
    }

    /**
     * get the new reference index
     * 
     * @param valueAndLabels
     * @param encoder
     * @param orgReferIndex
     * @return
     */
    private int getNewReferIndex(List<Tuple2<DataVal,String>> valueAndLabels, Encoder encoder, int orgReferIndex)
    {
        // Decodes the original index to its data value and returns the first list position holding
        // an equal value; no match is an internal error.
        DataVal dataVal = encoder.decode(orgReferIndex);
        int newReferIndex = -1;
        for(int i=0; i<valueAndLabels.size(); i++)
        {
            if( dataVal.equals(valueAndLabels.get(i)._1()) )
            {
                newReferIndex = i;
                break;
            }
        }

        if( newReferIndex == -1)
            throw new ACException(ACMessages.INTERNAL_ERROR);

        return newReferIndex;
    }

    /**
     * adjust the data value in input variable's encoder
     * @param inputVar
     */
    private void adjustEncoderForInputVar(Variable inputVar)
    {
        if( inputVar.isCategorical() )
        {
            // Inputs are only sorted, by the factor sort order; no reference category is moved.
            List<Tuple2<DataVal,String>> valueAndLabels = parserAndSortDataValues(inputVar.getEncoder(), settings.getFactorSortOrder());

            Encoder newEncoder = createNewCategoricalEncoder(valueAndLabels, inputVar.getEncoder());
            inputVar.setEncoder(newEncoder);
        }
    }

    /**
     * parser and sort out the data values according to its encoder
     * 
     * @param encoder
     */
    private List<Tuple2<DataVal,String>> parserAndSortDataValues(Encoder encoder, final SortOrderType sortType)
    {
        // Entry i starts as category i of the encoder paired with its label, so each label stays
        // attached to its value through the sort.
        int numOfCats = encoder.getNumOfCategories();
        List<Tuple2<DataVal,String>> valueAndLabels = new ArrayList<Tuple2<DataVal,String>>(numOfCats);
        for (int i = 0; i < numOfCats; i++)
        {
            DataVal val = encoder.decode(i);
            String label = encoder.getLabelOfValue(i);

            valueAndLabels.add(new Tuple2<DataVal, String>(val, label));
        }
        // sort Data values
        Collections.sort(valueAndLabels, new Comparator<Tuple2<DataVal,String>>()
        {
            @Override
            public int compare(Tuple2<DataVal, String> object1, Tuple2<DataVal, String> object2)
            {
                // Values compare by DataVal's compareTo; DESCENDING negates the result, and any
                // other sort type gives ascending order.
                int result = object1._1().compareTo(object2._1());
                if( sortType == SortOrderType.DESCENDING )
                    result = -result;

                return result;
            }
        });

        return valueAndLabels;
    }

    private void swap(List<Tuple2<DataVal,String>> valueAndLabels, int startPos, int endPos)
    {
        Tuple2<DataVal,String> startObj = valueAndLabels.get(startPos);
        valueAndLabels.set(startPos, valueAndLabels.get(endPos));
        valueAndLabels.set(endPos, startObj);
    }

    private Encoder createNewCategoricalEncoder(List<Tuple2<DataVal,String>> valueAndLabels, Encoder orgEncoder)
    {
        List<DataVal> valueList = new ArrayList<DataVal>(valueAndLabels.size());
        List<String> labelList = new ArrayList<String>(valueAndLabels.size());
        for ( Tuple2<DataVal, String> tup2 : valueAndLabels )
        {
            valueList.add(tup2._1());
            labelList.add(tup2._2());
        }

        // Values and labels are handed over in the same list order, so each label keeps its value.
        Encoder newEncoder = new CategoricalEncoder(valueList);
        newEncoder.setValueLabels(labelList);
        // The missing-value replacement, true value, include flags and valid interval are taken
        // from the old encoder as they are.
        newEncoder.setMissingValueReplacement(orgEncoder.getMissingValueReplacement());
        newEncoder.setTrueValue(orgEncoder.getTrueValue());
        newEncoder.setIncludeNotValid(orgEncoder.isIncludeNotValid());
        newEncoder.setIncludeUMissing(orgEncoder.isIncludeUMissing());
        newEncoder.setValidInterval(orgEncoder.getValidInterval());

        // Missing intervals and missing values are re-added one at a time, and a null list is
        // skipped.
        List<Interval> missIntervals = orgEncoder.getMissingIntervals();
        if( missIntervals != null )
            for ( Interval interval : missIntervals )
            {
                newEncoder.addMissingInterval(interval);
            }

        List<DataVal> missValues = orgEncoder.getMissingValues();
        List<String> missLabels = orgEncoder.getMissingValueLabels();
        if( missValues != null )
        {
            int i = 0;
            for ( DataVal value : missValues )
            {
                String label = null;
                // Labels pair with missing values by position; a value with no label at its index
                // is added with a null label.
                if( missLabels != null && i<missLabels.size() )
                    label = missLabels.get(i);
                
                newEncoder.addMissingValue(value, label);
                i++;
            }
        }

        return newEncoder;
    }

    private Field createNewField(final Field orgField, final Variable var)
    {
        // Takes every property of the original field from its getters except the base field
        // content, which is rebuilt.
        return new Field()
        {{
            this.displayLabel = orgField.getDisplayLabel();
            this.maxStringLength = orgField.getMaxStringLength();
            this.measure = orgField.getMeasure();
            this.name = orgField.getName();
            this.role = orgField.getRole();
            this.storage = orgField.getStorage();
            this.subRole = orgField.getSubRole();
            this.baseField = orgField.getBaseField();
            this.baseFieldContent = createBaseFieldContent(orgField.getBaseFieldContent(), var);
        }};
    }

    private BaseFieldContent createBaseFieldContent(final BaseFieldContent ordContent, final Variable var)
    {
        return new BaseFieldContent() 
        {{
            this.continuousStatistics = ordContent.getContinuousStatistics();
            this.discreteStatistics = ordContent.getDiscreteStatistics();
            this.displayLabels = ordContent.getDisplayLabels();
            this.fieldFormat = ordContent.getFieldFormat();
            this.missingValues = ordContent.getMissingValues();
            this.modelField = ordContent.getModelField();
            this.range = ordContent.getRange();
            // Value labels are cleared, and the valid values are regenerated from the variable's
            // current encoder and flag status.
            this.valueLabels = null;
            this.values = VarListHelper.createValidValues(var.getEncoder(), var.isFlag());
        }};
    }
}
