package com.qualara.ac.generalizedlinear.optimizer;

import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.generalizedlinear.model.YAdapter;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;

/**
 * Accumulated statistics holder specific to initial 
 * quadratic minimization problem.
 *
 */
public class GLEQuadOptAccumStats extends GLEOptAccumStats
{
	
	private static final long serialVersionUID = 8379193287214288159L;
	private DesignMatrix designMatrix = null;
	
	private int[] nonZeroInds = null;
	private double[] nonZeroVals = null;
	
	private GLESettings settings = null;
	
	private YAdapter yAdapter = null;
	
	
	public GLEQuadOptAccumStats()
	{
	}
		
	public void SetNonNegINds(int[] inds)
	{
		this.nonNegInds = inds;
	}
	
	public GLEQuadOptAccumStats(double[] estParams,
									DesignMatrix designMatrix,
									GLESettings settings)
	{
		// Indicator 1 is passed to the base class with one parameter per entry of estParams.
		super(estParams.length, 1);
		
		// The same estParams array is also handed to YAdapter below.
		this.estParams = estParams;
		this.designMatrix = designMatrix;
		this.settings = settings;
		
		
		// These buffers are sized to the fixed-effect count and are reused for every record.
		this.nonZeroInds = new int[designMatrix.getNFixedEffects()];
		this.nonZeroVals = new double[designMatrix.getNFixedEffects()];
		
		this.yAdapter = new YAdapter(settings, designMatrix, estParams);
	}
	
	/* (non-Javadoc)
	 * @see com.qualara.ac.acmapreduce.IteratorUpdatable#updateForIterator(com.qualara.analyticframework.api.Traversable)
	 */
	public void updateForIterator(Traversable<double[]> iter)
	{
		// Only the record counters are reset per pass. objFun, gradient and hessian keep
		// accumulating from their current values.
		this.nGoodRecords = 0;
		this.nBadRecords = 0;
		
		while(iter.hasNext())
		{
			// get next record from iterator
			double[] record = iter.next();
		
			// weight is ignored in this implementation
			double weight = 0d;
		
			// grab and process
			boolean res = update(record, weight);
		
			// count good and bad records
			if(res)
			{
				this.nGoodRecords++;
			}
			else
			{
				this.nBadRecords++;
			}
			
		}
		return;
	}

	/* (non-Javadoc)
	 * @see com.qualara.ac.acmapreduce.IteratorUpdatable#update(double[])
	 */
	public boolean update(double[] record)
	{
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.qualara.ac.acmapreduce.IteratorUpdatable#update(double[], double)
	 */
	public boolean update(double[] record, double weight)
	{
	   boolean bResult = true;
	   
	   //---------------------------------------------------------------------------
	   // Try to expand the record
	   //---------------------------------------------------------------------------
	   bResult = designMatrix.expandRowX(record, nonZeroInds, nonZeroVals, settings.isTransformEffects());
	   //---------------------------------------------------------------------------
	   // For non-negative regression the values of flagged predictors are zeroed
	   //---------------------------------------------------------------------------
	   if(settings.getNonNegRegression() && this.nonNegInds!= null)
	   {
	     // Flagged predictors are zeroed in place rather than removed, so the sparse index pattern
	     // stays intact. nonNegInds must cover every predictor index that expandRowX can return.
	     for(int i=0; i< nonZeroVals.length;i++)
	     {
	        // get the predictor index
	        int pIndex = this.nonZeroInds[i];
	        
	        // flagged predictors turn to zero
	        if(this.nonNegInds[pIndex]==1)
	        {
	           nonZeroVals[i] = 0d;
	        }
	     }
	   }
	   
	   if(bResult)
	   {
	      double dependent = record[settings.getDependent()];
	
	      //---------------------------------------------------------------------------
	      // get the weight for the record (frequency weight * regression weight)
	      //---------------------------------------------------------------------------
	      double wiVal = yAdapter.getFrequencyWeight(record) * yAdapter.getRegressionWeight(record);
	
	      // skip record for failed weight or zero-ed weight
	      bResult = (wiVal > 0d);
	
	      // A zero, negative or NaN weight rejects the record, because NaN > 0 is false.
	      if(bResult)
	      {
	         //---------------------------------------------------------------------------
	         // Update the hessian (p*p)
	         //---------------------------------------------------------------------------
	         bResult = hessian.updateXXSparse(nonZeroInds.length, nonZeroInds, nonZeroVals, wiVal);
	         // The gradient and objective are updated only after the hessian update succeeds, so
	         // all three cover the same records.
	         if(bResult)
	         {
	            // Update the gradient (p)
	            for(int i=0;i<nonZeroInds.length;i++)
	            {
	               // This accumulates X'Wy and y'Wy. For example, x = [1, 2], y = 3 and w = 2 add
	               // [6, 12] to the gradient and 18 to objFun.
	               gradient[nonZeroInds[i]] += nonZeroVals[i] * dependent * wiVal;
	            }
	            // update the objective function;
	            objFun += dependent * dependent * wiVal;
	         }
	      }   
	   }
	   return bResult;
	}

}
