/*
 * Reads PMML model documents through a StAX XMLStreamReader and builds the objects a scoring model
 * needs: the header, the predictor and target roles from the mining schema, split predicates,
 * class score distributions, regression parameter cells, derived-field transformations and output
 * fields. Most handlers first check that the reader is on the start tag of their own element and
 * do nothing otherwise. The looping handlers then call XMLHelper.nextTag until their own end tag,
 * passing child start tags to other handlers, so each nested call consumes its element and the
 * caller's loop resumes after it. Fields are looked up in the model or in a dictionary plus the
 * derived fields parsed so far, and predicate and array values are encoded through each variable's
 * encoder while parsing. Stream errors are logged and rethrown as ACException with
 * PMML_PARSE_ERROR, and content errors as ACException with a Messages key.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.acbase.DoubleArray;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.EncoderFactory;
import com.qualara.ac.acmetadata.score.OutlierTreatmentMethod;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.common.OutputField;
import com.qualara.ac.acpmml.common.ResultFeature;
import com.qualara.ac.acpmml.common.predicate.CompoundBooleanOperator;
import com.qualara.ac.acpmml.common.predicate.CompoundPredicate;
import com.qualara.ac.acpmml.common.predicate.FalsePredicate;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.common.predicate.SetBooleanOperator;
import com.qualara.ac.acpmml.common.predicate.SimplePredicate;
import com.qualara.ac.acpmml.common.predicate.SimplePredicateOperator;
import com.qualara.ac.acpmml.common.predicate.SimpleSetPredicate;
import com.qualara.ac.acpmml.common.predicate.TruePredicate;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreClsDistribution;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.transformations.ClosureType;
import com.qualara.ac.acpmml.transformations.Constant;
import com.qualara.ac.acpmml.transformations.Discretizer;
import com.qualara.ac.acpmml.transformations.FieldRef;
import com.qualara.ac.acpmml.transformations.InlineTable;
import com.qualara.ac.acpmml.transformations.MapValues;
import com.qualara.ac.acpmml.transformations.NormContinuous;
import com.qualara.ac.acpmml.transformations.NormDiscrete;
import com.qualara.ac.acpmml.transformations.Row;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.ac.acpmml.transformations.Transformations;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.RegrParameter;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The base class to parse the PMML Models.
 */
