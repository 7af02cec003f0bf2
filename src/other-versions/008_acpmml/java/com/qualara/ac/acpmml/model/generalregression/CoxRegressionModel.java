/*
 * Scores one record with a Cox proportional-hazards model. It looks up the baseline cumulative
 * hazard at the record's end time and scales it by the exponential of the record's linear
 * predictor minus that of a reference row. It then writes survival and cumulative hazard. Each
 * role variable (end time, start time, status, subject ID, baseline strata) is held as an index
 * plus a flag, and the getters use the flag to pick the transformation dictionary or the plain
 * variable list. Baseline cells come either from one shared sorted table or, when a strata index
 * is set, from the stratum matching the record's strata value. finishSetup allocates the scratch
 * row arrays that score passes to the parameter-matrix expansion.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.transformations.Expression;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Index fields default to -1 when a role has no variable, and a negative baseline strata index
 * makes score use the unstratified tables.
 */
public class CoxRegressionModel extends GeneralRegressionModel {

////////////////////////////////////////////////////////////////////////////////
//                              Instance Data

    /**
     * Indicator of whether the end time variable index is transformed variable index.
     */
    protected boolean endTimeVariableIndexTransformed = false;

    /**
     * The variable index of end time variable
     */
    protected int endTimeVariableIndex = -1;

    /**
     * Indicator of whether the start time variable index is transformed variable index.
     */
    protected boolean startTimeVariableIndexTransformed = false;

    /**
     * The start time variable index of the start time variable
     */
    protected int startTimeVariableIndex = -1;

    /**
     * Indicator of whether the subject ID variable index is a transformed variable index
     */
    protected boolean subjectIDvarialeIndexTransformed = false;

    /**
     * The variable index of the subject ID variable
     */
    protected int subjectIDVarialeIndex = -1;

    /**
     * Indicator of whether the status variable is a transformed variable index
     */
    protected boolean statusVariableIndexTransformed = false;

    /**
     * The variable index of the status variable
     */
    protected int statusVariableIndex = -1;

    /**
     * Indicator of whether the baseline strata variable index is a transformed variable index
     */
    protected boolean baselineStrataVariableIndexTransformed = false;

    /**
     * The variable index of the baseline statum variable
     */
    protected int baselineStrataVariableIndex = -1;

    /**
     * The event values
     */
    protected List<Double> eventValues = null;

    /**
     * Holds the shared sorted baseline cells and maximum time, plus a map from stratum value to
     * per-stratum cells; score reads whichever one matches the strata setting.
     */
    protected BaseCumHazardTables baseCumHazardTables = new BaseCumHazardTables();

    /**
     * vector x0 parameter values
     */
    protected double[] x0;

    /**
     * vector x0's indexes
     */
    protected int[] x0_indexes;


////////////////////////////////////////////////////////////////////////////////
//                              Constructors

    /**
     * Standard constructor.
     *
     * @param parent The model of which this model is logically a part.
     */
    public CoxRegressionModel(ScoreModel parent) {
        super(parent);
    }


    /**
     * Looks up baseline survival and cumulative hazard at a time from (time, cumulative hazard)
     * pairs. The list must hold at least one cell, because the first and last cells are read
     * without a size check, and the search assumes ascending times. With cells at times 1, 3, 5
     * and hazards 0.1, 0.4, 0.9, time 0.5 gives survival 1 and hazard 0; time 4 or time 3 gives
     * hazard 0.4; time 6 leaves both missing.
     */
    private Tuple2<Double, Double> getSuvivalAndCumHazardFromBaselineCells(double endTimeVal, List<Tuple2<Double, Double>> baselineCells)
    {
        double suvival = MissingValue.getMissing();
        double cumHazard = MissingValue.getMissing();

        int size = baselineCells.size();
        Tuple2<Double, Double> firstCell = baselineCells.get(0);
        Tuple2<Double, Double> lastCell = baselineCells.get(size - 1 );
        // Before the first cell nothing has accumulated, so survival is exactly 1, and score
        // outputs these two values without a predictor adjustment.
        if ( endTimeVal < firstCell.first ) {
            suvival = 1.0;
            cumHazard = 0.0;
        }
        else if ( endTimeVal > lastCell.first ) {
            // beyond the last baseline cell: survival and hazard stay missing
        }
        else {
            // use the cell at the end time, or else the last cell before it
            int index = -1;
            // Here endTimeVal lies between the first and last times. An exact match takes that
            // cell, and the first later cell steps back one; that step never falls below zero
            // because the first time is not greater than endTimeVal.
            for ( int i=0; i<size; i++ ) {
                Tuple2<Double, Double> cell = baselineCells.get(i);
                if ( cell.first < endTimeVal ) {
                    continue;
                }
                else if ( cell.first > endTimeVal  )
                {
                    index = i - 1;
                    break;
                }
                else if ( cell.first == endTimeVal )
                {
                    index = i;
                    break;
                }
            }

            // Survival is left missing in this case, which signals score to derive it from the
            // adjusted hazard.
            cumHazard = baselineCells.get(index).second;
        }

        return new Tuple2<Double, Double>(suvival, cumHazard);

    }

