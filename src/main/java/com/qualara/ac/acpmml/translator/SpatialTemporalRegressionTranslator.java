/*
 * Reads a SpatialTemporalRegression element in one pass, storing each child's contents in the
 * translator's fields, then validates them and copies them into the model's info objects.
 * parseModel dispatches each child to a handler: handlePredictors, handleCells,
 * handleTrainingInstances and handleSpatialCovarianceStructure fill the maps, lists and
 * structures, and variable resolves every field name against the model's variable list.
 * fillModelInfo runs last, since it needs the parameter order, cells, timer, locations and
 * covariance structure together. The maps and lists are filled but never cleared, so a second
 * parseModel on the same instance would see the first call's entries.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.ppm.PPMModel;
import com.qualara.ac.acpmml.model.ppm.PPMModelInfo;
import com.qualara.ac.acpmml.model.stem.SpatialCovarianceStructure;
import com.qualara.ac.acpmml.model.stem.StemModelInfo;
import com.qualara.ac.acpmml.model.stem.TimerIndex;
import com.qualara.ac.acpmml.model.stem.TrainingInstances;
import com.qualara.ac.acpmml.model.stp.STPModel;
import com.qualara.ac.acpmml.model.stp.STPModelInfo;
import com.qualara.ac.acstem.i18n.ACStemMessages;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Parses the &lt;SpatialTemporalRegression&gt; element of an STPXML.xml or PPMXML.xml model into
 * an {@link STPModel}, or a {@link PPMModel} when its algorithmName is "PPM engine". The element
 * holds the regression (MiningSchema, ParameterList, FactorList, CovariateList, PPMatrix,
 * ParamMatrix), the ARModel, the TrainingInstances (time field and range, location coordinates,
 * the records file) and the SpatialCovarianceStructure (variogram parameters, matrix files). The
 * files it names are read afterwards by the model's fillModel from the other container entries.
 */
public class SpatialTemporalRegressionTranslator extends PMMLTranslator {

    private static final Logger log = Logger.getLogger(SpatialTemporalRegressionTranslator.class);

    /**
     * Set at the start of parseModel; varList is that model's variable list and is where variable
     * looks names up.
     */
    private BaseModel model;
    private boolean isSTP;
    private VarList varList;

    /**
     * Parameter name to its position in the ParameterList; fillModelInfo uses the positions as
     * array indexes, so they must run from 0 to size minus 1.
     */
    private final Map<String, Integer> nameToIndex = new HashMap<String, Integer>();
    /**
     * Parameter name to (predictorName, value) taken from its first PPCell.
     */
    private final Map<String, Tuple2<String, String>> paramToPredictor = new HashMap<String, Tuple2<String, String>>();
    /**
     * Parameter name to {beta, df}, with df held as a double and cast back to int in
     * fillModelInfo.
     */
    private final Map<String, double[]> betas = new HashMap<String, double[]>();
    private final List<Variable> factors = new ArrayList<Variable>();
    private final List<Variable> covariates = new ArrayList<Variable>();
    /**
     * ARModel alpha values in document order; fillModelInfo requires exactly maxLag of them, and
     * maxLag stays 0 when there is no ARModel.
     */
    private final List<Double> alpha = new ArrayList<Double>();
    private int maxLag = 0;

    private TimerIndex timer;
    private TrainingInstances locations;
    private SpatialCovarianceStructure spatialCov;
    /**
     * Replaced by the covariance structure's kind once that element has been read and checked.
     */
    private boolean covarModelEOF = true;
    /**
     * The slots hold poweredExp, sigmaSquare, theta and tauSquare in that order; a slot that no
     * Statistic sets stays missing.
     */
    private final double[] variogram = { MissingValue.getMissing(), MissingValue.getMissing(),
            MissingValue.getMissing(), MissingValue.getMissing() };

