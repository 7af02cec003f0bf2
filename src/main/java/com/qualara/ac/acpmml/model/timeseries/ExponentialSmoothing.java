package com.qualara.ac.acpmml.model.timeseries;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.model.timeseries.es.ESModelType;
import com.qualara.ac.acpmml.model.timeseries.es.SeasonalityExpoSmooth;
import com.qualara.ac.acpmml.model.timeseries.es.SeasonalityType;
import com.qualara.ac.acpmml.model.timeseries.es.TrendExpoSmooth;
import com.qualara.ac.acpmml.model.timeseries.es.TrendType;
import com.qualara.ac.acpmml.translator.PMMLTranslator;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.math.MissingValue;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Exponential Smoothing model
 * 
 * 
 * @category Class ExponentialSmoothing.
 */
public class ExponentialSmoothing {

    /**
     * Copyright.
     * 
     * @return the string
     */
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }

    // the logger instance
    private static final Logger LOGGER = Logger.getLogger(ExponentialSmoothing.class);
    
    // root mean square error of the model fit to the time series
    private double RMSE = MissingValue.getMissing();

    // Weight (0<alpha<=1) for the level effect
    private double alphaOfLevel = MissingValue.getMissing();

    // special value of the level smoothed at time zero
    private double smoothedValueOfLevel = MissingValue.getMissing();

    // The TrendExpoSmooth extension
    private TrendExpoSmooth trendExPoSmooth = null;

    // The SeasonalityExpoSmooth extension
    private SeasonalityExpoSmooth seasonalityExpoSmooth = null;

    // The type of exponential smoothing model
    private ESModelType esModelType = ESModelType.kESSimple;
    
    // the variance of the error of the forecasts
	private double errVariance = MissingValue.getMissing();

	// the degrees of freedom associated with the residuals
	private double degreesOfFreedom = MissingValue.getMissing();

	// the index of the first season in the model
	private double periodStartIndex = MissingValue.getMissing();

	// the number of periods in the observed time series
	private double periodLength = MissingValue.getMissing();


    /**
     * Parses the exponential smoothing.
     */
    public void parseExponentialSmoothing(PMMLTranslator translator, XMLStreamReader xmlReader) {
        // The reader must be on the ExponentialSmoothing start element, since RMSE is read from
        // the current element. Parsing consumes through the matching end tag. An absent or empty
        // attribute leaves its field at the missing value.
        try {
            String text = XMLHelper.getAttributeValue(xmlReader, "RMSE");
            if (text != null && !text.isEmpty()) {
                this.RMSE = PMMLTranslator.getDoubleAttributeForced(xmlReader, "RMSE");
            }

            int event;
            boolean done = false;
            String tag;
            while (!done) {
                event = XMLHelper.nextTag(xmlReader);
                tag = xmlReader.getLocalName();
                if (event == XMLStreamConstants.END_ELEMENT && tag.equals("ExponentialSmoothing")) {
                    // The model type is decided only at the end tag, after both Trend and
                    // Seasonality children are parsed, so their order in the XML does not matter.
                    esModelType = createESModelType(trendExPoSmooth, seasonalityExpoSmooth);
                    done = true;
                } else if (event == XMLStreamConstants.START_ELEMENT) {
                    // A repeated Level element overwrites the earlier alpha and smoothedValue.
                    if (tag.equals("Level")) {
                        text = XMLHelper.getAttributeValue(xmlReader, "alpha");
                        if (text != null && !text.isEmpty()) {
                            this.alphaOfLevel = PMMLTranslator.getDoubleAttributeForced(xmlReader, "alpha");
                        }
                        text = XMLHelper.getAttributeValue(xmlReader, "smoothedValue");
                        if (text != null && !text.isEmpty()) {
                            this.smoothedValueOfLevel = PMMLTranslator.getDoubleAttributeForced(xmlReader,
                                "smoothedValue");
                        }
                    } else if (tag.equals("Trend") || tag.equals("Trend_ExpoSmooth")) {
                        trendExPoSmooth = new TrendExpoSmooth();
                        trendExPoSmooth.parseTrendExpoSmooth(translator, xmlReader);
                    } else if (tag.equals("Seasonality_ExpoSmooth")) {
                        seasonalityExpoSmooth = new SeasonalityExpoSmooth();
                        seasonalityExpoSmooth.parseSeasonalityExpoSmooth(translator, xmlReader);
                    } else if (tag.equals("TimeValue")) {
                        // time values are not read
                    }
                }
            }

        } catch (XMLStreamException e) {
            LOGGER.error("Score error: A XML stream exception thrown { " + e + "}");
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }

    /**
     * Creates the {@link ESModelType}
     * 
     * @param trend
     *            the TrendExpoSmooth
     * @param seasonality
     *            the SeasonalityExpoSmooth
     * 
     * @return the ES model type
     */
    private ESModelType createESModelType(TrendExpoSmooth trend, SeasonalityExpoSmooth seasonality) {
        // Maps the trend and seasonality kinds to a model type. Some examples: no trend with
        // multiplicative seasonality gives kESMSeason. Damped additive trend with no seasonality
        // gives kESDamped. Additive trend with multiplicative seasonality gives kESMWinters.
        // Combinations not listed, such as PolynomialExponential with any seasonality, stay
        // kESSimple.
        ESModelType esModelType = ESModelType.kESSimple;
        if (trend == null && seasonality == null) {
            esModelType = ESModelType.kESSimple;
        } else if (trend == null) {
            if (seasonality.getType() == SeasonalityType.Additive) {
                esModelType = ESModelType.kESSeasonal;
            } else if (seasonality.getType() == SeasonalityType.Multiplicative) {
                esModelType = ESModelType.kESMSeason;
            }
        } else if (seasonality == null) {
            if (trend.getTrend() == TrendType.Additive) {
                esModelType = ESModelType.kESHolt;
            } else if (trend.getTrend() == TrendType.DampedAdditive) {
                esModelType = ESModelType.kESDamped;
            } else if (trend.getTrend() == TrendType.Multiplicative) {
                esModelType = ESModelType.kESMTrend;
            } else if (trend.getTrend() == TrendType.PolynomialExponential) {
                esModelType = ESModelType.kESBrown;
            }
        } else {
            if (trend.getTrend() == TrendType.Additive && seasonality.getType() == SeasonalityType.Additive) {
                esModelType = ESModelType.kESAWinters;
            } else if (trend.getTrend() == TrendType.Additive && seasonality.getType() == SeasonalityType.Multiplicative) {
                esModelType = ESModelType.kESMWinters;
            } else if (trend.getTrend() == TrendType.DampedAdditive && seasonality.getType() == SeasonalityType.Additive) {
                esModelType = ESModelType.kESDampedASeason;
            } else if (trend.getTrend() == TrendType.DampedAdditive
                && seasonality.getType() == SeasonalityType.Multiplicative) {
                esModelType = ESModelType.kESDampedMSeason;
            } else if (trend.getTrend() == TrendType.Multiplicative
                && seasonality.getType() == SeasonalityType.Additive) {
                esModelType = ESModelType.kESMTrendASeason;
            } else if (trend.getTrend() == TrendType.Multiplicative
                && seasonality.getType() == SeasonalityType.Multiplicative) {
                esModelType = ESModelType.kESMTrendMSeason;
            }
        }
        return esModelType;
    }

    /**
     * Gets the root mean square error of the model fit to the time series
     * 
     * @return the RMSE
     */
    public double getRMSE() {
        // Returns the missing value when the RMSE attribute was absent or empty.
        return RMSE;
    }

    /**
     * Gets the alpha for the level effect, 0 < alpha <= 1
     * 
     * @return the alpha of level
     */
    public double getAlphaOfLevel() {
        return alphaOfLevel;
    }

    /**
     * Gets the special value of the level smoothed at time zero
     * 
     * @return the smoothed value of level
     */
    public double getSmoothedValueOfLevel() {
        return smoothedValueOfLevel;
    }

    /**
     * Gets the TrendExPoSmooth (trend exponential smoothing model)
     * 
     * @return the ExPoSmooth
     * 
     */
    public TrendExpoSmooth getTrendExPoSmooth() {
        return trendExPoSmooth;
    }

    /**
     * Gets the SeasonalityExPoSmooth (seasonality exponential smoothing model)
     * 
     * @return the SeasonalityExPoSmooth
     */
    public SeasonalityExpoSmooth getSeasonalityExpoSmooth() {
        return seasonalityExpoSmooth;
    }

    /**
     * Get the model type
     * 
     * @return the esModelType
     */
    public ESModelType getESModelType() {
        return esModelType;
    }
    
    
	/**
	 * Sets the error variance
	 * 
	 * @param errVariance the error variance
	 */
	public void setErrVariance(double errVariance) {
		// The four extension fields are never set by parsing. They stay at the missing value until
		// these setters or setExtensions are called.
		this.errVariance = errVariance;
	}
	
	/**
	 * Sets the degrees of freedom
	 * 
	 * @param degreesOfFreedom the degrees of freedom
	 */
	public void setDegreesOfFreedom(double degreesOfFreedom) {
		this.degreesOfFreedom = degreesOfFreedom;
	}
	
	/**
	 * Set the period start index 
	 * 
	 * @param periodStartIndex the value of the period start index
	 */
	public void setPeriodStartIndex(double periodStartIndex) {
		this.periodStartIndex = periodStartIndex;
	}
	
	/**
	 * Set the period length
	 *  
	 * @param periodLength the period length
	 */
	public void setPeriodLength(double periodLength) {
		this.periodLength = periodLength;
	}
	
	/**
	 * Sets the extensions
	 * 
	 * @param errVariance the variance of the error of the forecasts
	 * @param degreesOfFreedom the degrees of freedom associated with the residuals
	 * @param periodStartIndex the index of the first season in the model
	 * @param periodLength the number of periods in the observed time series
	 */
	public void setExtensions (double errVariance, double degreesOfFreedom, double periodStartIndex, double periodLength) {
		// Same effect as calling the four separate setters.
		this.errVariance = errVariance;
		this.degreesOfFreedom = degreesOfFreedom;
		this.periodStartIndex = periodStartIndex;
		this.periodLength = periodLength;
	}
	
	/**
	 * Gets the error variance
	 * 
	 * @return error variance
	 */
	public double getErrVariance() {
		return this.errVariance;
	}
	
	/**
	 * Gets the error degrees of freedom
	 * 
	 * @return the degrees of freedom
	 */
	public double getDegreesOfFreedom() {
		return this.degreesOfFreedom;
	}
	
	/**
	 * Gets the period start index
	 * 
	 * @return the period start index
	 */
	public double getPeriodStartIndex() {
		return this.periodStartIndex;
	}
	
	/**
	 * Gets the period length
	 * 
	 * @return the period length
	 */
	public double getPeriodLength() {
		return this.periodLength;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ExponentialSmoothing [RMSE=" + RMSE + ", alphaOfLevel=" + alphaOfLevel + ", smoothedValueOfLevel=" + smoothedValueOfLevel
				+ ", trendExPoSmooth=" + trendExPoSmooth + ", seasonalityExpoSmooth=" + seasonalityExpoSmooth + ", esModelType=" + esModelType
				+ ", errVariance=" + errVariance + ", degreesOfFreedom=" + degreesOfFreedom + ", periodStartIndex=" + periodStartIndex
				+ ", periodLength=" + periodLength + "]";
	}
    
    
}
