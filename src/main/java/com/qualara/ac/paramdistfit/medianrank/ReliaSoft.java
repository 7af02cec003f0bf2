package com.qualara.ac.paramdistfit.medianrank;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.LTDataStore;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.acmath.util.ContFunction;
import com.qualara.ac.acmath.util.NumIntegration;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.enums.MedianRankEstimation;
import com.qualara.ac.paramdistfit.enums.MethodToObtainMedianRank;
import com.qualara.ac.paramdistfit.mr.PDFUtils;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.math.MissingValue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * Implements the ReliaSoft iterative algorithm of median rank regression
 * parameter estimation for censored data grouped in a histogram.
 */
public class ReliaSoft {

    /**
     * Settings.
     */
    private PDFSettings settings;
    
    /**
     * Number of input records in data set (all records, dropping records with 
     * zero frequency is not done).
     */
    private int nRecs = 0;
    
    /**
     * Number of failure or interval-censored records (class F or I) in data set
     * for initial data grouping.
     */
    private int nRecsFI = 0;
    
    /**
     * Number of distinct mid-points of failure or interval-censored records.
     */
    private int nRecsC = 0;
    
    /**
     * Number of records with right censoring in data set.
     */
    private int nRecsD = 0;

    /**
     * Number of records with left censoring in data set.
     */
    private int nRecsE = 0;
    
    /**
     * Summed frequency per time for Phase I: failure begin times and plain mid-points of
     * interval-censored records. Rebuilt on each traverseRecordsInit.
     */
    private Map<Double,Double> mpFreqInit = null;    
    
    /**
     * Median rank regression.
     */
    private StandardMedianRankRegression mrr = null; 
    
    /**
     * MR mid-point values for group FI at the initial estimation
     */
    private double[] midPntFIInit = null;
    
    /**
     * MR frequency values for group FI at the initial estimation
     */
    private double[] freqFIInit = null;
    
    /**
     * Summed frequency per time for subset C: failure begin times and conditional mean times of
     * interval-censored records under paramCur.
     */
    private Map<Double,Double> mpFreqC = null;
    
    /**
     * Summed frequency per begin time of right-censored records.
     */
    private Map<Double,Double> mpFreqD = null;

    /**
     * Summed frequency per end time of left-censored records.
     */
    private Map<Double,Double> mpFreqE = null;

    /**
     * MR mid-point values for group C
     */
    private double[] midPntC = null;
    
    /**
     * MR mid-point values for group D
     */
    private double[] midPntD = null;

    /**
     * MR mid-point values for group E
     */
    private double[] midPntE = null;

    /**
     * MR frequency values for group C
     */
    private double[] freqC = null;
    
    /**
     * MR frequency values for group D
     */
    private double[] freqD = null;

    /**
     * MR frequency values for group E
     */
    private double[] freqE = null;
    
    /**
     * array of incrementation terms for mean rank order numbers
     */
    private double[] incrTerm = null;
    
    /**
     * array of mean rank order numbers
     */
    private double[] mons = null;
    
    private double[] paramInit = null;
    
    /**
     * Assumed distribution type. This is a descriptor of the underlying true
     * distribution of the data set.
     */
    private DistributionType distType = DistributionType.WEIBULL;
    
    /**
     * The method used to obtain the median ranks, e.g. Bernard's method or
     * the beta distribution.
     */
    private MethodToObtainMedianRank mrEstMethod = 
        MethodToObtainMedianRank.BETAFDISTRIBUTION;
    
    /**
     * Estimated distribution parameters
     */
    private double[] paramCur = null;
    
    /**
     * Estimated distribution parameters (previous iteration)
     */
    private double[] paramPrev = null;
    
    /**
     * The reference to the density*time function of the assumed distribution that is used
     * in the algorithm.
     */
    private ProbFunction probFunDTimesT = null;
    
    /**
     * The reference to the function F of the assumed distribution that is used
     * in the algorithm. It is computed at integration limits in numerical 
     * integration, and recomputed as median rank order numbers are updated on 
     * each iteration of estimation process.
     */
    private ProbFunction probFunCumProb = null;
    
    /**
     * Numerical integration tolerance.
     */
    private double epsNumIntegr = 1.e-8;
                                                
    /**
     * Maximal number of doublings of subintervals for the numerical integration.
     */
	private int maxDoublingsNumIntegr = 5;
	
    /**
     * Initial number of subintervals for the numerical integration.	
     */
	private int nSubsInitNumIntegr = 10;
	
	/**
	 * Numerical integration class.
	 */
	NumIntegration numIntegr = null;

	/**
	 * Function to be integrated.
	 */
	ContFunction funNumIntegr = null;
	
	/**
	 * Maximal number of iterations to use in the parameter estimation process. 
	 **/
	private int maxIterations = 20;
	
	/**
	 * Last executed iteration. 
	 **/
	private int lastIter = 0;	
	
	/**
	 * Convergence criterion in parameter estimation process. 
	 **/
	private double epsParamConv = 1.e-3;	
	
