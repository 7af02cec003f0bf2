package com.qualara.ac.tsc.model.croston;

public class MCModelSBJ extends MCModel {
	public MCModelSBJ(MCSettings settings) {
		super(settings);
	}
	
	@Override
	protected double Predict(double[] parmVector,
			double[] demanSizePredict,
			double[] timeIntervalPredict, int index) {
		// When alpha and beta are tied, the first parameter serves as beta. The factor shrinks the
		// ratio; beta 0.2 gives 1 - 0.2/1.8.
		double beta = isAlphaEqualBeta() ? parmVector[0] : parmVector[1];
        return (1 - beta / (2 - beta))
        		* (demanSizePredict[index] / timeIntervalPredict[index]);
	}
	
	//------------------------------------------------------------------------
	@Override
	public MCSettings.CrostonType GetCrostonType() 
	{ 
		return MCSettings.CrostonType.sbj; 
	}
}
