package com.qualara.ac.paramdistfit.mle;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmath.optimizer.BaseOptAccumStats;
import com.qualara.ac.acmath.util.NumIntegration;
import com.qualara.ac.acmath.util.NumIntegrationInfBound;
import com.qualara.ac.paramdistfit.mr.PDFUtils;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.math.statistics.MathFun;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Accumulates values (e.g., likelihood, gradients) for the Generalized Gamma model with parameters mu, sigma and
 * lambda. Sigma and lambda are estimated on a transformed scale: sigma = exp(p1), lambda = exp(p2) + 0.1.
 */
public class GzGammaAccumStats extends BaseOptAccumStats implements ACSerializable, Mergeable<GzGammaAccumStats>,
                PDFTruncateUpdatable, PDFStepHalfSaverObjFun
{
    /**
     * The compute methods mix their sigma and lambda arguments with the cached fields invL2,
     * gamInvL2, digamInvL2, lambdaDivSigma, invSigmaLambda and hLambda. Those fields must be set
     * by setPrecomputed or copyPrecomputedToCurrent for the same parameters before any compute
     * call.
     */
    private final static Logger          log                   = Logger.getLogger(GzGammaAccumStats.class);
    
    /* Lower bound added to the back-transformed lambda */
    public static final double LAMBDA_LOWER_BOUND = 0.1;
    
    private ArrayList<double[]>          estParamsArray        = null;
    private GeneralizedGammaDerivFun     integrand1            = null;
    private NumIntegration               numIntegFinite        = null;
    private NumIntegrationInfBound       numIntegInfinite      = null;
    
    private int                          nRecords              = 0;
    
    private boolean                      hasTruncationVar      = false;
    
    /**
     * Back-transformed sigma, equals exp of the second parameter.
     */
    private double                       sigma                 = Double.NaN;
    /**
     * Back-transformed lambda, equals exp of the third parameter plus 0.1.
     */
    private double                       lambda                = Double.NaN;
    /**
     * equals to (1/lambda)^2; a derived value that depends on lambda.
     */
    private double                       invL2                 = Double.NaN;
    /**
     * the gamma function of invL2 (in log scale).
     */
    private double                       gamInvL2              = Double.NaN;
    /**
     * the digamma function of invL2.
     */
    private double                       digamInvL2            = Double.NaN;
    /**
     * equals to lambda/sigma.
     */
    private double                       lambdaDivSigma        = Double.NaN;
    /**
     * equals to (1/sigma)/lambda.
     */
    private double                       invSigmaLambda        = Double.NaN;
    /**
     * the integral term H(lambda) = -2/lambda^3 * DIGAM(1/lambda^2) * GAMMA(1/lambda^2)
     */
    private double                       hLambda               = Double.NaN;
    
    private double[]                     sigmas                = null;
    private double[]                     lambdas               = null;
    private double[]                     invL2s                = null;
    private double[]                     gamInvL2s             = null;
    private double[]                     digamInvL2s           = null;
    private double[]                     lambdaDivSigmas       = null;
    private double[]                     invSigmaLambdas       = null;
    private double[]                     hLambdas              = null;
    
    /**
     * Default constructor.
     */
    public GzGammaAccumStats()
    {
        setupForNumIntegration();
    }
    
    /**
     * Constructor, given indicator of calculation needed.
     *
     * @param estParams 3-valued parameter estimate template for the GzGamma distribution
     * @param accumStatsIndicator indicates estimates to generate
     * @param hasTruncation flag indicating if the record carries a truncation time
     */
    public GzGammaAccumStats( double[] estParams, int accumStatsIndicator, boolean hasTruncation )
    {
        super( 3, accumStatsIndicator );
        log.info( "EstParams: " + Arrays.toString( estParams ) );
        // Exactly three parameters (mu, p1, p2) are required, and the indicator must be 0, 3 or 4;
        // anything else throws.
        if ( estParams.length != 3 )
        {
            throw new ACException( ACMessages.INTERNAL_ERROR );
        }
        if ( accumStatsIndicator != 0
                && accumStatsIndicator != 3
                && accumStatsIndicator != 4 )
        {
            throw new ACException( ACMessages.INTERNAL_ERROR );
        }
        
        setupForNumIntegration();
        super.setEstParams( estParams );
        
        this.hasTruncationVar = hasTruncation;
        
        // indicator 3 is the step-halving saver, whose values are precomputed per step
        if ( accumStatsIndicator != 3 )
        {
            setPrecomputed( estParams );
        }
    }
    
    /**
     * Configure the function's parameters, used as an integrand in numerical integration.
     */
    private void setupForNumIntegration()
    {
        integrand1 = new GeneralizedGammaDerivFun();
        integrand1.setFunType( GeneralizedGammaDerivFun.GzGammaFunType.Integrand1 );
        numIntegFinite = new NumIntegration();
        numIntegInfinite = new NumIntegrationInfBound();
        
        numIntegFinite.setParams( 1.0e-10, 10, 20 );
    }
    
    /**
     * Intermediate estimate estParamsArray (which is called estParamsInSH at certain places) is keyed to variable
     * nStepHalvings, the number of halvings to generate.
     * 
     * @param coef is the initial step size, halved for each following step
     * @return the estParamsArray
     */
    private ArrayList<double[]> generateEstParams( double coef )
    {
        // Only the step-halving indicator 3 builds candidates; the other indicators get null.
        if ( accumStatsIndicator != 3 )
        {
            return null;
        }
        
        // A non-empty list is reused, so a list given through setParamsArray is overwritten in
        // place by the next call.
        if ( estParamsArray == null || estParamsArray.isEmpty() )
        {
            estParamsArray = new ArrayList<double[]>();
            for ( int i = 0; i < nStepHalvings; i++ )
            {
                estParamsArray.add( new double[nEstParams] );
            }
        }
        
        // The per-step caches are allocated once, sized by nStepHalvings at the first call.
        if ( sigmas == null )
        {
            allocatePrecomputed( nStepHalvings );
        }
        
        for ( int i = 0; i < nStepHalvings; i++ )
        {
            double[] estParamsInSH = estParamsArray.get( i );
            
            // Candidate i is estParamsCur + coef * estParamsChg, with coef halved after each step.
            // An initStep of 1 with three halvings gives steps 1, 0.5 and 0.25.
            MathFun.dCopy( estParamsCur, estParamsInSH );
            MathFun.daxpy( estParamsCur.length, coef, estParamsChg, 0, 1, estParamsInSH, 0, 1 );
            // lnGamma, digamma and hLambda are computed once per candidate here rather than once
            // per record. After the loop the fields hold the last candidate's values.
            setPrecomputed( estParamsInSH );
            keepPrecomputed( i );
            
            coef *= 0.5;
        }
        
        return estParamsArray;
    }
    
    /**
     * Allocates the per-candidate caches for n candidates.
     */
    private void allocatePrecomputed( int n )
    {
        sigmas = new double[n];
        lambdas = new double[n];
        invL2s = new double[n];
        gamInvL2s = new double[n];
        digamInvL2s = new double[n];
        lambdaDivSigmas = new double[n];
        invSigmaLambdas = new double[n];
        hLambdas = new double[n];
    }
    
    /**
     * Keeps the values setPrecomputed left in the fields as candidate i's.
     */
    private void keepPrecomputed( int i )
    {
        sigmas[i] = sigma;
        lambdas[i] = lambda;
        invL2s[i] = invL2;
        gamInvL2s[i] = gamInvL2;
        digamInvL2s[i] = digamInvL2;
        lambdaDivSigmas[i] = lambdaDivSigma;
        invSigmaLambdas[i] = invSigmaLambda;
        hLambdas[i] = hLambda;
    }
    
    @Override
    public void reset( int accumStatsIndicator )
    {
        super.reset( accumStatsIndicator );
        
        // need to recompute sigma and related values
        sigma = Double.NaN;
        
        // Each reset with indicator 3 rebuilds the candidates from estParamsCur, estParamsChg and
        // initStep.
        if ( accumStatsIndicator == 3 )
        {
            // generate the parameter array to be saved
            generateEstParams( initStep );
        }
        nRecords = 0;
    }
    
    /**
     * Set a params Array (where each element represents an array of parameters).
     *
     * @param estParamsArray to set
     */
    public void setParamsArray( ArrayList<double[]> estParamsArray )
    {
        // This calls the base reset directly, so no candidates are generated and the given list is
        // used as is. Its size becomes nStepHalvings.
        super.reset( 3 );
        int nPoints = estParamsArray.size();
        super.setNStepHalvings( nPoints );
        this.estParamsArray = estParamsArray;
        allocatePrecomputed( nPoints );
        for ( int i = 0; i < nPoints; i++ )
        {
            setPrecomputed( estParamsArray.get( i ) );
            keepPrecomputed( i );
        }
        nRecords = 0;
    }
    
    /**
     * Adds current observation to update F-L-B.
     *
     * @param record the observation
     * @param weight a weight given to the observation
     * @return boolean indicating if observation value was counted
     */
    @Override
    public boolean update( double[] record, double weight )
    {
        // nRecords counts every call, including records rejected for a non-positive weight.
        nRecords++;
        double freq;
        if ( weight > 0.0 )
        {
            accumWeight += weight;
            freq = weight;
        }
        else
        {
            return false;
        }
        // Record layout: [0] begin time, [1] end time, [2] frequency, [3] status code. Here the
        // weight argument takes the place of [2].
        double begTime = record[0];
        double endTime = record[1];
        StatusType status = PDFUtils.doubleToStatus( record[3] );
        
        if ( MissingValue.isMissing( sigma ) )
        {
            // precomputed values are missing after a reset
            setPrecomputed( estParams );
        }
        // With a truncation variable, record[0] is the observed time and record[1] the truncation
        // time. Only Failure and RightCensored records contribute, but the weight of any status
        // has already been added to accumWeight.
        if ( hasTruncationVar )
        {
            updateTruncateStats( begTime, endTime, freq, status );
            return true;
        }
        // Any status other than the four handled ones throws.
        switch ( status )
        {
            case Failure:
                updateForFailure( endTime, freq );
                break;
            case LeftCensored:
                updateForLeft( endTime, freq );
                break;
            case RightCensored:
                updateForRight( begTime, freq );
                break;
            case IntervalCensored:
                updateForInterval( begTime, endTime, freq );
                break;
            default:
                throw new ACException( ACMessages.INTERNAL_ERROR );
        }
        
        return true;
    }
    
    
    /**
     * Adds current observation to update F-L-B.
     *
     * @param record the observation
     * @return boolean indicating if observation value was counted
     */
    @Override
    public boolean update( double[] record )
    {
        nRecords++;
        double freq = record[2];
        if ( freq > 0.0 )
        {
            double begTime = record[0];
            double endTime = record[1];
            StatusType status = PDFUtils.doubleToStatus( record[3] );
            
            if ( MissingValue.isMissing( sigma ) )
            {
                // precomputed values are missing after a reset
                setPrecomputed( estParams );
            }
            accumWeight += freq;
            if ( hasTruncationVar )
            {
                updateTruncateStats( begTime, endTime, freq, status );
                return true;
            }
            switch ( status )
            {
                case Failure:
                    updateForFailure( endTime, freq );
                    break;
                case LeftCensored:
                    updateForLeft( endTime, freq );
                    break;
                case RightCensored:
                    updateForRight( begTime, freq );
                    break;
                case IntervalCensored:
                    updateForInterval( begTime, endTime, freq );
                    break;
                default:
                    throw new ACException( ACMessages.INTERNAL_ERROR );
            }
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Update F-L-B given 'Failure' status.
     *
     * @param endTime value of time endpoint
     * @param freq value of frequency
     */
    private void updateForFailure( double endTime, double freq )
    {
        double obs;
        double mu;
        double deriv;
        double logDensity;
        
        // Non-positive times add nothing to objFun or the gradient, although their weight is
        // already in accumWeight.
        if ( endTime <= 0.0 )
        {
            // the observation is zero or negative
            return;
        }
        double logT = Math.log( endTime );
        
        if ( accumStatsIndicator == 3 )
        {
            for ( int i = 0; i < nStepHalvings; i++ )
            {
                // Only mu is read from the candidate; sigma, lambda and the derived values come
                // from the per-step cache. copyPrecomputedToCurrent must therefore run before the
                // compute calls.
                mu = estParamsArray.get( i )[0];
                copyPrecomputedToCurrent( i );
                logDensity = computeLogDensity( mu, sigma, lambda, endTime, logT );
                objFunSHValues[i] += freq * logDensity;
            }
            return;
        }
        
        mu = estParams[0];
        obs = endTime;
        
        logDensity = computeLogDensity( mu, sigma, lambda, obs, logT );
        objFun += freq * logDensity;
        
        deriv = computegMu( mu, sigma, lambda, obs, logT );
        gradient[0] += freq * deriv;
        
        deriv = computegSigma( mu, sigma, lambda, obs, logT );
        // Chain rule for the log scale: sigma = exp(p1), so dsigma/dp1 = sigma. Likewise lambda -
        // LAMBDA_LOWER_BOUND = exp(p2) = dlambda/dp2. The gradient is therefore taken with respect
        // to the estimated p1 and p2, not sigma and lambda.
        gradient[1] += freq * deriv * sigma;
        
        deriv = computegLambda( mu, sigma, lambda, obs, logT );
        gradient[2] += freq * deriv * ( lambda - LAMBDA_LOWER_BOUND );
    }
    
    /**
     * Update F-L-B given 'Left censored' status.
     *
     * @param endTime value of time endpoint
     * @param freq value of frequency
     */
    private void updateForLeft(double endTime, double freq )
    {
        double obs;
        double mu;
        double deriv;
        double funF;
        
        if ( endTime <= 0.0 )
        {
            // the observation is zero or negative
            return;
        }
        double logT = Math.log( endTime );
        
        if ( accumStatsIndicator == 3 )
        {
            for ( int i = 0; i < nStepHalvings; i++ )
            {
                mu = estParamsArray.get( i )[0];
                copyPrecomputedToCurrent( i );
                funF = computeF( mu, sigma, lambda, endTime, logT );
                if ( funF > 0.0 )
                {
                    objFunSHValues[i] += freq * Math.log( funF );
                }
            }
            return;
        }
        
        mu = estParams[0];
        obs = endTime;
        
        funF = computeF( mu, sigma, lambda, obs, logT );
        // Records with F = 0 are skipped for both objective and gradient to avoid log(0).
        if ( funF > 0.0 )
        {
            objFun += freq * Math.log( funF );
            
            deriv = computeGMu( mu, sigma, lambda, obs, logT );
            // d log F = dF / F.
            deriv /= funF;
            gradient[0] += freq * deriv;
            
            deriv = computeGSigma( mu, sigma, lambda, obs, logT );
            deriv /= funF;
            gradient[1] += freq * deriv * sigma;
            
            deriv = computeGLambda( mu, sigma, lambda, obs, logT, funF );
            deriv /= funF;
            gradient[2] += freq * deriv * ( lambda - LAMBDA_LOWER_BOUND );
        }
    }
    
    /**
     * Update F-L-B given 'Right censored' status.
     *
     * @param begTime value of time endpoint
     * @param freq value of frequency
     */
    private void updateForRight(double begTime, double freq )
    {
        double obs;
        double mu;
        double deriv;
        double funF;
        
        if ( begTime <= 0.0 )
        {
            // the observation is zero or negative
            return;
        }
        double logT = Math.log( begTime );
        
        if ( accumStatsIndicator == 3 )
        {
            for ( int i = 0; i < nStepHalvings; i++ )
            {
                mu = estParamsArray.get( i )[0];
                copyPrecomputedToCurrent( i );
                funF = 1.0 - computeF( mu, sigma, lambda, begTime, logT );
                if ( funF > 0.0 )
                {
                    objFunSHValues[i] += freq * Math.log( funF );
                }
            }
            return;
        }
        
        mu = estParams[0];
        obs = begTime;
        
        // Survival S = 1 - F. computeGLambda gets F (funF1), not S, because its quotient rule is
        // written in terms of the CDF.
        double funF1 = computeF( mu, sigma, lambda, obs, logT );
        funF = 1.0 - funF1;
        if ( funF > 0.0 )
        {
            objFun += freq * Math.log( funF );
            
            // d log S = -dF / S.
            deriv = -computeGMu( mu, sigma, lambda, obs, logT );
            deriv /= funF;
            gradient[0] += freq * deriv;
            
            deriv = -computeGSigma( mu, sigma, lambda, obs, logT );
            deriv /= funF;
            gradient[1] += freq * deriv * sigma;
            
            deriv = -computeGLambda( mu, sigma, lambda, obs, logT, funF1 );
            deriv /= funF;
            gradient[2] += freq * deriv * ( lambda - LAMBDA_LOWER_BOUND );
        }
    }
    
    /**
     * Update F-L-B given 'Interval censored' status.
     *
     * @param begTime value of time begin point
     * @param endTime value of end time point
     * @param freq value of frequency
     */
    private void updateForInterval(double begTime, double endTime, double freq )
    {
        double obs;
        double mu;
        double deriv;
        double funFe;
        double funFb;
        double funF;
        double logTb = 0.0;
        double logTe = 0.0;
        
        // A non-positive endpoint leaves its log at 0. That log goes unused because computeF
        // returns 0 for t <= 0, so begTime <= 0 turns this into a left-censored contribution.
        if ( begTime > 0.0 )
        {
            logTb = Math.log( begTime );
        }
        if ( endTime > 0.0 )
        {
            logTe = Math.log( endTime );
        }
        
        if ( accumStatsIndicator == 3 )
        {
            for ( int i = 0; i < nStepHalvings; i++ )
            {
                mu = estParamsArray.get( i )[0];
                copyPrecomputedToCurrent( i );
                funF = computeF( mu, sigma, lambda, endTime, logTe ) - computeF( mu, sigma, lambda, begTime, logTb );
                if ( funF > 0.0 )
                {
                    objFunSHValues[i] += freq * Math.log( funF );
                }
            }
            return;
        }
        
        mu = estParams[0];
        obs = endTime;
        
        funFe = computeF( mu, sigma, lambda, obs, logTe );
        
        obs = begTime;
        funFb = computeF( mu, sigma, lambda, obs, logTb );
        
        // Empty or reversed intervals give funF <= 0 and are skipped.
        funF = funFe - funFb;
        if ( funF > 0.0 )
        {
            objFun += freq * Math.log( funF );
            
            obs = endTime;
            
            deriv = computeGMu( mu, sigma, lambda, obs, logTe );
            obs = begTime;
            deriv -= computeGMu( mu, sigma, lambda, obs, logTb );
            deriv /= funF;
            gradient[0] += freq * deriv;
            
            obs = endTime;
            
            deriv = computeGSigma( mu, sigma, lambda, obs, logTe );
            obs = begTime;
            deriv -= computeGSigma( mu, sigma, lambda, obs, logTb );
            deriv /= funF;
            gradient[1] += freq * deriv * sigma;
            
            obs = endTime;
            
            deriv = computeGLambda( mu, sigma, lambda, obs, logTe, funFe );
            obs = begTime;
            deriv -= computeGLambda( mu, sigma, lambda, obs, logTb, funFb );
            deriv /= funF;
            gradient[2] += freq * deriv * ( lambda - LAMBDA_LOWER_BOUND );
        }
    }
    
    
    /**
     * Update F-L-B for Truncate information
     * @param time observed time
     * @param truncT truncation time
     * @param freq weighted case label value
     * @param status status value
     */
    private void updateTruncateStats( double time, double truncT, double freq, StatusType status )
    {
        switch ( status )
        {
            // Failure uses the first time argument, which update passes in from record[0].
            case Failure:
                updateForFailure( time, freq );
                if( truncT > 0.0 )
                {
                    // A truncation time of 0 or below means no truncation term.
                    updateForTruncateField( truncT, freq );
                }
                break;
            case RightCensored:
                updateForRight( time, freq );
                if( truncT > 0.0 )
                {
                    updateForTruncateField( truncT, freq );
                }
                break;
            default:
                break;
        }
    }
    
    
    /**
     * Update likelihood and partial derivatives using truncated data
     *
     * @param time value of time point
     * @param freq value of frequency
     */
    @Override
    public void updateForTruncateField( double time, double freq )
    {
        double obs;
        double mu;
        double deriv;
        double funF;
        
        if ( time <= 0.0 )
        {
            // the observation is zero or negative
            return;
        }
        double logT = Math.log( time );
        
        if ( accumStatsIndicator == 3 )
        {
            for ( int i = 0; i < nStepHalvings; i++ )
            {
                mu = estParamsArray.get( i )[0];
                copyPrecomputedToCurrent( i );
                funF = 1.0 - computeF( mu, sigma, lambda, time, logT );
                if ( funF > 0.0 )
                {
                    // Conditioning on survival past the truncation time subtracts log S(truncT)
                    // from the objective.
                    objFunSHValues[i] -= freq * Math.log( funF );
                }
            }
            return;
        }
        
        mu = estParams[0];
        obs = time;
        
        double funF1 = computeF( mu, sigma, lambda, obs, logT );
        funF = 1.0 - funF1;
        if ( funF > 0.0 )
        {
            objFun -= freq * Math.log( funF );
            
            deriv = -computeGMu( mu, sigma, lambda, obs, logT );
            deriv /= funF;
            // deriv is d log S, so subtracting it adds dF / S to the gradient.
            gradient[0] -= freq * deriv;
            
            deriv = -computeGSigma( mu, sigma, lambda, obs, logT );
            deriv /= funF;
            gradient[1] -= freq * deriv * sigma;
            
            deriv = -computeGLambda( mu, sigma, lambda, obs, logT, funF1 );
            deriv /= funF;
            gradient[2] -= freq * deriv * ( lambda - LAMBDA_LOWER_BOUND );
        }
    }
    
    
    /**
     * Writes the field state data to a serialized stream
     *
     * @param dataOutput target of serialized stream
     * @throws IOException if write cannot be performed
     */
    @Override
    public void writeObject( DataOutput dataOutput ) throws IOException
    {
        // The field order must match readObject. accumWeight, nRecords, hasTruncationVar and the
        // precomputed values are not written.
        dataOutput.writeInt( accumStatsIndicator );
        dataOutput.writeDouble( objFun );
        dataOutput.writeInt( nEstParams );
        ACSerializationUtils.writeDoubleArray( gradient, dataOutput );
        ACSerializationUtils.writeDoubleArray( objFunSHValues, dataOutput );
        ACSerializationUtils.writeDoubleArray( estParams, dataOutput );
        
        boolean exist = estParamsArray != null;
        dataOutput.writeBoolean( exist );
        if ( exist )
        {
            dataOutput.writeInt( estParamsArray.size() );
            for ( int i = 0; i < estParamsArray.size(); i++ )
            {
                ACSerializationUtils.writeDoubleArray( estParamsArray.get( i ), dataOutput );
            }
        }
    }
    
    /**
     * Reads a serialized stream to field state data
     *
     * @param dataInput source of serialized stream
     * @return object containing GzGammaAccumStats data
     * @throws IOException on read errors
     */
    @Override
    public Object readObject( DataInput dataInput ) throws IOException
    {
        // Reads fields in writeObject's order. The precomputed fields keep their previous values
        // and are not rebuilt.
        accumStatsIndicator = dataInput.readInt();
        objFun = dataInput.readDouble();
        nEstParams = dataInput.readInt();
        gradient = ACSerializationUtils.readDoubleArray( dataInput );
        objFunSHValues = ACSerializationUtils.readDoubleArray( dataInput );
        estParams = ACSerializationUtils.readDoubleArray( dataInput );
        
        boolean exist = dataInput.readBoolean();
        if ( exist )
        {
            int size = dataInput.readInt();
            estParamsArray = new ArrayList<double[]>();
            for ( int i = 0; i < size; i++ )
            {
                double[] param = ACSerializationUtils.readDoubleArray( dataInput );
                estParamsArray.add( param );
            }
        }
        
        return this;
    }
    
    /**
     * Merges current object with the one argument.
     * 
     * @param other object to merge with this
     */
    @Override
    public void merge( GzGammaAccumStats other )
    {
        // Sums partial results from objects evaluated at the same parameters. nRecords and
        // estParamsArray are not combined.
        accumWeight += other.accumWeight;
        objFun += other.objFun;
        objFunSHValues = DPUtils.sum( objFunSHValues, other.objFunSHValues );
        gradient = DPUtils.sum( gradient, other.gradient );
    }
    
    /**
     * Returns number of merged objects; always 0 for this implementation.
     *
     * @return number of merges
     */
    @Override
    public int getNMerged()
    {
        return 0;
    }
    
    /**
     * =================================================================== Functions that implement sub-blocks for
     * optimization. ====================================================================
     */
    
    /**
     * Return the log of the probability density function, in terms of transformed t.
     *
     * @param mu estimate
     * @param sigma estimate
     * @param lambda estimate
     * @param t is the argument for the function (must not be negative)
     * @param logT the log of the 't' value
     * @return pdf log value
     */
    public double computeLogDensity( double mu, double sigma, double lambda, double t, double logT )
    {
        double coef;
        double part1;
        double log1;
        double log2;
        double result;
        
        if ( sigma <= 0.0 || lambda <= 0.0 || t < 0.0 )
        {
            throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
        }
        
        // The update methods skip t <= 0 before calling here, so objFun never receives this
        // -infinity from them.
        if ( t == 0.0 )
        {
            return Double.NEGATIVE_INFINITY;
        }
        
        // log f(t) = -lnGamma(a) + a * (w + ln a - e^w) + ln(lambda / (sigma * t)), with w =
        // lambda * (logT - mu) / sigma and a = invL2. Example: mu = 0, sigma = 1, lambda = 1, t =
        // 1 give -1, the log of the exponential density at 1.
        coef = lambdaDivSigma / t;
        part1 = lambda * ( logT - mu ) / sigma;
        
        log1 = -gamInvL2;
        log2 = ( part1 + Math.log( invL2 ) - Math.exp( part1 ) ) * invL2;
        result = log1 + log2;
        
        result += Math.log( coef );
        
        return result;
    }
    
    /**
     * Gradient wrt Mu -- without the accumulated weight.
     *
     * @param mu estimate
     * @param sigma estimate
     * @param lambda estimate
     * @param t is the argument for the function (must exceed 0)
     * @param logT the log of the 't' value
     * @return value
     */
    public double computegMu( double mu, double sigma, double lambda, double t, double logT )
    {
        if ( sigma <= 0.0 || lambda <= 0.0 )
        {
            throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
        }
        
        if ( t <= 0.0 )
        {
            return 0.0;
        }
        
        // d log f / d mu = (e^w - 1) / (sigma * lambda), with w as in computeLogDensity. It is
        // zero when w = 0.
        double expArg = -1.0 / sigma * lambda * ( mu - logT );
        double result = invSigmaLambda * ( Math.exp( expArg ) - 1.0 );
        
        return result;
    }
    
    /**
     * Intermediate result -- with function -- NOT log-scale.
     *
     * @param mu estimate
     * @param sigma estimate
     * @param lambda estimate
     * @param t is the argument for the function (must exceed 0)
     * @param logT the log of the 't' value
     * @return p-mu value
     */
    public double computepMu( double mu, double sigma, double lambda, double t, double logT )
    {
        if ( sigma <= 0.0 || lambda <= 0.0 )
        {
            throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
        }
        
        if ( t <= 0.0 )
        {
            return 0.0;
        }
        
        // This is the incomplete-gamma integrand x^(a-1) e^(-x) times dx/dmu = -x * lambda /
        // sigma, with expFun as x. The powers are combined in the exponent so neither overflows on
        // its own.
        double invL2m1 = invL2 - 1.0;
        double expArg = ( logT - mu ) * lambdaDivSigma;
        double expFun = Math.exp( expArg ) * invL2;
        expArg = expArg - expFun;
        expArg = expArg + Math.log( expFun ) * invL2m1;
        
        double result = -invSigmaLambda * Math.exp( expArg );
        
        return result;
    }
    
    /**
     * Compute adjusted gMu -- NOT including accumulated weight.
     *
     * @param mu estimate
     * @param sigma estimate
     * @param lambda estimate
     * @param t is the argument for the function
     * @param logT the log of the 't' value
     * @return gMu value
     */
    public double computeGMu( double mu, double sigma, double lambda, double t, double logT )
    {
        if ( sigma <= 0.0 || lambda <= 0.0 )
        {
            throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
        }
        
        if ( t <= 0.0 )
        {
            return 0.0;
        }
        
        double p = computepMu( mu, sigma, lambda, t, logT );
        // Divides p by Gamma(invL2) in log space as exp(log|p| - lnGamma), then restores the sign,
        // so Gamma itself is never formed. p = 0 gives exp(-infinity) = 0.
        double pRatio = Math.exp( Math.log( Math.abs( p ) ) - gamInvL2 );
        double result = ( p > 0.0 ) ? pRatio : -pRatio;
        
        return result;
    }
    
    /**
     * Compute the gradient wrt Sigma.
     *
     * @param mu estimate
     * @param sigma estimate
     * @param lambda estimate
     * @param t is the argument for the function (must exceed 0)
     * @param logT the log of the 't' value
     * @return value
     */
    public double computegSigma( double mu, double sigma, double lambda, double t, double logT )
    {
        
        if ( sigma <= 0.0 || lambda <= 0.0 )
        {
            throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
        }
        
        if ( t <= 0.0 )
        {
            return 0.0;
        }
        
        double invSigma = 1.0 / sigma;
        double expArg = -invSigma * lambda * ( mu - Math.log( t ) );
        double result = -invSigma - invSigmaLambda * invSigma * ( Math.exp( expArg ) - 1 ) * ( mu - logT );
        
        return result;
    }
    
    /**
     * Compute the gradient -- NOT the total gradient over cases -- with NO accumulated weight.
     *
     * @param mu estimate
     * @param sigma estimate
     * @param lambda estimate
     * @param t is the argument for the function (must exceed 0)
     * @param logT the log of the 't' value
     * @return value
     */
    public double computepSigma( double mu, double sigma, double lambda, double t, double logT )
    {
        if ( sigma <= 0.0 || lambda <= 0.0 )
        {
            throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
        }
        
        if ( t <= 0.0 )
        {
            return 0.0;
        }
        
        // This is the same integrand as in computepMu, times dx/dsigma = x * lambda * (mu - logT)
        // / sigma^2.
        double invL2m1 = invL2 - 1.0;
        double expArg = lambda * ( logT - mu ) / sigma;
        double expFun = Math.exp( expArg ) * invL2;
        expArg = expArg - expFun;
        expArg = expArg + Math.log( expFun ) * invL2m1;
        
        double coef = ( invSigmaLambda ) / sigma * ( mu - logT );
        double result = coef * Math.exp( expArg );
        
        return result;
    }
    
    /**
     * Compute total gradient (not set of log values) -- NOT including accumulated weight.
     *
     * @param mu estimate
     * @param sigma estimate
     * @param lambda estimate
     * @param t is the argument for the function (must exceed 0)
     * @param logT the log of the 't' value
     * @return value
     */
    public double computeGSigma( double mu, double sigma, double lambda, double t, double logT )
    {
        if ( sigma <= 0.0 || lambda <= 0.0 )
        {
            throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
        }
        
        if ( t <= 0.0 )
        {
            return 0.0;
        }
        
        double p = computepSigma( mu, sigma, lambda, t, logT );
        double pRatio = Math.exp( Math.log( Math.abs( p ) ) - gamInvL2 );
        double result = ( p > 0.0 ) ? pRatio : -pRatio;
        
        return result;
    }
    
    /**
     * Compute the gradient of the log density wrt Lambda.
     *
     * @param mu estimate
     * @param sigma estimate
     * @param lambda estimate
     * @param t is the argument for the function (must exceed 0)
     * @param logT the log of the 't' value
     * @return the gradient, NOT including the accumulated weight
     */
    public double computegLambda( double mu, double sigma, double lambda, double t, double logT )
    {
        if ( sigma <= 0.0 || lambda <= 0.0 )
        {
            throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
        }
        
        if ( t <= 0.0 )
        {
            return 0.0;
        }
        
        double part1;
        // Derivative of the log density with respect to lambda. part1 collects the -lnGamma(a) and
        // ln(lambda) terms; part2 collects the terms in w and e^w.
        part1 = digamInvL2 * 2.0 * invL2 / lambda;
        part1 += 1.0 / lambda;
        
        // expFun is e^w.
        double expArg = -( mu - logT ) * lambdaDivSigma;
        double expFun = Math.exp( expArg );
        double part2 = 2.0 * sigma;
        part2 += lambda * logT;
        part2 -= lambda * mu;
        part2 -= 2.0 * sigma * expFun;
        part2 += 2.0 * sigma * Math.log( invL2 );
        part2 += lambda * logT * expFun;
        part2 -= lambda * mu * expFun;
        part2 *= invSigmaLambda * invL2;
        
        double result = part1 - part2;
        
        return result;
    }
    
    /**
     * Compute partial of P wrt to Lambda -- not logs and not including accumulated weight.
     *
     * @param mu estimate
     * @param sigma estimate
     * @param lambda estimate
     * @param t is the argument for the function (must exceed 0)
     * @param logT the log of the 't' value
     * @return value
     */
    public double computepLambda( double mu, double sigma, double lambda, double t, double logT )
    {
        if ( sigma <= 0.0 || lambda <= 0.0 )
        {
            throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
        }
        
        if ( t <= 0.0 )
        {
            return 0.0;
        }
        
        double invL2m1 = invL2 - 1.0;
        
        integrand1.setParams( mu, lambda, sigma, t );
        
        double expArg = lambda * ( logT - mu ) / sigma;
        double expFun = Math.exp( expArg );
        double rightBound = expFun * invL2;
        
        double integral = 0.0; // initialize
        // For lambda < 1 the shape a = 1/lambda^2 exceeds 1, so the integral is taken directly
        // over [0, rightBound]. Otherwise it is computed as the whole integral minus the tail
        // beyond rightBound, which keeps the quadrature away from 0.
        if ( lambda < 1.0 )
        {
            numIntegFinite.setFunction( integrand1 );
            integral = numIntegFinite.estimate( 0.0, rightBound );
        }
        else
        {
            // the same integral as above from 0 to infinity is simply
            double integralFrom0ToInf = digamInvL2 * Math.exp( gamInvL2 );
            
            numIntegInfinite.setFunction( integrand1 );
            double rightInit = rightBound + 1.5;
            
            double integralRightPart = 0.0; // initialize
            // When rightBound is below 1, the tail is split at 1: finite quadrature on
            // [rightBound, 1], then the infinite-bound routine from 1 onward.
            if ( rightBound < 1.0 )
            {
                // run NumIntegration first from rightBound to 1, then NumIntegrationInfBound from 1 to infinity
                
                numIntegFinite.reset();
                numIntegFinite.setFunction( integrand1 );
                
                double beforeOne = numIntegFinite.estimate( rightBound, 1.0 );
                double afterOne = numIntegInfinite.estimate( 1.0, rightInit );
                integralRightPart = beforeOne + afterOne;
            }
            else
            {
                integralRightPart = numIntegInfinite.estimate( rightBound, rightInit );
            }
            
            // then from 0 to rightBound
            integral = integralFrom0ToInf - integralRightPart;
        }
        
        // By the Leibniz rule, d/dlambda of the lower incomplete gamma gamma(a, x), with a =
        // 1/lambda^2 and x = rightBound, has two terms. part1 is the integral times da/dlambda =
        // -2/lambda^3. part2 is the integrand at x times dx/dlambda.
        double part1 = -2.0 * invL2 / lambda * integral;
        
        double coef = -invSigmaLambda * invL2;
        
        // coef times exp(expArg) equals dx/dlambda = x * ((logT - mu)/sigma - 2/lambda). expArg3
        // keeps x^(a-1) * e^(-x) in log form, so a large or tiny x does not overflow before the
        // product.
        coef *= ( 2.0 * sigma - lambda * logT + lambda * mu );
        double expArg3 = -rightBound + Math.log( rightBound ) * invL2m1 + expArg;
        double product3 = Math.exp( expArg3 );
        
        double part2 = coef * product3;
        
        double result = part1 + part2;
        
        return result;
    }
    
    /**
     * Compute just the integral part of partial of P wrt to Lambda -- as an INFINITE integral --
     *  NOT including the accumulated weight.
     *
     * @param mu estimate -- but unused!
     * @param sigma estimate -- but unused --
     * @param lambda estimate any positive value
     * @param t is the argument for the function (must exceed 0)
     * @return value
     */
    public double computehLambda( double mu, double sigma, double lambda, double t )
    {
        if ( sigma <= 0.0 || lambda <= 0.0 )
        {
            throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
        }
        
        if ( t <= 0.0 )
        {
            return 0.0;
        }
        
        // dGamma(a)/dlambda = digamma(a) * Gamma(a) * da/dlambda, with da/dlambda = -2 * invL2 /
        // lambda. Apart from the t <= 0 check, mu, sigma and t drop out. Example: lambda = 1 gives
        // a = 1, Gamma = 1 and digamma(1) ≈ -0.5772, so the result is ≈ 1.1544.
        double gamma = Math.exp( gamInvL2 );
        double integral = digamInvL2 * gamma;
        double result = -2.0 * invL2 / lambda * integral;
        
        return result;
    }
    
    /**
     * Compute the gLambda function for the gradient -- NOT including accumulated weight.
     *
     * @param mu estimate
     * @param sigma estimate
     * @param lambda estimate
     * @param t is the argument for the function (must exceed 0)
     * @param logT the log of the 't' value
     * @param funF is the function value, F
     * @return return gLambda value
     */
    public double computeGLambda( double mu, double sigma, double lambda, double t, double logT, double funF )
    {
        if ( sigma <= 0.0 || lambda <= 0.0 )
        {
            throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
        }
        
        if ( t <= 0.0 )
        {
            return 0.0;
        }
        
        double p = computepLambda( mu, sigma, lambda, t, logT );
        double h = hLambda;
        
        double gamma = Math.exp( gamInvL2 );
        // Quotient rule for F = P/Gamma(a): dF/dlambda = (dP/dlambda - F * dGamma/dlambda) /
        // Gamma, with hLambda as dGamma/dlambda. funF must therefore be the CDF F itself, even
        // when the caller works with the survival 1 - F.
        double result = ( p - h * funF ) / gamma;
        
        return result;
    }
    
    
    /**
     * Sets the parameter estimates; the input values are the values of Mu, Sigma, Lambda.
     *
     * @param estParams parameter estimates
     * @return boolean indicating if values were set
     */
    @Override
    public boolean setEstParams( double[] estParams )
    {
        boolean rc = super.setEstParams( estParams );
        return rc;
    }
    
    /**
     * Access the current value of the parameters, the estimate.
     *
     * @return values of current parameter estimates
     */
    @Override
    public double[] getEstParams()
    {
        // Returns the internal array, so a caller's changes alter this object's parameters.
        return estParams;
    }
    
    /**
     * Returns array of parameters corresponding to the points in a grid; this is equivalent to,
     * or can be used interchangeably with, estParamsInSH.
     * 
     * @return intermediate estimates or parameter array
     */
    public ArrayList<double[]> getEstParamsArray()
    {
        return estParamsArray;
    }
    
    /**
     * Returns the log-likelihood for the current in-service dataset.
     *
     * @return log-likelihood
     */
    public double getLoglikelihood()
    {
        return objFun;
    }
    
    /**
     * Returns the number of records presented to the current in-service dataset. This will incorporate rejected
     * entries, which would be additive (in contrast to cases with weights, as in the objFun).
     *
     * @return number of records
     */
    public double getNRecords()
    {
        return nRecords;
    }
    
    /**
     * Returns the accumulated frequency weight for the current in-service dataset. 
     *
     * @return weighted number of records
     */
    @Override
    public double getAccumWeight()
    {
        return accumWeight;
    }
    
    /**
     * Returns the Gradient calculation for the current available dataset.
     *
     * @return gradient
     */
    @Override
    public double[] getGradient()
    {
        return gradient;
    }
    
    @Override
    public double[] getObjFunStepHalf()
    {
        return objFunSHValues;
    }
    
    /**
     * Set the objFun to the step which has the maximum loglikelihood
     */
    @Override
    public void setObjFunByMaxSH()
    {
        // With minimizeObjFun set the smallest stored value wins, otherwise the largest. Ties keep
        // the lower index, which is the longer step.
        double maxLL = minimizeObjFun ? -objFunSHValues[0] : objFunSHValues[0];
        int maxIndex = 0;
        for ( int i = 1; i < nStepHalvings; i++ )
        {
            double compareVal = minimizeObjFun ? -objFunSHValues[i] : objFunSHValues[i];
            if ( compareVal > maxLL )
            {
                maxIndex = i;
                maxLL = compareVal;
            }
        }
        System.out.print( "\nIndex of max objFunSHValues is " + maxIndex );
        objFun = objFunSHValues[maxIndex];
        // The chosen candidate is copied into estParams, and indicator 4 sends later updates down
        // the single-parameter path. The precomputed fields are not refreshed here.
        System.arraycopy( estParamsArray.get( maxIndex ), 0, estParams, 0, nEstParams );
        accumStatsIndicator = 4;
    }
    
    /**
     * Change the signs; multiply results by -1.0 for minimizing the outcome rather than maximizing.
     */
    @Override
    public void changeSign()
    {
        super.changeSign();
    }
    
    /**
     * =========================================================================== Function ===========================================================================
     */
    
    /**
     * Exponential cumulative distribution
     *
     * @param x argument
     * @param a rate
     *
     * @return cdf value, or missing if the rate is not positive
     */
    
    private static double cdfExp( double x, double a )
    {
        // A non-positive rate yields the missing value.
        double result = MissingValue.getMissing();
        
        if ( a > 0.0 )
        {
            if ( x <= 0.0 )
            {
                result = 0.0;
            }
            else
            {
                result = 1.0 - Math.exp( -x * a );
            }
        }
        
        return result;
    }
    
    /**
     * Gamma cumulative distribution
     *
     * @param x argument
     * @param a shape
     * @param b rate
     *
     * @return cdf value, or missing if shape or rate is not positive
     */
    
    private static double cdfGam( double x, double a, double b )
    {
        double result = MissingValue.getMissing();
        
        if ( a > 0.0 && b > 0.0 )
        {
            if ( x > 0.0 )
            {
                // Shape 1 is the exponential case and is handled in closed form.
                if ( a != 1.0 )
                {
                    result = gammad( b * x, a );
                }
                else
                {
                    result = cdfExp( x, b );
                }
            }
            else
            {
                result = 0.0;
            }
        }
        
        return result;
    }
    
    /**
     * incomplete gamma
     *
     * @param x argument
     * @param k shape
     * @return regularized incomplete gamma value
     */

    private static double gammad( double x, double k )
    {
        // Uses the identity P(k, x) = chi-square CDF at 2x with 2k degrees of freedom.
        double result = DistributionFunctions.cdfChi( 2.0 * x, 2.0 * k );
        return result;
    }
    
    /**
     * Compute the ratio PGAM(X,K)/GAMMA(K)
     *
     * @param x argument
     * @param k shape
     * @return the ratio
     */
    
    public static double iGammaRatio( double x, double k )
    {
        // Rate 1 makes this the regularized incomplete gamma P(k, x). A non-positive shape yields
        // the missing value.
        double result = cdfGam( x, k, 1.0 );
        return result;
    }
    
    /**
     * Compute F, the cumulative distribution function.
     *
     * @param mu estimate
     * @param sigma estimate
     * @param lambda estimate
     * @param t is time endpoint
     * @param logT is log of time endpoint
     *
     * @return the incomplete gamma function ratio
     */
    
    public double computeF( double mu, double sigma, double lambda, double t, double logT )
    {
        double result;
        
        if ( sigma <= 0.0 || lambda <= 0.0 )
        {
            log.error( "sigma: " + sigma + ", lambda: " + lambda );
            throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
        }
        
        if ( t <= 0.0 )
        {
            return 0.0;
        }
        
        // x = (t * e^(-mu))^(lambda/sigma) / lambda^2 and F = P(1/lambda^2, x), the regularized
        // lower incomplete gamma. Example: mu = 0, sigma = 1, lambda = 1, t = 1 give x = 1 and F =
        // 1 - e^(-1) ≈ 0.632.
        double expArg = lambda * ( logT - mu ) / sigma;
        double pwr = Math.exp( expArg );
        double gammaArg = pwr * invL2;
        
        result = iGammaRatio( gammaArg, invL2 );
        
        return result;
    }
    
    /**
     * =========================================================================== Miscellaneous misc
     * ===========================================================================
     */
    
    /**
     * This function computes and sets some beforehand computed values
     */
    private void setPrecomputed( double[] params )
    {
        // sigma = exp(p1) is positive and lambda = exp(p2) + 0.1 exceeds LAMBDA_LOWER_BOUND unless
        // exp underflows or overflows. Example: params {mu, 0, 0} give sigma = 1, lambda = 1.1 and
        // invL2 ≈ 0.826.
        sigma = Math.exp( params[1] );
        // This literal must equal LAMBDA_LOWER_BOUND, which the gradient chain rule subtracts back
        // out.
        lambda = Math.exp( params[2] ) + 0.1;
        invL2 = 1.0 / lambda / lambda;
        gamInvL2 = DistributionFunctions.spssdnlgam( invL2 );
        digamInvL2 = MathFun.digamma( invL2 );
        lambdaDivSigma = lambda / sigma;
        invSigmaLambda = 1.0 / sigma / lambda;
        // hLambda depends only on lambda, so any positive t works here; a t <= 0 would make
        // computehLambda return 0. It reads gamInvL2 and digamInvL2, so it must stay after them.
        hLambda = computehLambda( params[0], sigma, lambda, 3.0 );
    }
    
    /**
     * Copies the precomputed values to the current ones
     */
    private void copyPrecomputedToCurrent( int index )
    {
        // The caches for this index must already have been filled by generateEstParams.
        sigma = sigmas[index];
        lambda = lambdas[index];
        invL2 = invL2s[index];
        gamInvL2 = gamInvL2s[index];
        digamInvL2 = digamInvL2s[index];
        lambdaDivSigma = lambdaDivSigmas[index];
        invSigmaLambda = invSigmaLambdas[index];
        hLambda = hLambdas[index];
    }
}
