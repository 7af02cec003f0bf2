/*
 * Scores a record with a discriminant model. Predictor values, with missing ones replaced by their
 * stored mean, are projected through the function coefficients and constants. Each category then
 * gets a score from its log prior, the log of its inverse covariance determinant and a quadratic
 * distance to its function centroid. Those scores become normalized probabilities, and the most
 * probable category is the prediction. Call setVarList and setFunctionNames before setup, since
 * setup sizes everything from those counts. Then set the coefficients, constants, centroids,
 * inverse covariances and priors, and call finishSetup before score because it builds the record
 * encoder.
 */
package com.qualara.ac.acpmml.model.discriminantmodel;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

public class DiscriminantModel extends BaseModel{
	private List<String> fNNames = null;
	private int fNPredictors;
	private int fNCats;
	private int fNDiscFuncs;
	private double[] fAbsDetDinv = null;
	private double[] fProb = null;
	private ModelImp fImp = null;
	private EncodedRecord encodedRecord;
	
	public DiscriminantModel(ScoreSettings settings, Header header){
		super();
		this.settings = settings;
		this.header = header;
		fImp = new ModelImp() ;
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) {
		inputRecord = super.score(inputRecord, isEncoded);
		double[] record = encodedRecord.encode(inputRecord, isEncoded);
		
		int ncurcat, jmax = 0;
		double maxg  =  -Double.MAX_VALUE;
		double maxP = -Double.MAX_VALUE;
	    int ic;
	    
	    DMatrix X = new DMatrix(1,fNPredictors);
	    List<Variable> predictors = getPredictors();
	    int j =0, k = 0;
		while (j < predictors.size()){
			Variable predvar = predictors.get(j);
			double val = record[predvar.getValueIndex()];
			// A missing predictor takes the mean from its statistics, which are cast to
			// ContinuousStats, so each predictor must carry continuous statistics.
			if (MissingValue.isMissing(val)){
				val = ((ContinuousStats)predvar.getStats()).getMean();
			}
			
			X.setElement(0, k, val);
			++j;
			++k;
		}
		
	    DMatrix f = new  DMatrix(1, fNDiscFuncs);
	    DMatrix f1 = new  DMatrix(1, fNDiscFuncs);
	    DMatrix f2 = new  DMatrix(1, fNDiscFuncs);
	    DMatrix s  = new  DMatrix(1, 1);
	    double g[] = new double[fNCats];
	    double gg[] = new double[fNCats];
	    double P[] = new double[fNCats];
	    double	denom;

	    // f becomes the 1 by fNDiscFuncs row of function values; the coefficient matrix must be
	    // fNPredictors by fNDiscFuncs because mul takes its inner dimension from the column count
	    // of X.
	    f.mul(X, fImp.fCoeffOne);
		f.add(fImp.fConstants);

		for ( ncurcat  =  0; ncurcat<fNCats; ncurcat++ ){
			f1.sub( f, fImp.fbar.get(ncurcat));                 
			f2.set ( f1 );                                           
			f1.mul (fImp.fDinv.get(ncurcat));                   
			// s is the 1 by 1 product (f - centroid) * Dinv * (f - centroid) transposed; f2 holds
			// the unmultiplied difference because f1.mul overwrites f1.
			s.mulTransposeRight( f1, f2 );   
			double chisqj = s.getElement(0,0);
			// Log prior plus half the log of |det Dinv| minus half the distance; for example,
			// prior 0.5, |det| 4 and distance 2 give ln 0.5 + ln 2 - 1 = -1. A zero prior gives
			// negative infinity.
			g[ncurcat] = Math.log(fProb[ncurcat]) - (-Math.log(fAbsDetDinv[ncurcat])+chisqj)/2.0;

			if ( g[ncurcat] > maxg ){
				maxg  =  g[ncurcat];
			}
		}
		denom  =  0.0;
		for ( ncurcat  =  0; ncurcat<fNCats; ncurcat++ ){
			// Subtracting the best score keeps the largest term at exp(0) = 1 so the sum cannot
			// overflow; scores -1 and -3 become 0 and -2, with exps 1 and 0.135 and a denominator
			// of 1.135.
			g[ncurcat] -=  maxg;
			gg[ncurcat] = Math.exp(g[ncurcat]);
			denom  +=  gg[ncurcat];
		}
		for  ( ncurcat  =  0; ncurcat<fNCats; ncurcat++ ){
			// A category more than 46 below the best gets exactly zero; the example above yields
			// about 0.881 and 0.119. The strict comparison keeps the first category on ties.
			P[ncurcat] = g[ncurcat] > -46 ? gg[ncurcat]/denom : 0;
			if ( P[ncurcat] > maxP ){
	   			maxP  =  P[ncurcat];
	   			jmax = ncurcat;
			}                                       
		}
		
		if(settings.isOutputPrediction() || settings.isOutputAll()){	          
	    	//compute MostLike Category
			outputRecord.setPrediction(categories[jmax]);
		}
		
		if(settings.isOutputProbability() || settings.isOutputAll()){
			//assign Probabilities
			for (ic = 0; ic < categories.length; ic++) {
				outputRecord.setProbability(categories[ic], P[ic]);
			}
		}
		
		return outputRecord;
	}