    /**
     * When set, intermediate values are written to the log, and to standard output if the settings
     * ask for it.
     */
    private boolean printDebug = false;	
	
    /**
     * Class logger
     */
    final private static Logger log = Logger.getLogger(ReliaSoft.class);
        
	/*
	 * Constructors
	 */
	public ReliaSoft() {
    }
	
	/**
	 * settings must be non-null. innerMLE set to true suppresses all debug output from this
	 * instance.
	 */
	public ReliaSoft(PDFSettings settings, DistributionType distType, 
	                    boolean innerMLE) {
	    this.settings = settings;
	    this.distType = distType;
        this.mrEstMethod = this.settings.getObtainMedianRankMethod();	    
        	    
	    // Create and initialize standard algorithm object.
        mrr = new StandardMedianRankRegression(settings, this.distType);
        
        // Probability functions for the numerical integration and the cumulative probability
        if (this.distType == DistributionType.WEIBULL) {
            // Two separate instances are needed because one is switched to DensityTimesT for
            // integration and the other to CumProb. A single shared object would leave the
            // integrand evaluating F.
            probFunDTimesT = new WeibullProbFunction();
            probFunCumProb = new WeibullProbFunction();
        } else if (this.distType == DistributionType.EXPONENTIAL) {
            probFunDTimesT = new ExponentialProbFunction();
            probFunCumProb = new ExponentialProbFunction();                
        } else if (this.distType == DistributionType.LOGLOGISTIC) {
            probFunDTimesT = new LogLogisticProbFunction();
            probFunCumProb = new LogLogisticProbFunction();
        } else {
            probFunDTimesT = new LogNormalProbFunction();
            probFunCumProb = new LogNormalProbFunction();               
        }
        
        // The integration tolerance and function are set later in traverseRecordsCDE.
        numIntegr = new NumIntegration();
        
        maxIterations = this.settings.getMaxIterations();
        
        epsParamConv = this.settings.getStopTol4ReliaSoft();
        
	    if (innerMLE == false) {
	        printDebug = this.settings.isDebug();	        
	    } else {
	        printDebug = false;	        
	    }
	}
	
    /**
     * Traverse data set records and group the failure and interval-censored
     * records by time to initialize the algorithm.
     * 
     * @param data the traversable input data stream.
     */
    public void traverseRecordsInit(LTDataStore data) {

        Traversable<double[]> iter = data.getIterator();
        
        nRecs = 0;
        nRecsFI = 0;
                
        mpFreqInit = new HashMap<Double,Double>();
        
        // Outermost loop over all observations in the data set
        while (iter.hasNext()) {            

            double record[] = iter.next();
            nRecs++;

            // Record layout: [0] begin time, [1] end time, [2] frequency, [3] status code.
            Double begTime = record[0];
            double freq = record[2];
            StatusType status = PDFUtils.doubleToStatus(record[3]);
            
            if (status == StatusType.Failure) {
                nRecsFI++;          
                Double dFreq = mpFreqInit.get(begTime);
                if (dFreq == null) {
                    dFreq = freq;
                } else {
                    dFreq += freq;
                }            
                mpFreqInit.put(begTime, dFreq);
            } else if (status == StatusType.IntervalCensored) { 
                nRecsFI++;
                Double endTime = record[1];
                // Example: interval [2, 6] is keyed at 4.0 and merges with a failure at exactly
                // 4.0.
                Double midPoint = 0.5 * (begTime + endTime);          
                Double dFreq = mpFreqInit.get(midPoint);
                if (dFreq == null) {
                    dFreq = freq;
                } else {
                    dFreq += freq;
                }            
                mpFreqInit.put(midPoint, dFreq);
            }
        } // end while loop over the data set
         
    }

    /**
     * midP and freq must each hold at least mpFreq.size() elements; only that many leading slots
     * are filled. Keys come out sorted ascending, and each frequency stays aligned with its key.
     */
    public void extractNSortMPFreq(Map<Double,Double> mpFreq, double[] midP, 
                                        double[] freq) {        
        
        // Get key values
        Set<Double> keys = mpFreq.keySet();
        int nPoints = 0;
        for (Double dMP : keys) {  
            midP[nPoints++] = dMP;
        }

        // Sort them in ascending order
        Arrays.sort(midP, 0, nPoints);            

        // Loop over keys and extract frequencies
        for (int iPoint = 0; iPoint < nPoints; iPoint++) {                
            Double dFreq = mpFreq.get(midP[iPoint]); 
            // A key mapped to null leaves that frequency at its array default of 0.
            if (dFreq != null) {
                freq[iPoint] = dFreq;
            }
        }
        
    }    
    
    // -----------------------------------
    // ------------- PHASE I -------------
    // -----------------------------------
    