    /**
     * Reads the record's strata value, which is the key into the stratum map. An untransformed
     * field is converted through its string form into the variable's own value type; a transformed
     * variable is computed by its expression from the whole record.
     */
    private DataVal getBaselineStrataValue(Record record) {
        DataVal retVal = null;
        Variable var = getBaselineStatraVariable();
        if ( !isBaselineStrataVariableIndexTransformed() ) {
            int index = var.getValueIndex();
            retVal = record.getField(index);
            retVal = var.toDataVal(retVal.toString());
        }
        else {
            TransformVar transVar = transDict.getVar(baselineStrataVariableIndex);
            Expression expression = transVar.getExpression();
            retVal = expression.getValue(record);
        }

        return retVal;
    }

    /**
     * Returns null when the untransformed field is null, which makes score emit the missing-value
     * record; the transformed path returns the expression result as it is.
     */
    private DataVal getEndTimeValue(Record record) {
        DataVal retVal = null;
        Variable var = getEndTimeVariable();
        if ( !isEndTimeVariableIndexTransformed() ) {
            int index = var.getValueIndex();
            retVal = record.getField(index);
            if ( retVal.isNull() )
                return null;

            retVal = var.toDataVal(retVal.toString());
        }
        else {
            TransformVar transVar = transDict.getVar(endTimeVariableIndex);
            Expression expression = transVar.getExpression();
            retVal = expression.getValue(record);
        }

        return retVal;
    }


    /**
     * Copies each predictor's value out of the encoded record, by that predictor's value index,
     * into the inherited predictors array in predictor order; the same array is returned and
     * overwritten on every call.
     */
    @Override
    protected double[] convertRecordToPredictor(double[] record) {
        List<Variable> predictorList = getPredictors();
        int i=0;
        for (Variable pred : predictorList) {
            int index = pred.getValueIndex();
            predictors[i] = record[index];
            i++;
        }

        return predictors;
    }


    /**
     * Produces survival and cumulative hazard for one record. Each early exit returns the record
     * of missing values: an empty or unmatched stratum map, a missing unstratified maximum time, a
     * null end time, or an end time past the last baseline cell.
     */
    @Override
    public Record score(Record inputRecord, boolean isEncoded)
    {
        double[] record = encodedRecord.encode(inputRecord, isEncoded);
        double[] predictors = convertRecordToPredictor(record);

        if ( null == predictors )
            return getOutputRecordWihtMissingValue();

        int baselineStrataVarIndex = getBaselineStrataVariableIndex();
        double maxTime = MissingValue.getMissing();
        BaselineStratum baselineStratum = null;
        // A non-negative strata index switches to the per-stratum baseline cells chosen by the
        // record's strata value.
        if ( 0 <= baselineStrataVarIndex ) {
            Map<DataVal, BaselineStratum> baselineStratumMap = baseCumHazardTables.getBaselineStratumMap();
            if ( null == baselineStratumMap || 0 >= baselineStratumMap.size() )
                return getOutputRecordWihtMissingValue();

            DataVal baselineStrataValue = getBaselineStrataValue(inputRecord);
            baselineStratum = baselineStratumMap.get(baselineStrataValue);
            if ( null == baselineStratum )
                return getOutputRecordWihtMissingValue();

            maxTime = baselineStratum.getMaxTime();
        }
        else {
            // Without strata, a missing maximum time in the shared tables gives missing output.
            maxTime = baseCumHazardTables.getMaxTime();
            if ( MissingValue.isMissing(maxTime) )
                return getOutputRecordWihtMissingValue();
        }


        DataVal endTimeDataVal = getEndTimeValue(inputRecord);
        if ( null == endTimeDataVal )
            return getOutputRecordWihtMissingValue();

        // When a stratum was found, its own cells replace the shared list.
        List<Tuple2<Double, Double>> baselineCells = baseCumHazardTables.getBaselineCellSortedList();
        if ( null != baselineStratum )
            baselineCells = baselineStratum.getBaselineCellSortedList();


        double suvial = MissingValue.getMissing();
        double cumHazard = MissingValue.getMissing();

        Double endTimeVal = null;
        // Only real and integer end times are accepted: integers are widened to double, and any
        // other value type raises an internal error.
        if ( endTimeDataVal instanceof RealVal )
            endTimeVal = ((RealVal)endTimeDataVal).getVal();
        else if ( endTimeDataVal instanceof IntVal )
            endTimeVal = new Double( ((IntVal)endTimeDataVal).getVal());
        else
            throw new ACException(ACMessages.INTERNAL_ERROR);
        Tuple2<Double, Double> temp = getSuvivalAndCumHazardFromBaselineCells(endTimeVal, baselineCells);
        suvial = temp.first;
        cumHazard = temp.second;

        // H0_t keeps the baseline cumulative hazard before it is scaled for this record.
        double H0_t = temp.second;
        if ( MissingValue.isMissing(suvial) && MissingValue.isMissing(cumHazard) )
            return getOutputRecordWihtMissingValue();

        // Past the check above, survival is missing only for an in-range end time, so only that
        // case is adjusted for the predictors.
        if ( MissingValue.isMissing(suvial) )
        {
            double r = 0.0;
            double s = 0.0;

            // With no reference row, r and s stay 0 and the hazard equals H0_t. Otherwise r is the
            // record's expanded row times the first beta row, and s is the reference row times the
            // same beta row.
            if ( null != x0 && x0.length > 0 )
            {
                if ( !ppMatrix.expandRowX(predictors, indexes_X, values_X) ) {
                    return getOutputRecordWihtMissingValue();
                }

                r = GeneralRegressionModel.XMultiplyBeta(indexes_X, values_X, betaArray[0]);
                s = GeneralRegressionModel.XMultiplyBeta(x0_indexes, x0, betaArray[0]);
            }
            // For example, H0_t 0.2, r 1.0 and s 0.5 give a cumulative hazard of 0.2 times e to
            // the 0.5, about 0.330, and a survival of e to the -0.330, about 0.719.
            cumHazard = H0_t * Math.exp(r - s );
            suvial = Math.exp(-1*cumHazard);
        }

        OutputRecord outputRecord = getOutputRecord();
        // Field positions follow the descriptors: survival first when requested, then cumulative
        // hazard, so turning prediction off moves the hazard to field 0.
        int index = 0;
        if ( settings.isOutputAll() || settings.isPrediction() ) {
            outputRecord.setField(index++, new RealVal(suvial) );
        }

        if ( settings.isOutputAll() || settings.isCumHazard() ) {
            outputRecord.setField(index++, new RealVal(cumHazard) );
        }

        return outputRecord;
    }


