/*
 * Scores one record with a linear model. The record is encoded, and its predictors are expanded
 * through the parameter matrix into a sparse row; that row times the first beta row gives the
 * prediction. An optional standard error comes from a fixed sigma for the linearSVM algorithm, or
 * else from the square root of the covariance matrix's computeVSV result over the row. finishSetup
 * allocates the row buffers that score reuses for every record, and the result descriptors list
 * the outputs in the same order that score writes them.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GeneralLinearModel extends GeneralRegressionModel
{

////////////////////////////////////////////////////////////////////////////////
//                              Instance Data

    private static final Logger LOGGER = Logger.getLogger( GeneralLinearModel.class );

    /**
    * the Sigma Value
    */
    protected double sigmaValue;

    /**
    * the percentile Value
    */
    protected double percentileValue ;



////////////////////////////////////////////////////////////////////////////////
//                              Constructors

    /**
    * Construct a new GeneralLinear Model.
    * @param GRModel The model of which this model is logically a part.
    */
    public GeneralLinearModel(ScoreModel GRModel)
    {
        super(GRModel);
    }


////////////////////////////////////////////////////////////////////////////////
//                              ScoreModel Implementation



    @Override
    public Record score(Record inputRecord, boolean isEncoded)
    {
        double[] record = encodedRecord.encode(inputRecord, isEncoded);
        OutputRecord outputRecord = getOutputRecord();

        double[] predictors = convertRecordToPredictor(record);
        if ( null == predictors )
            return getOutputRecordWihtMissingValue();

        // A failed expansion returns the missing-value record before any field is set.
        if( !ppMatrix.expandRowX(predictors, indexes_X, values_X) )
        {
            return getOutputRecordWihtMissingValue();
        }

        if(settings.isPrediction() || settings.isOutputAll() )
        {
            double result = Double.NaN;
            // The prediction must be taken before the loop below zeroes entries of values_X,
            // because that loop changes the shared row in place.
            result = GeneralRegressionModel.XMultiplyBeta( indexes_X, values_X, betaArray[0] );
             outputRecord.setField(0, result);
        }
        // effects with a zero coefficient do not count towards the standard error
        for( int i = 0; i < indexes_X.length; i++ )
        {
            if( 0.0 == betaArray[0][indexes_X[i]] )
            {
                values_X[i] = 0.0;
            }
        }
        double standardError = 0.0;
        if(settings.isStandardDeviation() || settings.isOutputAll() )
        {
            // The linearSVM algorithm uses the stored sigma value as its standard error; otherwise
            // a missing covariance matrix gives NaN.
            if( null != getAlgorithmName() && getAlgorithmName().equals( "linearSVM" ) )
            {
                standardError = getSigmaValue();
            }
            else if( null != PCovMatrix )
            {
                standardError = PCovMatrix.computeVSV( indexes_X, values_X );
                // For example, a computeVSV result of 0.09 gives a standard error of 0.3.
                standardError = Math.sqrt(standardError);
            }
            else
                standardError = Double.NaN;

            // Field positions follow the descriptors: prediction at 0 when requested, then the
            // standard error.
            outputRecord.setField((settings.isPrediction() || settings.isOutputAll()) ? 1 : 0, standardError);
        }
        return outputRecord;
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors()
    {
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();

        // Reads target without a null check, so this model needs a target; the standard error is
        // always described with real storage.
        if(settings.isPrediction() || settings.isOutputAll() )
            result.add(new ScoreResultDescriptor(
                ScoreResultType.PredictedValue, target.getName(), target.getStorage()));

        if( settings.isStandardDeviation() || settings.isOutputAll() )
            result.add(new ScoreResultDescriptor(
                ScoreResultType.StandardError, target.getName(), VariableStorage.Real));

        return result;
    }


    @Override
    public boolean finishSetup()
    {
        if( super.finishSetup() )
        {
            // Calls getPPMatrix without a null check, so setup expects a parameter matrix to be
            // present.
            int size = getPPMatrix().getNEffects();
            indexes_X = new int[size];
            values_X = new double[size];
            return true;
        }
        else
        {
            return false;
        }
    }

    public void setSigmaValue( double param ){
        // Score reads sigma only when the algorithm name is linearSVM; percentileValue is not read
        // in this class.
        sigmaValue = param;
    }

    public double getSigmaValue(){
        return sigmaValue;
    }

    public void setPercentileValue( double param ){
        percentileValue = param;
    }

    public double getPercentileValue(){
        return percentileValue;
    }


    @Override
    public String getSubType()
    {
        return "GLR";
    }

    @Override
    public String copyright() {
        return "Copyright Example Analytics 2011";
    }

}