    /**
     * Estimate parameters for this distribution object running the standard
     * algorithm of rank regression. 
     * 
     * @param data the traversable input data stream.
     * @return true when the estimation process has been executed.
     */
    public boolean computeInitial(LTDataStore data) {
        
        boolean result = true;

        // Traverse records with status classes F or I in order to create 
        // histogram for the code of ranked data calculations.
        traverseRecordsInit(data);                    

        if (printDebug) {
            if (settings.isPrintScreen()) {      
                System.out.print("\n");       
                System.out.print("\nMap mpFreqInit");
                displayMapDD(mpFreqInit);                
            }  
            log.info("\n");
            log.info("\nMap mpFreqInit");
            logMapDD(mpFreqInit);
        }
        
        // Create arrays of MR mid-points and frequencies for group F/I
        nRecsFI = mpFreqInit.size();
        // nRecsFI now holds the number of distinct keys rather than records, and it sizes the
        // arrays.
        midPntFIInit = new double[nRecsFI];
        freqFIInit = new double[nRecsFI];
                
        extractNSortMPFreq(mpFreqInit, midPntFIInit, freqFIInit);

        if (printDebug) {
            if (settings.isPrintScreen()) {      
                System.out.print("\n");       
                System.out.print("\nMidpoints midPntFIInit");
                displayArrayD(midPntFIInit);
                System.out.print("\nFrequencies freqFIInit");
                displayArrayD(freqFIInit);                
            }
            log.info("\n");
            log.info("\nMidpoints midPntFIInit");
            logArrayD(midPntFIInit);
            log.info("\nFrequencies freqFIInit");
            logArrayD(freqFIInit);            
        }
        
        // First estimation: use frequencies as adjustments
        
        // Mean order numbers
        mrr.computeMON(freqFIInit, midPntFIInit);
                        
        if (printDebug) {
            double mons[] = mrr.getMONs();
            if (settings.isPrintScreen()) {      
                System.out.print("\n");       
                System.out.print("\nMean order numbers");                
                displayArrayD(mons);
            }
            log.info("\n");
            log.info("\nMean order numbers");                
            logArrayD(mons);
        }            
        
        // Median ranks
        mrr.estimateMedianRanks();

        if (printDebug) {
            MethodToObtainMedianRank method = mrr.getMREstMethod();
            double[] medianRanks = mrr.getMedianRanks();
            if (settings.isPrintScreen()) {      
                System.out.print("\n"); 
                displayMethodMR(method);                
                System.out.print("\n");         
                System.out.print("\nMedian ranks");
                displayArrayD(medianRanks);                
            }    
            log.info("\n");         
            logMethodMR(method);                
            log.info("\n");         
            log.info("\nMedian ranks");
            logArrayD(medianRanks);         
        }
        
        // Parameter estimation
        mrr.estimateDistParams();
        
        if (printDebug) {
            MedianRankEstimation estMethod =  settings.getMedianRankEstimationMethod();
            double[] rrX = mrr.getRankRegressionX();
            double[] rrY = mrr.getRankRegressionY();
            double corr = mrr.getCorrCoeff();
            log.info("\n");         
            logMREstMethod(estMethod);                               
            log.info("\n");         
            log.info("\nRank Regression X");
            logArrayD(rrX);                               
            log.info("\n");         
            log.info("\nRank Regression Y");
            logArrayD(rrY);                               
            log.info("\n");         
            log.info("\nCorrelation coefficient = " + corr);                               
            log.info("\n");         
            log.info("\n parameters(initial) = " + Arrays.toString(mrr.getParams()));
        }
        
        // Initial parameter values
        paramInit = mrr.getParams().clone();      
        // paramCur is cloned separately so that updating it cannot alter paramInit.
        paramCur = paramInit.clone();
                    
        return result;
    }

    /*
     *  Median Ranks Estimation for Censored Data (Reliasoft algorithm) 
     */    
    
    // -----------------------------------
    // ------------- PHASE II -------------
    // -----------------------------------
            