    @Override
    public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
        // Any algorithmName other than exactly "PPM engine", including none, yields an STP model.
        isSTP = !"PPM engine".equals(getAttribute(xmlReader, "algorithmName"));
        model = isSTP ? new STPModel(parent) : new PPMModel(parent);
        varList = model.getVarList();
        handleModelAttributes(xmlReader, model);
        try {
            while (true) {
                int event = XMLHelper.nextTag(xmlReader);
                String tag = xmlReader.getLocalName();
                // Any end tag stops the loop, so every branch must consume its child through the
                // child's own end tag; otherwise that end tag would end parsing before later
                // children were read.
                if (event != XMLStreamConstants.START_ELEMENT) {
                    break;
                }
                if (tag.equals("Extension")) {
                    // The model id is read from the Extension's start tag, then the rest of the
                    // element is skipped.
                    handleModelId(xmlReader, model);
                    XMLHelper.skipTag(xmlReader, tag);
                } else if (tag.equals("MiningSchema")) {
                    handleMiningSchema(xmlReader, model);
                } else if (tag.equals("ParameterList")) {
                    handleParameterListTo(xmlReader, nameToIndex);
                } else if (tag.equals("FactorList") || tag.equals("CovariateList")) {
                    handlePredictors(xmlReader, tag, tag.equals("FactorList") ? factors : covariates);
                } else if (tag.equals("PPMatrix") || tag.equals("ParamMatrix")) {
                    handleCells(xmlReader, tag);
                } else if (tag.equals("ARModel")) {
                    // maxLag comes from the ARModel start tag, before its cells, and fillModelInfo
                    // later checks the alpha count against it.
                    maxLag = getIntAttributeForced(xmlReader, "maxARlag");
                    handleCells(xmlReader, tag);
                } else if (tag.equals("TrainingInstances")) {
                    handleTrainingInstances(xmlReader);
                } else if (tag.equals("SpatialCovarianceStructure")) {
                    handleSpatialCovarianceStructure(xmlReader);
                } else {
                    XMLHelper.skipTag(xmlReader, tag);
                }
            }
        } catch (XMLStreamException e) {
            log.error("Score error: A XML stream exception thrown { " + e + "}");
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
        // Validation and transfer wait until every child has been read, since fillModelInfo
        // combines parts from several elements.
        fillModelInfo();
        return model;
    }

