package com.qualara.ac.acpmml.model.timeseries;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.translator.PMMLTranslator;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Time series model.
 * 
 * 
 * @category Class TimeSeries.
 */

public class TimeSeries {
    /**
     * Copyright.
     * 
     * @return the string
     */
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }

    // the logger instance
    private static final Logger LOGGER = Logger.getLogger(TimeSeries.class);
    
    // start time of the time series
    private double startTime = MissingValue.getMissing();
    
    // end time of the time series
    private double endTime = MissingValue.getMissing();

    // the time values of the series
    private double[] timeValues = null;



    /**
     * Parses the time series
     * 
     * @param translator
     *            the translator
     * @param xmlReader
     *            the xml reader
     */
    public void parseTimeSeries( PMMLTranslator translator, XMLStreamReader xmlReader) {
    	// Does nothing unless the reader is on a TimeSeries start element. In that case the fields
    	// stay missing and timeValues stays null.
    	if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("TimeSeries")) {
    		try {
    			String text = XMLHelper.getAttributeValue(xmlReader, "startTime");
    			if (text != null && !text.isEmpty()) {
    				this.startTime = PMMLTranslator.getDoubleAttributeForced(xmlReader, "startTime");
    			}

    			text = XMLHelper.getAttributeValue(xmlReader, "endTime");
    			if (text != null && !text.isEmpty()) {
    				this.endTime = PMMLTranslator.getDoubleAttributeForced(xmlReader, "endTime");
    			}

    			int event;
    			double timeValue;
    			String tag;
    			List<Double> doubleList = new ArrayList<Double>();
    			boolean done = false;
    			while (!done) {
    				event = XMLHelper.nextTag(xmlReader);
    				tag = xmlReader.getLocalName();
    				if (event == XMLStreamConstants.END_ELEMENT && tag.equals("TimeSeries")) {
    					// Assigned only at the end tag. A TimeSeries with no usable TimeValue
    					// gives an empty array rather than null.
    					this.timeValues = ACUtils.toDArray(doubleList);
    					done = true;
    				} else if (event == XMLStreamConstants.START_ELEMENT && tag.equals("TimeValue")) {
    					text = XMLHelper.getAttributeValue(xmlReader, "value");
    					// A TimeValue without a value is skipped, so array positions need not
    					// match element positions. For example, three TimeValue elements with the
    					// middle one lacking a value give an array of length 2.
    					if (text != null && !text.isEmpty()) {
    						timeValue = PMMLTranslator.getDoubleAttributeForced(xmlReader, "value");
    						doubleList.add(timeValue);
    					}
    				}
    			}

    		} catch (XMLStreamException e) {
    			LOGGER.error("Score error: A XML stream exception thrown { " + e + "}");
    			throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
    		}
    	}
    }

    /**
     * Gets the start time of the time series
     * 
     * @return start time
     */
    public double getStartTime() {
        return startTime;
    }

    /**
     * Gets the end time of the time series
     * 
     * @return end time
     */
    public double getEndTime() {
        return endTime;
    }


    /**
     * Gets the period of the time series
     * 
     * @return the period
     */
    public int getPeriod() {
        // The cast truncates toward zero. For example, startTime 1.0 and endTime 12.5 give 11.
        return (int) (endTime - startTime);
    }

    /**
     * Gets the time values
     * 
     * @return the time values
     */
    public double[] getTimeValues() {
        return timeValues;
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "TimeSeries [startTime=" + startTime + ", endTime=" + endTime + ", timeValues="
				+ Arrays.toString(timeValues) + "]";
	}
    
    
}
