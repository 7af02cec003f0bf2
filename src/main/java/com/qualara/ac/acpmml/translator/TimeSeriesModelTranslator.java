/*
 * Builds a TimeSeriesModel from a PMML TimeSeriesModel element read through a StAX reader.
 * parseModel creates the model, has handleModelAttributes check the function name and bestFit
 * attribute, then loops over child tags until the closing TimeSeriesModel tag. Along the way it
 * records the target from MiningSchema, passes TimeSeries and ExponentialSmoothing to their own
 * parsers with this translator, and applies named Extension values. The fields hold the model and
 * target state of the most recent parse.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.timeseries.BestFitType;
import com.qualara.ac.acpmml.model.timeseries.ExponentialSmoothing;
import com.qualara.ac.acpmml.model.timeseries.TimeSeries;
import com.qualara.ac.acpmml.model.timeseries.TimeSeriesModel;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLHelper;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class TimeSeriesModelTranslator extends PMMLTranslator implements ScoreTranslator {
    private static final Logger LOGGER = Logger.getLogger(TimeSeriesModelTranslator.class);

    /**
     * Assigned in parseModel before handleModelAttributes runs, because handleModelAttributes
     * reads this field rather than its model argument.
     */
    private TimeSeriesModel timeSeriesModel;
    /**
     * Becomes true once a MiningSchema child has been seen.
     */
    private boolean hasMiningSchema = false;
    private Variable target = null;
    /**
     * Continuous view of the target with Real storage, or null when the target is not continuous.
     */
    private Variable scoreContTarget = null;

    @Override
    public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
        // If the reader is not on a TimeSeriesModel start tag, nothing is read and the field from
        // any earlier parse, or null, is returned.
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("TimeSeriesModel")) {
            try {
                LOGGER.debug("Score parses Time Series Model");
                ExponentialSmoothing esModel = null;

                timeSeriesModel = new TimeSeriesModel(parent);

                handleModelAttributes(xmlReader, timeSeriesModel);

                // Parse model src
                boolean done = false;
                while (!done) {
                    // Each pass moves to the next tag; end tags of nested children match neither
                    // branch and are passed over.
                    int event = XMLHelper.nextTag(xmlReader);
                    String tag = xmlReader.getLocalName();
                    if ((event == XMLStreamConstants.END_ELEMENT) && tag.equals("TimeSeriesModel")) {
                        done = true;
                    } else if (event == XMLStreamConstants.START_ELEMENT) {
                        if (tag.equals("Extension")) {
                            // The Extension's name and value attributes are applied first, and
                            // skipExtension then moves the reader past the element's content.
                            handleModelExtensions(xmlReader, timeSeriesModel);
                            PMMLHelper.skipExtension(xmlReader);
                        } else if (tag.equals("MiningSchema")) {
                            hasMiningSchema = true;

                            handleMiningSchema(xmlReader, timeSeriesModel);
                            target = timeSeriesModel.getTarget();

                            // A mining schema without a target stops the parse, since
                            // scoreContTarget is derived from it.
                            if (target == null) {
                                throw new ACException(Messages.NO_TARGET);
                            }

                            // For example, a continuous Integer target becomes a Real clone, while
                            // a categorical target leaves scoreContTarget null.
                            scoreContTarget = makeScoreContTarget(target);
                        } else if (tag.equals("Targets")) {
                            handleTargets(xmlReader, timeSeriesModel);
                        } else if (tag.equals("LocalTransformations")) {
                            // Ignored
                        } else if (tag.equals("TimeSeries")) {
                            // The nested parser receives this translator along with the reader
                            // positioned on the TimeSeries start tag.
                            timeSeriesModel.setTimeSeries(parseTimeSeries(xmlReader));
                        } else if (tag.equals("SpectralAnalysis")) {
                            // Not yet implemented
                        } else if (tag.equals("ARIMA")) {
                            // Not yet implemented
                        } else if (tag.equals("ExponentialSmoothing")) {
                            esModel = parseExponentialSmoothing(xmlReader);
                            timeSeriesModel.setExponentialSmoothing(esModel);
                        } else if (tag.equals("SeasonalTrendDecomposition")) {
                            // Not yet implemented
                        }
                    }
                }
            } catch (XMLStreamException e) {
                LOGGER.error("Score error: A XML stream exception thrown { " + e + "}");
                // Stream errors are rethrown as ACException with the original exception attached.
                throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
            }
        }
        return timeSeriesModel;
    }

    public void handleModelExtensions(XMLStreamReader xmlReader, TimeSeriesModel tsModel) {
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Extension")) {
            String modelID = "modelID";
            String errVariance = "errVariance";
            String degreesOfFreedom = "degreesOfFreedom";
            String periodStartIndex = "periodStartIndex";
            String periodLength = "periodLength";
            // Smoothing values are applied only if an ExponentialSmoothing element appeared
            // earlier in the document; otherwise esModel is null and the value is dropped.
            ExponentialSmoothing esModel = tsModel.getExponentialSmoothing();

            // When the name attribute is absent, every equals test is false and the Extension
            // changes nothing.
            if (modelID.equals(getAttribute(xmlReader, "name"))) {
                tsModel.setModelId(getAttributeForced(xmlReader, "value"));
            } else if (errVariance.equals(getAttribute(xmlReader, "name"))) {
                if (esModel != null) {
                    esModel.setErrVariance(getDoubleAttributeForced(xmlReader, "value"));
                }
            } else if(degreesOfFreedom.equals(getAttribute(xmlReader, "name"))) {
                if (esModel != null) {
                    esModel.setDegreesOfFreedom(getDoubleAttributeForced(xmlReader, "value"));
                }
            } else if(periodStartIndex.equals(getAttribute(xmlReader, "name"))) {
                if (esModel != null) {
                    esModel.setPeriodStartIndex(getDoubleAttributeForced(xmlReader, "value"));
                }
            } else if(periodLength.equals(getAttribute(xmlReader, "name"))) {
                if (esModel != null) {
                    esModel.setPeriodLength(getDoubleAttributeForced(xmlReader, "value"));
                }
            }
        }
    }

    @Override
    public void handleModelAttributes(XMLStreamReader xmlReader, ScoreModel model) {
        super.handleModelAttributes(xmlReader, model);
        String attrValue;
        // The function name is taken from the field, which parseModel has made the same object as
        // model.
        MiningFunction functionType = timeSeriesModel.getFunctionName();
        BestFitType bestFitType = BestFitType.Unknown;
        String bestFit = getAttribute(xmlReader, "bestFit");
        // A missing or empty bestFit leaves Unknown, which throwErrorOfModelAttributes then
        // rejects.
        if (bestFit != null && !bestFit.isEmpty()) {
            bestFitType = BestFitType.fromString(bestFit);
            timeSeriesModel.setBestFitType(bestFitType);
        }
        attrValue = getAttribute(xmlReader, "isScorable");
        if (attrValue != null && !attrValue.isEmpty()) {
            // Boolean.valueOf yields true only for "true" in any case; any other text counts as
            // false.
            boolean asBoolean = Boolean.valueOf(attrValue);
            if (asBoolean == false) {
                // Not implemented
            }
        }
        // Validation runs after every attribute has been read, so an invalid model still has its
        // best-fit type set when the exception is thrown.
        throwErrorOfModelAttributes(functionType, bestFitType);
    }

    @Override
    public String getModelName() {
        return "TimeSeriesModel";
    }

    private Variable makeScoreContTarget(Variable targetVar) {
        Variable scoreContTarget = null;
        // Targets that are not continuous fall through and the method returns null.
        if (targetVar.isContinuous()) {
            if (targetVar.getStorage() == VariableStorage.Integer) {
                // A clone keeps the original target's Integer storage unchanged, e.g. an Integer
                // target yields a separate Real copy.
                scoreContTarget = targetVar.clone();
                scoreContTarget.setStorage(VariableStorage.Real);
            } else {
                scoreContTarget = targetVar;
            }
        }
        return scoreContTarget;
    }

    private TimeSeries parseTimeSeries(XMLStreamReader xmlReader) {
        TimeSeries timeSeries = new TimeSeries();
        timeSeries.parseTimeSeries(this, xmlReader);
        return timeSeries;
    }

    private ExponentialSmoothing parseExponentialSmoothing(XMLStreamReader xmlReader) {
        ExponentialSmoothing esModel = new ExponentialSmoothing();
        esModel.parseExponentialSmoothing(this, xmlReader);
        return esModel;
    }

    private void throwErrorOfModelAttributes(MiningFunction function, BestFitType bestFit) {
        // Only the combination of function timeSeries with a recognised bestFit passes; for
        // example, a missing bestFit (Unknown) or any other function throws.
        if (function == MiningFunction.timeSeries && bestFit != BestFitType.Unknown) {
            return;
        }
        LOGGER.error("Score error: Required attributes is wrong.");
        throw new ACException(Messages.NODE_NOT_FOUND_ERROR, "TimeSeriesModel");
    }
}
