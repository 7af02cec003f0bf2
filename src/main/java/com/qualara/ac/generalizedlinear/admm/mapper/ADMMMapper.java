/*
 * Sets up and holds the GLM accumulator used by one ADMM mapper pass. The constructor turns the
 * client's list values into arrays and a redundancy bit set and reorders nominal-target parameters
 * into category-major order. It exponentiates the dispersion parameter when one is estimated,
 * builds one parameter vector per step-halving candidate, and pairs each with a Tweedie j-range.
 * These go to OptAccumStatsFactory along with an accumulator code derived from the computation
 * indicator. updateForIterator and the serialization methods then delegate to that accumulator.
 */
package com.qualara.ac.generalizedlinear.admm.mapper;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmapreduce.IteratorUpdatable;
import com.qualara.ac.acmath.optimizer.common.HessianCompMethod;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.generalizedlinear.basefunctions.loglikefunctions.LogLikeTweedieHelper;
import com.qualara.ac.generalizedlinear.optimizer.GLEOptAccumStats;
import com.qualara.ac.generalizedlinear.optimizer.OptAccumStatsFactory;
import com.qualara.ac.generalizedlinear.optimizer.OptimizerUtils;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.MathFun;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ADMMMapper implements ACSerializable, IteratorUpdatable {
	private static final long serialVersionUID = 7793389037876357608L;
	private GLESettings settings = null;
    private GLEOptAccumStats optAccumStats = null;
    private VarList varList = null;

    /**
     * With null shared data no accumulator is created, so a later readObject is needed before
     * updateForIterator or getOptAccumStats can be used.
     */
    public ADMMMapper(GLESettings settings, VarList varList, ADMMSharedData sharedData,ListVal estParams,ListVal redun,Long compIndicator,ListVal direction,Long nIter,ListVal nonNegAdjInds)
    {
    	this.settings = settings;
        this.varList = varList;
        //if shared data is still NULL, do nothing.
    	if (sharedData != null)    		
            createOptAccumStats(sharedData, estParams, redun, compIndicator,direction,nIter, nonNegAdjInds);
    }
    
	/**
	 * Replaces any existing accumulator with one read from the stream.
	 */
	@Override
	public Object readObject(DataInput in) throws IOException {
		optAccumStats = new GLEOptAccumStats();
		optAccumStats.readObject(in);
		return this;
	}


	@Override
	public void writeObject(DataOutput out) throws IOException {
		optAccumStats.writeObject(out);	
	}


	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		optAccumStats.updateForIterator(iter);
	}
	
	public GLEOptAccumStats getOptAccumStats()
	{
		return optAccumStats;
	}
	
    /**
     * Builds the accumulator that runMapper later reads; parameter, redundancy and direction lists
     * must be present and of matching length.
     */
    private void createOptAccumStats(ADMMSharedData sharedData, ListVal estParams,ListVal redun,Long compIndicator,ListVal dir,Long nIter, ListVal adjInds) {
        int maxNStepHalvings = settings.getOptSettings().getMaxStephalvings();

        double[] parameters = toDoubleArray(estParams);
        CCBitSet redundancy = toBitSet(redun);
        
        double[] direction = toDoubleArray(dir);
        
        int[] nonNegInds = toIntArray(adjInds);
        
        if (settings.getDistributionType().equals(DistributionType.NOMINAL))
        {
        	// A second, untouched copy is read so that the permutation below never reads an
        	// element it has already overwritten.
        	double[] parametersOrig = toDoubleArray(estParams);
            CCBitSet redundancyOrig = toBitSet(redun);
            int catNum = varList.getNumOfTargetCategories();
            int nParamInOneCat = parameters.length / (catNum - 1);
	        //change the order of parameters to DataPrep order
            int newPos = 0;
            int oldPos = 0;
            for (int i = 0; i < nParamInOneCat; i++) {
                for (int j = 0; j < catNum - 1; j++) {
                    oldPos = i * (catNum - 1) + j;
                    // The inverse of the reordering in ADMMMapComponent: parameter-major input
                    // goes to category-major, e.g. catNum 3 and nParamInOneCat 2 send old[1] to
                    // new[2]. The redundancy flags move with their parameters.
                    newPos = j * nParamInOneCat + i;
                    parameters[newPos] = parametersOrig[oldPos];
                    redundancy.set(newPos, redundancyOrig.get(oldPos));
                }
            }
        }
        if ( parameters != null && parameters.length > 0 ) {
            boolean havePhi;
            havePhi =  settings.isEstNegbinK() || settings.isEstPhi();
            if (havePhi) {
                // When phi or the negative binomial k is estimated, the last element is
                // exponentiated, e.g. 0 becomes 1.0.
                parameters[parameters.length - 1] = Math.exp(parameters[parameters.length-1]);
            }
        }
        
        ArrayList<double[]> paramEsts = getEstParams(maxNStepHalvings, compIndicator, parameters, direction);
        
        ArrayList<Tuple2<Integer, Integer>> rangeJ = new ArrayList<Tuple2<Integer, Integer>>();
        
        // Find jLower, jUpper for each estParam
        if (settings.getDistributionType() == DistributionType.TWEEDIE && settings.isEstPhi()) {
            // phi is estimated, so the range depends on each candidate's phi
            for (double[] est : paramEsts) {
                double phi = est[est.length - 1];
                rangeJ.add(LogLikeTweedieHelper.findLU(sharedData.getMaxLogz(), sharedData.getMinLogz(),
                                                         sharedData.getMaxj(), sharedData.getMinj(), phi, settings.getDistParam()));
            }
        } else {
            for (int i = 0; i < paramEsts.size(); i++) {
                // Otherwise every candidate shares the jLower/jUpper pair from the shared data, so
                // rangeJ always has one entry per candidate.
                rangeJ.add(new Tuple2(sharedData.getjLower(), sharedData.getjUpper()));
            }
        }
        
        optAccumStats = OptAccumStatsFactory.createOptAccumStats(paramEsts, nonNegInds, redundancy, settings, sharedData.getDesignMatrix(),getAccumStatsIndicator(compIndicator,nIter), rangeJ, true);
        optAccumStats.setNStepHalvings(maxNStepHalvings);
    }

    //calculate estParams in case of stephalving
   private ArrayList<double[]> getEstParams(int maxNStepHalvings, Long compIndicator, double[] estParamsCur,
                                            double[] estParamsChg) {
        ArrayList<double[]> ret = new ArrayList<double[]>();
        
        int[] nonNegInds = new int[estParamsCur.length];
        boolean isNonNeg = settings.getNonNegRegression();
        boolean isUseIntercept = settings.isIntercept();
        
        
        if (compIndicator == 1){
            double coef = -1.0;

            double[] estParamsInSH = new double[estParamsCur.length];
            MathFun.dCopy(estParamsCur, estParamsInSH);
            ret.add(estParamsInSH);
            // With maxNStepHalvings 3 the candidates are cur, cur - 0.5*d and cur - 0.25*d, each
            // passed through daxpyWCon with the nonnegative and intercept settings.
            for (int i=1; i<maxNStepHalvings; i++) {
                double[] EPInSH = new double[estParamsCur.length];
                MathFun.dCopy(estParamsCur, EPInSH);
                coef *= 0.5;
                OptimizerUtils.daxpyWCon(estParamsCur.length, coef, estParamsChg, EPInSH, nonNegInds, isNonNeg, isUseIntercept);
                ret.add(EPInSH);
            }
        }
        else{
            ret.add(estParamsCur);
        }
        return ret;
    }
   
   /**
    * Elements that are not REAL are left at 0.0.
    */
   private double[] toDoubleArray(ListVal listVal)
   {
	   double[] result = new double[listVal.size()];
	   for(int i = 0; i < listVal.size(); i++)
	   { 
		   if(listVal.getElement(i).getDataType() == DataVal.DataType.REAL)
		   {
		       result[i] = ((RealVal)listVal.getElement(i)).getVal();
		   }
	   }
	   
	   return result;
   }
   
   /**
    * Elements that are not INT are left at 0.
    */
   private int[] toIntArray(ListVal listVal)
   {
	   int[] result = new int[listVal.size()];
	   for(int i = 0; i < listVal.size(); i++)
	   { 
		   if(listVal.getElement(i).getDataType() == DataVal.DataType.INT)
		   {
		       result[i] = (int)((IntVal)listVal.getElement(i)).getVal();
		   }
	   }
	   
	   return result;
   }
   
   private CCBitSet toBitSet(ListVal listVal)
   {
	   int size = listVal.size();
	   CCBitSet bitSet = new CCBitSet(size);
	   for(int i = 0; i < size; i++)
	   { 
		   if(listVal.getElement(i).getDataType() == DataVal.DataType.INT)
		   {
			   Long val = ((IntVal)listVal.getElement(i)).getVal();
			   // Only 1 sets a bit and 0 clears it; other values or types leave the bit as the new
			   // set created it.
			   if(val == 1)
			   {
			       bitSet.set(i, true);
			   }
			   else if(val == 0)
			   {
				   bitSet.set(i, false);
			   }
		   }
	   }
	   
	   return bitSet;
   }
    
    //map the components between client and ogde
    private int getAccumStatsIndicator(Long compIndicator,Long nIter) {
        int result = 0;
        if (compIndicator == 0){
            result = 0;
        }
        else if (compIndicator == 1){ // Accumulate objFun step-halving
            result = 3;
        }
        else if (compIndicator == 2){ // Accumulate objFun, gradient
            result = 4;
        }
        else if (compIndicator == 3){ // Accumulate objFun and Hessian matrix
            HessianCompMethod hessianMethod = settings.getOptSettings().getHessianMethod();
            if (hessianMethod == HessianCompMethod.FISHER_SCORING) {
                result = 1;
            } else if (hessianMethod == HessianCompMethod.NEWTON_RAPHSON) {
                result = 2;
            } else if (hessianMethod == HessianCompMethod.HYBRID) {
                // Hybrid uses Fisher scoring for the first iterations, e.g. with NFisherIter 5,
                // nIter 5 gives 1 and nIter 6 gives 2.
                if (nIter > settings.getOptSettings().getNFisherIter()) {
                    result = 2;
                } else {
                    result = 1;
                }
            }
        }
        return result;
    }
}
