/*
 * Accumulates the weighted log-likelihood and its gradient for a three-parameter distribution with
 * CDF F(t) = (1 + exp(-(ln t - mu)/sigma))^(-lambda), using records that are failures, left-,
 * right- or interval-censored, or left-truncated. Parameters are held as [mu, omega = ln sigma,
 * tau = ln lambda], so sigma and lambda stay positive, and the gradient entries for omega and tau
 * are the sigma and lambda derivatives scaled by sigma and lambda (chain rule). With
 * accumStatsIndicator 3, each update only adds to objFunSHValues, one sum per step-halving
 * candidate in estParamsArray; setObjFunByMaxSH then adopts the best candidate and switches to 4.
 * With any other indicator, updates add to objFun and gradient at estParams. Partial sums from
 * separate passes are combined with merge and carried between processes by writeObject/readObject.
 */
package com.qualara.ac.paramdistfit.mle;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmath.optimizer.BaseOptAccumStats;
import com.qualara.ac.paramdistfit.mr.PDFUtils;
import com.qualara.math.statistics.MathFun;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Relies on base-class state (estParams, estParamsCur, estParamsChg, gradient, objFun,
 * objFunSHValues, accumWeight, nStepHalvings, initStep, minimizeObjFun), which the update methods
 * read or add to depending on accumStatsIndicator.
 */
