package com.qualara.ac.acpmml.model.timeseries.es;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.translator.PMMLTranslator;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * The seasonality of an exponential smoothing model (PMML Seasonality_ExpoSmooth): additive or
 * multiplicative, the period, the smoothing weight delta, the phase and the seasonal components
 * of the last full season (an Array of period values, oldest first).
 */
public class SeasonalityExpoSmooth {

    private static final Logger LOGGER = Logger.getLogger(SeasonalityExpoSmooth.class);

    private SeasonalityType type = SeasonalityType.Unknown;
    private int period = 0;
    private int phase = 0;
    private double delta = MissingValue.getMissing();
    private double[] values = new double[0];

    /**
     * Reads the element the reader is on, up to its end tag.
     */
    public void parseSeasonalityExpoSmooth(PMMLTranslator translator, XMLStreamReader xmlReader) {
        type = SeasonalityType.fromString(PMMLTranslator.getAttribute(xmlReader, "type"));
        String text = PMMLTranslator.getAttribute(xmlReader, "period");
        if (text != null && !text.isEmpty()) {
            period = PMMLTranslator.verifyInt(text);
        }
        text = PMMLTranslator.getAttribute(xmlReader, "phase");
        if (text != null && !text.isEmpty()) {
            phase = PMMLTranslator.verifyInt(text);
        }
        text = PMMLTranslator.getAttribute(xmlReader, "delta");
        if (text != null && !text.isEmpty()) {
            delta = PMMLTranslator.verifyDouble(text);
        }
        List<Double> list = new ArrayList<Double>();
        try {
            while (true) {
                int event = XMLHelper.nextTag(xmlReader);
                String tag = xmlReader.getLocalName();
                if (event == XMLStreamConstants.END_ELEMENT && tag.equals("Seasonality_ExpoSmooth")) {
                    break;
                }
                if (event == XMLStreamConstants.START_ELEMENT && tag.endsWith("Array")) {
                    for (String token : xmlReader.getElementText().trim().split("\\s+")) {
                        if (!token.isEmpty()) {
                            list.add(PMMLTranslator.verifyDouble(token));
                        }
                    }
                } else if (event == XMLStreamConstants.START_ELEMENT) {
                    XMLHelper.skipTag(xmlReader);
                }
            }
        } catch (XMLStreamException e) {
            LOGGER.error("Score error: A XML stream exception thrown { " + e + "}");
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
        values = new double[list.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = list.get(i);
        }
        if (period <= 0) {
            period = values.length;
        }
    }

    public SeasonalityType getType() {
        return type;
    }

    public int getPeriod() {
        return period;
    }

    public int getPhase() {
        return phase;
    }

    public double getDelta() {
        return delta;
    }

    /**
     * @return the seasonal components of the last full season, oldest first
     */
    public double[] getValues() {
        return values;
    }

    /**
     * The seasonal component for the forecast h steps after the end of the series: the component
     * one or more whole seasons earlier, values[(phase + h - 1) mod period].
     * 
     * @param h the horizon, 1 for the next time point
     * @return the component, missing when there are none
     */
    public double getComponent(int h) {
        if (values.length == 0 || period <= 0) {
            return MissingValue.getMissing();
        }
        int index = (phase + h - 1) % period;
        if (index < 0) {
            index += period;
        }
        return index < values.length ? values[index] : MissingValue.getMissing();
    }

    @Override
    public String toString() {
        return "SeasonalityExpoSmooth [type=" + type + ", period=" + period + ", phase=" + phase + ", delta="
                + delta + ", values=" + java.util.Arrays.toString(values) + "]";
    }
}
