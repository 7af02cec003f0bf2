/*
 * Croston-style forecasting state for intermittent series. The series is split into demand sizes
 * and the intervals between demands, and each part is smoothed with its own exponential-smoothing
 * level. The forecast is the ratio of the two levels, optionally scaled by a bias factor chosen by
 * the spec's Croston type. The main Forecast entry point either refits over the use span from the
 * initial or current states, or rolls the current states forward over new data and then projects a
 * flat stationary forecast. The parameter vectors and all four states are serialized in a fixed
 * order.
 */
package com.qualara.ac.tsc.model.croston;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.ForecastState;
import com.qualara.ac.tsc.forecast.ForecastStateVisitor;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.es.WIESSmState;
import com.qualara.ac.tsc.spec.TSModelSpec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MCForecastState extends ForecastState implements ACSerializable {
	private MCModelSpec m_modelSpec;
	/**
	 * Entry 0 smooths demand sizes. Entry 1 is read as the interval weight in the stationary
	 * forecast and as beta in the sba and sbj corrections of Predict, so those paths need at least
	 * two entries.
	 */
	private double[] m_parmVector;
	private double[] m_parmSEVector = null;
	private WIESSmState m_dsState; //Demand Size State
	/**
	 * The initial states are used when a refit starts early in the estimation span (see
	 * isUseInitState). The current states are used otherwise, and they are the ones overwritten
	 * when the forecast branch absorbs data past the estimation span.
	 */
	private WIESSmState m_dsInitState; 
	private WIESSmState m_tiState; //Time Interval State
	private WIESSmState m_tiInitState; 
	
	public MCForecastState() {
		
	}
	
	/**
	 * The arrays and states are stored by reference, so level updates on the current states are
	 * seen through the caller's objects too.
	 */
	public MCForecastState(MCModelSpec modelSpec, double[] parmVector,
			double[] parmSEVector, WIESSmState dsState, WIESSmState dsInitState,
			WIESSmState tiState, WIESSmState tiInitState) {
		m_modelSpec = modelSpec;
		m_parmVector = parmVector;
		m_parmSEVector = parmSEVector;
		m_dsState = dsState;
		m_dsInitState = dsInitState;
		m_tiState = tiState;
		m_tiInitState = tiInitState;
	}

	@Override
	public TSModelSpec GetModelSpec() {
		return m_modelSpec;
	}

	@Override
	public double[] GetParmVector() {
		return m_parmVector;
	}

	@Override
	public double[] GetParmSEVector() {
		return m_parmSEVector;
	}

	@Override
	public void Accept(ForecastStateVisitor visitor) {}

	@Override
	public BFSharedConst.ForecastStateType getType() {
		return BFSharedConst.ForecastStateType.MC;
	}

	@Override
	public void Forecast(TSDataSeriesArray predictors, int horizon,
			TSDataSeries forecasts, TSDataSeries predVar) {
				
	}
	
	public void Forecast(TSDataSeries ySeries, TSSpan estimateSpan, TSSpan useSpan,
            Boolean isFit, Boolean isForecast, Boolean isInterVal,
            TSDataSeries forecasts, TSDataSeriesArray forecastInterVal,
            CompStatus fcstStatus) {
		fcstStatus.Reset(CompStatus.RetCode.kRCOK);
		
		// shift the series by its minimum; the minimum is added back to the forecasts
		double min  = ArrayUtils.min(ySeries.get());
		TSDataSeries newYSeries = new TSDataSeries(MCUtils.extractValue(ySeries.get(), min));
		CompStatus.RetCode dataCode = CompStatus.RetCode.kRCOK;
			// Missing points between the estimation end and the use end are replaced by stationary
			// values, so the split below sees filled values there.
			fillMissing(newYSeries, estimateSpan, useSpan);
		TSDataSeries stdForecast = new TSDataSeries();
		if(dataCode == CompStatus.RetCode.kRCOK)
		{
		}
		if(dataCode != CompStatus.RetCode.kRCOK)
		{
			fcstStatus.Reset(dataCode);
		}
		else{
			// The output must cover the data, useSpan plus its lead time, and the estimation end
			// plus lead time, whichever is longest. For example, 20 points, a useSpan of length 20
			// with lead 5 and an estimation end of 22 give 27.
			int forecastLen = newYSeries.Length();
			if(forecastLen < (useSpan.Length()+useSpan.LeadTime()))
			{
				forecastLen = useSpan.Length() + useSpan.LeadTime();
			}
			if(forecastLen < (estimateSpan.End() + useSpan.LeadTime()))
			{
				forecastLen = estimateSpan.End() + useSpan.LeadTime();
			}
			if(forecasts.Length() < forecastLen)
			{
				forecasts.SetLength(forecastLen);
			}
			int t;
			// Every slot starts missing, so positions no branch writes stay missing.
			for(t=0; t<forecastLen; t++)
			{
				forecasts.SetMissing(t);
			}
			// With a negative estimation end, a forecast request takes this refit path as well.
			if(isFit || (isForecast && estimateSpan.End()<0))
			{
				TSSpan extSpan = new TSSpan(useSpan.Begin(), useSpan.Length()+useSpan.LeadTime());
				TSDataSeries dsSeries = new TSDataSeries();
				TSDataSeries dsPredict = new TSDataSeries();
				TSDataSeries tiSeries = new TSDataSeries();
				TSDataSeries tiPredict = new TSDataSeries();
				
				//get Demand Size Series and Time Interval Series from newYseries
				MCUtils.getDemandSizeAndInterValSeries(newYSeries, dsSeries, tiSeries);
				
				// The interval series is smoothed over this demand-size span too, and index j of
				// both prediction series is read together below.
				TSSpan dsSpan = new TSSpan(0, dsSeries.Length());
				double[] parmVector = new double[] {m_parmVector[0]};
				
				//for demand size
				WIESSmState dsState = m_dsInitState;
				WIESSmState tiState = m_tiInitState;
				// Refits that start in the first half of the estimation span begin from the
				// initial states; later ones begin from the current states.
				if(!isUseInitState(estimateSpan, useSpan))
				{
					dsState = m_dsState;
					tiState = m_tiState;
				}
				// With updateSate false only a clone of the state moves, so the stored levels are
				// left as they were.
				forecast(dsSeries, dsSpan, parmVector, dsState, false, dsPredict, fcstStatus);
				
				if(fcstStatus.GetRetCode() == CompStatus.RetCode.kRCOK)
				{
					//for time interval
					if (m_parmVector.length > 2)
					{
						// The interval weight is the second entry only when the vector holds more
						// than two entries; otherwise the demand-size weight is reused.
						parmVector[0] = m_parmVector[1];
					}
					else
					{
						parmVector[0] = m_parmVector[0];
					}
					forecast(tiSeries, dsSpan, parmVector, tiState, false, tiPredict, fcstStatus);
				}
				
				if(fcstStatus.GetRetCode() == CompStatus.RetCode.kRCOK)
				{
					// t2 counts nonzero shifted values before useSpan, that is, the demands
					// already seen. A shifted zero is a point equal to the series minimum.
					int t2 = 0;
					int i = 0;
					for(t=0; t<useSpan.Begin(); t++){
						if(newYSeries.get(t)!=0){
							t2 = t2+1;
						}
					}
					// Each point is forecast from the predictions at index t2-1, taken after the
					// latest demand strictly before it, and stays NaN until a demand has occurred.
					// For example, with shifted values [0,3,0,0,5] and useSpan starting at 0,
					// points 0 and 1 are NaN, points 2 to 4 use index 0, and t2 ends at 2.
					for(t=useSpan.Begin(); t<useSpan.End(); t++){
						if(newYSeries.get(t)==0){
							if(t2==0)
							{
								forecasts.set(t, Double.NaN);
							}
							else
							{
								double value = Predict(dsPredict.get(t2-1), tiPredict.get(t2-1));
								forecasts.set(t, value + min);
							}
						}
						else
						{
							if(t2==0)
							{
								forecasts.set(t, Double.NaN);
							}
							else
							{
								double value = Predict(dsPredict.get(t2-1), tiPredict.get(t2-1));
								forecasts.set(t, value + min);
							}
							t2 = t2+1;
						}
						i = i +1;
					}
						// Past useSpan, the last demand-size and interval predictions give one
						// flat value for every lead step.
						if(useSpan.LeadTime()>0)
						{
							i = 0;
							double value = Predict(dsPredict.get(dsSpan.End()-1), tiPredict.get(dsSpan.End()-1));
							for(t=useSpan.End(); t<extSpan.End(); t++)
							{
								
								forecasts.set(t, value+min);
								i = i +1;
							}
						}
					if(isInterVal)
					{
						double varianceOfDS;
						// The variance of the demand sizes feeds the interval widths. The four
						// returned series are copied into forecastLen-long series and appended in
						// order.
						varianceOfDS = MCUtils.computeVariance(dsSeries);
						List<TSDataSeries> interValList = computeIntervals(useSpan.Length(), useSpan.LeadTime(), 
								varianceOfDS, tiSeries, dsPredict, tiPredict, forecasts);
						for(TSDataSeries interValDS : interValList){
							TSDataSeries tsSeries = new TSDataSeries(forecastLen);
							System.arraycopy(interValDS.get(), 0, tsSeries.get(), 0, interValDS.get().length);
							forecastInterVal.add(tsSeries);
						}
					}
				}
			}
			else if(isForecast){
				// When the requested end lies inside the estimation span, a stationary forecast
				// from the current states is placed from the estimation end onward.
				if(useSpan.End() <= estimateSpan.End()){
					TSDataSeries predicted = new TSDataSeries();
					forecast(useSpan, predicted);
					for(int i=0; i<predicted.Length(); i++)
					{
						forecasts.set(i+estimateSpan.End(), predicted.get(i) + min);
					}
				}
				else{
					// Data beyond the estimation span is split and smoothed with updateSate true,
					// so the final levels are written into m_dsState and m_tiState before the
					// stationary forecast reads them.
					int updateLen = useSpan.End() - estimateSpan.End();
					double[] updateData = TSUtils.getPartData(newYSeries.get(), estimateSpan.End(), updateLen);
					TSDataSeries updataSeries = new TSDataSeries(updateData);
					
					TSDataSeries dsSeries = new TSDataSeries();
					TSDataSeries dsPredict = new TSDataSeries();
					TSDataSeries tiSeries = new TSDataSeries();
					TSDataSeries tiPredict = new TSDataSeries();
							
					//get Demand Size Series and Time Interval Series from the update data
					MCUtils.getDemandSizeAndInterValSeries(updataSeries, dsSeries, tiSeries);
					TSSpan dsSpan = new TSSpan(0, dsSeries.Length());
					
					double[] parmVector = new double[] {m_parmVector[0]};
					WIESSmState dsState =  m_dsState;
					WIESSmState tiState = m_tiState;
					forecast(dsSeries, dsSpan, parmVector, dsState, true, dsPredict, fcstStatus);
					if(fcstStatus.GetRetCode()==CompStatus.RetCode.kRCOK)
					{
						if(m_parmVector.length > 2)
						{
							parmVector[0] = m_parmVector[1];
						}
						else
						{
							parmVector[0] = m_parmVector[0];
						}
						forecast(tiSeries, dsSpan, parmVector, tiState, true, tiPredict, fcstStatus);
					}
					
					TSDataSeries predicted = new TSDataSeries();
					// Stationary values start right after useSpan here, unlike the branch above,
					// which starts at the estimation end.
					forecast(useSpan, predicted);
					for(int i=0; i<predicted.Length(); i++){
						forecasts.set(i + useSpan.End(), predicted.get(i) + min);
					}
				}
				
			}
		}
	}
	
    //------------------------------------------------------------------------
	private double Predict(double miu, double p) {
		// Combines a demand-size level miu and an interval level p. Regular and log return miu/p;
		// sba scales this by 1-beta/2 and sbj by 1-beta/(2-beta), with beta the second parameter.
		// For example, miu 6, p 3 and beta 0.2 give 2, 1.8 and about 1.78.
		double result = Double.NaN;
        switch (m_modelSpec.GetCrostonType())
        {
            case regular:
            case log:
            	  result = miu / p;
            	  break;
            case sba:
                result = (1 - m_parmVector[1] / 2) *(miu / p);
                break;
            case sbj:
                result = (1 - m_parmVector[1] / (2 - m_parmVector[1]))
                    	* (miu / p);
                break;
            default:
        }

        return result;
	}
	// The following function will determine if the initial state
    // is used. The default is use the initial state if the
    // start of the fit is similar to the beginning of the hold-out.
    //------------------------------------------------------------------------
    private boolean isUseInitState(TSSpan estimateSpan, TSSpan useSpan)
    {
    	boolean ret = true;
        int estimate0Idx = estimateSpan.Begin();
        int estimateTIdx = estimateSpan.End();
        int beginIdx = useSpan.Begin();

        // The midpoint uses integer division. An estimation span from 0 to 41 gives 20, so a use
        // span starting at 19 keeps the initial state, while one starting at 20, or past the
        // estimation end, does not.
        if (beginIdx > estimateTIdx)
        {
            ret = false;
        }
        else if (beginIdx >= ((estimate0Idx + estimateTIdx) / 2))
        {
            ret = false;
        }

        return ret;
    }

    //------------------------------------------------------------------------
	private void fillMissing(TSDataSeries ySeries, TSSpan estimateSpan, TSSpan useSpan) {
        // Only the gap from the estimation end to the use end is filled, and only where the series
        // is missing. For example, estimation end 10 and use end 13 fill missing points 10, 11 and
        // 12 from stationary steps 0, 1 and 2.
        int estimateTIdx = estimateSpan.End();
        int forecastIdx = useSpan.End();
        int forecastSpan = forecastIdx - estimateTIdx;
        if (forecastSpan > 0)
        {
            // when forecastSpan > 0
            // use the stationary forecast

            TSSpan span = new TSSpan(0, 0, forecastSpan);

            TSDataSeries forecasts = new TSDataSeries();

            forecast(span, forecasts);

            if (estimateTIdx >= 0)
            {
                for (int i = estimateTIdx; i < forecastIdx; ++i)
                {
                    // use stationary forecast to fill missing data.
                    if (i < ySeries.Length() && ySeries.IsMissing(i))
                    {
                        ySeries.set(i, forecasts.get(i - estimateTIdx));
                    }
                }
            }
            else
            {
                for (int i = 0; i < forecastIdx; ++i)
                {
                    // use stationary forecast to fill missing data.
                    if ((i < ySeries.Length()) && ySeries.IsMissing(i))
                    {
                        ySeries.set(i, forecasts.get(i + estimateTIdx));
                    }
                }
            }
        }
    }
	
    //------------------------------------------------------------------------
	private void forecast(TSSpan useSpan, TSDataSeries forecasts) {
		 // The result is flat because both level predictions ignore the lead time, so every step
		 // holds the same ratio. An empty output is sized to the lead time; a non-empty one is
		 // written as it is.
		 int forecastSpan = useSpan.LeadTime();
         if (forecastSpan > 0)
         {
             //
             // use the stationary solution alpha/(1 - (1-alpha) B) Y_I
             //
        	 if (forecasts.Length() == 0)
        	 {
        		 forecasts.SetLength(forecastSpan);
        	 }
        	 
        	 double[] parmVector = new double[]{m_parmVector[0]};
        	 double dsTValue = Predict(parmVector, useSpan.LeadTime(), m_dsState);
        	 parmVector[0] = m_parmVector[1];
        	 double tiTValue = Predict(parmVector, useSpan.LeadTime(), m_tiState);
        	 double value = Predict(dsTValue, tiTValue);
            for (int t = 0; t < forecastSpan; ++t)
            {
                forecasts.set(t, value);
            }
         }
	}

	//------------------------------------------------------------------------
	private void forecast(TSDataSeries ySeries, TSSpan useSpan, 
			 double[] parmVector, WIESSmState smSate,boolean updateSate,
			TSDataSeries forecasts,  CompStatus fcstStatus) {
		
		// Runs one smoothing pass on a clone of smSate. Each point's one-step prediction is the
		// level before that point is absorbed, missing points leave the level unchanged, and every
		// step past the span gets the final level.
		TSSpan effSpan = new TSSpan();
		CompStatus.RetCode dataCode = CompStatus.RetCode.kRCOK;
	
		effSpan.assign(useSpan);
		
		TSSpan extSpan = new TSSpan(effSpan.Begin(), effSpan.Length() + effSpan.LeadTime());
		
		// This only grows the output; slots over the extended span are then cleared to missing.
		if(!forecasts.HasSpan(extSpan))
		{
			forecasts.SetLength(extSpan);
		}
		
		int t;
		for (t = extSpan.Begin(); t < extSpan.End(); ++t)
	    {
	        forecasts.SetMissing(t);
	    }
		
        WIESSmState fcstSmState = smSate.clone();
		for (t=effSpan.Begin(); t < effSpan.End(); ++t)
		{
			forecasts.set(t, Predict(m_parmVector, 1, fcstSmState));
			if (ySeries.IsMissing(t))
			{
				UpdateSmState(parmVector, fcstSmState);
			}
			else
			{
				UpdateSmState(parmVector, ySeries.get(t), fcstSmState);
			}
		}

		// Only the level is copied back into the caller's state.
		if (updateSate)
		{
			smSate.SetLevel(fcstSmState.Level());
		}

		if (effSpan.LeadTime() > 0)
		{
			 int i = 0;
			 for (t = effSpan.End(); t < extSpan.End(); ++t)
			 {
			     forecasts.set(t, Predict(parmVector, i + 1, fcstSmState));
			     ++i;
			 }
		}
		
		fcstStatus.Reset(dataCode);
	}

	void UpdateSmState(double[] parmVector, double y, WIESSmState smState)
    {
        double newLevel;
        if (m_modelSpec.GetCrostonType() == MCSettings.CrostonType.log)
        {
            // The log type blends in log space, giving a weighted geometric mean, so y and the
            // level must be positive for a usable result. For example, alpha 0.2, y 10 and level 5
            // give about 5.74, against 6 for the linear blend.
            newLevel = Math.exp(parmVector[0] * Math.log(y)
                                + (1 - parmVector[0]) * Math.log(smState.Level()));
        }
        else
        {
            // Linear update: alpha 0.2, y 10 and level 5 give 0.2*10 + 0.8*5 = 6.
            newLevel = parmVector[0] * y + (1 - parmVector[0]) * smState.Level();
        }

        smState.SetLevel(newLevel);
    }

    /**
     * Leaves the level as it is, which is how missing observations are skipped.
     */
    void UpdateSmState(double[] parmVector,  WIESSmState smState)
    {

    }

    /**
     * Returns the current level for any lead time, so multi-step forecasts are flat.
     */
    double Predict(double[] parmVector, int leadTime, WIESSmState smState)
    {
        return smState.Level();
    }
	
	/**
     * Compute the prediction intervals for the in-sample and out-of-sample forecasts
     * @param t
     * @param k
     * 
     */
	public List<TSDataSeries> computeIntervals(int t, int k, double varianceOfDS, 
			TSDataSeries tiSerials, TSDataSeries dsForecast, 
			TSDataSeries tiForecast,TSDataSeries yForecast) {
		//computeInterval if have Outsample data
		List<TSDataSeries> intervals = new ArrayList<TSDataSeries>();
		// Series 0 and 1 are the lower and upper bands from the fitted demand-size variance;
		// series 2 and 3 use the out-of-sample Croston variance. 1.96 standard deviations give a
		// 95% normal band.
		intervals.add(new TSDataSeries(yForecast.Length()));
		intervals.add(new TSDataSeries(yForecast.Length()));
		intervals.add(new TSDataSeries(yForecast.Length()));
		intervals.add(new TSDataSeries(yForecast.Length()));
		TSDataSeries forecastDSVariance = MCUtils.computeForecastDSVariance(t, 
				m_parmVector, varianceOfDS, tiSerials, dsForecast, tiForecast);
		// The first Length()-k points are in-sample, and all four bands there use the same
		// per-point variance.
		for (int i = 0; i < yForecast.Length()-k; i++ ){
			intervals.get(0).set(i, yForecast.get(i)
					- 1.96 * Math.sqrt(forecastDSVariance.get(i)));
			intervals.get(1).set(i, yForecast.get(i) 
					+ 1.96 * Math.sqrt(forecastDSVariance.get(i)));
			intervals.get(2).set(i, yForecast.get(i)
					- 1.96 * Math.sqrt(forecastDSVariance.get(i)));
			intervals.get(3).set(i, yForecast.get(i)
					+ 1.96 * Math.sqrt(forecastDSVariance.get(i)));
		}
		
		// Calculate the variance for Outsample data for Croston's Method
		double tiLast = tiForecast.get(tiForecast.Length() - 1);
		double dsLast = dsForecast.get(dsForecast.Length() - 1);
		double tmp = (tiLast - 1) * dsLast * dsLast;
		
		// Over the last k points, bands 0 and 1 reuse the final fitted variance, while bands 2 and
		// 3 grow with the step kInd, which starts at 1. For example, last interval 2, last size 4,
		// size variance 1 and alpha 0.5 give (16+2)/4 = 4.5 at step 1 and (16+2.5)/4 = 4.625 at
		// step 3.
		for (int i = yForecast.Length() - k; i < yForecast.Length(); i++ ){
			intervals.get(0).set(i, yForecast.get(i)
					- 1.96 * Math.sqrt(forecastDSVariance.get(forecastDSVariance.Length() - 1)));
			intervals.get(1).set(i, yForecast.get(i)
					+ 1.96 * Math.sqrt(forecastDSVariance.get(forecastDSVariance.Length() - 1)));
			int kInd = i - yForecast.Length() + k + 1;
			double varOutSample = (tmp + varianceOfDS * (tiLast + m_parmVector[0] *
						m_parmVector[0] * (kInd - 1))) / (tiLast * tiLast);
			intervals.get(2).set(i, yForecast.get(i) - 1.96 * Math.sqrt(varOutSample));
			intervals.get(3).set(i, yForecast.get(i) + 1.96 * Math.sqrt(varOutSample));
		}
		
		return intervals;
	}

	
	/**
	 * Builds the same four bands over every point. Bands 0 and 1 use one constant variance built
	 * from both weights; bands 2 and 3 use the growing variance with step i starting at 0. For
	 * example, alpha = beta = 0.5, size variance 1, interval 2 and size 4 give a constant variance
	 * of 0.5/6 + 8/12 = 0.75.
	 */
	public List<TSDataSeries> computeOutIntervals(double varianceOfDS, double dsForecast, double tiForecast, TSDataSeries yForecast) {
		List<TSDataSeries> intervals = new ArrayList<TSDataSeries>();
		//computeInterval if have Outsample data
		intervals.add(new TSDataSeries(yForecast.Length()));
		intervals.add(new TSDataSeries(yForecast.Length()));
		intervals.add(new TSDataSeries(yForecast.Length()));
		intervals.add(new TSDataSeries(yForecast.Length()));
		
		double numerator1 = m_parmVector[0] * varianceOfDS;
		double denominator1 = (2 - m_parmVector[0]) * tiForecast * tiForecast;
		double numerator2 = m_parmVector[1] * (tiForecast - 1) * dsForecast * dsForecast;
		double denominator2 = (2 - m_parmVector[1]) * Math.pow(tiForecast, 3);
		double varianceLarge = numerator1/denominator1 + numerator2/denominator2;
		// Calculate the variance for Outsample data for Croston's Method
		double tmp = (tiForecast - 1) * dsForecast * dsForecast;
		for (int i = 0; i < yForecast.Length(); i++ ){
			intervals.get(0).set(i, yForecast.get(i)
					- 1.96 * Math.sqrt(varianceLarge));
			intervals.get(1).set(i, yForecast.get(i)
					+ 1.96 * Math.sqrt(varianceLarge));
			double varOutSample = (tmp + varianceOfDS * (tiForecast + m_parmVector[0] *
						m_parmVector[0] * (i))) / (tiForecast * tiForecast);
			intervals.get(2).set(i, yForecast.get(i) - 1.96 * Math.sqrt(varOutSample));
			intervals.get(3).set(i, yForecast.get(i) + 1.96 * Math.sqrt(varOutSample));
		}
		
		return intervals;
	}
	
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Fields are read in the order writeObject writes them, so both methods must change
		// together or stored states will not load.
		super.readObject(dataInput);
		m_modelSpec = ACSerializationUtils.readObject(MCModelSpec.class, dataInput);
		m_parmVector = ACSerializationUtils.readDoubleArray(dataInput);
		m_parmSEVector = ACSerializationUtils.readDoubleArray(dataInput);
		m_dsState = ACSerializationUtils.readObject(WIESSmState.class, dataInput); 
		m_dsInitState = ACSerializationUtils.readObject(WIESSmState.class, dataInput);
		m_tiState = ACSerializationUtils.readObject(WIESSmState.class, dataInput);
		m_tiInitState = ACSerializationUtils.readObject(WIESSmState.class, dataInput);
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		ACSerializationUtils.writeObject(MCModelSpec.class, m_modelSpec, dataOutput);
		ACSerializationUtils.writeDoubleArray(m_parmVector, dataOutput);
		ACSerializationUtils.writeDoubleArray(m_parmSEVector, dataOutput);
		ACSerializationUtils.writeObject(WIESSmState.class, m_dsState, dataOutput); 
		ACSerializationUtils.writeObject(WIESSmState.class, m_dsInitState, dataOutput);
		ACSerializationUtils.writeObject(WIESSmState.class, m_tiState, dataOutput);
		ACSerializationUtils.writeObject(WIESSmState.class, m_tiInitState, dataOutput);
	}

	@Override
	public TSDataSeries getPredNoise() {
		// not implemented for this model
		return null;
	}

	@Override
	public TSDataSeries getFutureTF() {
		// not implemented for this model
		return null;
	}
	@Override
	public String toString() {
		return "MCForecastState [m_modelSpec=" + m_modelSpec + ", m_parmVector="
				+ Arrays.toString(m_parmVector) + ", m_parmSEVector="
				+ Arrays.toString(m_parmSEVector) + ", m_dsState=" + m_dsState
				+ ", m_dsInitState=" + m_dsInitState + ", m_tiState=" + m_tiState
				+ ", m_tiInitState=" + m_tiInitState + "]";
	}
}