public class GzLogLogisticAccumStats extends BaseOptAccumStats implements ACSerializable, 
Mergeable<GzLogLogisticAccumStats>, PDFTruncateUpdatable, PDFStepHalfSaverObjFun {
	
	private static final Logger log  = Logger.getLogger(GzLogLogisticAccumStats.class);
	
	//parallel accum variables
	//
	// objFunSHValues: log-likelihoods from different step halves
	// gradient: gradient array from current step
	//

	//step halving variables
	// estParams -- parameters from current step
	
	private ArrayList<double[]> estParamsArray = null; //estParamsArray is used in stepHalving update
	
	//no need to serialize
	private int nRecords = 0; //number of records
	/**
	 * When true, both update methods route every positive-weight record through
	 * updateTruncateStats instead of the status switch.
	 */
	private boolean hasTruncationVar = false; //truncation 

	public GzLogLogisticAccumStats() {
		
	} 
	
	/**
	 * Three estimated parameters are fixed here; the parameter count and the indicator are checked
	 * before anything is stored, so a bad call throws and leaves no half-built state.
	 */
	public GzLogLogisticAccumStats(double[] estParams, int accumStatsIndicator, boolean hasTruncation) {
		
		super(3, accumStatsIndicator);
		
		log.info("EstParams: " + Arrays.toString(estParams));

		if (estParams.length != 3) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		// Only 0, 3 (step halving) and 4 are accepted; the update methods treat 3 specially and
		// everything else alike.
		if (accumStatsIndicator!=0
			&& accumStatsIndicator!=3
			&& accumStatsIndicator!=4) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		
		super.setEstParams(estParams);
		hasTruncationVar = hasTruncation;
	}
	
	//step halving parameter sets: current parameters plus a halving multiple of the change
	private ArrayList<double[]> generateEstParams(double coef) {
				
		// Builds nStepHalvings candidates, the i-th being estParamsCur + coef * 0.5^i *
		// estParamsChg; for example coef 1 and three halvings give step multipliers 1, 0.5 and
		// 0.25. Outside mode 3 it does nothing and returns null.
		if (accumStatsIndicator != 3) {
			return null;
		}
		// Existing candidate arrays are reused and overwritten, so callers holding the returned
		// list see the new values.
		if (estParamsArray == null || estParamsArray.isEmpty()) {
			estParamsArray = new ArrayList<double[]>();
			for (int i=0; i<nStepHalvings; i++) {
				estParamsArray.add(new double[nEstParams]);
			}
		}
		for (int i=0; i<nStepHalvings; i++) {
			double[] estParamsInSH = estParamsArray.get(i);
			// Each candidate starts as a copy of the current parameters; daxpy then adds coef
			// times the change vector in place.
			MathFun.dCopy(estParamsCur, estParamsInSH);
			//update new parameters
			MathFun.daxpy(estParamsCur.length, coef, estParamsChg, 0, 1, estParamsInSH, 0, 1);
			// Halving after each candidate gives index 0 the largest step; setObjFunByMaxSH relies
			// on index i matching the multiplier here.
			coef *= 0.5;
		}
		return estParamsArray;
	} 

	@Override
	public void reset(int accumStatsIndicator) {
		
		// The base reset runs first so the candidates below are built from its state; in mode 3
		// they are regenerated at the initial step size.
		super.reset(accumStatsIndicator);
		
		if (accumStatsIndicator == 3) {
			generateEstParams(initStep);			
		}
		this.nRecords = 0;
	}
	
	/**
	 * Uses caller-supplied candidates instead of generated ones: nStepHalvings becomes the list
	 * size, so objFunSHValues entries line up with the list. The list is kept by reference, not
	 * copied.
	 */
	public void setParamsArray(ArrayList<double[]> estParamsArray) {
		super.reset(3);
		int nPoints = estParamsArray.size();
		super.setNStepHalvings(nPoints);
		this.estParamsArray = estParamsArray;
		this.nRecords = 0;
	}
	
	/**
	 * Reads begin time from record[0], end time from record[1] and status from record[3]; the
	 * weight argument serves as the frequency. nRecords counts every call, but a weight of zero or
	 * below adds nothing and returns false.
	 */
	@Override
	public boolean update(double[] record, double weight) {
		nRecords++;
		if (weight > 0.0) {
			accumWeight += weight;
			double begTime = record[0];
			double endTime = record[1];
			double freq = weight;
			StatusType status = PDFUtils.doubleToStatus(record[3]);
			
			// In truncation mode record[0] is passed as the event time and record[1] as the
			// truncation time.
			if(hasTruncationVar) {
				updateTruncateStats(begTime, endTime, freq, status);
				return true;
			}
			
			switch (status) {
				case Failure:
					updateForFailure(endTime, freq);
					break;
				case LeftCensored:
					updateForLeft(endTime, freq);
					break;
				case RightCensored:
					updateForRight(begTime, freq); 
					break;
				case IntervalCensored:
					updateForInterval(begTime, endTime, freq);
					break;
				default:
					// Any status outside the four handled kinds is an internal error.
					throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			return true;
		}
		return false;
	}

	//record contains beginTime, endTime, freq, status(optimization version)
	@Override
	public boolean update(double[] record) {
		// Same dispatch as the weighted overload, except the frequency comes from record[2].
		nRecords++;
		double freq = record[2];
		if (freq > 0.0) {
			double begTime = record[0];
			double endTime = record[1];
			StatusType status = PDFUtils.doubleToStatus(record[3]);
			
			accumWeight += freq;
			
			if(hasTruncationVar) {
				updateTruncateStats(begTime, endTime, freq, status);
				return true;
			}
			
			switch (status) {
				case Failure:
					updateForFailure(endTime, freq);
					break;
				case LeftCensored:
					updateForLeft(endTime, freq);
					break;
				case RightCensored:
					updateForRight(begTime, freq); 
					break;
				case IntervalCensored:
					updateForInterval(begTime, endTime, freq);
					break;
				default:
					throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			return true;
		}
		return false;
	}

	/**
	 * Adds freq * ln f(t), where f is the density of t; in mode 3 this is done for each candidate
	 * and no gradient is computed.
	 */
	public void updateForFailure(double endTime, double freq) {

		//parameters
		double mu = 0.0;
		double omega = 0.0; //omega = log(sigma)
		double tau = 0.0; //tau = log(lambda)
		//real parameters associated with parameters
		double sigma = 0.0; //sigma = exp(omega)
		double lambda = 0.0; //lambda = exp(tau)

		double density = 0.0;
		double logDensity = 0.0;
		double deriv = 0.0;
		// A failure at a time of zero or below adds nothing.
		if (endTime <= 0.0)
			return;
		//step halving
		if (accumStatsIndicator == 3) {
			for (int i=0; i<nStepHalvings; i++) {
				mu = estParamsArray.get(i)[0]; 
				omega = estParamsArray.get(i)[1]; 
				tau = estParamsArray.get(i)[2]; 

				//get real parameters
				sigma = Math.exp(omega);
				lambda = Math.exp(tau);
				density = computeDensity(mu, sigma, lambda, endTime);
				// Minus ln t makes it the log density of t, which the fit it tests is compared in.
				logDensity = Math.log(density) - Math.log(endTime);
				// Each candidate's sum is kept separately so the step sizes can be compared after
				// all records are seen.
				objFunSHValues[i] += freq * logDensity;
			}
			return;
		}

		//gradient and objFun
		//get real parameters
		mu = estParams[0]; 
		omega = estParams[1]; 
		tau = estParams[2]; 
		sigma = Math.exp(omega);
		lambda = Math.exp(tau);

		//objFun -- log-likelihood
		density = computeDensity(mu, sigma, lambda, endTime);
		logDensity = Math.log(density) - Math.log(endTime);
		objFun += freq * logDensity;
		
		//gradient
		deriv = computegMu(mu, sigma, lambda, endTime);
		// d ln g/dmu is g_mu/g; the -ln t term has no parameter in it and drops out of the
		// gradient.
		gradient[0] += freq * deriv / density;
		deriv = computegSigma(mu, sigma, lambda, endTime);
		// Multiplying by sigma turns the sigma derivative into the derivative with respect to
		// omega = ln sigma; the same holds for lambda below.
		gradient[1] += freq * deriv / density * sigma;
		deriv = computegLambda(mu, sigma, lambda, endTime);
		gradient[2] += freq * deriv / density * lambda;
	}

	/**
	 * A left-censored record contributes freq * ln F(endTime), with gradient G'/F for each
	 * parameter.
	 */
	public void updateForLeft(double endTime, double freq) {

		//parameters
		double mu = 0.0;
		double omega = 0.0; //omega = log(sigma)
		double tau = 0.0; //tau = log(lambda)
		//real parameters associated with parameters
		double sigma = 0.0; //sigma = exp(omega)
		double lambda = 0.0; //lambda = exp(tau)

		double deriv = 0.0;
		double funF = 0.0;
		//step halving
		if (accumStatsIndicator == 3) {
			for (int i=0; i<nStepHalvings; i++) {
				mu = estParamsArray.get(i)[0]; 
				omega = estParamsArray.get(i)[1]; 
				tau = estParamsArray.get(i)[2]; 

				//get real parameters
				sigma = Math.exp(omega);
				lambda = Math.exp(tau);

				funF = computeF(mu, sigma, lambda, endTime);
				// F of zero (t at or below 0) would give ln 0, so such a record is skipped for
				// that candidate.
				if (funF > 0.0) {
					objFunSHValues[i] += freq * Math.log(funF);
				}
			}
			return;
		}

		//gradient and objFun
		//get real parameters
		mu = estParams[0]; 
		omega = estParams[1]; 
		tau = estParams[2]; 

		sigma = Math.exp(omega);
		lambda = Math.exp(tau);

		funF = computeF(mu, sigma, lambda, endTime);

		if (funF > 0.0) {
			objFun += freq * Math.log(funF);

			//update gradient
			deriv = computeGMu(mu, sigma, lambda, endTime);
			deriv /= funF;
			gradient[0] +=  freq * deriv;
			deriv = computeGSigma(mu, sigma, lambda, endTime);
			deriv /= funF;	
			gradient[1] += freq * deriv * sigma;
			deriv = computeGLambda(mu, sigma, lambda, endTime);
			deriv /= funF;	
			gradient[2] += freq * deriv * lambda;
		}
	}

	/**
	 * A right-censored record contributes freq * ln(1 - F(begTime)); the derivative of the
	 * survival function is -G', hence the negations.
	 */
	public void updateForRight(double begTime, double freq) {

		//parameters
		double mu = 0.0;
		double omega = 0.0; //omega = log(sigma)
		double tau = 0.0; //tau = log(lambda)
		//real parameters associated with parameters
		double sigma = 0.0; //sigma = exp(omega)
		double lambda = 0.0; //lambda = exp(tau)

		double deriv = 0.0;
		double funF = 0.0;
		//step halving
		if (accumStatsIndicator == 3) {
			for (int i=0; i<nStepHalvings; i++) {
				mu = estParamsArray.get(i)[0]; 
				omega = estParamsArray.get(i)[1]; 
				tau = estParamsArray.get(i)[2]; 

				//get real parameters
				sigma = Math.exp(omega);
				lambda = Math.exp(tau);

				// Values of F reaching 1 leave a non-positive survival, and the record is skipped
				// for that candidate.
				funF = 1.0 - computeF(mu, sigma, lambda, begTime);
				if (funF > 0.0) {
					objFunSHValues[i] += freq * Math.log(funF);
				}
			}
			return;
		}

		//gradient and objFun
		//get real parameters
		mu = estParams[0]; 
		omega = estParams[1]; 
		tau = estParams[2]; 

		sigma = Math.exp(omega);
		lambda = Math.exp(tau);


		funF = 1.0 - computeF(mu, sigma, lambda, begTime);

		if (funF > 0.0) {
			objFun += freq * Math.log(funF);

			//second term, updating gradient
			deriv = - computeGMu(mu, sigma, lambda, begTime);
			deriv /= funF;
			gradient[0] += freq * deriv;
			deriv = - computeGSigma(mu, sigma, lambda, begTime);
			deriv /= funF;	
			gradient[1] += freq * deriv * sigma;
			deriv = - computeGLambda(mu, sigma, lambda, begTime);
			deriv /= funF;	
			gradient[2] += freq * deriv * lambda;
		}
	}

	/**
	 * An interval record contributes freq * ln(F(end) - F(beg)), and each gradient term is the
	 * difference of G' at the two ends divided by that probability.
	 */
	public void updateForInterval(double begTime, double endTime, double freq) {
		//parameters
		double mu = 0.0;
		double omega = 0.0; //omega = log(sigma)
		double tau = 0.0; //tau = log(lambda)
		//real parameters associated with parameters
		double sigma = 0.0; //sigma = exp(omega)
		double lambda = 0.0; //lambda = exp(tau)

		double deriv = 0.0;
		double funF = 0.0;
		//step halving
		if (accumStatsIndicator == 3) {
			for (int i=0; i<nStepHalvings; i++) {
				mu = estParamsArray.get(i)[0]; 
				omega = estParamsArray.get(i)[1]; 
				tau = estParamsArray.get(i)[2]; 

				//get real parameters
				sigma = Math.exp(omega);
				lambda = Math.exp(tau);

				// An empty or reversed interval gives a non-positive difference and is skipped.
				funF = computeF(mu, sigma, lambda, endTime) - computeF(mu, sigma, lambda, begTime);
				if (funF > 0.0) {
					objFunSHValues[i] += freq * Math.log(funF);
				}
			}
			return;
		}

		//gradient and objFun
		//get real parameters
		mu = estParams[0]; 
		omega = estParams[1]; 
		tau = estParams[2]; 

		sigma = Math.exp(omega);
		lambda = Math.exp(tau);

		funF = computeF(mu, sigma, lambda, endTime) - computeF(mu, sigma, lambda, begTime);

		if (funF > 0.0) {
			objFun += freq * Math.log(funF);

			//second term, updating gradient	    	
			deriv = computeGMu(mu, sigma, lambda, endTime) - computeGMu(mu, sigma, lambda, begTime); 
			deriv /= funF;
			gradient[0] += freq * deriv;

			deriv = computeGSigma(mu, sigma, lambda, endTime) - computeGSigma(mu, sigma, lambda, begTime);
			deriv /= funF;	
			gradient[1] += freq * deriv * sigma;

			deriv = computeGLambda(mu, sigma, lambda, endTime) - computeGLambda(mu, sigma, lambda, begTime); 
			deriv /= funF;	
			gradient[2] += freq * deriv * lambda;
		}
	}

	/**
	 * Event and truncation times are handled for failures and right-censored records only; any
	 * other status is ignored without error.
	 */
	public void updateTruncateStats(double time, double truncT, double freq, StatusType status) {

		switch (status) {
		case Failure:
			updateForFailure(time, freq);
			// A truncation time of 0 or below means no truncation term is added.
			if (truncT > 0.0) { // assume truncation time could be 0
				updateForTruncateField(truncT, freq);
			}
			break;
		case RightCensored:
			updateForRight(time, freq); 
			if (truncT > 0.0) { // assume truncation time could be 0
				updateForTruncateField(truncT, freq);
			}
			break;
		default:
			break;
		}

		//no need to exit error
	}

	//similar to update for right censored data
	@Override
	public void updateForTruncateField(double time, double freq) {

		//parameters
		double mu = 0.0;
		double omega = 0.0; //omega = log(sigma)
		double tau = 0.0; //tau = log(lambda)
		//real parameters associated with parameters
		double sigma = 0.0; //sigma = exp(omega)
		double lambda = 0.0; //lambda = exp(tau)

		double deriv = 0.0;
		double funF = 0.0;
		//step halving
		if (accumStatsIndicator == 3) {
			for (int i=0; i<nStepHalvings; i++) {
				mu = estParamsArray.get(i)[0]; 
				omega = estParamsArray.get(i)[1]; 
				tau = estParamsArray.get(i)[2]; 

				//get real parameters
				sigma = Math.exp(omega);
				lambda = Math.exp(tau);

				funF = 1.0 - computeF(mu, sigma, lambda, time);
				if (funF > 0.0) {
					// Subtracting ln(1 - F(truncT)) conditions the record on having survived past
					// the truncation time; it is the right-censored term with the opposite sign.
					objFunSHValues[i] -= freq * Math.log(funF);
				}
			}
			return;
		}

		//gradient and objFun
		//get real parameters
		mu = estParams[0]; 
		omega = estParams[1]; 
		tau = estParams[2]; 

		sigma = Math.exp(omega);
		lambda = Math.exp(tau);

		funF = 1.0 - computeF(mu, sigma, lambda, time);

		if (funF > 0.0) {
			// Both objFun and gradient are reduced here, mirroring the additions in
			// updateForRight.
			objFun -= freq * Math.log(funF);

			//second term, updating gradient
			deriv = - computeGMu(mu, sigma, lambda, time);
			deriv /= funF; 
			gradient[0] -= freq * deriv;

			deriv = - computeGSigma(mu, sigma, lambda, time);
			deriv /= funF;	
			gradient[1] -= freq * deriv * sigma;

			deriv = - computeGLambda(mu, sigma, lambda, time);
			deriv /= funF;	
			gradient[2] -= freq * deriv * lambda;
		}
	}
	
	/**
	 * Writes indicator, objFun, parameter count, gradient, step-halving sums, estParams, then a
	 * presence flag, the candidate count and each candidate; accumWeight, nRecords,
	 * hasTruncationVar and nStepHalvings are not written.
	 */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(accumStatsIndicator);
		dataOutput.writeDouble(objFun);
		dataOutput.writeInt(nEstParams);

		ACSerializationUtils.writeDoubleArray(gradient, dataOutput);
		ACSerializationUtils.writeDoubleArray(objFunSHValues, dataOutput);
		ACSerializationUtils.writeDoubleArray(estParams, dataOutput);
		
		boolean exist = (this.estParamsArray != null);
		dataOutput.writeBoolean(exist);
		if (exist) {
			dataOutput.writeInt(this.estParamsArray.size());

			for (int i = 0; i < this.estParamsArray.size(); i++) {
				ACSerializationUtils.writeDoubleArray(this.estParamsArray.get(i), dataOutput); 

			}		
		}		
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Reads fields back in exactly the order writeObject wrote them; changing one side
		// requires changing the other.
		accumStatsIndicator = dataInput.readInt();
		objFun = dataInput.readDouble();
		nEstParams = dataInput.readInt();


		gradient = ACSerializationUtils.readDoubleArray(dataInput);
		objFunSHValues = ACSerializationUtils.readDoubleArray(dataInput);
		estParams = ACSerializationUtils.readDoubleArray(dataInput);
		
		boolean exist = dataInput.readBoolean();
		// When the flag is false, estParamsArray keeps whatever this object already held.
		if (exist) {
			int size = dataInput.readInt();

			this.estParamsArray = new ArrayList<double[]>();
			for (int i = 0; i < size; i++) {
				double[] param = ACSerializationUtils.readDoubleArray(dataInput);		
				this.estParamsArray.add(param);
			}
		}
		return this;
	}
	
	@Override
	public void merge(GzLogLogisticAccumStats other) {
		// Only the sums are combined: weight, log-likelihood, step-halving values and gradient;
		// nRecords, candidates and parameters of the other object are not touched.
		accumWeight += other.accumWeight;
		objFun += other.objFun;

		objFunSHValues = DPUtils.sum(this.objFunSHValues, other.objFunSHValues);
		gradient = DPUtils.sum(this.gradient, other.gradient);
	}

	@Override
	public int getNMerged() {
	  return 0; // constant.
	}
	
	/*
	 * derivative of g to mu with given parameters
	 */
	public double computegMu(double mu, double sigma, double lambda, double t) {
		// Derivative of the log-time density g = (lambda/sigma) e (1+e)^-(lambda+1), where e =
		// exp(-(ln t - mu)/sigma), with respect to mu: (lambda/sigma^2) e (1 - lambda e) /
		// (1+e)^(lambda+2).
		if ((sigma <= 0.0)||(lambda <= 0.0)) {
		  throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		}
		
		if (t <= 0.0)
			return 0.0;
		
		double exp1 = Math.exp(-(Math.log(t)-mu)/sigma);
		// (1+e)^(lambda+2) is formed as exp of a logarithm so a real power can be taken.
		double denom = Math.exp(Math.log(1.0+exp1) * (lambda + 2.0));
		double coef1 = -lambda/sigma/sigma;
		double coef2 = lambda*exp1 - 1.0;
		double result = coef1*exp1/denom*coef2;

		
		return result;
	}
	
	/*
	 * derivative of G to mu with given parameters
	 */
	public double computeGMu(double mu, double sigma, double lambda, double t) {
		// dF/dmu = -(lambda/sigma) e / (1+e)^(lambda+1); at t = e^mu with sigma = lambda = 1 this
		// is -1 * 1/2^2 = -0.25.
		if ((sigma <= 0.0) || (lambda <= 0.0)) {
		  throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		}
		if (t <= 0.0)
			return 0.0;
		
		double exp1 = Math.exp(-(Math.log(t)-mu)/sigma);
		double denom = Math.exp(Math.log(1.0+exp1) * (lambda + 1.0));
		double coef = -lambda / sigma;
		double result = coef * exp1 / denom;
				
		return result;
	}
	
    /*
     * derivative of g to sigma with given parameters
     */
    public double computegSigma(double mu, double sigma, double lambda, double t) {
    	// Derivative of g with respect to sigma: -lambda e (sigma(1+e) - (ln t - mu)(1 - lambda
    	// e)) / (sigma^3 (1+e)^(lambda+2)).
    	if ((sigma <= 0.0)||(lambda <= 0.0)) {
    	  throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
    	}
    	
    	if (t <= 0.0)
			return 0.0;
		
    	double exp1 = Math.exp(-(Math.log(t) - mu) / sigma);
		double denom = Math.exp(Math.log(1.0+exp1) * (lambda + 2.0));
		double coef1 = -lambda / sigma / sigma / sigma;
		// coef2 gathers sigma(1+e) - (ln t - mu) + lambda e (ln t - mu) term by term.
		double coef2 = sigma - Math.log(t) + mu;
		coef2 += sigma * exp1;
		coef2 += Math.log(t) * lambda*exp1;
		coef2 -= lambda * mu * exp1;
		double result = coef1 * exp1 / denom * coef2;
    	
	    return result;
    }
    
    /*
     * derivative of G to sigma with given parameters
     */
	public double computeGSigma(double mu, double sigma, double lambda, double t) {
		if ((sigma <= 0.0)||(lambda <= 0.0)) {
		  throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		}
		if (t <= 0.0)
			return 0.0;
		
		// pwr equals ln e, and de/dsigma = -e pwr/sigma, giving dF/dsigma = lambda pwr e / (sigma
		// (1+e)^(lambda+1)).
		double pwr = -(Math.log(t) - mu) / sigma;
		double coef = lambda * pwr / sigma;
		double exp1 = Math.exp(pwr);

		double denom = Math.exp(Math.log(1.0+exp1) * (lambda + 1.0));
		double result = coef * exp1 / denom;
	    
	    return result;
	}
	
	/*
     * derivative of g to lambda with given parameters
     */
	public double computegLambda(double mu, double sigma, double lambda, double t) {
    	if ((sigma <= 0.0) || (lambda <= 0.0)) {
    	  throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
    	}
    	if (t <= 0.0)
			return 0.0;
    	
    	// dg/dlambda = (e/sigma)(1 - lambda ln(1+e)) / (1+e)^(lambda+1); both signs are flipped in
    	// coef and numer.
    	double exp1 = Math.exp(-(Math.log(t) - mu) / sigma);
    	double log1 = Math.log(1.0+exp1);
    	double denom = Math.exp(log1 * (lambda + 1.0));
    	double coef = -exp1/sigma;
    	double numer = lambda * log1 - 1.0;
    	double result = coef * numer / denom;

    	return result;
    }
    
	/*
	 * derivative of G to lambda with given parameters
	 */
	public double computeGLambda(double mu, double sigma, double lambda, double t) {
		if ((sigma <= 0.0) || (lambda <= 0.0)) {
		  throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		}
		if (t <= 0.0) return 0.0;
		
		// dF/dlambda = -ln(1+e) * (1+e)^-lambda, since F is (1+e) raised to -lambda.
		double exp1 = Math.exp(-(Math.log(t) - mu) / sigma);
	    double log1 = Math.log(1.0+exp1);
	    double denom = Math.exp(log1 * lambda);
	    double result = - log1 / denom;
	    
	    return result;
	}
		

	
	@Override
	public boolean setEstParams(double[] estParams) {
		return super.setEstParams(estParams);
	}
	
	//parameters
	@Override
	public double[] getEstParams() {
		return estParams;
	}

	public ArrayList<double[]> getEstParamsArray() {
		return estParamsArray;
	}
	
	//objFun
	public double getLoglikelihood() {
		return objFun;
	}
		
	public double getNRecords() {
		return nRecords;
	}

	//accum weight
	@Override
	public double getAccumWeight() {
		return accumWeight;
	}

	@Override
	public double[] getGradient() {
		return this.gradient;
	}

	@Override
	public double[] getObjFunStepHalf() {
		return objFunSHValues;
	}

	@Override
	public void setObjFunByMaxSH() {
		
		// Chooses the candidate with the highest sum, or the lowest when minimizing (by comparing
		// negated values). The comparison is strict, so ties keep the earlier, larger step; for
		// sums -10, -8, -9 under maximization index 1 wins.
		double maxLL = minimizeObjFun ? - objFunSHValues[0] : objFunSHValues[0];
		int maxIndex = 0;

		for (int i=1; i<nStepHalvings; i++) { 
			double compareVal = minimizeObjFun ? - objFunSHValues[i] : objFunSHValues[i];
			if ( compareVal > maxLL) {
				maxIndex = i;
				maxLL = compareVal;
			}	   
		}
		System.out.print("\nIndex of max objFunSHValues is " + maxIndex);

		// The stored objFun keeps its original sign even when minimizing.
		objFun = objFunSHValues[maxIndex];

		// The chosen candidate becomes estParams and mode 4 is set, so later updates accumulate
		// objFun and gradient at that point.
		System.arraycopy(estParamsArray.get(maxIndex), 0, estParams, 0, nEstParams);
		accumStatsIndicator = 4;
	}

	@Override
	public void changeSign() {
		super.changeSign();
	}
	

	/*
	 * calculate F value
	 */
	public double computeF(double mu, double sigma, double lambda, double t) {
		// F(t) = (1+e)^-lambda, which rises from 0 toward 1 as t grows; at t = e^mu, e = 1 and F =
		// 2^-lambda, so 0.5 for lambda = 1. Non-positive t gives 0.
		if ((sigma <= 0.0) || (lambda <= 0.0)) {
			log.error("sigma: " + sigma + ", lambda: " + lambda);
			throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		}

		//computing
		if (t <= 0.0)
			return 0.0;
		
		double exp1 = Math.exp(-(Math.log(t)-mu)/sigma);
		double result = Math.exp(Math.log(1.0+exp1)*(-lambda));

		return result;

	}

	/**
	 * Returns 0 for t <= 0, so updateForFailure skips a failure at such a time.
	 */
	public double computeDensity(double mu, double sigma, double lambda, double t) {
		if ((sigma <= 0.0) || (lambda <= 0.0)) {
			throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		}

		//computing
		if (t <= 0.0)
			return 0.0;
		
		// This is the density of ln t, dF/d(ln t); callers subtract ln t to get the density of t.
		double ratio = lambda / sigma;
		double exp1 = Math.exp(-(Math.log(t) - mu) / sigma);
		double denom = Math.exp(Math.log(1.0+exp1) * (lambda + 1.0));
		double result = ratio * exp1 / denom;

		return result;

	}

	//compute log of density
	public double computeLogDensity(double mu, double sigma, double lambda, double t) {
		// Log of the computeDensity value, built without forming the density: ln lambda - ln sigma
		// + y - (lambda+1) ln(1 + e^y), with y = -(ln t - mu)/sigma.
		if ((sigma <= 0.0) || (lambda <= 0.0)) {
			throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		}
		//computing
		if (t <= 0.0)
			return Double.NEGATIVE_INFINITY;
		
		if (t == 0)
            return Double.NEGATIVE_INFINITY;
        
        //step1: compute exp part
        double y = -(Math.log(t)-mu)/sigma;
        //step2: log of exp part
        double log1 = Math.log(lambda) - Math.log(sigma) + y;
        //step3: numerically stable log(exp(y)+1)
        double log2 = 0.0;
        // For y of 0 or more, ln(1+e^y) is rewritten as y + ln(1+e^-y) so the exponential cannot
        // overflow; for negative y, log1p keeps precision when e^y is tiny.
        if (y >= 0){
            log2 = y + Math.log1p(Math.exp(-y));
        } else {
            log2 = Math.log1p(Math.exp(y));
        }
        //step4: compute log of density
        double result = log1 - (lambda + 1.0) * log2;
        
		return result;

	}

}