    /**
     * Traverse data set records and group them by time into the subsets
     * C (failure or interval-censored), D (right-censored) and E (left-censored).
     * 
     * @param data the traversable input data stream.
     */
    public void traverseRecordsCDE(LTDataStore data) {

        Traversable<double[]> iter = data.getIterator();
                
        mpFreqC = new HashMap<Double,Double>();
        mpFreqD = new HashMap<Double,Double>();
        mpFreqE = new HashMap<Double,Double>();
      
        // Set parameter values for probability functions computation
        probFunCumProb.setParams(paramCur);  
        probFunCumProb.setFunctionType(ProbFunctionType.CumProb);
      
        probFunDTimesT.setParams(paramCur);  
        probFunDTimesT.setFunctionType(ProbFunctionType.DensityTimesT);
        
        if (printDebug) {
            log.info("\n");
            log.info("\ntraverseRecordsCDE integration parameters");                   
            log.info("\n parameters = " + Arrays.toString(paramCur));          
        }        
        
        // The interval-censored time becomes the conditional mean: the integral of t*f(t) over
        // [beg, end] divided by F(end) - F(beg). This moves with paramCur on every iteration. It
        // equals the plain mid-point (4 for [2, 6]) only where the density is flat across the
        // interval.
        funNumIntegr = probFunDTimesT;
        numIntegr.setParams(epsNumIntegr, maxDoublingsNumIntegr, nSubsInitNumIntegr);
        numIntegr.setFunction(funNumIntegr);
                                        
        // Outermost loop over all observations in the data set
        while (iter.hasNext()) {            

            double record[] = iter.next();
            
            Double begTime = record[0];
            Double endTime = record[1];
            double freq = record[2];
            StatusType status = PDFUtils.doubleToStatus(record[3]);      
            
            switch (status) {
                case Failure:                                                                
                    // Failures are keyed by begin time, the same as in Phase I.
                    Double dFreq = mpFreqC.get(begTime);
                    if (dFreq == null) {
                        dFreq = freq;
                    } else {
                        dFreq += freq;
                    }            
                    mpFreqC.put(begTime, dFreq);                                                
                    break;
                    
                case LeftCensored:                                                    
                    // Left-censored records are keyed by their upper bound.
                    Double dFreq2 = mpFreqE.get(endTime);
                    if (dFreq2 == null) {
                        dFreq2 = freq;
                    } else {
                        dFreq2 += freq;
                    }                
                    mpFreqE.put(endTime, dFreq2);                
                    break;
                    
                case RightCensored:                                    
                    // Right-censored records are keyed by their lower bound.
                    Double dFreq3 = mpFreqD.get(begTime);
                    if (dFreq3 == null) {
                        dFreq3 = freq;
                    } else {
                        dFreq3 += freq;
                    }                
                    mpFreqD.put(begTime, dFreq3);                                                
                    break;
                    
                case IntervalCensored:                                                    
                    // If F(end) equals F(beg) the denominator is zero and the map key becomes
                    // non-finite.
                    double numer = numIntegr.estimate(begTime, endTime);
                    double denom = probFunCumProb.eval(endTime) - 
                                        probFunCumProb.eval(begTime);
                    // The computed mean is used as an exact Double key, so only bitwise-equal
                    // means merge with failures or other intervals.
                    Double midPoint = numer / denom;

                    if (printDebug) {
                        if (settings.isPrintScreen()) {      
                            System.out.print("\n");                               
                            System.out.print("\nIntegration lower bound = " + begTime.doubleValue());
                            System.out.print("\nIntegration upper bound = " + endTime.doubleValue());
                            System.out.print("\nIntegration numerator = " + numer);
                            System.out.print("\nIntegration denominator = " + denom);
                            System.out.print("\nMidpoint numerator/denomimator = " + midPoint.doubleValue());
                        }
                        log.info("\n");                               
                        log.info("\nIntegration lower bound = " + begTime.doubleValue());
                        log.info("\nIntegration upper bound = " + endTime.doubleValue());
                        log.info("\nIntegration numerator = " + numer);
                        log.info("\nIntegration denominator = " + denom);
                        log.info("\nMidpoint numerator/denomimator = " + midPoint.doubleValue());
                    }
                                      
                    Double dFreq4 = mpFreqC.get(midPoint);
                    if (dFreq4 == null) {
                        dFreq4 = freq;
                    } else {
                        dFreq4 += freq;
                    }                
                    mpFreqC.put(midPoint, dFreq4);                                                    
                    break;
                    
                default:
                    if (printDebug) {
                        System.out.print("Wrong status value = " + status);
                        log.info("Wrong status value = " + status);
                    }
                    // Any other status aborts the traversal, leaving the maps partly filled.
                    throw new ACException(ACMessages.INTERNAL_ERROR);
            }
            
        } // end while loop over the data set
         
    }            
    
    /**
     * Form the sorted mid-point and frequency arrays of the subsets C, D and E
     * from the data set.
     * 
     * @param data the traversable input data stream.
     * @return always true.
     */
    public boolean formSubsetsCDE(LTDataStore data) {
        
        boolean result = true;
        
        // Traverse records and group them into the subsets.
        traverseRecordsCDE(data);

        // Create arrays of MR mid-points and frequencies for group C
        nRecsC = mpFreqC.size();
        // Rebuilt on every iteration because the keys of C depend on paramCur.
        midPntC = new double[nRecsC];
        freqC = new double[nRecsC];
        
        extractNSortMPFreq(mpFreqC, midPntC, freqC);

        // Create arrays of MR mid-points and frequencies for group D
        nRecsD = mpFreqD.size();
        midPntD = new double[nRecsD];
        freqD = new double[nRecsD];
        
        extractNSortMPFreq(mpFreqD, midPntD, freqD);
        
        // Create arrays of MR mid-points and frequencies for group E
        nRecsE = mpFreqE.size();
        midPntE = new double[nRecsE];
        freqE = new double[nRecsE];
        
        extractNSortMPFreq(mpFreqE, midPntE, freqE);
                                                                             
        return result;
    }
            
