/*
 * Accumulates the Weibull log-likelihood over (alpha, beta) across weighted lifetime records,
 * along with its gradient and Hessian when the indicator asks for them. Each update call checks
 * the weight and then sends the record, by its status code, to a per-status routine that adds that
 * record's contribution. With a truncation variable, only failures and right-censored records
 * count, and a positive truncation time adds back the cumulative hazard at that time. reset must
 * be called with the indicator before updating: it refreshes the cached abObj or, in step-halving
 * mode, builds candidate parameter vectors and their caches. Partial accumulators are combined by
 * merge or passed through writeObject and readObject.
 */
package com.qualara.ac.paramdistfit.mle.weibull;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmath.optimizer.BaseOptAccumStats;
import com.qualara.ac.paramdistfit.mle.PDFTruncateUpdatable;
import com.qualara.ac.paramdistfit.mr.PDFUtils;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.MathFun;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is the accumulator for the objective function, gradient and Hessian of the Weibull distribution
 * when alpha and beta are estimated.
 */
public class PDFWeibullAccumStatsAB extends     BaseOptAccumStats
                                           implements ACSerializable,
                                                      Mergeable<PDFWeibullAccumStatsAB>,
                                                      PDFTruncateUpdatable  {

    /**
     * Candidate parameter vectors for step halving; entry i is estParamsCur plus coef2/2^i times
     * estParamsChg, filled by generateEstParams.
     */
    private ArrayList<double[] >        estParamsArray          = null;
    /**
     * One cached alpha/beta object per candidate, in the same order as estParamsArray; created on
     * the first indicator-3 reset and reused by later ones.
     */
    private List<WeibullAlphaBeta>      alphaBetaArray          = null; 
    /**
     * Cached derived terms for the current estimate, read by every update that is not in
     * step-halving mode.
     */
    private WeibullAlphaBeta            abObj                   = null;
    /**
     * When true, record[1] is a truncation time and only failures and right-censored records
     * contribute; when false, record[1] is the upper bound of an interval.
     */
    private boolean   hasTruncationVar  = false;  
    
    /* Constructor */
    public PDFWeibullAccumStatsAB() { }
    /**
     * estParams needs at least two entries, alpha at index 0 and beta at index 1; its length is
     * passed to the base class as the parameter count.
     */
    public PDFWeibullAccumStatsAB(double []  estParams,
                                  int        accumStatsIndicator,
                                  boolean    hasTruncation) {
        super(estParams.length,
              accumStatsIndicator);
        this.estParams = estParams;
        this.abObj = new WeibullAlphaBeta(estParams[0], 
                                          estParams[1]);
        this.hasTruncationVar = hasTruncation;
    }
    
    /**
     * Update with <T1, T2, -, Type> where
     * T1 is the lower time, 
     * T2 is the higher time (or the truncation time when a truncation variable is used), 
     * Type is the status.
     * 
     * @param record the record to accumulate
     * @param weight the frequency of the record
     */
    @Override
    public boolean update(double[] record, 
                          double   weight ) {

        // Records with zero or negative weight are skipped entirely and leave accumWeight
        // unchanged; the false result tells the caller nothing was added.
        if (weight > 0.d) {
            
            // The weight is counted before dispatch, so it is added even for statuses that the
            // per-status routines ignore.
            this.accumWeight += weight;
            
            if (this.hasTruncationVar)
                this.updateTruncateStatistics(record[0], record[1], weight, (int)record[3]);
            else
                this.updateIntervalStatistics(record[0], record[1], weight, (int)record[3]);
    
            return true;  
        }
        return false;
    }

    /**
     * Update with <T1, T2, Freq, Type> where
     * T1 is the lower time, 
     * T2 is the higher time (or the truncation time when a truncation variable is used), 
     * Freq is the frequency,
     * Type is the status.
     * 
     * @param record the record to accumulate
     */
    @Override
    public boolean update(double[] record) {

        // Works like the weighted overload except that the frequency is read from record[2].
        if (record[2] > 0.d) {

            this.accumWeight += record[2];
            
            if (this.hasTruncationVar)
              this.updateTruncateStatistics(record[0], record[1], record[2], (int)record[3]);
            else
              this.updateIntervalStatistics(record[0], record[1], record[2], (int)record[3]);
            
            return true;  
        }
        return false;
    }
    
    
    @Override
    public void reset(int accumStatsIndicator) {

        super.reset(accumStatsIndicator);
 
        // indicator 3: step halving, only objective values of the candidate estimates are accumulated
        if (accumStatsIndicator == 3) {

            // Candidates must be generated first because the loop below reads their values from
            // estParamsArray.
            this.generateEstParams(this.initStep);
            
            if (this.alphaBetaArray == null) {
                this.alphaBetaArray = new ArrayList<>();
                WeibullAlphaBeta ot;
                for (int i = 0; i < nStepHalvings; ++i) {
                    ot = new WeibullAlphaBeta(estParamsArray.get(i)[0], 
                                              estParamsArray.get(i)[1]);
                    alphaBetaArray.add(ot);
                }
            } else {
                // Later step-halving rounds recompute the cached terms in place rather than
                // allocating new objects.
                for (int i = 0; i < nStepHalvings; ++i)
                {
                    alphaBetaArray.get(i).reset(estParamsArray.get(i)[0], 
                                                estParamsArray.get(i)[1]);
                }
            }
        } else {
            // In objective-only and gradient/Hessian modes, only the single current estimate is
            // refreshed.
            abObj.reset(estParams[0], 
                        estParams[1]);
        }
    }

    /**
     * Update Weibull distribution with truncation variable.
     * @param t      the event or censoring time
     * @param truncT the truncation time, used only when positive
     * @param freq   the frequency
     * @param type   the status code
     */
    private void updateTruncateStatistics(double t, double truncT, double freq, int type)  {
        
        StatusType status = PDFUtils.intToStatus(type);
        
        // In truncated mode, any status other than RightCensored or Failure adds nothing, although
        // its weight was already counted.
        switch (status)
        {
        case RightCensored:
            updateForRightCensored(t, freq);
            // A non-positive truncation time means the record is not truncated, so no correction
            // is applied.
            if (truncT > 0)
                updateForTruncateField(truncT, freq);
            break;
            
        case Failure:
            updateForFailure(t, freq);
            if (truncT > 0)
                updateForTruncateField(truncT, freq);
            break;
            
        default:
            // do nothing.
            break;
            
        }
    }

    /**
     * Update Weibull distribution without truncation variable.
     * 
     * With g(t) = (t/alpha)^beta the log-likelihood contribution is
     *   log(beta) - log(t1) + log(g(t1)) - g(t1),   if Failure
     *   -g(t1),                                     if RightCensored
     *   log(1 - exp(-g(t2))),                       if LeftCensored
     *   log(exp(-g(t1)) - exp(-g(t2))),             if IntervalCensored
     * 
     * @param t1   the lower time
     * @param t2   the higher time
     * @param freq the frequency
     * @param type the status code
     */
    private void updateIntervalStatistics(double t1, double t2, double freq, int type)  {
        StatusType status = PDFUtils.intToStatus(type);
        
        switch (status)
        {
        case RightCensored:
            updateForRightCensored(t1, freq);
            break;
            
        case Failure:
            updateForFailure(t1, freq);
            break;
            
        case LeftCensored:
            updateForLeftCensored(t2, freq);
            break;
            
        case IntervalCensored:
            updateForIntervalCensored(t1,t2, freq);
            break;
            
        default:
            break;
        }
    }
    
    /**
     * At ti = alpha, gv = 1 and tmp1 = log 1 = 0, so the alpha gradient term beta/alpha*(gv-1) is
     * zero and the beta term reduces to 1/beta.
     */
    private void updateForFailure(double ti, double freq) {
      double tmp1, gv;
      if (accumStatsIndicator == 3) {

          // Step-halving mode only evaluates the objective at each candidate, into
          // objFunSHValues[i]; the gradient and Hessian are left untouched.
          for (int i = 0; i < estParamsArray.size(); ++i)
          {
                final WeibullAlphaBeta omt = alphaBetaArray.get(i);
                gv = Math.pow(ti / omt.alpha, 
                              omt.beta);
                this.objFunSHValues[i] += freq * ( Math.log(omt.beta) - Math.log(ti) + Math.log(gv) - gv);
          }
      } else {
                gv = Math.pow(ti / abObj.alpha, 
                              abObj.beta);

                this.objFun += freq * ( Math.log(abObj.beta) - Math.log(ti) + Math.log(gv) - gv);

                // indicator 0: objective function only
                if (accumStatsIndicator == 0)
                    return;

                // tmp1 = log(t/alpha) because d gv/d beta = gv*tmp1, while d gv/d alpha =
                // -beta/alpha*gv; the gradient and Hessian terms below are built from these two
                // derivatives.
                tmp1 = Math.log(ti / abObj.alpha);     

                this.gradient[0] += freq * abObj.betaDivAlpha * (gv - 1); // alpha
                this.gradient[1] += freq * (abObj.oneDivBeta + tmp1 * (1-gv)); // beta

                this.hessian.getMatrix()[0] += freq * (abObj.betaDivAlphaSqr * (1-gv) - abObj.betaSqrDivAlphaSqr * gv);      // alpha,alpha
                this.hessian.getMatrix()[1] += freq * (abObj.oneDivAlpha * (gv-1) + abObj.betaDivAlpha * gv * tmp1);    // alpha,beta
                this.hessian.getMatrix()[2] += freq * (-1.d/abObj.betaSqr - gv*tmp1*tmp1);  // beta, beta
      }
    }

    /**
     * The log-survival is -g, so every derivative below is the corresponding derivative of g with
     * its sign reversed.
     */
    private void updateForRightCensored(double ti1, 
                                        double freq) {
        
        double tmp1;
        double gfv;
        
        if (accumStatsIndicator == 3) {
            for (int i = 0; i < estParamsArray.size(); ++i)
            {
                final WeibullAlphaBeta omt = alphaBetaArray.get(i);
                gfv = Math.pow(ti1 / omt.alpha, 
                               omt.beta);

                // reduce the objective function
                this.objFunSHValues[i] += -freq * gfv;   //log(1-F)
            }
        } else {  // reduce, [obj, grad, hessian]
            gfv = Math.pow(ti1 / abObj.alpha, 
                           abObj.beta);

            this.objFun += -freq * gfv; //log(1-F)

            if (accumStatsIndicator == 0)
                return;

            tmp1 = Math.log(ti1 / abObj.alpha);  
            
            this.gradient[0] += freq * abObj.betaDivAlpha * gfv;        // alpha
            this.gradient[1] += -freq * gfv * tmp1;      // beta
             
            this.hessian.getMatrix()[0] += -freq * abObj.betaDivAlphaSqr * gfv * (1 + abObj.beta);      // alpha,alpha
            this.hessian.getMatrix()[1] += freq * (abObj.betaDivAlpha * tmp1 + abObj.oneDivAlpha) * gfv;    // alpha,beta
            this.hessian.getMatrix()[2] += -freq * gfv * tmp1 * tmp1;  // beta, beta
         }
    }

    /**
     * Truncation adds +g(t), the negation of the right-censored contribution, because conditioning
     * on survival to t divides the likelihood by S(t) = exp(-g(t)); every gradient and Hessian
     * term is the negation of those in updateForRightCensored.
     */
    @Override
    public void updateForTruncateField(double t, 
                                       double freq)  {

        double tmp1, gfv;
        
        if (accumStatsIndicator == 3) {
            
            for (int i = 0; i < estParamsArray.size(); ++i)
            {
                final WeibullAlphaBeta omt = alphaBetaArray.get(i);
                gfv = Math.pow(t / omt.alpha,
                               omt.beta);
                this.objFunSHValues[i] += freq * gfv;
            }
            
        } else {
            gfv = Math.pow(t / abObj.alpha, 
                           abObj.beta);
            tmp1 = Math.log(t / abObj.alpha);  
            
            this.objFun += freq * gfv;
            
            if (accumStatsIndicator == 0)
                return;

            this.gradient[0] += -freq * abObj.betaDivAlpha* gfv;
            this.gradient[1] += freq*gfv * tmp1 ;
            
            this.hessian.getMatrix()[0] += freq * abObj.betaDivAlphaSqr * gfv *  (1 + abObj.beta);   //aa
            this.hessian.getMatrix()[1] += -freq * (abObj.betaDivAlpha * tmp1 + abObj.oneDivAlpha) * gfv; //ab
            this.hessian.getMatrix()[2] += freq * gfv * tmp1 * tmp1;   //bb
        }        
    }

    /**
     * The log-likelihood term is log(1 - exp(-g)); when g is 0 this is log(0) = -Infinity.
     */
    private void updateForLeftCensored(double ti2, 
                                       double freq)  {
        
        double  tmp1, gfv, tmp2, tmp3, tmp4, tmp5;
        
        if (accumStatsIndicator == 3) {

            for (int i = 0; i < estParamsArray.size(); ++i)
            {
                final WeibullAlphaBeta omt = alphaBetaArray.get(i);
                
                gfv = Math.pow(ti2 / omt.alpha, 
                               omt.beta);
                
                tmp2 = Math.exp(-gfv);
                
                this.objFunSHValues[i] += freq*Math.log(1-tmp2);       //log(F)
            }
        } else {
            gfv = Math.pow(ti2 / abObj.alpha, 
                           abObj.beta);
            tmp2 = Math.exp(-gfv);
            tmp3 = 1 - tmp2;
            
            this.objFun += freq * Math.log(tmp3);       //log(F)

            if (accumStatsIndicator == 0)
                return;
            
            tmp1 = Math.log(ti2 / abObj.alpha);  
            tmp4 = gfv * tmp2;
            // tmp5 = freq*g*exp(-g)/(1-exp(-g)). For example, at ti2 = alpha, g = 1, exp(-1) ≈
            // 0.368 and tmp3 ≈ 0.632, so htmp1 ≈ 0.582 and the alpha gradient adds about
            // -0.582*freq*beta/alpha.
            tmp5 = freq * tmp4 / tmp3;
             
            this.gradient[0] += -abObj.betaDivAlpha *tmp5;
            this.gradient[1] += tmp5*tmp1; 
                        
            double htmp1, htmp2;
            
            htmp1 = tmp4 / tmp3;  
            htmp2 = htmp1 * htmp1;
            
            // Dividing tmp5*tmp5 by freq leaves a single factor of freq, matching the other terms;
            // freq is positive here because both update methods drop non-positive weights.
            this.hessian.getMatrix()[0] += abObj.betaDivAlphaSqr * tmp5 * (1+abObj.beta-abObj.beta*gfv) - 
                                                abObj.betaSqrDivAlphaSqr * tmp5 * tmp5 / freq;      //aa   
            this.hessian.getMatrix()[1] += freq * (abObj.oneDivAlpha * htmp1 * (-abObj.beta*tmp1 - 1 + abObj.beta*gfv*tmp1) + 
                                                      abObj.betaDivAlpha * tmp1 * htmp2) ;  //ab 
            this.hessian.getMatrix()[2] += freq * ( htmp1*tmp1*tmp1*(1-gfv) - tmp1*tmp1 *htmp2);   //bb
        }
    }


   /**
    * The log-likelihood term is log(exp(-g1) - exp(-g2)), which needs tmp0 > 0. For positive beta,
    * equal times give log(0) = -Infinity and reversed times give NaN.
    */
   private void updateForIntervalCensored(double ti1, 
                                          double ti2, 
                                          double freq)  {
        
        double gfv1, gfv2, tmp0, tmp1, tmp2, tmp3, tmp4, tmp5, tmp6, tmp7, tmp8;
        
        if (accumStatsIndicator == 3) {

            for (int i = 0; i < estParamsArray.size(); ++i)
            {
                final WeibullAlphaBeta omt = alphaBetaArray.get(i);
                
                gfv1 = Math.pow(ti1 / omt.alpha,
                                omt.beta);
                gfv2 = Math.pow(ti2 / omt.alpha,
                                omt.beta);
                
                tmp1 = Math.exp(-gfv1);
                tmp2 = Math.exp(-gfv2);
                 
                this.objFunSHValues[i] += freq*Math.log(tmp1-tmp2);       //log(F(t2) - F(t1))
            }
            
        } else {

            gfv1 = Math.pow(ti1 / abObj.alpha, 
                           abObj.beta);
            gfv2 = Math.pow(ti2 / abObj.alpha, 
                             abObj.beta);

            tmp1 = Math.exp(-gfv1);
            tmp2 = Math.exp(-gfv2);
            tmp0 = tmp1 - tmp2;
 
            this.objFun += freq * Math.log(tmp0);       //log(F(t2) - F(t1))

            if (accumStatsIndicator == 0)
                return;
                        
            // tmp3 and tmp4 are g*exp(-g) at each bound, and tmp7 and tmp8 multiply these by
            // log(t/alpha). This gives d tmp0/d alpha = beta/alpha*(tmp3 - tmp4) and d tmp0/d beta
            // = tmp8 - tmp7, which are reused in every term below.
            tmp3 = gfv1 * tmp1;
            
            tmp4 = gfv2 * tmp2;

            tmp5 = Math.log(ti1 / abObj.alpha );
            tmp6 = Math.log(ti2 / abObj.alpha );
            
            tmp7 = tmp3*tmp5; 
            tmp8 = tmp4*tmp6;
        
            this.gradient[0] += freq * abObj.betaDivAlpha *(tmp3 - tmp4) / tmp0  ;
            this.gradient[1] += freq * (tmp8 - tmp7) / tmp0;
            
            this.hessian.getMatrix()[0] += freq*(abObj.betaDivAlphaSqr/tmp0 * ((tmp4 - tmp3) +
                                                 abObj.beta * ((gfv1 - 1) * tmp3-(gfv2-1) * tmp4)) -
                                            abObj.betaSqrDivAlphaSqr * (tmp3-tmp4) * (tmp3-tmp4) / (tmp0*tmp0));
            
            this.hessian.getMatrix()[1] +=  freq*( abObj.oneDivAlpha/tmp0 *(tmp7 * abObj.beta + gfv1 * (tmp1 - tmp7 * abObj.beta) - 
                                                                            tmp8 * abObj.beta - gfv2 * (tmp2 - tmp8 * abObj.beta))  
                                                  - (tmp8 - tmp7) * abObj.betaDivAlpha *(tmp3 - tmp4) / (tmp0*tmp0) );  //ab  
            // td is the per-unit-frequency beta gradient; subtracting its square is the
            // outer-product part of the second derivative of a logarithm.
            double td = (tmp8 - tmp7)/tmp0;
            this.hessian.getMatrix()[2] += freq * (( tmp7 * tmp5 * (gfv1 - 1) - tmp8 * tmp6 * (gfv2-1) ) / tmp0 - td*td) ;   
        }
    }    

    
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {

        // The field order must match readObject exactly. Parameters, cached alpha/beta objects and
        // the truncation flag are not written, so a read object carries only the accumulated sums.
        dataOutput.writeDouble(this.objFun);
        dataOutput.writeInt(this.nEstParams);
        dataOutput.writeDouble(this.accumWeight);

        ACSerializationUtils.writeDoubleArray(this.gradient, dataOutput);

        // A boolean flag written before the Hessian marks whether one follows, so a null Hessian
        // can round-trip.
        if(this.hessian == null) {
            dataOutput.writeBoolean(false);
        } else {
            dataOutput.writeBoolean(true);
            this.hessian.writeObject(dataOutput);
        }

        ACSerializationUtils.writeDoubleArray(this.objFunSHValues, dataOutput);

    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {

        this.objFun = dataInput.readDouble();
        this.nEstParams = dataInput.readInt();
        this.accumWeight = dataInput.readDouble();

        this.gradient = ACSerializationUtils.readDoubleArray(dataInput);

        boolean hasHessian = dataInput.readBoolean();
        // When the flag is false, the existing hessian field is left as it was rather than
        // cleared.
        if(hasHessian) {
            this.hessian = new DenseSymMatrix();
            this.hessian.readObject(dataInput);
        }

        this.objFunSHValues = ACSerializationUtils.readDoubleArray(dataInput);
        
        return this;
    }

    @Override
    public void merge(PDFWeibullAccumStatsAB other) {
        // The log-likelihood and its derivatives are sums over records, so accumulators built over
        // separate records combine term by term.
        this.accumWeight += other.accumWeight;
        objFun += other.objFun;
        objFunSHValues = DPUtils.sum(objFunSHValues, other.objFunSHValues);
        this.gradient = DPUtils.sum(this.gradient, other.gradient);
        if(this.hessian != null && other.hessian != null) {
            // When both Hessians are present, the other one is combined into this one through
            // computeAXpY with factor 1.
            this.hessian.computeAXpY(1.d, other.hessian);
        } else if (other.hessian != null) {
            // When only the other has a Hessian, this one takes the same matrix object, so later
            // changes to either affect both.
            this.hessian = other.hessian;
        }
    }
    
    @Override    
    public int getNMerged() {
        return 0;
    }
        
    /** This function will generate estParamsArray for step halving algorithm
     * 
     * @param coef2 the step length used to generate nStepHalvings estimations
     */
    public ArrayList<double[] > generateEstParams(double coef2) {
        
        // Only step-halving mode uses candidates; other modes get null and leave estParamsArray
        // untouched.
        if (this.accumStatsIndicator != 3)
        {
            return null;
        }
        
        double[] estParamsInSH = null;
        double coef = coef2;
        
        // The candidate arrays, nStepHalvings arrays of length nEstParams, are allocated once and
        // overwritten on later calls.
        if( estParamsArray == null || estParamsArray.isEmpty()) {
            estParamsArray = new ArrayList<>();
            for(int i=0; i< nStepHalvings; ++i) {
                estParamsArray.add(new double[nEstParams]);
            }
        }
            
        for (int i = 0 ; i < nStepHalvings; ++i) {

            estParamsInSH = estParamsArray.get(i);

            // estParamsInSH = estParamsCur + coef * estParamsChg 
            MathFun.dCopy(estParamsCur, estParamsInSH);
            MathFun.daxpy(estParamsCur.length, coef, estParamsChg, 0, 1, estParamsInSH, 0, 1);
            // Halving coef on each pass gives steps of coef2, coef2/2, coef2/4 and so on; for
            // example, coef2 = 1 with three halvings gives 1, 0.5 and 0.25 times estParamsChg.
            coef *= .5;
        }
        return estParamsArray;
    }
    
    /**
     * Returns the live list rather than a copy, so callers see later regenerations.
     */
    ArrayList<double[] > getEstParamsArray() {
      return this.estParamsArray;
    }
    
    List<WeibullAlphaBeta> getAlphaBetaArray() {
        return this.alphaBetaArray;
    }
    
    WeibullAlphaBeta getABObj() {
        return this.abObj;
    }
    
    boolean isHasTruncationVar() {
        return this.hasTruncationVar;
    }
}
