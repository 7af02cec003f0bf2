package com.qualara.ac.stc.statistics;

import com.qualara.ac.stc.estimation.STCLocationStatistics;
import com.qualara.math.matrix.DenseSymMatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * get the const part of the variance of the Gaussian distribution. 
 * This const part Fcj is equal to the one in the formula times (bloc_j- beta_k^t)(bloc_j-beta_k)
 */
public class STCVarianceConst {
	public String copyright(){
		return "Copyright Acme Analytics 2011";
	}
	
	/**
	 * Per cluster, the zJ[k]-weighted sum of (bJ - beta_k)(bJ - beta_k)^t, divided by nK[k] on the
	 * first read.
	 */
	private List<DenseSymMatrix> varianceConst = null;
	private List<double[]> beta = null;
	
	private double[] record = null;
	
	private int numOfCluster = 3;
	private int numBasisPolynomials = 3;
	
	private double[] nK = null;
	private boolean updateFinished = false;
	private boolean isScale = false;
	
	/**
	 * 
	 * @param beta betas
	 * @param nK
	 * @param numOfCluster count of clusters
	 * @param numBasisPolynomials count of basis polynomials
	 * @param isScale
	 */
	public STCVarianceConst(List<double[]> beta, double[] nK, int numOfCluster, int numBasisPolynomials, boolean isScale){
		// beta and nK are kept by reference; update subtracts whatever beta holds at that moment,
		// so beta must already be final.
		this.beta = beta;
		this.numOfCluster = numOfCluster;
		this.numBasisPolynomials = numBasisPolynomials;
		
		varianceConst = new ArrayList<DenseSymMatrix>();
		this.nK = nK;
		
		//initialize the field varianceConst
		this.isScale = isScale;
		for(int i=0; i<this.numOfCluster; i++){
			if(isScale){
				varianceConst.add(new DenseSymMatrix(this.numBasisPolynomials));
			}
			else{
				varianceConst.add(new DenseSymMatrix(this.numBasisPolynomials+1));
			}
		}
		updateFinished = false;
	}
	
	
	/**
	 * update the field varianceConst
	 * @param locationInfo
	 */
	public void update(STCLocationStatistics locationInfo){
		if(!updateFinished){
			double[] zJ = locationInfo.getzJ();
			double[] bJ = locationInfo.getbJ();
			// Sized once and reused; it is overwritten for every cluster.
			if(record == null){ 
				//initialize the record
				if(isScale){
					record = new double[numBasisPolynomials];
				}
				else{
					record = new double[numBasisPolynomials+1];
				}
			}
			for(int k=0; k<numOfCluster; k++){
				//compute the  this part (bloc_j-beta_k^c)(bloc_j-beta_k^c)^t
				for(int i=0; i<record.length; i++){
					if(isScale){
						// bJ[0] is skipped under isScale, matching the beta layout.
						record[i] = bJ[i+1] - beta.get(k)[i];
					}
					else{
						record[i] = bJ[i] - beta.get(k)[i];
					}
				}
				//update the cov
				varianceConst.get(k).updateXX(record, zJ[k]);
			}
		}
	}
	
	
	/**
	 * get varianceConst of the k-th cluster, if anything wrong it return null and also there is not good way to judge right or wrong
	 * @param k k-th cluster
	 * @return
	 */
	public DenseSymMatrix getVarianceConst(int k){
		// The first read scales each sum by 1/nK and freezes it, e.g. sum 6 with nK 3 gives 2;
		// later updates are ignored.
		if(!updateFinished){
			for(int i=0; i<this.varianceConst.size(); i++){
				this.varianceConst.get(i).multiplyByNumber(1/this.nK[i]);
			}
			updateFinished = true;
		}
		
		if(k>=0 && k<varianceConst.size()){
			return this.varianceConst.get(k);
		}else{
			return null;
		}
	}
}