    /**
     * Lists outputs in the order score fills them. With a target, survival is described as the
     * target's predicted value; without one, it is an extended result typed Survival. The
     * cumulative hazard descriptor carries the target's name and storage, null when there is no
     * target, plus a fixed tag.
     */
    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors()
    {
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();

        Variable target = getTarget();
        VariableStorage targetStorage = null;
        String targetName = null;

        if( null != target )
        {
            targetStorage = target.getStorage();
            targetName = target.getName();
        }

        if( null != target )
        {
            if ( settings.isOutputAll() || settings.isPrediction() ) {
                result.add(new ScoreResultDescriptor(
                    ScoreResultType.PredictedValue, targetName, targetStorage));
            }
        }
        else
        {
            if ( settings.isOutputAll() || settings.isPrediction() ) {
                ScoreResultDescriptor des = new ScoreResultDescriptor(ScoreResultType.Extended, null, null);
                des.setExtendedType("Survival");
                result.add(des);
            }
        }

        if ( settings.isOutputAll() || settings.isCumHazard() ) {
            ScoreResultDescriptor des = new ScoreResultDescriptor(
                ScoreResultType.CumulativeHazard, targetName, targetStorage);
            des.setTag("cox-cumhazard");
            result.add(des);
        }

        return result;
    }


    public int getEndTimeVariableIndex() {
        return this.endTimeVariableIndex;
    }

    public void setEndTimeVariableIndex(int endTimeVariableIndex) {
        this.endTimeVariableIndex = endTimeVariableIndex;
    }

    /**
     * The start time, subject ID and status indexes are stored for callers, but score does not
     * read them.
     */
    public int getStartTimeVariableIndex() {
        return this.startTimeVariableIndex;
    }

    public void setStartTimeVariableIndex(int startTimeVariableIndex) {
        this.startTimeVariableIndex = startTimeVariableIndex;
    }

    public int getSubjectIDVarialeIndex() {
        return this.subjectIDVarialeIndex;
    }

    public void setSubjectIDVarialeIndex(int subjectIDvarialeIndex) {
        this.subjectIDVarialeIndex = subjectIDvarialeIndex;
    }

    public int getStatusVariableIndex() {
        return this.statusVariableIndex;
    }

    public void setStatusVariableIndex(int statusVariableIndex) {
        this.statusVariableIndex = statusVariableIndex;
    }

    public int getBaselineStrataVariableIndex() {
        return this.baselineStrataVariableIndex;
    }