public abstract class PMMLTranslator extends BaseTranslator implements
        ScoreTranslator {

    /**
     * Shared by every static handler below. Each error path logs here at ERROR before throwing,
     * and the isEnabledFor guard means the concatenated message is only built when that level is
     * on.
     */
    private static final Logger log = Logger.getLogger(PMMLTranslator.class);

    /**
     * Parses the header element of the PMML models.
     * 
     * @param xmlReader
     *            The xml reader.
     * @return The <code>Header</code> object or null, if no header element
     *         found.
     */
    public static Header parseHeader(XMLStreamReader xmlReader) {
        // Stays null unless the reader is on a Header start tag, so a caller can hand over
        // whatever element it is on and test the result.
        Header result = null;
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals("Header")) {
            result = new Header();
            try {
                result.setCopyright(getAttribute(xmlReader,
                        "copyright"));
                result.setDescription(getAttribute(xmlReader,
                        "description"));
                boolean done = false;
                // Walks the Header's children until its own end tag. Only Application and
                // Timestamp are read; the start tag of any other child is simply passed by the
                // next nextTag call.
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    final String tag = xmlReader.getLocalName();
                    // The end-tag test comes before the START_ELEMENT filter so that only the
                    // Header's own end tag stops the loop; end tags of children such as
                    // Application fall through to the continue below.
                    if (event == XMLStreamReader.END_ELEMENT
                            && tag.equals("Header")) {
                        done = true;
                        break;
                    }
                    if (event != XMLStreamReader.START_ELEMENT) {
                        continue;
                    }
                    // Application carries its data as attributes, so nothing is consumed and the
                    // loop goes on to its end tag.
                    if (tag.equals("Application")) {
                        result.setAppName(getAttributeForced(xmlReader,
                                "name"));
                        result.setAppVersion(getAttribute(xmlReader,
                                "version"));
                    } else if (tag.equals("Timestamp")) {
                        // Timestamp holds text rather than attributes, so the reader steps once
                        // past the start tag onto its content. For an empty Timestamp the next
                        // event has no text and the timestamp stays unset.
                        xmlReader.next();
                        if (xmlReader.hasText()) {
                            result.setTimestamp(xmlReader.getText());
                        }
                    }
                }
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { "
                            + e + "}");
                }
                // Wrapping the checked XMLStreamException in ACException lets these handlers be
                // called without a throws clause; ACException must be unchecked, since none of
                // these methods declares it.
                throw new ACException(e,
                        ACMessages.PMML_PARSE_ERROR);
            }
        }
        return result;
    }

    /**
     * Parses the model attributes of the PMML models.
     * 
     * @param xmlReader
     *            The xml reader.
     */
    public void handleModelAttributes(XMLStreamReader xmlReader, ScoreModel model) {
        // There is no tag check here, so the caller must already be on the model element's start
        // tag. The attributes are only read and the reader does not move.
        model.setModelName(getAttribute(xmlReader, "modelName"));
        model.setFunctionName(MiningFunction.fromString(getAttributeForced(
                xmlReader, "functionName")));
        model.setAlgorithmName(getAttribute(xmlReader,
                "algorithmName"));
    }

    /**
     * Parses the model id.
     * 
     * @param xmlReader
     *            The XMLStreamReader.
     * @param model
     *            The ScoreModel.
     */
    public static void handleModelId(XMLStreamReader xmlReader, ScoreModel model) {
        // Only an Extension whose name attribute is exactly modelID sets the id. Calling equals on
        // the literal keeps an Extension without a name attribute from throwing. The reader is not
        // moved, so the caller still has to consume the Extension.
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals("Extension")) {
            if ("modelID".equals(getAttribute(
                    xmlReader, "name"))) {
                model.setModelId(getAttributeForced(xmlReader,
                        "value"));
            }
        }
    }

    /**
     * Parses the MiningSchema element.
     * 
     * @param xmlReader
     *            The xml reader.
     */
    public static void handleMiningSchema(XMLStreamReader xmlReader,
            ScoreModel model) {
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals(
                        "MiningSchema")) {
            try {
                boolean done = false;
                // Each MiningField is handled by handleMiningField, which only reads attributes;
                // its end tag then arrives here and is dropped by the START_ELEMENT filter.
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    final String tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT
                            && tag.equals("MiningSchema")) {
                        done = true;
                        break;
                    }
                    if (event != XMLStreamReader.START_ELEMENT) {
                        continue;
                    }
                    // Only the Extension start tag is passed over here; any children it has come
                    // through this loop as well, where only a MiningField would be acted on.
                    if (tag.equals("Extension")) {
                        continue;
                    }
                    if (tag.equals("MiningField")) {
                        handleMiningField(xmlReader, model);
                    }
                }
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { "
                            + e + "}");
                }
                throw new ACException(e,
                        ACMessages.PMML_PARSE_ERROR);
            }
            // Reports the size of the model's predictor list after this schema, which also counts
            // any predictor added to the same model before this call.
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Score parses MiningSchema(predictors): "
                        + model.getPredictors().size());
            }
        }
    }

    /**
     * Parses the MiningField.
     * 
     * @param xmlReader
     *            The xml reader.
     * @param model
     *            The score model that contains the MiningField.
     */
    public static void handleMiningField(XMLStreamReader xmlReader,
            ScoreModel model) {
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals(
                        "MiningField")) {
            // The field must already be in the model's dictionary; an undeclared name raises
            // VAR_NOT_FOUND_ERROR instead of creating a variable.
            final String name = getAttributeForced(xmlReader,
                    "name");
            final String usageType = getAttribute(xmlReader,
                    "usageType");
            Variable var = model.getVar(name);
            if (var == null) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: " + name
                            + " is NOT in the dictionary");
                }
                throw new ACException(
                        Messages.VAR_NOT_FOUND_ERROR,
                        name);
            }

            // A missing usageType counts as active, so a plain MiningField becomes an Input
            // predictor. A usageType other than active or predicted leaves the variable's role as
            // it was and adds it to neither list.
            if (usageType == null || usageType.equals("active")) {
                var.setRole(VariableRole.Input);
                model.addPredictor(var);

                String missingValueReplacement = getAttribute(xmlReader,
                        "missingValueReplacement");
                // The replacement text is converted with toDataVal to the variable's own type
                // before being stored on its encoder.
                if (missingValueReplacement != null) {
                    var.getEncoder().setMissingValueReplacement(
                            toDataVal(var, missingValueReplacement));
                }
                // Outlier treatment and the low and high bounds are only read for continuous
                // fields; on other fields these attributes are ignored.
                if (var.isContinuous()) {
                    String outlier = getAttribute(xmlReader,
                            "outliers");
                    if (outlier != null) {
                        var.setOutlierTreatmentMethod(OutlierTreatmentMethod
                                .fromString(outlier));
                    }

                    // Stats already on the variable are reused, and only the bound given in the
                    // XML is overwritten. The cast assumes a continuous variable's stats object is
                    // a ContinuousStats.
                    ContinuousStats contStats = (ContinuousStats) var.getStats();
                    double maxValue = Double.POSITIVE_INFINITY;
                    double minValue = Double.NEGATIVE_INFINITY;

                    String lowValue = getAttribute(xmlReader,
                            "lowValue");
                    if (lowValue != null) {
                        minValue = verifyDouble(lowValue);
                        // Stats are created only when a bound is present, so a continuous field
                        // with neither lowValue nor highValue keeps whatever stats it had,
                        // possibly none.
                        if (contStats == null) {
                            contStats = new ContinuousStats();
                        }
                        contStats.setMin(minValue);
                    }

                    String highValue = getAttribute(xmlReader,
                            "highValue");
                    if (highValue != null) {
                        maxValue = verifyDouble(highValue);
                        if (contStats == null) {
                            contStats = new ContinuousStats();
                        }
                        contStats.setMax(maxValue);
                    }

                    // Stored back only when a stats object exists. For example lowValue="0" on a
                    // field without stats creates one whose min is 0 and whose max is whatever
                    // ContinuousStats starts with.
                    if (contStats != null) {
                        var.setStats(contStats);
                    }
                }
            } else if (usageType.equals("predicted")) {
                // A predicted field becomes a Target and joins the model's target list rather than
                // its predictors.
                var.setRole(VariableRole.Target);
                model.addTarget(var);
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Score parses MiningField: " + name + " " + usageType);
            }
        }
    }

    /**
     * Parses the Targets element.
     * 
     * @param xmlReader
     *            The xml reader.
     */
    public static void handleTargets(XMLStreamReader xmlReader, ScoreModel model) {
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals("Targets")) {
        }
    }

    /**
     * Parses a simple predicate.
     */
    public static SimplePredicate parseSimplePredicate(
            XMLStreamReader xmlReader, ScoreModel model) {

        // Null unless the reader is on a SimplePredicate start tag; the predicate is built from
        // attributes only and the reader does not move.
        SimplePredicate result = null;

        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals(
                        "SimplePredicate")) {
            String field = getAttributeForced(xmlReader,
                    "field");
            // The split field must be a variable of the model, otherwise VAR_NOT_FOUND_ERROR names
            // it.
            Variable splitVar = model.getVar(field);
            if (splitVar == null) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: " + field
                            + " is not found in dictionary.");
                }
                throw new ACException(
                        Messages.VAR_NOT_FOUND_ERROR,
                        field);
            }

            result = new SimplePredicate(splitVar);
            String operator = getAttributeForced(xmlReader,
                    "operator");
            SimplePredicateOperator op = SimplePredicateOperator
                    .fromString(operator);
            // An operator name that SimplePredicateOperator does not recognize is a semantic error
            // that names the element, not the operator.
            if (op == SimplePredicateOperator.unknown) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: " + operator
                            + " is an invalid operator for SimplePredicate.");
                }
                throw new ACException(
                        Messages.SEMANTIC_ERROR,
                        xmlReader.getLocalName());
            }
            result.setOperator(op);

            String value = null;
            // isMissing and isNotMissing test only whether the field is missing, so a value
            // attribute with them is rejected and the predicate gets no value.
            if (op == SimplePredicateOperator.isMissing
                    || op == SimplePredicateOperator.isNotMissing) {
                value = getAttribute(xmlReader,
                        "value");
                if (value != null) {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error("Score error: The attribute value must not appear for SimplePredicate, if the operator is isMissing or isNotMissing.");
                    }
                    throw new ACException(
                            Messages.SEMANTIC_ERROR,
                            xmlReader.getLocalName());
                }
            } else {
                // Every other operator compares with a value, which is read with
                // getAttributeForced.
                value = getAttributeForced(xmlReader,
                        "value");
                // A value with no characters is accepted only together with the equal operator;
                // any other operator is a semantic error.
                if (value != null && value.isEmpty()) {
                    if (op != SimplePredicateOperator.equal) {
                        if (log.isEnabledFor(Level.ERROR)) {
                            log.error("Score error: Only equal operator is allowed for null string value.");
                        }
                        throw new ACException(
                                Messages.SEMANTIC_ERROR,
                                xmlReader.getLocalName());
                    }

                    // Only a string field whose encoder accepts the converted value gets it
                    // encoded; every other case stores -1.0 as the comparison value.
                    if (splitVar.isString()) {
                        DataVal emptyVal = toDataVal(splitVar, value);

                        if (splitVar.getEncoder().isValidValue(emptyVal)) {
                            result.setValue(encode(splitVar, emptyVal));
                        } else {
                            result.setValue(-1.0);
                        }
                    } else {
                        result.setValue(-1.0);
                    }
                } else {
                    // The value is encoded through the split variable's encoder now, so at scoring
                    // time the predicate compares numbers rather than text.
                    result.setValue(encode(splitVar, value));
                }
            }
        }
        return result;
    }

    /**
     * Parses a compound predicate.
     * 
     * <code>
     * {@literal <}!ELEMENT CompoundPredicate ((SimplePredicate {@literal |} CompoundPredicate {@literal |} 
     * SimpleSetPredicate {@literal |} True {@literal |} False), (SimplePredicate {@literal |} CompoundPredicate 
     * {@literal |} SimpleSetPredicate {@literal |} True {@literal |} False)+){@literal >}
     * </code>
     */
    public static CompoundPredicate parseCompoundPredicate(
            XMLStreamReader xmlReader, ScoreModel model) {
        // Null unless the reader is on a CompoundPredicate start tag.
        CompoundPredicate result = null;

        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals(
                        "CompoundPredicate")) {

            try {
                String booleanOperator = getAttributeForced(xmlReader,
                        "booleanOperator");
                CompoundBooleanOperator boolOp = CompoundBooleanOperator
                        .fromString(booleanOperator);
                // An unrecognized booleanOperator is a semantic error raised before any child is
                // read.
                if (boolOp == CompoundBooleanOperator.unknown) {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error("Score error: "
                                + booleanOperator
                                + " is an invalid boolean operator for CompoundPredicate.");
                    }
                    throw new ACException(
                            Messages.SEMANTIC_ERROR,
                            xmlReader.getLocalName());
                }
                result = new CompoundPredicate(boolOp);

                boolean done = false;
                // Children are added in document order. A nested CompoundPredicate is parsed by a
                // recursive call that consumes up to its own end tag, so the end-tag test here
                // only ever matches this element's own end tag.
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    final String tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT
                            && tag.equals("CompoundPredicate")) {
                        done = true;
                        break;
                    }

                    // End tags of simple children, which are read from attributes alone, arrive
                    // here and are ignored.
                    if (event != XMLStreamReader.START_ELEMENT)
                        continue;

                    ScorePredicate scorePredicate = null;
                    if (tag.equals("Extension")) {
                        // skipExtension consumes the whole Extension subtree, so predicate-like
                        // tags inside it are never added as children.
                        PMMLHelper.skipExtension(xmlReader);
                        continue;
                    }

                    if (tag.equals("SimplePredicate")) {
                        scorePredicate = PMMLTranslator.parseSimplePredicate(
                                xmlReader, model);
                    } else if (tag
                            .equals("CompoundPredicate")) {
                        scorePredicate = PMMLTranslator.parseCompoundPredicate(
                                xmlReader, model);
                    } else if (tag.equals("SimpleSetPredicate")) {
                        scorePredicate = parseSimpleSetPredicate(xmlReader,
                                model);
                    } else if (tag.equals("True")) {
                        // True and False children use the shared TRUE and FALSE instances rather
                        // than new objects.
                        scorePredicate = TruePredicate.TRUE;
                    } else if (tag.equals("False")) {
                        scorePredicate = FalsePredicate.FALSE;
                    } else {
                        // Any other start tag is passed over by itself; only that tag is skipped,
                        // not its subtree.
                        continue;
                    }

                    if (scorePredicate != null) {
                        result.addPredicate(scorePredicate);
                    }
                }
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { "
                            + e + "}");
                }
                throw new ACException(e,
                        ACMessages.PMML_PARSE_ERROR);
            }
        }
        return result;
    }

    /**
     * parse simple set predicate
     * 
     * @param xmlReader
     *            The xml reader.
     * @param model
     *            The score model.
     * @return The parsed predicate, or null if the reader is not on a
     *         SimpleSetPredicate element.
     */
    public static SimpleSetPredicate parseSimpleSetPredicate(
            XMLStreamReader xmlReader, ScoreModel model) {
        // Null unless the reader is on a SimpleSetPredicate start tag.
        SimpleSetPredicate result = null;

        if (xmlReader.isStartElement()
                && xmlReader
                        .getLocalName()
                        .equals("SimpleSetPredicate")) {
            String field = getAttributeForced(xmlReader,
                    "field");
            // As with SimplePredicate, the field must be a model variable, and an unknown set
            // operator is a semantic error.
            Variable splitVar = model.getVar(field);
            if (splitVar == null) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: " + field
                            + " is not found in dictionary.");
                }
                throw new ACException(
                        Messages.VAR_NOT_FOUND_ERROR,
                        field);
            }

            result = new SimpleSetPredicate(splitVar);
            String operator = getAttributeForced(xmlReader,
                    "booleanOperator");
            SetBooleanOperator op = SetBooleanOperator.fromString(operator);
            if (op == SetBooleanOperator.unknown) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: " + operator
                            + " is an invalid operator for SimpleSetPredicate.");
                }
                throw new ACException(
                        Messages.SEMANTIC_ERROR,
                        xmlReader.getLocalName());
            }
            result.setBooleanOperator(op);

            // hasArray records whether an Array child was seen. It is only checked at the end tag,
            // so a SimpleSetPredicate without an Array raises NODE_NOT_FOUND_ERROR once the
            // element is fully read.
            boolean hasArray = false;
            boolean done = false;
            try {
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    final String tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT
                            && tag.equals("SimpleSetPredicate")) {
                        if (!hasArray) {
                            if (log.isEnabledFor(Level.ERROR)) {
                                log.error("Score error: Array Node is required.");
                            }
                            throw new ACException(
                                    Messages.NODE_NOT_FOUND_ERROR,
                                    "SimpleSetPredicate",
                                    "Array");
                        }

                        done = true;
                        break;
                    }

                    if (event != XMLStreamReader.START_ELEMENT)
                        continue;

                    if (tag.equals("Extension")) {
                        PMMLHelper.skipExtension(xmlReader);
                    } else if (tag.equals("Array")) {
                        hasArray = true;

                        // Each token from parseArray is encoded through the split variable's
                        // encoder, so membership is tested on encoded numbers. For example the
                        // tokens red and blue become their two encoded codes. A second Array child
                        // replaces the first one's values.
                        String[] array = parseArray(xmlReader);
                        double[] encodedArray = new double[array.length];
                        for (int i = 0; i < array.length; i++) {
                            encodedArray[i] = encode(splitVar, array[i]);
                        }
                        result.setArray(encodedArray);
                    }
                }
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { "
                            + e + "}");
                }
                throw new ACException(e,
                        ACMessages.PMML_PARSE_ERROR);
            }
        }
        return result;
    }

    /**
     * parse Array Node of simple set predicate
     * 
     * @param xmlReader
     *            The xml reader.
     * @return The array values, or null if the reader is not on an Array
     *         element.
     */
    public static String[] parseArray(XMLStreamReader xmlReader) {
        String[] result = null;
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals("Array")) {
            // The optional n attribute gives the expected number of tokens; when it is absent
            // count stays 0, which turns the size check below off.
            String strCount = getAttribute(xmlReader, "n");

            int count = 0;
            if (strCount != null) {
                count = verifyInt(strCount);
            }

            ArrayList<String> arrayValues = new ArrayList<String>();
            // startIndex and endIndex bound the current token inclusively; -1 means no token is
            // open.
            int startIndex = -1;
            int endIndex = -1;
            try {
                // Steps from the Array start tag to its content; if the next event carries no
                // text, the Array is treated as empty and rejected.
                xmlReader.next();
                if (!xmlReader.hasText()) {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error("Score error: CHARACTERS of Array node is required.");
                    }
                    throw new ACException(
                            Messages.SEMANTIC_ERROR,
                            xmlReader.getLocalName());
                }
                int iter = 0;
                // Only the text of this single event is tokenized.
                String allValues = xmlReader.getText();
                // Splits the text into tokens on spaces, tabs and line breaks; a double-quoted token may
                // contain spaces. For example, the text a "b c" d gives three values: a, b c and
                // d.
                for (int i = 0; i < allValues.length(); i++) {

                    // A line feed before any token has started is skipped.
                    if (allValues.charAt(i) == '\n' && startIndex < 0) {
                        continue;
                    } else if ((allValues.charAt(i) == (int) '\\')
                            && (allValues.charAt(i + 1) == (int) '\"')) {
                        i++;
                    } else if (allValues.charAt(i) == (int) '\"') {
                        startIndex = i + 1;
                        endIndex = startIndex;
                        while (true) {
                            endIndex = allValues.indexOf(
                                    ((int) '\"'),
                                    endIndex);
                            if (allValues.charAt(endIndex - 1) != (int) '\\') {
                                endIndex = endIndex - 1;
                                i = endIndex + 1;
                                break;
                            } else {
                                endIndex++;
                            }
                        }

                    } else if ((allValues.charAt(i) != (int) ' ')
                            && (allValues.charAt(i) != (int) '\t')
                            && (allValues.charAt(i) != (int) '\n')
                            && (allValues.charAt(i) != (int) '\r')) {
                        if (startIndex < 0) {
                            startIndex = i;
                        }

                        // For example in a "b c" d, the final d opens and closes on the last
                        // character, so it is emitted with startIndex and endIndex both on that
                        // character.
                        if (i == (allValues.length() - 1)) {
                            endIndex = i;
                        } else {
                            continue;
                        }
                    } else {
                        // Whitespace closes an open unquoted token at the previous character;
                        // whitespace with no token open is skipped.
                        if (startIndex >= 0) {
                            endIndex = i - 1;
                        } else {
                            continue;
                        }
                    }
                    // Reached after a quoted token or a closed unquoted token; the inclusive
                    // bounds need endIndex + 1 in substring.
                    if (startIndex >= 0 && endIndex >= 0) {
                        String val = allValues
                                .substring(startIndex, endIndex + 1);
                        arrayValues.add(val);

                        iter++;
                    }
                    // Both bounds are reset after each pass that reaches here, so the next token
                    // starts fresh.
                    startIndex = endIndex = -1;
                }
                // With n given, the token count must match exactly; n="3" on a "b c" d passes,
                // since the quoted pair counts as one token, while n="4" fails.
                if (count != 0 && iter != count) {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error("Score error: Number of Elements doesn't match with array size.");
                    }
                    throw new ACException(
                            Messages.SEMANTIC_ERROR,
                            xmlReader.getLocalName());
                }

                result = arrayValues.toArray(new String[arrayValues.size()]);
                XMLHelper.skipTag(xmlReader);
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { "
                            + e + "}");
                }
                throw new ACException(e,
                        ACMessages.PMML_PARSE_ERROR);
            }

        }
        return result;
    }

    /**
     * Parses the ScoreDistribution element.
     */
    public static void handleScoreDistribution(XMLStreamReader xmlReader,
            ScoreClsDistribution clsDistribution) {

        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals(
                        "ScoreDistribution")) {
            // Class values are converted to the type of the distribution's target variable before
            // being checked or stored.
            final Variable target = clsDistribution.getTarget();
            final String value = getAttributeForced(xmlReader,
                    "value");
            DataVal dataVal = toDataVal(target, value);

            // A target with no declared valid values collects them from the distributions, each
            // new value being added as it appears. A target that has a list must contain the
            // value, otherwise VALUE_OUT_OF_DOMAIN names the target and the value.
            if (ScoreUtils.isValidValuesEmpty(target)) {
                addValue(target, dataVal);
            } else if (!isValidValue(target, dataVal)) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: " + value
                            + " is invalid value in ScoreDistribution.");
                }
                throw new ACException(
                        Messages.VALUE_OUT_OF_DOMAIN,
                        target.getName(),
                        dataVal);
            }

            // recordCount is read with getDoubleAttributeForced, while confidence is optional and,
            // when present, checked with verifyDouble and stored under the same class value.
            final double recordCount = getDoubleAttributeForced(xmlReader,
                    "recordCount");
            clsDistribution.addRecordCount(dataVal, recordCount);

            final String confidence = getAttribute(xmlReader,
                    "confidence");
            if (confidence != null) {
                clsDistribution.addConfidence(dataVal,
                        verifyDouble(confidence));
            }

            try {
                boolean done = false;
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    final String tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT
                            && tag.equals("ScoreDistribution")) {
                        done = true;
                        break;
                    }

                    if (event != XMLStreamReader.START_ELEMENT) {
                        continue;
                    }

                    // An Extension named probability supplies this class's probability from its
                    // value attribute; other Extensions add nothing.
                    if (tag.equals("Extension")
                            && "probability"
                                    .equals(getAttribute(xmlReader,
                                            "name"))) {
                        double percent = getDoubleAttributeForced(xmlReader,
                                "value");
                        clsDistribution.addProbability(dataVal, percent);
                    }
                    // Runs for every child start tag, the probability Extension included, after
                    // its attributes have been read.
                    PMMLHelper.skipExtensions(xmlReader);
                }
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { "
                            + e + "}");
                }
                throw new ACException(e,
                        ACMessages.PMML_PARSE_ERROR);
            }
        }
    }

    /**
     * Parses an embedded DecisionTree or Regression model.
     * 
     * @param xmlReader
     *            The xml reader.
     * @param parent
     *            The model that contains the embedded model.
     * @return The embedded model, or null if the reader is not on a
     *         supported model element.
     */
    public static ScoreModel parseEmbeddedModel(XMLStreamReader xmlReader,
            ScoreModel parent) {
        ScoreModel result = null;
        // Only DecisionTree and Regression elements are built here; ModelFactory creates the model
        // with the given parent, and any other element gives null.
        if (xmlReader.isStartElement()
                && (xmlReader.getLocalName()
                        .equals("DecisionTree") || xmlReader
                        .getLocalName().equals("Regression"))) {
            result = ModelFactory.createModel(xmlReader, parent);
        }

        return result;
    }

    /**
     * Parses the ParameterList element to a map which records the name and its
     * parameter index.
     * 
     * @param xmlReader
     *            The xml reader.
     * @param nameToIndexesMap
     *            The map that receives the parameter names and indexes.
     */
    public static void handleParameterListTo(XMLStreamReader xmlReader,
            Map<String, Integer> nameToIndexesMap) {
        // Indexes follow document order: the first Parameter gets 0, the second 1, and so on.
        // Extensions do not advance the counter, and the method returns directly from the loop at
        // the ParameterList end tag.
        int index = 0;
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals("ParameterList")) {
            try {

                while (true) {
                    int event = XMLHelper.nextTag(xmlReader);
                    final String tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT
                            && tag.equals("ParameterList")) {
                        return;
                    }

                    if (event != XMLStreamReader.START_ELEMENT) {
                        continue;
                    }

                    if (tag.equals("Extension")) {
                        XMLHelper.skipTag(xmlReader, tag);
                        continue;
                    } else if (tag.equals("Parameter")) {

                        String name = getAttributeForced(xmlReader, "name");
                        // Map.put replaces the index of a name that appears twice, while the
                        // counter still advances.
                        nameToIndexesMap.put(name, index++);
                    }

                }

            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { "
                            + e + "}");
                }
                throw new ACException(e,
                        ACMessages.PMML_PARSE_ERROR);
            }

        }
    }

    /**
     * 
     * @param predictors
     *            The predictors in the mining schema
     * @param name
     *            The name to be searched.
     * @return The specified variable index in predictors, or -1 if not found.
     */
    public static int getIndex(List<Variable> predictors, String name) {
        // Linear search by exact name; the first match wins and its position in the list is
        // returned.
        int index = 0;
        for (Variable predictor : predictors) {
            if (name.equals(predictor.getName()))
                return index;
            ++index;
        }

        return -1;
    }

    /**
     * Parses the PPMatrix element.
     * 
     * @param xmlReader
     *            The xml reader.
     * @param predictorList
     *            predictors list, containing variables that participating in
     *            building DesignMatrix.
     * @param paramNameMap
     *            name to param index map.
     * @return DesignMatrix
     */
    public static LiteDesignMatrix parsePPMatrix(XMLStreamReader xmlReader,
            ArrayList<Integer> factors, ArrayList<Integer> covariates,
            List<Variable> predictorList, Map<String, Integer> paramNameMap) {
        LiteDesignMatrix liteDesignMatrix = new LiteDesignMatrix(factors,
                covariates);
        // One RegrParameter per ParameterList entry, all created before any cell is read. Cells
        // for the same parameter therefore accumulate in one object whatever order the PPCells
        // appear in.
        int mapSize = paramNameMap.size();
        RegrParameter[] regParams = new RegrParameter[mapSize];
        for (int i = 0; i < mapSize; i++) {
            regParams[i] = new RegrParameter();
        }
        try {

            while (true) {
                int event = XMLHelper.nextTag(xmlReader);
                final String tag = xmlReader.getLocalName();
                if (event == XMLStreamReader.END_ELEMENT
                        && tag.equals("PPMatrix")) {
                    break;
                }

                if (event != XMLStreamReader.START_ELEMENT) {
                    continue;
                }

                if (tag.equals("Extension")) {
                    XMLHelper.skipTag(xmlReader, tag);
                    continue;
                } else if (tag.equals("PPCell")) {
                    // predictorName selects a position in predictorList; that position is what the
                    // factors and covariates lists hold, and an unknown name is raised as a stream
                    // error so it ends in PMML_PARSE_ERROR.
                    String value = getAttributeForced(xmlReader, "value");
                    String predictorName = getAttributeForced(xmlReader,
                            "predictorName");
                    String parameterName = getAttributeForced(xmlReader,
                            "parameterName");
                    int index = getIndex(predictorList, predictorName);
                    if (-1 == index) {
                        throw new XMLStreamException("name:" + predictorName
                                + " is not valid!");
                    }
                    // parameterName selects the RegrParameter by its ParameterList index.
                    int regParaIndex = paramNameMap.get(parameterName);
                    RegrParameter regParam = regParams[regParaIndex];
                    // A cell for a factor stores the encoded category. The text is first converted
                    // with the variable's toDataVal, then encoded with encodeConst when the
                    // encoder has a value list and with encode otherwise.
                    if (null != factors
                            && factors.contains(new Integer(index))) {
                        Variable var = predictorList.get(index);
                        DataVal dv = var.toDataVal(value);
                        Encoder encoder = var.getEncoder();
                        double encodedValue = -1;
                        if (encoder.hasValueList()) {
                            encodedValue = encoder.encodeConst(dv);
                        } else {
                            encodedValue = encoder.encode(dv);
                        }
                        // A value the encoder maps to missing cannot name a factor level, so it is
                        // raised as a stream error.
                        if (MissingValue.isMissing(encodedValue)) {
                            throw new XMLStreamException("PPCell:" + value
                                    + " is not valid!");
                        }

                        // The encoded code is truncated to int; for example a factor at predictor
                        // position 2 whose value encodes to 1.0 records addFactor(2, 1).
                        regParam.addFactor(index, (int) encodedValue);
                    } else if (null != covariates
                            && covariates.contains(new Integer(index))) {
                        // Covariate cell values are parsed with Integer.valueOf, so text such as 1
                        // becomes 1, while text like 1.0 throws NumberFormatException. A predictor
                        // in neither list is ignored.
                        regParam.addCovariate(index, Integer.valueOf(value));
                    }

                }

            }

            // Parameters are added in index order, so the matrix's parameter order matches the
            // ParameterList order.
            for (int i = 0; i < regParams.length; i++) {
                liteDesignMatrix.addRegrParameter(regParams[i]);
            }

        } catch (XMLStreamException e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Score error: A XML stream exception thrown { " + e
                        + "}");
            }
            throw new ACException(e,
                    ACMessages.PMML_PARSE_ERROR);
        }

        return liteDesignMatrix;
    }

    /**
     * Parses the TransformationDictionary or LocalTransformations element.
     * 
     * @param xmlReader
     *            The xml reader.
     * @param dataDict
     *            DataDictionary from original data
     * @return Transformations
     */

    public static Transformations parseTramsformationDictionary(
            XMLStreamReader xmlReader, VarList dataDict) {
        // Null unless the reader is on a TransformationDictionary or LocalTransformations start
        // tag.
        Transformations transDictionary = null;
        if (xmlReader.isStartElement()
                && (xmlReader.getLocalName().equals("TransformationDictionary") || xmlReader
                        .getLocalName().equals("LocalTransformations"))) {
            transDictionary = new Transformations();
            try {
                boolean done = false;
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    final String tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT
                            && (tag.equals("TransformationDictionary") || xmlReader
                                    .getLocalName().equals("LocalTransformations"))) {
                        // Unlike the other handlers, this one moves one tag past its own end tag
                        // before returning, so the caller gets the reader on the element that
                        // follows.
                        XMLHelper.nextTag(xmlReader);
                        done = true;
                        break;
                    }

                    if (event != XMLStreamReader.START_ELEMENT) {
                        continue;
                    }

                    // Extension and DefineFunction are passed over by their start tag alone; their
                    // children, if any, come through this loop.
                    if (tag.equals("Extension")) {
                        continue;
                    } else if (tag.equals("DefineFunction")) {
                        continue;
                    } else if (tag.equals("DerivedField")) {
                        // transDictionary grows as each DerivedField is finished, so a later field
                        // may refer to an earlier one but never to one further down.
                        handleDerivedField(xmlReader, dataDict, transDictionary);
                    }
                }
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { "
                            + e + "}");
                }
                throw new ACException(e,
                        ACMessages.PMML_PARSE_ERROR);
            }
        }

        return transDictionary;
    }

    /**
     * Parses the DerivedField element.
     * 
     * @param xmlReader
     *            The xml reader.
     * @param dataDict
     *            DataDictionary from data
     * @param transDict
     *            Transformations derived from original data
     */
    public static void handleDerivedField(XMLStreamReader xmlReader,
            VarList dataDict, Transformations transDict) {
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals("DerivedField")) {
            String name = getAttributeForced(xmlReader, "name");
            // A name attribute with no characters is rejected as a semantic error.
            if (name.equals("")) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: Variable name can't be empty string.");
                }
                throw new ACException(
                        Messages.SEMANTIC_ERROR,
                        xmlReader.getLocalName());
            }

            // A name already used in the data dictionary or by an earlier derived field is
            // rejected, so derived fields never shadow other fields.
            if (dataDict.getVar(name) != null || transDict.getVar(name) != null) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: Variable " + name
                            + " is Redefinition.");
                }
                throw new ACException(
                        Messages.SEMANTIC_ERROR,
                        xmlReader.getLocalName());
            }

            String label = getAttribute(xmlReader,
                    "displayName");
            if (null == label) {
                label = name;
            }

            TransformVar derivedVar = null;
            // optype maps continuous, ordinal and categorical to Continuous, Ordinal and Nominal
            // measure levels; any other text is a semantic error.
            String opType = getAttributeForced(xmlReader, "optype");
            if (null != opType) {
                if (opType.equals("continuous")) {
                    derivedVar = new TransformVar(name, label,
                            MeasureLevel.Continuous);
                } else if (opType.equals("ordinal")) {
                    derivedVar = new TransformVar(name, label,
                            MeasureLevel.Ordinal);
                } else if (opType.equals("categorical")) {
                    derivedVar = new TransformVar(name, label,
                            MeasureLevel.Nominal);
                } else {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error("Score error: " + opType
                                + " has invalid Variable Type.");
                    }
                    throw new ACException(
                            Messages.SEMANTIC_ERROR,
                            xmlReader.getLocalName());
                }
            }

            // dataType sets the storage. A string field may not be continuous; a dataType not
            // listed here leaves the storage the TransformVar constructor gave it.
            String dataType = getAttributeForced(xmlReader,
                    "dataType");
            if (null != dataType) {
                if (dataType.equals("string")) {
                    derivedVar.setStorage(VariableStorage.String);
                    if (derivedVar.getMeasureLevel() == MeasureLevel.Continuous) {
                        if (log.isEnabledFor(Level.ERROR)) {
                            log.error("Score error: Variable " + name
                                    + " is string variable and can't be continuous.");
                        }
                        throw new ACException(
                                Messages.SEMANTIC_ERROR,
                                xmlReader.getLocalName());
                    }
                } else if (dataType.equals("integer")) {
                    derivedVar.setStorage(VariableStorage.Integer);
                } else if (dataType.equals("double")) {
                    derivedVar.setStorage(VariableStorage.Real);
                } else if (dataType.equals("date")) {
                    derivedVar.setStorage(VariableStorage.Date);
                } else if (dataType.equals("time")) {
                    derivedVar.setStorage(VariableStorage.Time);
                } else if (dataType.equals("dateTime")) {
                    derivedVar.setStorage(VariableStorage.Timestamp);
                }
            }

            // The encoder follows the measure level: continuous fields get a continuous encoder
            // and categorical ones a categorical encoder, which handlers such as handleDiscretize
            // and handleMapValues later fill with categories.
            if (derivedVar.isContinuous()) {
                derivedVar.setEncoder(EncoderFactory.newContEncoder());
            } else if (derivedVar.isCategorical()) {
                derivedVar.setEncoder(EncoderFactory.newCatEncoder());
            }

            try {
                boolean done = false;
                // Each expression handler calls setExpression on derivedVar, so if a DerivedField
                // holds several expression elements, the last one handled is kept.
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    final String tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT
                            && tag.equals("DerivedField")) {
                        done = true;
                        break;
                    }

                    if (event != XMLStreamReader.START_ELEMENT) {
                        continue;
                    }

                    if (tag.equals("Extension")) {
                        continue;
                    } else if (tag.equals("Constant")) {
                        handleConstant(xmlReader, derivedVar);
                    } else if (tag.equals("FieldRef")) {
                        handleFieldRef(xmlReader, derivedVar, dataDict, transDict);
                    } else if (tag.equals("NormContinuous")) {
                        handleNormContinuous(xmlReader, derivedVar, dataDict,
                                transDict);
                    } else if (tag.equals("NormDiscrete")) {
                        handleNormDiscrete(xmlReader, derivedVar, dataDict, transDict);
                    } else if (tag.equals("Discretize")) {
                        handleDiscretize(xmlReader, derivedVar, dataDict,
                                transDict);
                    } else if (tag.equals("MapValues")) {
                        handleMapValues(xmlReader, derivedVar, dataDict, transDict);
                    } else if (tag.equals("Apply")) {
                        // Apply is skipped together with its subtree; Aggregate and value are only
                        // passed by their start tag.
                        XMLHelper.skipTag(xmlReader);
                        continue;
                    } else if (tag.equals("Aggregate")) {
                        continue;
                    } else if (tag.equals("value")) {

                        continue;
                    }
                }
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { "
                            + e + "}");
                }
                throw new ACException(e,
                        ACMessages.PMML_PARSE_ERROR);
            }

            // The field is added only after its expression is parsed, which is why its own name is
            // still free during the redefinition check and why it cannot refer to itself.
            transDict.addVar(derivedVar);
            transDict.addDerivedVarNames(name);
        }
    }

    /**
     * Parses the NormContinuous element.
     * 
     * @param xmlReader
     *            The xml reader.
     * @param derivedVar
     *            derived variable which is already created.
     * @param dataDict
     *            Data dictionary of original data
     * @param transDict
     *            Transformations dictionary which has already been created
     */
    public static void handleNormContinuous(XMLStreamReader xmlReader,
            TransformVar derivedVar, VarList dataDict, Transformations transDict) {
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals("NormContinuous")) {
            NormContinuous normConts = new NormContinuous();

            String field = getAttributeForced(xmlReader,
                    "field");
            // The source field is searched in the data dictionary first, then among the derived
            // fields, and must be continuous.
            Variable var = dataDict.getVar(field);
            if (null == var) {
                var = transDict.getVar(field);
            }
            if (null == var) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: Variable "
                            + field
                            + " can not be in DataDictionary or TransformationDictionary.");
                }
                throw new ACException(
                        Messages.SEMANTIC_ERROR,
                        xmlReader.getLocalName());
            } else {
                if (var.getMeasureLevel() != MeasureLevel.Continuous) {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error("Score error: Variable " + field
                                + " must predefined as continuous type.");
                    }
                    throw new ACException(
                            Messages.SEMANTIC_ERROR,
                            xmlReader.getLocalName());
                }
            }
            normConts.setOrigVar(var);

            String outliers = getAttribute(xmlReader,
                    "outliers");
            if (null != outliers) {
                normConts.setOutlierTreatmentMethod(OutlierTreatmentMethod
                        .fromString(outliers));
            }

            String mapMissingTo = getAttribute(xmlReader,
                    "mapMissingTo");
            if (null != mapMissingTo) {
                // mapMissingTo is parsed with Double.valueOf, so non-numeric text throws
                // NumberFormatException rather than an ACException.
                normConts.setMapMissingTo(Double.valueOf(mapMissingTo));
            }

            // Two parallel lists filled in document order, so entry i of one pairs with entry i of
            // the other as one LinearNorm point.
            DoubleArray linearNormOrigValues = new DoubleArray();
            DoubleArray linearNormNormValues = new DoubleArray();
            try {

                boolean done = false;
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    final String tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT
                            && tag.equals("NormContinuous")) {
                        done = true;
                        break;
                    }

                    if (event != XMLStreamReader.START_ELEMENT) {
                        continue;
                    }

                    if (tag.equals("Extension")) {
                        continue;
                    } else if (tag.equals("DefineFunction")) {
                        continue;
                    } else if (tag.equals("LinearNorm")) {
                        handleLinearNorm(xmlReader, linearNormOrigValues,
                                linearNormNormValues);
                    }
                }
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { "
                            + e + "}");
                }
                throw new ACException(e,
                        ACMessages.PMML_PARSE_ERROR);
            }

            // At least two LinearNorm elements are required, ordered by
            // ascending orig value.
            if (linearNormOrigValues.size() < 2) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: The number of LinearNorm must be more than 2.");
                }
                throw new ACException(
                        Messages.SEMANTIC_ERROR,
                        xmlReader.getLocalName());
            }
            // Any descending step is rejected; for example orig values 0, 10, 5 fail at the pair
            // 10 and 5.
            for (int i = 0; i < (linearNormOrigValues.size() - 1); i++) {
                if (linearNormOrigValues.get(i + 1) < linearNormOrigValues
                        .get(i)) {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error("Score error: LinearNorm must be strictly sorted by ascending value.");
                    }
                    throw new ACException(
                            Messages.SEMANTIC_ERROR,
                            xmlReader.getLocalName());
                }
            }
            normConts.addLinearNorm(linearNormOrigValues.toArray(),
                    linearNormNormValues.toArray());

            // The validated points become the derived field's expression, with the source field
            // set as its original variable.
            derivedVar.setExpression(normConts);
        }

    }

    /**
     * Parses the LinearNorm element.
     * 
     * @param xmlReader
     *            The xml reader.
     * @param linearNormOrigValues
     *            orign value from orig attributes
     * @param linearNormNormValues
     *            norm value from norm attributes
     */
    public static void handleLinearNorm(XMLStreamReader xmlReader,
            DoubleArray linearNormOrigValues, DoubleArray linearNormNormValues) {
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals("LinearNorm")) {
            String orig = getAttributeForced(xmlReader, "orig");
            String norm = getAttributeForced(xmlReader, "norm");

            // Both attributes are parsed with Double.valueOf, so non-numeric text throws
            // NumberFormatException.
            linearNormOrigValues.add(Double.valueOf(orig));
            linearNormNormValues.add(Double.valueOf(norm));
        }
    }

    /**
     * Parses the DiscretizeBin element.
     * 
     * @param xmlReader
     *            The xml reader.
     * @param discretizer
     *            The discretizer that receives the bin.
     */
    public static void handleDiscetizeBin(XMLStreamReader xmlReader,
            Discretizer discretizer) {
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals("DiscretizeBin")) {

            // binValue is kept as raw text; the Discretizer receives it alongside each interval.
            String binVal = getAttributeForced(xmlReader, "binValue");
            try {
                boolean done = false;
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    final String tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT
                            && tag.equals("Interval")) {
                        done = true;
                        break;
                    }

                    if (event != XMLStreamReader.START_ELEMENT) {
                        continue;
                    }

                    if (tag.equals("Extension")) {
                        continue;
                    } else if (tag.equals("Interval")) {
                        // The parsed interval is registered under this bin's value; handleInterval
                        // returns null when neither margin is given, and that null is passed on as
                        // it is.
                        Interval interval = handleInterval(xmlReader);
                        discretizer.addIntervalToBinValue(interval, binVal);
                    }
                }
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { "
                            + e + "}");
                }
                throw new ACException(e,
                        ACMessages.PMML_PARSE_ERROR);
            }

        }

    }

    /**
     * Parses the Interval element.
     * 
     * @param xmlReader
     *            The xml reader.
     */
    public static Interval handleInterval(XMLStreamReader xmlReader) {
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals("Interval")) {
            String leftMargin = getAttribute(xmlReader,
                    "leftMargin");
            String rightMargin = getAttribute(xmlReader,
                    "rightMargin");
            String closureType = getAttribute(xmlReader, "closure");

            // closure is read with getAttribute, so it may be absent when it is handed to
            // ClosureType.fromString.
            ClosureType closure = ClosureType.fromString(closureType);

            // With neither margin there is no interval, so null is returned after logging.
            if (null == leftMargin && null == rightMargin) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("leftMargin & rightMargin can not be null simultaneously! ");
                }
                return null;
            }
            boolean lowInclude = false;
            boolean highInclude = false;
            // The closure sets which ends are inclusive; for example closedOpen gives lowInclude
            // true and highInclude false, that is [left, right). The default branch leaves both
            // false, like openOpen.
            switch (closure) {
            case OPEN_CLOSED:
                lowInclude = false;
                highInclude = true;
                break;

            case OPEN_OPEN:
                lowInclude = false;
                highInclude = false;

                break;

            case CLOSED_OPEN:
                lowInclude = true;
                highInclude = false;

                break;

            case CLOSED_CLOSED:
                lowInclude = true;
                highInclude = true;
                break;
            default:
                break;
            }

            DataVal minVal = null;
            DataVal maxVal = null;
            // A missing margin becomes infinite; for example rightMargin="10" with closure
            // openClosed and no leftMargin gives (-infinity, 10].
            if (null != leftMargin) {
                minVal = new RealVal(Double.valueOf(leftMargin));
            } else {
                minVal = new RealVal(Double.NEGATIVE_INFINITY);
            }
            if (null != rightMargin) {
                maxVal = new RealVal(Double.valueOf(rightMargin));
            } else {
                maxVal = new RealVal(Double.POSITIVE_INFINITY);
            }

            Interval interval = new Interval(minVal, maxVal, lowInclude,
                    highInclude);
            return interval;
        }
        return null;
    }

    /**
     * Parses the Discretize element.
     * 
     * @param xmlReader
     *            The xml reader.
     * @param dataDict
     *            the data dictionary
     * @param transDict
     *            the transformations dictionary
     * @param derivedVar
     *            the derived variable which is already created
     */
    public static void handleDiscretize(XMLStreamReader xmlReader,
            TransformVar derivedVar, VarList dataDict, Transformations transDict) {
        if (xmlReader.isStartElement()
                && xmlReader.getLocalName().equals("Discretize")) {
            String field = getAttributeForced(xmlReader, "field");
            // As in handleNormContinuous, the source field comes from the data dictionary or the
            // earlier derived fields and must be continuous.
            Variable var = dataDict.getVar(field);
            if (null == var) {
                var = transDict.getVar(field);
            }
            if (null == var) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: Variable "
                            + field
                            + " can not be in DataDictionary or TransformationDictionary.");
                }
                throw new ACException(
                        Messages.SEMANTIC_ERROR,
                        xmlReader.getLocalName());
            } else {
                if (var.getMeasureLevel() != MeasureLevel.Continuous) {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error("Score error: Variable " + field
                                + " must predefined as continuous type.");
                    }
                    throw new ACException(
                            Messages.SEMANTIC_ERROR,
                            xmlReader.getLocalName());
                }
            }

            String mapMissingTo = getAttribute(xmlReader, "mapMissingTo");

            String defaultValue = getAttribute(xmlReader, "defaultValue");

            String dataType = getAttribute(xmlReader, "dataType");
            // dataType is optional in PMML; the bins then have the type of the derived field.
            if (dataType == null) {
                // For example a derived field with Integer storage gives integer; any storage
                // other than String or Integer gives double.
                dataType = derivedVar.getStorage() == VariableStorage.String ? "string"
                        : (derivedVar.getStorage() == VariableStorage.Integer ? "integer" : "double");
            }

            // mapMissingTo and defaultValue are passed as raw text and may be null.
            Discretizer discretizer = new Discretizer(var, mapMissingTo,
                    defaultValue, dataType);

            try {
                boolean done = false;
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    final String tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT
                            && tag.equals("Discretize")) {
                        done = true;
                        break;
                    }

                    if (event != XMLStreamReader.START_ELEMENT) {
                        continue;
                    }

                    if (tag.equals("Extension")) {
                        continue;
                    } else if (tag.equals("DiscretizeBin")) {
                        handleDiscetizeBin(xmlReader, discretizer);
                    }
                }
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { "
                            + e + "}");
                }
                throw new ACException(e,
                        ACMessages.PMML_PARSE_ERROR);
            }

            derivedVar.setExpression(discretizer);
            // A categorical result has the bin values as its categories, so predicates and
            // predictors about a bin can encode it.
            List<String> bins = new ArrayList<String>(discretizer.getIntervalTobinValMap().values());
            // defaultValue and mapMissingTo are added after the bin values even when absent;
            // addCategories skips the nulls.
            bins.add(defaultValue);
            bins.add(mapMissingTo);
            addCategories(derivedVar, bins);
        }
    }

    /*
     * Handlers shared by the model translators: local transformations, Output elements and the
     * expressions of derived fields.
     */

    /**
     * Finds a field for an expression: first in the data dictionary, then among the derived
     * fields parsed so far.
     */
    private static Variable findField(String field, VarList dataDict, Transformations transDict) {
        // Either dictionary may be null. A name found in the data dictionary wins over a derived
        // field with the same name.
        Variable var = dataDict != null ? dataDict.getVar(field) : null;
        if (var == null && transDict != null) {
            var = transDict.getVar(field);
        }
        return var;
    }

    private static Variable findFieldForced(XMLStreamReader xmlReader, String field, VarList dataDict,
            Transformations transDict) {
        // Same lookup, but an unknown field raises VAR_NOT_FOUND_ERROR naming it.
        Variable var = findField(field, dataDict, transDict);
        if (var == null) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Score error: Variable " + field
                        + " can not be in DataDictionary or TransformationDictionary.");
            }
            throw new ACException(Messages.VAR_NOT_FOUND_ERROR, field);
        }
        return var;
    }

    /**
     * Parses the Constant element of a derived field. The value is converted to the storage of
     * the derived field (or of the dataType attribute).
     */
    public static void handleConstant(XMLStreamReader xmlReader, TransformVar derivedVar) {
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Constant")) {
            try {
                // getElementText reads the Constant's text and leaves the reader on its end tag,
                // so no loop is needed here.
                String text = xmlReader.getElementText();
                DataVal value = null;
                // Empty or whitespace-only text gives a Constant holding null; other text is
                // trimmed and converted to the derived field's type, so 3 becomes an integer value
                // for an integer field.
                if (text != null && !text.trim().isEmpty()) {
                    value = toDataVal(derivedVar, text.trim());
                }
                derivedVar.setExpression(new Constant(value));
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { " + e + "}");
                }
                throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
            }
        }
    }

    /**
     * Parses the FieldRef element of a derived field.
     */
    public static void handleFieldRef(XMLStreamReader xmlReader, TransformVar derivedVar, VarList dataDict,
            Transformations transDict) {
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("FieldRef")) {
            String field = getAttributeForced(xmlReader, "field");
            Variable var = findFieldForced(xmlReader, field, dataDict, transDict);
            String mapMissingTo = getAttribute(xmlReader, "mapMissingTo");
            // mapMissingTo is converted to the derived field's type, not the type of the
            // referenced field.
            derivedVar.setExpression(new FieldRef(var, mapMissingTo != null ? toDataVal(derivedVar, mapMissingTo)
                    : null));
        }
    }

    /**
     * Parses a FieldRef element that refers to a field of the model (e.g. in a PredictorTerm).
     * 
     * @return the field reference
     */
    public static FieldRef handleFieldRef(XMLStreamReader xmlReader, ScoreModel model) {
        FieldRef result = null;
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("FieldRef")) {
            String field = getAttributeForced(xmlReader, "field");
            // Here the field is looked up in the model, and mapMissingTo is converted to that
            // field's own type. The FieldRef is returned to the caller rather than set on a
            // variable.
            Variable var = model.getVar(field);
            if (var == null) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: " + field + " is NOT in the dictionary");
                }
                throw new ACException(Messages.VAR_NOT_FOUND_ERROR, field);
            }
            String mapMissingTo = getAttribute(xmlReader, "mapMissingTo");
            result = new FieldRef(var, mapMissingTo != null ? toDataVal(var, mapMissingTo) : null);
        }
        return result;
    }

    /**
     * Parses the NormDiscrete element of a derived field: 1 when the field has the given value,
     * else 0.
     */
    public static void handleNormDiscrete(XMLStreamReader xmlReader, TransformVar derivedVar, VarList dataDict,
            Transformations transDict) {
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("NormDiscrete")) {
            String field = getAttributeForced(xmlReader, "field");
            Variable var = findFieldForced(xmlReader, field, dataDict, transDict);
            String value = getAttributeForced(xmlReader, "value");
            // The match value is kept as raw text for NormDiscrete, while mapMissingTo must be a
            // number accepted by verifyDouble.
            NormDiscrete normDiscrete = new NormDiscrete(var, value);
            String mapMissingTo = getAttribute(xmlReader, "mapMissingTo");
            if (mapMissingTo != null) {
                normDiscrete.setMapMissingTo(verifyDouble(mapMissingTo));
            }
            derivedVar.setExpression(normDiscrete);
        }
    }

    /**
     * Parses the MapValues element of a derived field: its FieldColumnPairs and InlineTable rows.
     */
    public static void handleMapValues(XMLStreamReader xmlReader, TransformVar derivedVar, VarList dataDict,
            Transformations transDict) {
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("MapValues")) {
            String outputColumn = getAttributeForced(xmlReader, "outputColumn");
            // mapMissingTo and defaultValue are passed as raw text with the derived field's
            // storage; the output column name is required.
            MapValues mapValues = new MapValues(getAttribute(xmlReader, "mapMissingTo"),
                    getAttribute(xmlReader, "defaultValue"), outputColumn, derivedVar.getStorage());
            // field name -> column name, and the fields the rows are matched on
            Map<String, String> fieldColumnPair = new LinkedHashMap<String, String>();
            List<InlineTable> inlineTables = new ArrayList<InlineTable>();
            // Holds the variables named by FieldColumnPairs, which the table parser uses to
            // convert each input cell to that variable's type.
            VarList rowFields = new VarList();
            try {
                boolean done = false;
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    final String tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT && tag.equals("MapValues")) {
                        done = true;
                        break;
                    }
                    if (event != XMLStreamReader.START_ELEMENT) {
                        continue;
                    }
                    // Pairs are recorded in document order in a LinkedHashMap. Only pairs read
                    // before an InlineTable apply to that table's rows, since the table is parsed
                    // on the spot with the map as it stands.
                    if (tag.equals("FieldColumnPair")) {
                        String field = getAttributeForced(xmlReader, "field");
                        String column = getAttributeForced(xmlReader, "column");
                        Variable var = findFieldForced(xmlReader, field, dataDict, transDict);
                        fieldColumnPair.put(field, column);
                        rowFields.addVar(var);
                    } else if (tag.equals("InlineTable")) {
                        inlineTables.add(parseMapValuesTable(xmlReader, fieldColumnPair, rowFields, derivedVar,
                                outputColumn));
                    } else {
                        // Any other child, such as a TableLocator, is skipped with its subtree.
                        XMLHelper.skipTag(xmlReader);
                    }
                }
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { " + e + "}");
                }
                throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
            }
            // The same map, table list and VarList built above are handed over, not copies.
            mapValues.setFieldColumnPair(fieldColumnPair);
            mapValues.setInlineTables(inlineTables);
            mapValues.setDataDic(rowFields);
            derivedVar.setExpression(mapValues);
            // A categorical result has the output values as its categories.
            List<String> outputs = new ArrayList<String>();
            // Every row's output value is collected as text, null when absent, followed by
            // defaultValue and mapMissingTo; addCategories drops the nulls.
            for (InlineTable table : inlineTables) {
                for (Row row : table.getRows()) {
                    DataVal value = row.getOutputColumnVal();
                    outputs.add(value != null && !value.isNull() ? value.toString() : null);
                }
            }
            outputs.add(getAttributeValueOf(mapValues.getDefaultValue()));
            outputs.add(getAttributeValueOf(mapValues.getMapMissingTo()));
            addCategories(derivedVar, outputs);
        }
    }

    private static String getAttributeValueOf(Object value) {
        // Lets a null default or missing mapping pass through as null instead of throwing on
        // toString.
        return value != null ? value.toString() : null;
    }

    /**
     * Gives a categorical derived field whose encoder has no fixed categories the given values
     * (nulls skipped) as its categories, in order.
     */
    private static void addCategories(TransformVar derivedVar, List<String> values) {
        // Fields that are not categorical, do not use a CategoricalEncoder, or already have valid
        // values are left unchanged, so declared categories are never extended here.
        if (!derivedVar.isCategorical() || !(derivedVar.getEncoder() instanceof CategoricalEncoder)
                || !((CategoricalEncoder) derivedVar.getEncoder()).isValidValuesEmpty()) {
            return;
        }
        for (String value : values) {
            if (value != null) {
                // encode is called only for its effect of recording the value as a category; the
                // returned code is discarded and the order of calls sets the order of the
                // categories.
                derivedVar.getEncoder().encode(toDataVal(derivedVar, value));
            }
        }
    }

    /**
     * Parses the InlineTable of a MapValues element: each row gives the value of every input
     * column and the value of the output column.
     */
    private static InlineTable parseMapValuesTable(XMLStreamReader xmlReader, Map<String, String> fieldColumnPair,
            VarList rowFields, TransformVar derivedVar, String outputColumn) throws XMLStreamException {
        InlineTable table = new InlineTable();
        // cells collects column name to text for the row being read; depth is 1 inside a row and 0
        // outside, and cells is null between rows.
        Map<String, String> cells = null;
        int depth = 0;
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("InlineTable")) {
                break;
            }
            if (event == XMLStreamReader.START_ELEMENT && tag.equals("row")) {
                cells = new LinkedHashMap<String, String>();
                depth = 1;
            } else if (event == XMLStreamReader.START_ELEMENT && tag.equals("Extension")) {
                XMLHelper.skipTag(xmlReader);
            } else if (event == XMLStreamReader.START_ELEMENT && cells != null && depth == 1) {
                // Each child of a row is a column named by its local name; getElementText leaves
                // the reader on that column's end tag. A column repeated in one row keeps its last
                // text.
                cells.put(tag, xmlReader.getElementText());
            } else if (event == XMLStreamReader.END_ELEMENT && tag.equals("row") && cells != null) {
                // At the row end, each FieldColumnPair gives one key in pair order, the cell text
                // converted with that field's own type, or null when the row lacks the column. For
                // example the pair color to c with row <c>red</c><out>1</out> gives the key
                // (color, red) and the output 1 converted for the derived field.
                List<Tuple2<String, DataVal>> keys = new ArrayList<Tuple2<String, DataVal>>();
                for (Map.Entry<String, String> pair : fieldColumnPair.entrySet()) {
                    Variable var = rowFields.getVar(pair.getKey());
                    String text = cells.get(pair.getValue());
                    keys.add(new Tuple2<String, DataVal>(pair.getKey(), text != null ? var.toDataVal(text.trim())
                            : null));
                }
                Row row = new Row();
                row.setInputkeys(keys);
                String out = cells.get(outputColumn);
                row.setOutputColumnVal(out != null ? toDataVal(derivedVar, out.trim()) : null);
                table.addRow(row);
                // Resetting cells makes stray tags between rows fall through every branch and be
                // ignored.
                cells = null;
                depth = 0;
            }
        }
        return table;
    }

    /**
     * Parses a LocalTransformations element of a model. The derived fields may refer to the
     * fields of the data dictionary, of the transformation dictionary and of the local
     * transformations of the enclosing models. The result becomes the model's local
     * transformations. The reader is left on the LocalTransformations end tag.
     * 
     * @return the local transformations
     */
    public static Transformations parseTransformations(XMLStreamReader xmlReader, ScoreModel model) {
        Transformations result = new Transformations();
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("LocalTransformations")) {
            // lookup is the model's dictionary, the global transformations and the local
            // transformations of this model and of each ancestor up the getParent chain.
            // handleDerivedField checks names against it, so a local field cannot reuse any of
            // those names.
            VarList lookup = new VarList();
            addAll(lookup, model.getVarList());
            addAll(lookup, model.getTransformations());
            for (ScoreModel m = model; m != null; m = m.getParent()) {
                addAll(lookup, m.getLocalTransformations());
            }
            try {
                boolean done = false;
                while (!done) {
                    int event = XMLHelper.nextTag(xmlReader);
                    final String tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT && tag.equals("LocalTransformations")) {
                        done = true;
                        break;
                    }
                    if (event != XMLStreamReader.START_ELEMENT) {
                        continue;
                    }
                    if (tag.equals("DerivedField")) {
                        handleDerivedField(xmlReader, lookup, result);
                    } else {
                        XMLHelper.skipTag(xmlReader);
                    }
                }
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { " + e + "}");
                }
                throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
            }
        }
        // The model gets a Transformations object even when the reader was not on
        // LocalTransformations, in which case it is empty.
        model.setLocalTransformations(result);
        return result;
    }

    /**
     * Parses a DerivedField inside a model element (a neural input or output, a Bayes input).
     * Its name is optional (defaultName when absent or taken); the field is continuous unless its
     * optype says otherwise. A plain FieldRef to a data field becomes the identity normalization
     * of that field. The reader is left on the DerivedField end tag.
     */
    public static TransformVar parseModelDerivedField(XMLStreamReader xmlReader, ScoreModel model, String defaultName)
            throws XMLStreamException {
        String name = getAttribute(xmlReader, "name");
        // For example a DerivedField without a name, or whose name is already a model variable, is
        // called defaultName instead.
        if (name == null || name.isEmpty() || model.getVar(name) != null) {
            name = defaultName;
        }
        String optype = getAttribute(xmlReader, "optype");
        // A missing or unrecognized optype gives Continuous; dataType gives String or Integer, and
        // anything else, including none, gives Real.
        MeasureLevel level = "categorical".equals(optype) ? MeasureLevel.Nominal
                : ("ordinal".equals(optype) ? MeasureLevel.Ordinal : MeasureLevel.Continuous);
        TransformVar var = new TransformVar(name, name, level);
        String dataType = getAttribute(xmlReader, "dataType");
        var.setStorage("string".equals(dataType) ? VariableStorage.String
                : ("integer".equals(dataType) ? VariableStorage.Integer : VariableStorage.Real));
        var.setEncoder(var.isContinuous() ? EncoderFactory.newContEncoder() : EncoderFactory.newCatEncoder());

        // The expression may refer to the model's dictionary, global transformations and this
        // model's local transformations. The empty Transformations stands for the derived-field
        // side of the handlers, and the new variable is added to neither: it is only returned.
        VarList lookup = new VarList();
        addAll(lookup, model.getVarList());
        addAll(lookup, model.getTransformations());
        addAll(lookup, model.getLocalTransformations());
        Transformations none = new Transformations();
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("DerivedField")) {
                break;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            if (tag.equals("NormContinuous")) {
                handleNormContinuous(xmlReader, var, lookup, none);
            } else if (tag.equals("NormDiscrete")) {
                handleNormDiscrete(xmlReader, var, lookup, none);
            } else if (tag.equals("FieldRef")) {
                handleFieldRef(xmlReader, var, lookup, none);
                // handleFieldRef has just set a FieldRef as the expression, which the cast relies
                // on.
                Variable field = ((FieldRef) var.getExpression()).getVar();
                // A FieldRef to a plain data field is replaced by a NormContinuous through the
                // points (0,0) and (1,1), the line norm = orig; a reference to a derived field
                // keeps its FieldRef.
                if (!(field instanceof TransformVar)) {
                    NormContinuous identity = new NormContinuous();
                    identity.setOrigVar(field);
                    identity.addLinearNorm(new double[] { 0.0, 1.0 }, new double[] { 0.0, 1.0 });
                    var.setExpression(identity);
                }
            } else if (tag.equals("MapValues")) {
                handleMapValues(xmlReader, var, lookup, none);
            } else if (tag.equals("Discretize")) {
                handleDiscretize(xmlReader, var, lookup, none);
            } else if (tag.equals("Constant")) {
                handleConstant(xmlReader, var);
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
        // A DerivedField with no supported expression child is a semantic error naming the
        // element.
        if (var.getExpression() == null) {
            throw new ACException(Messages.SEMANTIC_ERROR, "DerivedField");
        }
        return var;
    }

    private static void addAll(VarList target, VarList source) {
        // A null source, such as a model without local transformations, adds nothing.
        if (source != null) {
            for (Variable var : source) {
                target.addVar(var);
            }
        }
    }

    /**
     * Parses the Output element of a model into the model's Output (set before this call). Each
     * OutputField keeps its feature, target field, the category of a probability field, and the
     * expression of a transformedValue field. The reader is left on the Output end tag.
     */
    public static void handleOutput(XMLStreamReader xmlReader, ScoreModel model) {
        if (!(xmlReader.isStartElement() && xmlReader.getLocalName().equals("Output"))) {
            return;
        }
        // An Output already set on the model is reused and filled further; otherwise a new one is
        // attached before any field is read.
        Output output = model.getOutput();
        if (output == null) {
            output = new Output();
            model.setOutput(output);
        }
        try {
            boolean done = false;
            while (!done) {
                int event = XMLHelper.nextTag(xmlReader);
                final String tag = xmlReader.getLocalName();
                if (event == XMLStreamReader.END_ELEMENT && tag.equals("Output")) {
                    done = true;
                    break;
                }
                if (event != XMLStreamReader.START_ELEMENT) {
                    continue;
                }
                if (tag.equals("OutputField")) {
                    // Each OutputField is parsed up to its own end tag; any other child is skipped
                    // with its subtree.
                    handleOutputField(xmlReader, model, output);
                } else {
                    XMLHelper.skipTag(xmlReader);
                }
            }
        } catch (XMLStreamException e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Score error: A XML stream exception thrown { " + e + "}");
            }
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }

    private static void handleOutputField(XMLStreamReader xmlReader, ScoreModel model, Output output)
            throws XMLStreamException {
        String name = getAttributeForced(xmlReader, "name");
        // Whatever ResultFeature.fromString reports as unknown, including the case of no feature
        // attribute, becomes predictedValue.
        ResultFeature feature = ResultFeature.fromString(getAttribute(xmlReader, "feature"));
        if (feature == ResultFeature.unknown) {
            feature = ResultFeature.predictedValue;
        }
        String targetField = getAttribute(xmlReader, "targetField");
        // Without targetField the model's target is used; a targetField that names no model
        // variable leaves target null.
        Variable target = targetField != null ? model.getVar(targetField) : model.getTarget();

        // The storage and measure level come from dataType and optype, else from the feature.
        VariableStorage storage = storageOf(getAttribute(xmlReader, "dataType"));
        MeasureLevel level = levelOf(getAttribute(xmlReader, "optype"));
        // These features produce a value of the target itself, so they take its storage and level.
        // Other features default to Real storage, and to Nominal level for String storage,
        // Continuous otherwise; for example a probability field with no dataType or optype becomes
        // Real and Continuous.
        boolean valueOfTarget = feature == ResultFeature.predictedValue || feature == ResultFeature.clusterId
                || feature == ResultFeature.entityId;
        if (storage == null) {
            storage = valueOfTarget && target != null ? target.getStorage() : VariableStorage.Real;
        }
        if (level == null) {
            level = valueOfTarget && target != null ? target.getMeasureLevel()
                    : (storage == VariableStorage.String ? MeasureLevel.Nominal : MeasureLevel.Continuous);
        }
        // The recorded target name is targetField when given, else the target's name, else an
        // empty name.
        OutputField field = new OutputField(name, level, storage, feature, targetField != null ? targetField
                : (target != null ? target.getName() : ""));
        // A later model of a chain may use the field as a predictor, which encodes it.
        field.setEncoder(level == MeasureLevel.Continuous ? EncoderFactory.newContEncoder() : EncoderFactory
                .newCatEncoder());
        String isFinalResult = getAttribute(xmlReader, "isFinalResult");
        if (isFinalResult != null) {
            // Any text other than false, after trimming, marks a final result; without the
            // attribute the field keeps OutputField's default.
            field.setFinalResult(!"false".equals(isFinalResult.trim()));
        }
        String value = getAttribute(xmlReader, "value");
        // The value attribute, such as the category of a probability field, is converted to the
        // target's type; it is dropped when no target is known.
        if (value != null && target != null) {
            field.setValue(toDataVal(target, value));
        }
        // A transformedValue field carries its expression as a child element.
        boolean done = false;
        while (!done) {
            int event = XMLHelper.nextTag(xmlReader);
            final String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("OutputField")) {
                done = true;
                break;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            // Expressions inside an OutputField see the model's dictionary and global
            // transformations only, not its local transformations.
            VarList dict = model.getVarList();
            Transformations trans = model.getTransformations();
            if (tag.equals("FieldRef")) {
                handleFieldRef(xmlReader, field, dict, trans);
            } else if (tag.equals("NormContinuous")) {
                handleNormContinuous(xmlReader, field, dict, trans);
            } else if (tag.equals("NormDiscrete")) {
                handleNormDiscrete(xmlReader, field, dict, trans);
            } else if (tag.equals("Discretize")) {
                handleDiscretize(xmlReader, field, dict, trans);
            } else if (tag.equals("MapValues")) {
                handleMapValues(xmlReader, field, dict, trans);
            } else if (tag.equals("Constant")) {
                handleConstant(xmlReader, field);
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
        // The field is added only after its expression children are parsed.
        output.addVar(field);
    }

    private static VariableStorage storageOf(String dataType) {
        if (dataType == null) {
            return null;
        }
        if (dataType.equals("string")) {
            return VariableStorage.String;
        }
        // boolean is stored as Integer and float as Real.
        if (dataType.equals("integer") || dataType.equals("boolean")) {
            return VariableStorage.Integer;
        }
        if (dataType.equals("double") || dataType.equals("float")) {
            return VariableStorage.Real;
        }
        if (dataType.equals("date")) {
            return VariableStorage.Date;
        }
        if (dataType.equals("time")) {
            return VariableStorage.Time;
        }
        if (dataType.equals("dateTime")) {
            return VariableStorage.Timestamp;
        }
        // Unknown or unlisted types give null, so the caller falls back to the target's or the
        // default storage.
        return null;
    }

    private static MeasureLevel levelOf(String optype) {
        if ("continuous".equals(optype)) {
            return MeasureLevel.Continuous;
        }
        if ("categorical".equals(optype)) {
            return MeasureLevel.Nominal;
        }
        if ("ordinal".equals(optype)) {
            return MeasureLevel.Ordinal;
        }
        // A missing or unknown optype gives null, letting the caller choose the level from the
        // feature and storage.
        return null;
    }

    /**
     * Handles an Extension of a model element: the modelID extension names the model, any other
     * is skipped. The reader is left on the Extension end tag.
     */
    public static void handleExtension(XMLStreamReader xmlReader, ScoreModel model) {
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Extension")) {
            // handleModelId only reads attributes, so skipExtension is still needed to consume the
            // Extension and any children it has.
            handleModelId(xmlReader, model);
            try {
                PMMLHelper.skipExtension(xmlReader);
            } catch (XMLStreamException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Score error: A XML stream exception thrown { " + e + "}");
                }
                throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
            }
        }
    }
}