    /**
     * Compute incrementation terms for median rank mean order numbers
     * for censored data.
     */
    public boolean computeIncrementTerm() {
        
        // Computes, for each C time t_j with its predecessor t_{j-1}, the share of left-censored
        // (E) and right-censored (D) frequency that falls in (t_{j-1}, t_j] under the current
        // parameters. A left-censored unit is spread over (0, t2] in proportion to F, and a
        // right-censored unit over (t1, infinity) in proportion to 1 - F. midPntC must be sorted
        // ascending for the windows to be consecutive. Censored mass beyond the last C time goes
        // to no term.
        boolean result = true;
        
        if (printDebug) {
            if (settings.isPrintScreen()) {              
                System.out.print("\n");                      
                System.out.print("\ncomputeIncrementTerm()");                      
                System.out.print("\nN of records in subset C = " + nRecsC);
                System.out.print("\nN of records in subset E = " + nRecsE);
                System.out.print("\nN of records in subset D = " + nRecsD);
            }
            log.info("\n");                      
            log.info("\ncomputeIncrementTerm()");                      
            log.info("\nN of records in subset C = " + nRecsC);
            log.info("\nN of records in subset E = " + nRecsE);
            log.info("\nN of records in subset D = " + nRecsD);
        }
        
        // Set parameter values for probability functions computation
        probFunCumProb.setParams(paramCur);  
        // Parameters and type are set again here so this method does not rely on state left by
        // traverseRecordsCDE.
        probFunCumProb.setFunctionType(ProbFunctionType.CumProb);
        
        // Increment terms array
        incrTerm = new double[nRecsC];
        
        // The first window is [0, t_0], so times are taken to start at zero.
        double tPrev = 0.0;  
        
        // Loop over the C (F or I) subset of observations
        for (int j = 0; j < nRecsC; j++) {    
            
            // Extract the next mid-point into a scalar variable
            double tCur = midPntC[j];
            double term = 0.0;
            
            if (printDebug) {
                if (settings.isPrintScreen()) { 
                    System.out.print("\n");                      
                    System.out.print("\nIndex j = " + j);
                    System.out.print("\nt_j = " + tCur);
                    System.out.print("\nt_j_minus_1 = " + tPrev);
                }
                log.info("\n");                      
                log.info("\nIndex j = " + j);
                log.info("\nt_j = " + tCur);
                log.info("\nt_j_minus_1 = " + tPrev);
            }
            
            // Loop over the E subset of observations
            for (int iE = 0; iE < nRecsE; iE++) {
                
                // Extract mid-point of the next E observation into a scalar
                double mpE = midPntE[iE];
                
                if (printDebug) {
                    if (settings.isPrintScreen()) {               
                        System.out.print("\n");                               
                        System.out.print("\nIn the E subset loop index iE = " + iE);
                        System.out.print("\nt2_iE = " + mpE);
                    }
                    log.info("\n");                               
                    log.info("\nIn the E subset loop index iE = " + iE);
                    log.info("\nt2_iE = " + mpE);
                }
                
                // A left-censored group whose upper bound is at or before t_{j-1} has all its mass
                // in earlier windows, so it adds nothing here.
                if (mpE > tPrev) {
                    
                    // Determine the arithmetic minimum of the two
                    double distFunArg = Math.min(mpE, tCur);
                    
                    // Increment the accumulated term
                    term += freqE[iE] * (probFunCumProb.eval(distFunArg) - probFunCumProb.eval(tPrev)) / 
                            probFunCumProb.eval(mpE);                        
                    
                    if (printDebug) {
                        double termPart = freqE[iE] * (probFunCumProb.eval(distFunArg) - probFunCumProb.eval(tPrev)) /
                                probFunCumProb.eval(mpE);                                                
                        if (settings.isPrintScreen()) {                      
                            System.out.print("\n");         
                            System.out.print("\nFrequency_iE = " + freqE[iE]);
                            System.out.print("\nF(min(t2_iE,t_j)) = " + probFunCumProb.eval(distFunArg));
                            System.out.print("\nF(t_j_minus_1) = " + probFunCumProb.eval(tPrev)); 
                            System.out.print("\nF(t2_iE) = " + probFunCumProb.eval(mpE)); 
                            System.out.print("\nThis step increment = " + termPart);
                            System.out.print("\nAccum. increment = " + term);
                        }
                        log.info("\n");         
                        log.info("\nFrequency_iE = " + freqE[iE]);
                        log.info("\nF(min(t2_iE,t_j)) = " + probFunCumProb.eval(distFunArg));
                        log.info("\nF(t_j_minus_1) = " + probFunCumProb.eval(tPrev)); 
                        log.info("\nF(t2_iE) = " + probFunCumProb.eval(mpE)); 
                        log.info("\nThis step increment = " + termPart);
                        log.info("\nAccum. increment = " + term);
                    }                    
                } // end if mpE > tPrev
            } // end loop over the E subset of observations
            
            // Loop over the D subset of observations
            for (int iD = 0; iD < nRecsD; iD++) {
                
                // Extract mid-point of the next D observation into a scalar
                double mpD = midPntD[iD];
                
                if (printDebug) {
                    if (settings.isPrintScreen()) {               
                        System.out.print("\n");                               
                        System.out.print("\nIn the D subset loop index iD = " + iD);
                        System.out.print("\nt1_iD = " + mpD);
                    }
                    log.info("\n");                               
                    log.info("\nIn the D subset loop index iD = " + iD);
                    log.info("\nt1_iD = " + mpD);
                }
                
                // A right-censored group whose lower bound is at or after t_j has all its mass in
                // later windows, so it adds nothing here.
                if (mpD < tCur) {
                    
                    // Determine the arithmetic maximum of the two
                    double distFunArg = Math.max(mpD, tPrev);
                    
                    // Increment the accumulated term
                    term += freqD[iD] * (probFunCumProb.eval(tCur) - probFunCumProb.eval(distFunArg)) / 
                                (1. - probFunCumProb.eval(mpD));                        

                    if (printDebug) {
                        double termPart = freqD[iD] * (probFunCumProb.eval(tCur) - probFunCumProb.eval(distFunArg)) / 
                                (1. - probFunCumProb.eval(mpD));                                                
                        if (settings.isPrintScreen()) {                      
                            System.out.print("\n");         
                            System.out.print("\nFrequency_iD = " + freqD[iD]);
                            System.out.print("\nF(t_j) = " + probFunCumProb.eval(tCur));
                            System.out.print("\nF(max(t1_iD,t_j_minus_1)) = " + probFunCumProb.eval(distFunArg)); 
                            System.out.print("\nF(t1_iD) = " + probFunCumProb.eval(mpD));                                                         
                            System.out.print("\nThis step increment = " + termPart);
                            System.out.print("\nAccum. increment = " + term);
                        }
                        log.info("\n");         
                        log.info("\nFrequency_iD = " + freqD[iD]);
                        log.info("\nF(t_j) = " + probFunCumProb.eval(tCur));
                        log.info("\nF(max(t1_iD,t_j_minus_1)) = " + probFunCumProb.eval(distFunArg)); 
                        log.info("\nF(t1_iD) = " + probFunCumProb.eval(mpD));                                                          
                        log.info("\nThis step increment = " + termPart);                        
                        log.info("\nAccum. increment = " + term);                        
                    }                                        
                    
                } // end if mpD < tCur
            } // end loop over the D subset of observations                                    
            
            incrTerm[j] = term;
            tPrev = tCur;
            
        } // end loop over the C subset of observations
                
        return result;
    }