    public void setBaselineStrataVariableIndex(int baselineStrataVariableIndex) {
        this.baselineStrataVariableIndex = baselineStrataVariableIndex;
    }


    public List<Double> getEventValues() {
        return eventValues;
    }

    public void setEventValues(List<Double> eventValues) {
        this.eventValues = eventValues;
    }

    public BaseCumHazardTables getBaseCumHazardTables() {
        return this.baseCumHazardTables;
    }

    public void setBaseCumHazardTables(BaseCumHazardTables baseCumHazardTables) {
        this.baseCumHazardTables = baseCumHazardTables;
    }

    /**
     * @return the x0
     */
    public double[] getX0() {
        return x0;
    }

    /**
     * @param x0 the x0 to set
     */
    public void setX0(double[] x0) {
        // The array is stored as given, with its values paired by position with x0_indexes; score
        // uses it only when it is non-null and non-empty.
        this.x0 = x0;
    }

    /**
     * @return the x0_indexes
     */
    public int[] getX0_indexes() {
        return x0_indexes;
    }

    /**
     * @param x0_indexes the x0_indexes to set
     */
    public void setX0_indexes(int[] x0_indexes) {
        this.x0_indexes = x0_indexes;
    }


    @Override
    public boolean finishSetup() {
        // After the parent setup succeeds, sizes the scratch row arrays to the number of
        // parameter-matrix effects; with no parameter matrix they are left as they were.
        if ( super.finishSetup() ) {
            if ( null != ppMatrix ) {
                int size = ppMatrix.getNEffects();
                indexes_X = new int[size];
                values_X = new double[size];
            }


            return true;
        }
        else
            return false;
    }


    public boolean isEndTimeVariableIndexTransformed() {
        return endTimeVariableIndexTransformed;
    }

    public void setEndTimeVariableIndexTransformed(boolean endTimeVariableIndexTransformed) {
        this.endTimeVariableIndexTransformed = endTimeVariableIndexTransformed;
    }

    public boolean isStartTimeVariableIndexTransformed() {
        return startTimeVariableIndexTransformed;
    }

    public void setStartTimeVariableIndexTransformed(boolean startTimeVariableIndexTransformed) {
        this.startTimeVariableIndexTransformed = startTimeVariableIndexTransformed;
    }

    public boolean isSubjectIDvarialeIndexTransformed() {
        return subjectIDvarialeIndexTransformed;
    }

    public void setSubjectIDvarialeIndexTransformed(boolean subjectIDvarialeIndexTransformed) {
        this.subjectIDvarialeIndexTransformed = subjectIDvarialeIndexTransformed;
    }

    public boolean isStatusVariableIndexTransformed() {
        return statusVariableIndexTransformed;
    }

    public void setStatusVariableIndexTransformed(boolean statusVariableIndexTransformed) {
        this.statusVariableIndexTransformed = statusVariableIndexTransformed;
    }

    public boolean isBaselineStrataVariableIndexTransformed() {
        return baselineStrataVariableIndexTransformed;
    }

    public void setBaselineStrataVariableIndexTransformed(boolean baselineStrataVariableIndexTransformed) {
        this.baselineStrataVariableIndexTransformed = baselineStrataVariableIndexTransformed;
    }

    /**
     * Each role getter looks its index up in the transformation dictionary when the matching flag
     * is set and in the plain variable list otherwise, so an index and its flag must be set
     * together.
     */
    public Variable getBaselineStatraVariable() {
        Variable var = null;
        if ( isBaselineStrataVariableIndexTransformed() )
            var = transDict.getVar(baselineStrataVariableIndex);
        else
            var = varList.getVar(baselineStrataVariableIndex);

        return var;
    }

    public Variable getStatusVariable() {
        Variable var = null;
        if ( isStatusVariableIndexTransformed() )
            var = transDict.getVar(statusVariableIndex);
        else
            var = varList.getVar(statusVariableIndex);

        return var;
    }

    public Variable getSubjectIDvariale() {
        Variable var = null;
        if ( isSubjectIDvarialeIndexTransformed() )
            var = transDict.getVar(subjectIDVarialeIndex);
        else
            var = varList.getVar(subjectIDVarialeIndex);

        return var;
    }

    public Variable getStartTimeVariable() {
        Variable var = null;
        if ( isStartTimeVariableIndexTransformed() )
            var = transDict.getVar(startTimeVariableIndex);
        else
            var = varList.getVar(startTimeVariableIndex);

        return var;
    }

    public Variable getEndTimeVariable() {
        Variable var = null;
        if ( isEndTimeVariableIndexTransformed() )
            var = transDict.getVar(endTimeVariableIndex);
        else
            var = varList.getVar(endTimeVariableIndex);

        return var;
    }

    @Override
    public String copyright() {
        return "Copyright Example Analytics 2011";
    }
}