	@Override
	public List<Variable> getPredictors() {
		return varList.getVarsOfRole(VariableRole.Input);
	}

	public void setVarList(VarList varList) {
		this.varList = varList;
	}
	
	@Override
	public boolean finishSetup() {
		if(super.finishSetup()){
			missingOutlierHandler.setHandleMissing(true).setHandleOutlier(true).setHandleFactorMissing(true);
			encodedRecord = new EncodedRecord(this.getPossiblePredictors(), missingOutlierHandler);
			return true;
		}
		return false;
	}

	@Override
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		List<ScoreResultDescriptor> scoreResultDescriptors = new ArrayList<ScoreResultDescriptor>();
		Encoder targetEncoder = target.getEncoder();
		VariableStorage targetStorage = target.getStorage();
		if(settings.isOutputPrediction() || settings.isOutputAll()){
			scoreResultDescriptors.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(), targetStorage));
		}
		
		if(settings.isOutputProbability() || settings.isOutputAll()){
			String targetName = target.getName();
			int count = targetEncoder.getNumOfCategories();
			for(int i = 0; i<count; i++){
				scoreResultDescriptors.add(new ScoreResultDescriptor(ScoreResultType.Probability, targetName, targetStorage, targetEncoder.decode(i)));
			}
		}
		return scoreResultDescriptors;
	}

	@Override
	public ModelType getType() {
		return ModelType.DiscriminantModel;
	}

	@Override
	public String getSubType() {
		return "DA";
	}

	public void setFunctionNames(List<String> fnnames){
		fNNames = fnnames;
	}
	
	public List<String> getFunctionNames(){
		return fNNames;
	}

	public void setFunctionCoefficients(DMatrix B){
		fImp.setFunctionCoefficients(B);
	}

	/**
	 * Counts come from the function names, the category list and the current input variables; each
	 * determinant starts at 1, whose log is 0, and each prior at 0 until set.
	 */
	public void setup ( List<DataVal> catnames )	{
		fNDiscFuncs = fNNames.size();
		fNCats = catnames.size();
		fNPredictors = this.getPredictors().size();
		fImp.setup  (fNPredictors, fNDiscFuncs, fNCats);
		fAbsDetDinv = new double[fNCats];
		fProb = new double[fNCats];
		for (int j=0; j<fNCats; ++j){
			fAbsDetDinv[j] = 1;
			fProb[j] = 0;
		}
	}

	public void setFunctionConstants( DMatrix a) {
		fImp.setFunctionConstants(a);
	}

	public boolean setFgcs( DMatrix fgcmat) {
		fImp.setFGCs( fgcmat, fNCats, fNDiscFuncs ); 
		return true;
	}

	/**
	 * icovs needs at least fNCats entries; taking the absolute determinant keeps the logarithm in
	 * score defined when a determinant is negative.
	 */
	public boolean setInvCovs (DMatrix[] icovs){               
		for (int j=0; j<fNCats; ++j){
			fImp.setInvCov (icovs[j], j);
			fAbsDetDinv[j] = Math.abs(icovs[j].det());
		}
		return true;
	}

	/**
	 * An array whose length differs from the category count is rejected and the previous priors
	 * stay; an accepted array is kept by reference, so later changes to it affect scoring.
	 */
	public boolean setPriorProbs ( double[] ps) {
	    if  (ps.length != fNCats)
	    	return false;
	    else{
	    	fProb = ps;
	    	return true;
	    }
	}
	
	private class ModelImp{
		private DMatrix fCoeffOne;
		private DMatrix fConstants;
		private List<DMatrix> fbar = new ArrayList<DMatrix>();
		private List<DMatrix> fDinv = new ArrayList<DMatrix>();

		/**
		 * Each category slot starts out referring to one shared zero vector and one shared
		 * identity matrix; setFGCs and setInvCov replace slots rather than edit those shared
		 * objects.
		 */
		public void setup (int nin, int nfun, int cats ){
			DMatrix zerovec,idm;
			zerovec  = new  DMatrix (1, nfun);
			idm = new DMatrix(nfun,nfun);
			idm.setIdentity();	
			for (int j=0; j<cats; ++j){
				fbar.add(zerovec);                        
				fDinv.add(idm);
			}
		}

		public void setFunctionCoefficients(DMatrix B) 
		{
			fCoeffOne = B;
		}

		public void setFunctionConstants( DMatrix a)
		{
			fConstants = a;
		}

		/**
		 * Row j of fgcmat holds the centroid of category j over the nfuncs functions and is copied
		 * into a fresh 1 by nfuncs matrix.
		 */
		public void setFGCs( DMatrix fgcmat, int ncats, int nfuncs){
			for (int j  =  0; j<ncats; j++){
				fbar.set(j, new DMatrix(1, nfuncs));
				for (int i=0; i<nfuncs; ++i){
					fbar.get(j).setElement(0, i, fgcmat.getElement(j, i));
				}
			}                                   
		}

		public void setInvCov( DMatrix icov, int index){
			fDinv.set(index, icov);
		}
	}
}