    /**
     * Compute median rank mean order numbers
     * for censored data.
     */
    public boolean computeMONs() {
        
        boolean result = true;
        
        // Mean order numbers array
        mons = new double[nRecsC];
        
        double monPrev = 0.0;
                       
        // Loop over the C (F or I) sub-set of observations
        for (int j = 0; j < nRecsC; j++) {    
            
            // Cumulative sum, mons_j = sum over k <= j of (freqC_k + incrTerm_k). Example: freqC =
            // [1, 2] and incrTerm = [0.5, 1.0] give mons = [1.5, 4.5]. incrTerm must come from
            // computeIncrementTerm for the same C subset, otherwise its length or values do not
            // match.
            monPrev += freqC[j] + incrTerm[j];            
            
            // Fill mean order numbers array
            mons[j] = monPrev;
            
        } // end loop over the observations
        
        // The sample size counts every grouped record of C, E and D. Example: 3 + 2 + 3 = 8.
        double sampleSize = 0;
        for (int i = 0; i < freqC.length; i++) {
            sampleSize += freqC[i];
        }
        for (int i = 0; i < freqE.length; i++) {
            sampleSize += freqE[i];
        }
        for (int i = 0; i < freqD.length; i++) {
            sampleSize += freqD[i];
        }
        
        // Use standard algorithm method to adjust mean order numbers
        mrr.setMONs(mons, midPntC, freqC, sampleSize);
        
        return result;
    }    

