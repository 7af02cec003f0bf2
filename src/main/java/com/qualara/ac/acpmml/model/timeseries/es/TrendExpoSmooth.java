package com.qualara.ac.acpmml.model.timeseries.es;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.translator.PMMLTranslator;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.math.MissingValue;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * The trend of an exponential smoothing model (PMML Trend_ExpoSmooth): its kind, the smoothing
 * weight gamma, the damping factor phi (1 when undamped) and the trend smoothed at the end of the
 * series.
 */
public class TrendExpoSmooth {

    private static final Logger LOGGER = Logger.getLogger(TrendExpoSmooth.class);

    private TrendType trend = TrendType.Additive;
    private double gamma = MissingValue.getMissing();
    private double phi = 1.0;
    private double smoothedValue = MissingValue.getMissing();

    /**
     * Reads the attributes of the element the reader is on (Trend_ExpoSmooth, or Trend) and
     * leaves the reader on its end tag.
     */
    public void parseTrendExpoSmooth(PMMLTranslator translator, XMLStreamReader xmlReader) {
        trend = TrendType.fromString(PMMLTranslator.getAttribute(xmlReader, "trend"));
        String text = PMMLTranslator.getAttribute(xmlReader, "gamma");
        if (text != null && !text.isEmpty()) {
            gamma = PMMLTranslator.verifyDouble(text);
        }
        text = PMMLTranslator.getAttribute(xmlReader, "phi");
        if (text != null && !text.isEmpty()) {
            phi = PMMLTranslator.verifyDouble(text);
        }
        text = PMMLTranslator.getAttribute(xmlReader, "smoothedValue");
        if (text != null && !text.isEmpty()) {
            smoothedValue = PMMLTranslator.verifyDouble(text);
        }
        try {
            XMLHelper.skipTag(xmlReader);
        } catch (XMLStreamException e) {
            LOGGER.error("Score error: A XML stream exception thrown { " + e + "}");
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }

    public TrendType getTrend() {
        return trend;
    }

    public double getGamma() {
        return gamma;
    }

    /**
     * @return the damping factor, 1 for an undamped trend
     */
    public double getPhi() {
        return phi;
    }

    /**
     * @return the trend smoothed at the last time point
     */
    public double getSmoothedValue() {
        return smoothedValue;
    }

    @Override
    public String toString() {
        return "TrendExpoSmooth [trend=" + trend + ", gamma=" + gamma + ", phi=" + phi + ", smoothedValue="
                + smoothedValue + "]";
    }
}