    /** Collects the Predictor names of a FactorList or CovariateList. */
    private void handlePredictors(XMLStreamReader xmlReader, String element, List<Variable> predictors)
            throws XMLStreamException {
        // Predictor names are resolved at once, so a name missing from the data dictionary aborts
        // the parse; predictors keep document order.
        while (!(XMLHelper.nextTag(xmlReader) == XMLStreamConstants.END_ELEMENT
                && xmlReader.getLocalName().equals(element))) {
            if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Predictor")) {
                predictors.add(variable(getAttributeForced(xmlReader, "name")));
            } else if (xmlReader.isStartElement()) {
                XMLHelper.skipTag(xmlReader);
            }
        }
    }

    /**
     * PPCell (parameter to predictor and level), PCell of the ParamMatrix (beta and df) and PCell
     * of the ARModel (autoregressive coefficients in lag order).
     */
    private void handleCells(XMLStreamReader xmlReader, String element) throws XMLStreamException {
        // One loop serves PPMatrix, ParamMatrix and ARModel. Where a cell goes depends on both its
        // tag and the containing element, so a PCell inside ARModel is an alpha and any other
        // PCell is a beta.
        while (!(XMLHelper.nextTag(xmlReader) == XMLStreamConstants.END_ELEMENT
                && xmlReader.getLocalName().equals(element))) {
            if (!xmlReader.isStartElement()) {
                continue;
            }
            String tag = xmlReader.getLocalName();
            if (tag.equals("PPCell")) {
                String parameter = getAttributeForced(xmlReader, "parameterName");
                // An interaction has several cells; the first names the parameter's predictor.
                if (!paramToPredictor.containsKey(parameter)) {
                    paramToPredictor.put(parameter, new Tuple2<String, String>(
                            getAttributeForced(xmlReader, "predictorName"), getAttributeForced(xmlReader, "value")));
                }
            } else if (tag.equals("PCell") && element.equals("ARModel")) {
                // Alphas are appended, so the array handed on keeps the PCells' document order.
                alpha.add(getDoubleAttributeForced(xmlReader, "alpha"));
            } else if (tag.equals("PCell")) {
                // Without df the cell records 1, so parameterName P2 with beta 0.5 and no df gives
                // {0.5, 1}; a later PCell for the same parameter replaces the earlier one.
                String df = getAttribute(xmlReader, "df");
                betas.put(getAttributeForced(xmlReader, "parameterName"), new double[] {
                        getDoubleAttributeForced(xmlReader, "beta"), df == null ? 1 : verifyInt(df) });
            }
            XMLHelper.skipTag(xmlReader);
        }
    }

    /**
     * Builds the timer and the TrainingInstances from one TrainingInstances element; the timer is
     * shared by the locations and later by the model info.
     */
    private void handleTrainingInstances(XMLStreamReader xmlReader) throws XMLStreamException {
        timer = new TimerIndex(getAttributeForced(xmlReader, "timeField"),
                getIntAttributeForced(xmlReader, "startTime"), getIntAttributeForced(xmlReader, "endTime"), isSTP);
        List<String> fields = new ArrayList<String>();
        List<double[]> coordinates = new ArrayList<double[]>();
        String areaSize = null;
        int numOfMissingRecords = 0;
        int[] records = null;
        String csvFile = null;
        String xmlFile = null;
        while (!(XMLHelper.nextTag(xmlReader) == XMLStreamConstants.END_ELEMENT
                && xmlReader.getLocalName().equals("TrainingInstances"))) {
            if (!xmlReader.isStartElement()) {
                continue;
            }
            String tag = xmlReader.getLocalName();
            // Only the numOfMissingRecords Statistic is used, and the count stays 0 when it is
            // absent.
            if (tag.equals("Statistic") && "numOfMissingRecords".equals(getAttribute(xmlReader, "name"))) {
                numOfMissingRecords = getIntAttributeForced(xmlReader, "value");
            } else if (tag.equals("Coordinates")) {
                String feature = getAttribute(xmlReader, "feature");
                String field = getAttributeForced(xmlReader, "field");
                // An areaSize Coordinates only names a field, and its content is skipped; every
                // other Coordinates adds a field with its values, and their document order decides
                // u, v and w.
                if ("areaSize".equals(feature)) {
                    areaSize = field;
                    XMLHelper.skipTag(xmlReader);
                } else {
                    fields.add(field);
                    coordinates.add(parseCoordinates(xmlReader));
                }
            } else if (tag.equals("Records")) {
                records = new int[] { getIntAttributeForced(xmlReader, "L"), getIntAttributeForced(xmlReader, "N"),
                        getIntAttributeForced(xmlReader, "D") };
            } else if (tag.equals("File")) {
                // A File with type ".xml" sets the xml file, while any other type or none sets the
                // csv file; a later File of the same kind replaces an earlier one.
                if (".xml".equals(getAttribute(xmlReader, "type"))) {
                    xmlFile = getAttributeForced(xmlReader, "name");
                } else {
                    csvFile = getAttributeForced(xmlReader, "name");
                }
            }
        }
        // Records, a csv file and two or three coordinate fields are required; the xml file and
        // areaSize are optional.
        if (records == null || csvFile == null || (fields.size() != 2 && fields.size() != 3)) {
            throw invalidModel();
        }
        locations = new TrainingInstances(fields.size());
        locations.setTimer(timer);
        locations.setNumOfMissingRecords(numOfMissingRecords);
        locations.addUCoordinates(variable(fields.get(0)), coordinates.get(0));
        locations.addVCoordinates(variable(fields.get(1)), coordinates.get(1));
        if (fields.size() == 3) {
            locations.addWCoordinates(variable(fields.get(2)), coordinates.get(2));
        }
        if (areaSize != null) {
            locations.setAreaSize(variable(areaSize));
        }
        // The first count is L times N, so L = 10 and N = 5 give 50.
        locations.setRecordsInfo(records[0] * records[1], records[0], records[1], records[2]);
        locations.setExtCSVfile(csvFile);
        locations.setExtXMLFile(xmlFile);
    }

    /** The values of the Array inside a Coordinates element; "." is a missing value. */
    private double[] parseCoordinates(XMLStreamReader xmlReader) throws XMLStreamException {
        // Without an Array child the result is empty, and with several the last one wins; tokens
        // "1.5", "." and "3" give {1.5, missing, 3.0}.
        double[] values = new double[0];
        while (!(XMLHelper.nextTag(xmlReader) == XMLStreamConstants.END_ELEMENT
                && xmlReader.getLocalName().equals("Coordinates"))) {
            if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Array")) {
                String[] texts = parseArray(xmlReader);
                values = new double[texts.length];
                for (int i = 0; i < texts.length; i++) {
                    values[i] = ".".equals(texts[i]) ? MissingValue.getMissing() : verifyDouble(texts[i]);
                }
                // When parseArray leaves the reader short of the Array end tag, skipTag moves on
                // to it, so the loop then looks for the Coordinates end tag from outside the
                // Array.
                if (!xmlReader.isEndElement()) {
                    XMLHelper.skipTag(xmlReader, "Array");
                }
            }
        }
        return values;
    }

    private void handleSpatialCovarianceStructure(XMLStreamReader xmlReader) throws XMLStreamException {
        // Only a modelType of exactly "spatialCovType_Parametric" gives a parametric structure;
        // any other value, or none, gives EOF.
        boolean isEOF = !"spatialCovType_Parametric".equals(getAttribute(xmlReader, "modelType"));
        String[] variogramNames = { "poweredExp", "sigmaSquare", "theta", "tauSquare" };
        // Per matrix description: csv file, xml file, rows, columns.
        Map<String, String[]> matrices = new HashMap<String, String[]>();
        String[] matrix = null;
        while (!(XMLHelper.nextTag(xmlReader) == XMLStreamConstants.END_ELEMENT
                && xmlReader.getLocalName().equals("SpatialCovarianceStructure"))) {
            if (!xmlReader.isStartElement()) {
                continue;
            }
            String tag = xmlReader.getLocalName();
            if (tag.equals("Statistic")) {
                String name = getAttribute(xmlReader, "name");
                String value = getAttribute(xmlReader, "value");
                // A Statistic whose name matches a variogram slot fills that slot; unknown names
                // and Statistics without a value are ignored.
                for (int i = 0; i < variogramNames.length; i++) {
                    if (variogramNames[i].equals(name) && value != null) {
                        variogram[i] = verifyDouble(value);
                    }
                }
            } else if (tag.equals("Matrix")) {
                String rows = getAttributeForced(xmlReader, "nbRows");
                String cols = getAttribute(xmlReader, "nbCols");
                // nbCols defaults to nbRows, so a Matrix without it is taken as square; both stay
                // text until they are verified below.
                matrix = new String[] { null, null, rows, cols == null ? rows : cols };
                matrices.put(getAttribute(xmlReader, "description"), matrix);
            } else if (tag.equals("File") && matrix != null) {
                matrix[".xml".equals(getAttribute(xmlReader, "type")) ? 1 : 0] = getAttributeForced(xmlReader, "name");
            }
        }
        String[] sigma = matrices.get("SpatialCovarianceMatrix");
        String[] inverse = matrices.get("InverseOfSpatialCovarianceMatrix");
        String[] betaCov = matrices.get("BetaCovarianceMatrix");
        // The three matrices are looked up by description and all of them are required; a Matrix
        // with any other description is read but not used.
        if (sigma == null || inverse == null || betaCov == null) {
            throw invalidModel();
        }
        // covarModelEOF changes only after the three matrices pass the check; a parametric
        // structure receives the variogram as read, missing slots included.
        covarModelEOF = isEOF;
        spatialCov = isEOF ? new SpatialCovarianceStructure(true)
                : new SpatialCovarianceStructure(false, variogram[0], variogram[1], variogram[2], variogram[3]);
        // A Matrix that had no File passes null file names here.
        spatialCov.setSpatialCovMatrixFile(sigma[0], sigma[1], verifyInt(sigma[2]), verifyInt(sigma[3]));
        spatialCov.setInverseOfSpatialCovMatrixFile(inverse[0], inverse[1], verifyInt(inverse[2]),
                verifyInt(inverse[3]));
        spatialCov.setBetaCovMatrixFile(betaCov[0], betaCov[1], verifyInt(betaCov[2]), verifyInt(betaCov[3]));
    }

    /**
     * Hands the parsed parts to the model's STPModelInfo or PPMModelInfo and its StemModelInfo.
     * The parameters keep the order of the ParameterList; a first parameter without a PPCell is the
     * intercept.
     */
    private void fillModelInfo() {
        // Without an ARModel, maxLag and alpha.size() are both 0, so that check passes.
        if (timer == null || locations == null || spatialCov == null || nameToIndex.isEmpty()
                || alpha.size() != maxLag) {
            throw invalidModel();
        }
        int count = nameToIndex.size();
        String[] parameters = new String[count];
        // Inverts the map into an array ordered by position; a position outside 0 to count minus 1
        // throws ArrayIndexOutOfBoundsException.
        for (Map.Entry<String, Integer> entry : nameToIndex.entrySet()) {
            parameters[entry.getValue()] = entry.getKey();
        }
        List<Tuple2<String, String>> pairs = new ArrayList<Tuple2<String, String>>(count);
        double[] beta = new double[count];
        int[] df = new int[count];
        for (int i = 0; i < count; i++) {
            Tuple2<String, String> pair = paramToPredictor.get(parameters[i]);
            // Only the first parameter may lack a PPCell; it is then paired with its own name and
            // a null level and marks the model as having an intercept. With parameters [P1, P2]
            // and a PPCell only for P2, hasIntercept is true; if P2 also lacked one, the model
            // would be rejected.
            if (pair == null && i > 0) {
                throw invalidModel();
            }
            pairs.add(pair == null ? new Tuple2<String, String>(parameters[i], null) : pair);
            double[] cell = betas.get(parameters[i]);
            // A parameter without a PCell gets beta 0.0 and df 0, not the df of 1 recorded for a
            // PCell that lacks df.
            beta[i] = cell == null ? 0.0 : cell[0];
            df[i] = cell == null ? 0 : (int) cell[1];
        }
        boolean hasIntercept = !paramToPredictor.containsKey(parameters[0]);

        StemModelInfo stem;
        // Both model kinds receive the same values; only the name of the setter for the covariance
        // structure differs.
        if (isSTP) {
            STPModelInfo info = ((STPModel) model).getModelInfo();
            info.setTimer(timer);
            info.setLocations(locations);
            info.setSpatialCovST(spatialCov);
            info.setHasIntercept(hasIntercept);
            info.setFactors(factors);
            info.setCovariates(covariates);
            stem = info.getStemModelInfo();
        } else {
            PPMModelInfo info = ((PPMModel) model).getModelInfo();
            info.setTimer(timer);
            info.setLocations(locations);
            info.setspatialCovar(spatialCov);
            info.setHasIntercept(hasIntercept);
            info.setFactors(factors);
            info.setCovariates(covariates);
            stem = info.getStemModelInfo();
        }
        // Time indexes run from startTime to endTime; the first forecast is endTime + 1.
        stem.setNTimes(timer.getEndTimer());
        stem.setNLocations(locations.getNLocations());
        stem.setNPredictors(count);
        stem.setMaxLag(maxLag);
        stem.setParamPairs(pairs);
        stem.setBeta(beta);
        stem.setDf(df);
        // The alpha list becomes an array of exactly maxLag, which the check above made equal to
        // the list's size.
        double[] alphas = new double[maxLag];
        for (int i = 0; i < maxLag; i++) {
            alphas[i] = alpha.get(i);
        }
        stem.setAlpha(alphas);
        stem.setCovarModelEOF(covarModelEOF);
        // An EOF structure gets no covariance parameters, while a parametric one gets its own copy
        // of the variogram array, so later changes to either array do not reach the other.
        stem.setCovarParams(covarModelEOF ? null : variogram.clone());
        stem.setDimension(locations.getDimension());
        stem.setNRecsWithMiss(locations.getNumOfMissingRecords());
    }

    /**
     * Resolves a field name in the model's variable list; an unknown name is logged and rejects
     * the model.
     */
    private Variable variable(String name) {
        Variable var = varList.getVar(name);
        if (var == null) {
            log.error("Score parse: " + name + " is not in the data dictionary.");
            throw invalidModel();
        }
        return var;
    }

    /**
     * Returns rather than throws, so callers write throw invalidModel(); the message names the
     * model kind, "STP" or "PPM".
     */
    private ACException invalidModel() {
        return new ACException(ACStemMessages.INVALID_STP_OR_PPM_MODEL, isSTP ? "STP" : "PPM");
    }

    @Override
    public String getModelName() {
        return "SpatialTemporalRegression";
    }
}