    /**
     * Estimate parameter values from the mean order numbers
     * for censored data.
     */
    public double estimateParams() {
        
        // Returns the missing value when the last median rank is missing or not below 1. In that
        // case paramCur and paramPrev are left unchanged. Otherwise it returns the Euclidean norm
        // of the parameter change; for example (2.0, 100.0) to (2.1, 100.0) gives 0.1.
        double result = MissingValue.getMissing();
                
        // Compute median ranks
        mrr.estimateMedianRanks();

        double[] medianRanks = mrr.getMedianRanks();
        
        if (printDebug) {
            if (settings.isPrintScreen()) {                  
                System.out.print("\n");                                   
                System.out.print("\nMedian ranks computed in estimateParams()");                    
                displayArrayD(medianRanks); 
            }
            log.info("\n");                                   
            log.info("\nMedian ranks computed in estimateParams()");                    
            logArrayD(medianRanks); 
        }
        
        // Parameters are estimated only if the last median rank is
        // present and below 100%.
        double lastMR = medianRanks[medianRanks.length - 1];
        
        boolean valid = !MissingValue.isMissing(lastMR) && lastMR < 1;
    
        if (valid) {
            
            // Estimate parameters         
            mrr.estimateDistParams();
            
            // paramPrev is snapshotted before paramCur is replaced, so the norm compares
            // consecutive iterations.
            paramPrev = paramCur.clone();
            paramCur = mrr.getParams().clone();
            
            // Compute norm of difference for new and old parameter values
            result = 0.;
            for (int i = 0; i < paramPrev.length; i++) {            
                result += (paramPrev[i] - paramCur[i]) *
                            (paramPrev[i] - paramCur[i]);
            }            
            result = Math.sqrt(result);
            
            if (printDebug) {
                log.info("\n");                                   
                log.info("\nparameter (new) = " + Arrays.toString(paramCur));    
                log.info("\nNorm of difference = " + result);    
            }
        }
        
        return result;
    }
    
    /**
     * Loop through iterations of Phase II and Phase III of the Reliasoft algorithm.
     * 
     * @param data the traversable input data stream.
     * @return true if the estimation process has converged, false otherwise.
     */
    public boolean estimate(LTDataStore data) {     
                
        boolean result = computeInitial(data);
        
        // computeInitial as shown always returns true.
        if (result == false) {
            return result;
        }
        
        // Reset so the loop runs; it now means "converged".
        result = false;                   
        lastIter = 0;
                
        // Iteratively estimate parameters and median ranks until convergence 
        while(result == false && lastIter < maxIterations) {      
                                    
            // lastIter is reset at the start of each estimate call, so every call has the full
            // iteration budget.
            lastIter++;
            
            if (printDebug) {
                log.info("\n");
                log.info("\nIteration number in estimate() = " + lastIter);                            
            }
            
            // -----------------------------------------------------------------
            // ------------------------- PHASE II ------------------------------                        
            // -----------------------------------------------------------------
                    
            // Form subsets C, D and E from incoming data set
            formSubsetsCDE(data);           
            
            if (printDebug) {
                log.info("\n");                                                  
                log.info("\nSubset C map");                    
                logMapDD(mpFreqC);
                log.info("\nNumber of records in C = " + nRecsC);                                                
                log.info("\nMidpoints in C");
                logArrayD(midPntC);                
                log.info("\nFrequencies in C");
                logArrayD(freqC);                

                log.info("\n");                                                  
                log.info("\nSubset D map");                    
                logMapDD(mpFreqD);
                log.info("\nNumber of records in D = " + nRecsD);                                                 
                log.info("\nMidpoints in D");
                logArrayD(midPntD);                                
                log.info("\nFrequencies in D");
                logArrayD(freqD);
                
                log.info("\n");                                                  
                log.info("\nSubset E map");                    
                logMapDD(mpFreqE);
                log.info("\nNumber of records in E = " + nRecsE);                                                
                log.info("\nMidpoints in E");
                logArrayD(midPntE);                
                log.info("\nFrequencies in E");
                logArrayD(freqE);                
            }
            
            // Compute increment terms for mean order numbers               
            computeIncrementTerm();
            
            if (printDebug) {
                log.info("\n");                                         
                log.info("\nIncrement term for this iteration");                                                                       
                logArrayD(incrTerm);
            }
            
            // Compute additive mean order numbers for censored data
            computeMONs();
            
            if (printDebug) {
                log.info("\n");                             
                log.info("\nMean order numbers recomputed in this iteration");  
                logArrayD(mons);
            }

            // ---------------------------------------------------------------
            // ----------------------------- PHASE III ----------------------- 
            // --------------------------------------------------------------- 
             
            // Estimate median ranks and distribution parameters for incoming data 
            double paramDiff = estimateParams();
            
            // The estimation process failed
            if (MissingValue.isMissing(paramDiff)) {
                // Stops at the first failed step; paramCur keeps the last valid estimate.
                result = false;
                
                // Gated by settings.isDebug() rather than printDebug, so this logs even for an
                // instance built with innerMLE set.
                if (settings.isDebug()) {
                    log.info("\n");                 
                    log.info("\nReliaSoft estimation failed due to numerical problems.");
                    log.info("\n");
                }
                
                break;                    
            }
                
            // Convergence criterion for parameter estimation
            result = (paramDiff <= epsParamConv);
                                    
            // For example, with epsParamConv = 1e-3 a change norm of 0.0005 ends the loop as
            // converged.
            if(result && printDebug) {               
                log.info("\n");                 
                log.info("\nReliaSoft estimation convergence criterion = " + epsParamConv);
                log.info("\nReliaSoft estimation has converged in " + lastIter + " iterations.");
                log.info("\n");
            }
        } // end while
        
        if (printDebug && result == false) {               
            log.info("\n");                 
            log.info("\nReliaSoft estimation convergence criterion = " + epsParamConv);
            log.info("\nReliaSoft estimation did not converge in " + lastIter + " iterations.");
            log.info("\n");
        }
                
        return result;
    }
        
    // Setters and getters
    
    public void setMREstMethod(MethodToObtainMedianRank mrEstMethod) {
        this.mrEstMethod = mrEstMethod;
    }
    
    public MethodToObtainMedianRank getMREstMethod() {
        return this.mrEstMethod;
    }
    
    /**
     * Only the field changes; mrr and the probability functions chosen in the constructor stay as
     * they were.
     */
    public void setDistType(DistributionType type) {
        distType = type;
    }
    
    public DistributionType getDistType() {
        return distType;
    }
    
    public int getNRecords() {
        return nRecs;
    }   

    public int getNIterations() {
        return lastIter;
    }   

   /**
    * Returns the live regression object, whose state changes with every iteration.
    */
   public StandardMedianRankRegression getMedianRankRegression() {
        return mrr;
    }
   
	public static void displayMapDD(Map<Double,Double> mapDD) {

		int mSize = mapDD.size();
	
		double[] keys = new double[mSize];
		double[] values = new double[mSize];

		Set<Double> dKeys = mapDD.keySet();
	
		// Get them
		int nElems = 0;
		for (Double dKey : dKeys) {
			keys[nElems++] = dKey;
		}

		// Sort them in ascending order
		Arrays.sort(keys); 
	
		// Loop over keys and find values
		for (int iElem = 0; iElem < nElems; iElem++) {         
			Double dVal = mapDD.get(keys[iElem]); 
			// A null value in the map throws on unboxing.
			values[iElem] = dVal;
		}

		// Display them
		for (int i = 0; i < nElems; i++) {
			double key = keys[i];
			double value = values[i];
			System.out.print("\npair " + i + ", key = " + key + ", value = " + value);
		}
	
	}	
	
	public static void displayArrayD(final double[] dArray) {
		System.out.print("\n ");
		for (int i = 0; i < dArray.length; i++) {
			System.out.print(dArray[i]+" ");
		}			
	}	

	public static void displayMethodMR(final MethodToObtainMedianRank method) {
		System.out.print("\n");
		if (method == MethodToObtainMedianRank.BETAFDISTRIBUTION) {
			System.out.print("Method to estimate median ranks = Beta distribution");
		} else if (method == MethodToObtainMedianRank.BERNARD) {
			System.out.print("Method to estimate median ranks = Bernard");
		}
	}	
	
	public static void displayMREstMethod(final MedianRankEstimation method) {
		System.out.print("\n");
		if (method == MedianRankEstimation.RRY) {
			System.out.print("Median rank estimation method = RRY (target is Y)");
		} else if (method == MedianRankEstimation.RRX) {
			System.out.print("Median rank estimation method = RRX (target is X)");
		}
	}	
	
	public static void logMapDD(Map<Double,Double> mapDD) {

		int mSize = mapDD.size();
	
		double[] keys = new double[mSize];
		double[] values = new double[mSize];

		Set<Double> dKeys = mapDD.keySet();
	
		// Get them
		int nElems = 0;
		for (Double dKey : dKeys) {
			keys[nElems++] = dKey;
		}

		// Sort them in ascending order
		Arrays.sort(keys); 
	
		// Loop over keys and find values
		for (int iElem = 0; iElem < nElems; iElem++) {         
			Double dVal = mapDD.get(keys[iElem]); 
			values[iElem] = dVal;
		}

		// Display them
		for (int i = 0; i < nElems; i++) {
			double key = keys[i];
			double value = values[i];
			log.info("\npair " + i + ", key = " + key + ", value = " + value);
		}
	
	}	
	
	public static void logArrayD(final double[] dArray) {
		log.info("\n ");
		for (int i = 0; i < dArray.length; i++) {
			log.info(dArray[i]+" ");
		}			
	}	

	public static void logMethodMR(final MethodToObtainMedianRank method) {
		log.info("\n");
		if (method == MethodToObtainMedianRank.BETAFDISTRIBUTION) {
			log.info("Method to estimate median ranks = Beta distribution");
		} else if (method == MethodToObtainMedianRank.BERNARD) {
			log.info("Method to estimate median ranks = Bernard");
		}
	}	
	
	public static void logMREstMethod(final MedianRankEstimation method) {
		log.info("\n");
		if (method == MedianRankEstimation.RRY) {
			log.info("Median rank estimation method = RRY (target is Y)");
		} else if (method == MedianRankEstimation.RRX) {
			log.info("Median rank estimation method = RRX (target is X)");
		}
	}	
	
	public double[] getParamInit() {
	    return paramInit;
	}
	
    /**
     * Returns the held array itself; changing it changes the parameters used by the next
     * traverseRecordsCDE.
     */
    public double[] getParamCur() {
        return paramCur;
    }
 
}
