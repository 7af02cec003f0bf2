/*
 * Builds an SVMModel from a SupportVectorMachineModel element read through a StAX reader.
 * parseModel reads the root attributes, then walks the child elements and hands each one to a
 * helper that fills the shared SVMModelInfo. While it walks, it keeps three parallel lists whose
 * i-th entries belong to the i-th parsed machine. Once the whole element is consumed, it checks
 * that the required parts are present, sets each machine's threshold and encodes its categories
 * against the target variable. parseMachine depends on the VectorDictionary already held in the
 * info, so a dictionary must come before the machines that refer to it.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.regression.CategoricalPredictor;
import com.qualara.ac.acpmml.model.svm.Coefficients;
import com.qualara.ac.acpmml.model.svm.RealSparseArray;
import com.qualara.ac.acpmml.model.svm.SVMClassificationMethod;
import com.qualara.ac.acpmml.model.svm.SVMKernelTypes;
import com.qualara.ac.acpmml.model.svm.SVMModel;
import com.qualara.ac.acpmml.model.svm.SVMModelInfo;
import com.qualara.ac.acpmml.model.svm.SVMRepresentation;
import com.qualara.ac.acpmml.model.svm.SupportVectors;
import com.qualara.ac.acpmml.model.svm.VectorDictionary;
import com.qualara.ac.acpmml.model.svm.VectorFields;
import com.qualara.ac.acpmml.model.svm.VectorInstance;
import com.qualara.ac.acpmml.model.svm.VectorMachine;
import com.qualara.ac.acpmml.transformations.FieldRef;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Translates a PMML SupportVectorMachineModel element into an SVMModel.
 * <p>
 * The kernel element, the VectorDictionary (VectorFields of FieldRef and CategoricalPredictor
 * elements; VectorInstances as REAL-SparseArray or dense Array) and the SupportVectorMachine
 * elements (SupportVectors and Coefficients) are read into the model's SVMModelInfo. The target
 * categories of a machine are stored as encoder codes of the target; a machine without its own
 * threshold takes the model's. With svmRepresentation="Coefficients" (linear kernel) a machine
 * has one coefficient per vector field and no support vectors; it is stored as support vectors
 * over unit vectors, since the linear kernel of a case and the i-th unit vector is the case's
 * i-th value.
 * <p>
 * Vendor extension of a SupportVectorMachine: {@code <Extension extender="qualara.com"
 * name="responseCategory" value="..."/>} names the category a decision value above the threshold
 * stands for (classification with probabilities), {@code name="standardDeviation"} the standard
 * deviation of a regression (reported as standard error).
 */
public class SupportVectorMachineModelTranslator extends PMMLTranslator implements ScoreTranslator {

    private static final Logger log = Logger.getLogger(SupportVectorMachineModelTranslator.class);

    /**
     * Local name of the root element; it ends the main loop and is used in error messages and
     * getModelName.
     */
    private static final String MODEL = "SupportVectorMachineModel";

    /**
     * Expects the reader on the model's start tag, because every root attribute is read before the
     * first nextTag call; it returns once the matching end tag has been consumed.
     */
    @Override
    public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
        // Only the literal "false" rejects the model; an absent attribute or any other value is
        // accepted.
        if ("false".equals(getAttribute(xmlReader, "isScorable"))) {
            throw new ACException(Messages.NOT_SCORABLE);
        }
        SVMModel model = new SVMModel(parent);
        model.setModelName(getAttribute(xmlReader, "modelName"));
        model.setFunctionName(MiningFunction.fromString(getAttributeForced(xmlReader, "functionName")));
        model.setAlgorithmName(getAttribute(xmlReader, "algorithmName"));
        SVMModelInfo info = model.getModelInfo();
        String value = getAttribute(xmlReader, "threshold");
        // The default threshold of 0.0 applies to every machine that has no threshold of its own.
        double modelThreshold = value != null ? verifyDouble(value) : 0.0;
        info.setSvmRepresentation(SVMRepresentation.fromString(getAttribute(xmlReader, "svmRepresentation")));
        info.setSvmClsMethod(SVMClassificationMethod.fromString(getAttribute(xmlReader, "classificationMethod")));
        // maxWins is on only for the exact string "true".
        info.setMaxWins("true".equals(getAttribute(xmlReader, "maxWins")));
        // Kept aside and used below only when there is exactly one machine and it names no
        // alternate category of its own.
        String alternateBinaryTarget = getAttribute(xmlReader, "alternateBinaryTargetCategory");

        // Raw {targetCategory, alternateTargetCategory} strings, one pair per machine; they are
        // encoded after the loop, so the order of MiningSchema and the machines in the document
        // does not matter.
        List<String[]> machineCategories = new ArrayList<String[]>();
        List<Double> machineThresholds = new ArrayList<Double>();
        // parseMachine appends one entry per machine, null when the machine has no
        // responseCategory extension.
        List<String> responseCategories = new ArrayList<String>();
        try {
            while (true) {
                // Only the model's own end tag stops the loop; end tags of nested elements and
                // other events fall through to the continue below.
                int event = XMLHelper.nextTag(xmlReader);
                String tag = xmlReader.getLocalName();
                if (event == XMLStreamReader.END_ELEMENT && tag.equals(MODEL)) {
                    break;
                }
                if (event != XMLStreamReader.START_ELEMENT) {
                    continue;
                }
                if (tag.equals("Extension")) {
                    handleExtension(xmlReader, model);
                } else if (tag.equals("MiningSchema")) {
                    handleMiningSchema(xmlReader, model);
                } else if (tag.equals("Output")) {
                    // A new Output is attached before handleOutput fills it.
                    model.setOutput(new Output());
                    handleOutput(xmlReader, model);
                } else if (tag.equals("LocalTransformations")) {
                    parseTransformations(xmlReader, model);
                } else if (tag.endsWith("KernelType")) {
                    parseKernel(xmlReader, info, tag);
                } else if (tag.equals("VectorDictionary")) {
                    // Must come before the SupportVectorMachine elements: a machine parsed while
                    // the dictionary is still null cannot resolve any vectorId or build unit
                    // vectors.
                    info.setVectorDictionary(parseVectorDictionary(xmlReader, model));
                } else if (tag.equals("SupportVectorMachine")) {
                    // Both attributes are read before parseMachine moves the reader off the
                    // machine's start tag.
                    machineCategories.add(new String[] { getAttribute(xmlReader, "targetCategory"),
                            getAttribute(xmlReader, "alternateTargetCategory") });
                    value = getAttribute(xmlReader, "threshold");
                    // Example: model threshold="0.5" and a machine without a threshold, so the
                    // machine gets 0.5.
                    machineThresholds.add(value != null ? verifyDouble(value) : modelThreshold);
                    info.getSupportVectorMachines().add(parseMachine(xmlReader, info, responseCategories));
                } else {
                    // Unknown elements are consumed whole, children included.
                    XMLHelper.skipTag(xmlReader);
                }
            }
        } catch (XMLStreamException e) {
            log.error("Score error: A XML stream exception thrown { " + e + "}");
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
        // These checks run after the loop so that required parts may appear in any order.
        if (model.getTarget() == null) {
            throw new ACException(Messages.NODE_NOT_FOUND_ERROR, MODEL, "MiningField usageType=\"target\"");
        }
        if (info.getVectorDictionary() == null) {
            throw new ACException(Messages.NODE_NOT_FOUND_ERROR, MODEL, "VectorDictionary");
        }
        if (info.getSupportVectorMachines().isEmpty()) {
            throw new ACException(Messages.NODE_NOT_FOUND_ERROR, MODEL, "SupportVectorMachine");
        }
        // parseKernel already throws on unrecognised kernel tags, so this catches a model with no
        // kernel element.
        if (info.getKernelTypes() == SVMKernelTypes.unknown) {
            throw new ACException(Messages.NODE_NOT_FOUND_ERROR, MODEL, "KernelType");
        }

        Variable target = model.getTarget();
        // Categories are encoded only for classification; for other functions each machine gets
        // just its threshold.
        boolean classification = model.getFunctionName() == MiningFunction.classification;
        for (int i = 0; i < info.getSupportVectorMachines().size(); i++) {
            VectorMachine machine = info.getSupportVectorMachines().get(i);
            machine.setThreshold(machineThresholds.get(i));
            if (classification) {
                String targetCategory = machineCategories.get(i)[0];
                String alternate = machineCategories.get(i)[1];
                // Example: one machine with targetCategory="yes", no alternate, and
                // alternateBinaryTargetCategory="no" on the model, so the machine separates yes
                // from no.
                if (alternate == null && info.getSupportVectorMachines().size() == 1) {
                    alternate = alternateBinaryTarget;
                }
                // Throws when the machine has no targetCategory or names a value the target's
                // encoder does not know.
                machine.setTargetCategory(encodeCategory(target, targetCategory));
                if (alternate != null) {
                    machine.setAlternateTargetCategory(encodeCategory(target, alternate));
                } else if (info.getSvmClsMethod() != SVMClassificationMethod.OneAgainstAll) {
                    // A binary machine without an alternate category separates its target
                    // category from the other one of a two-category target.
                    int numCategories = target.getEncoder().getNumOfCategories();
                    // If the two codes are 0 and 1, target code 0 gives alternate 1 and target
                    // code 1 gives alternate 0.
                    if (numCategories == 2) {
                        machine.setAlternateTargetCategory(1 - machine.getTargetCategory());
                    } else {
                        // A target without exactly two categories needs an explicit alternate in
                        // this case; one-against-all machines never need one.
                        throw new ACException(Messages.NODE_NOT_FOUND_ERROR, "SupportVectorMachine",
                                "alternateTargetCategory");
                    }
                }
                // Same index i as the machine, because parseMachine appends exactly once for each
                // machine it returns.
                String response = responseCategories.get(i);
                if (response != null) {
                    machine.setResponseCategory(encodeCategory(target, response));
                }
            }
        }
        // Called last, once every machine holds its threshold and encoded categories.
        model.setSVMKFEvaluate();
        return model;
    }

    /**
     * Converts the category text to a data value of the target, encodes it, and returns the code
     * as an int; a null category and a value with a missing code both throw.
     */
    private static int encodeCategory(Variable target, String category) {
        if (category == null) {
            throw new ACException(Messages.NODE_NOT_FOUND_ERROR, "SupportVectorMachine", "targetCategory");
        }
        double code = target.getEncoder().encodeConst(toDataVal(target, category));
        if (MissingValue.isMissing(code)) {
            throw new ACException(Messages.INVALID_TARGET_CATEGORY, category);
        }
        return (int) code;
    }

    /**
     * The kernel type comes from the element name; gamma, coef0 and degree each default to 1.0
     * when absent.
     */
    private void parseKernel(XMLStreamReader xmlReader, SVMModelInfo info, String tag) throws XMLStreamException {
        SVMKernelTypes kernel = SVMKernelTypes.fromString(tag);
        if (kernel == SVMKernelTypes.unknown) {
            throw new ACException(Messages.MODEL_NOT_RECOGNIZED, tag);
        }
        info.setKernelTypes(kernel);
        String value = getAttribute(xmlReader, "gamma");
        info.setKtGamma(value != null ? verifyDouble(value) : 1.0);
        value = getAttribute(xmlReader, "coef0");
        info.setKtCoef0(value != null ? verifyDouble(value) : 1.0);
        value = getAttribute(xmlReader, "degree");
        info.setKtDegree(value != null ? verifyDouble(value) : 1.0);
        // Consumes the rest of the kernel element so the main loop resumes after its end tag.
        XMLHelper.skipTag(xmlReader);
    }

    /**
     * Instances are stored in document order, and getId2Index maps each id to its position so
     * SupportVector elements can refer to it.
     */
    private VectorDictionary parseVectorDictionary(XMLStreamReader xmlReader, ScoreModel model)
            throws XMLStreamException {
        VectorDictionary dictionary = new VectorDictionary();
        List<VectorInstance> instances = new ArrayList<VectorInstance>();
        dictionary.setVectorInstance(instances);
        dictionary.setVectorFields(new VectorFields());
        String value = getAttribute(xmlReader, "numberOfVectors");
        if (value != null) {
            // The attribute is still validated, although the count is replaced at the end.
            dictionary.setNumberOfvectors(verifyInt(value));
        }
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("VectorDictionary")) {
                break;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            if (tag.equals("VectorFields")) {
                parseVectorFields(xmlReader, model, dictionary.getVectorFields());
            } else if (tag.equals("VectorInstance")) {
                String id = getAttributeForced(xmlReader, "id");
                VectorInstance instance = new VectorInstance(id, parseVectorInstance(xmlReader));
                // The index is the list size before the add, so it equals the instance's position.
                // A repeated id keeps both instances in the list, but the map points to the later
                // one.
                dictionary.getId2Index().put(id, instances.size());
                instances.add(instance);
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
        // The stored count is the number of instances actually read; numberOfVectors="5" with
        // three instances gives 3.
        dictionary.setNumberOfvectors(instances.size());
        return dictionary;
    }

    /**
     * Fields are added in document order, and that order is the order of the vector components.
     */
    private void parseVectorFields(XMLStreamReader xmlReader, ScoreModel model, VectorFields fields)
            throws XMLStreamException {
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("VectorFields")) {
                break;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            if (tag.equals("FieldRef")) {
                fields.addVectorField(handleFieldRef(xmlReader, model));
                // handleFieldRef only reads attributes; skipTag then consumes the element itself.
                XMLHelper.skipTag(xmlReader);
            } else if (tag.equals("CategoricalPredictor")) {
                String name = getAttributeForced(xmlReader, "name");
                // The predictor must name a known categorical variable; its coefficient defaults
                // to 1.0.
                Variable var = model.getVar(name);
                if (var == null) {
                    throw new ACException(Messages.VAR_NOT_FOUND_ERROR, name);
                }
                if (!var.isCategorical()) {
                    throw new ACException(Messages.NOT_A_CATEGORICAL_FIELD_IN_ELEMENT, name, "CategoricalPredictor");
                }
                String category = getAttributeForced(xmlReader, "value");
                double code = var.getEncoder().encodeConst(toDataVal(var, category));
                String coefficient = getAttribute(xmlReader, "coefficient");
                // A value that is not a category of the variable gets code -1, which never matches.
                fields.addVectorField(new CategoricalPredictor(var, MissingValue.isMissing(code) ? -1 : (int) code, coefficient != null
                        ? verifyDouble(coefficient) : 1.0));
                XMLHelper.skipTag(xmlReader);
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
    }

    /**
     * Reads the array of a VectorInstance: a REAL-SparseArray (Indices are 1-based, absent
     * entries are 0) or a dense Array, stored sparse over the indices 1 to n.
     */
    private RealSparseArray parseVectorInstance(XMLStreamReader xmlReader) throws XMLStreamException {
        RealSparseArray array = new RealSparseArray();
        List<Integer> indices = new ArrayList<Integer>();
        List<Double> entries = new ArrayList<Double>();
        array.setIndices(indices);
        array.setRealEntries(entries);
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("VectorInstance")) {
                break;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            // The sparse-array element itself is not skipped, so its Indices and Entries children
            // arrive as later events of this loop. The SparseArray test must precede the Array
            // test, because a REAL-SparseArray name also ends with Array.
            if (tag.endsWith("SparseArray")) {
                String n = getAttribute(xmlReader, "n");
                if (n != null) {
                    array.setN(verifyInt(n));
                }
                String defaultValue = getAttribute(xmlReader, "defaultValue");
                if (defaultValue != null) {
                    array.setDefaultValue(verifyDouble(defaultValue));
                }
            } else if (tag.equals("Indices")) {
                // getElementText reads up to the element's end tag, so the element needs no skip.
                for (String token : tokens(xmlReader.getElementText())) {
                    indices.add(verifyInt(token));
                }
            } else if (tag.endsWith("Entries")) {
                for (String token : tokens(xmlReader.getElementText())) {
                    entries.add(verifyDouble(token));
                }
            } else if (tag.endsWith("Array")) {
                List<String> values = tokens(xmlReader.getElementText());
                for (int i = 0; i < values.size(); i++) {
                    indices.add(i + 1);
                    entries.add(verifyDouble(values.get(i)));
                }
                array.setN(values.size());
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
        // Example: Indices "1 3" with only one entry fails here.
        if (indices.size() != entries.size()) {
            throw new ACException(Messages.SEMANTIC_ERROR, "VectorInstance");
        }
        return array;
    }

    /**
     * Reads one SupportVectorMachine element into a VectorMachine and appends its responseCategory
     * extension value, or null, to responseCategories.
     */
    private VectorMachine parseMachine(XMLStreamReader xmlReader, SVMModelInfo info, List<String> responseCategories)
            throws XMLStreamException {
        VectorMachine machine = new VectorMachine();
        String responseCategory = null;
        VectorDictionary dictionary = info.getVectorDictionary();
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("SupportVectorMachine")) {
                break;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            if (tag.equals("Extension")) {
                String name = getAttribute(xmlReader, "name");
                String value = getAttribute(xmlReader, "value");
                // Extensions with other names are ignored; a standardDeviation without a value is
                // ignored too.
                if ("responseCategory".equals(name)) {
                    responseCategory = value;
                } else if ("standardDeviation".equals(name) && value != null) {
                    machine.setStandardDeviation(verifyDouble(value));
                }
                XMLHelper.skipTag(xmlReader);
            } else if (tag.equals("SupportVectors")) {
                machine.setSupportVectors(parseSupportVectors(xmlReader, dictionary));
            } else if (tag.equals("Coefficients")) {
                machine.setCoefficients(parseCoefficients(xmlReader));
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
        // Every machine needs Coefficients, whatever the representation.
        if (machine.getCoefficients() == null) {
            throw new ACException(Messages.NODE_NOT_FOUND_ERROR, "SupportVectorMachine", "Coefficients");
        }
        if (machine.getSupportVectors() == null) {
            // Support vectors may be omitted only in the Coefficients representation, and only
            // once a dictionary has been read.
            if (info.getSvmRepresentation() != SVMRepresentation.Coefficients || dictionary == null) {
                throw new ACException(Messages.NODE_NOT_FOUND_ERROR, "SupportVectorMachine", "SupportVectors");
            }
            // One unit vector per coefficient, so a linear machine with three coefficients becomes
            // three support vectors e1, e2, e3.
            machine.setSupportVectors(unitSupportVectors(dictionary, machine.getCoefficients()
                    .getNumberOfCoefficients()));
        }
        // Each support vector needs exactly one coefficient; unit support vectors always meet this
        // by construction.
        if (machine.getSupportVectors().getVectorIndices().size() != machine.getCoefficients()
                .getNumberOfCoefficients()) {
            throw new ACException(Messages.SEMANTIC_ERROR, "Coefficients");
        }
        // Appended only after the machine passes every check, keeping this list aligned with the
        // caller's machine list.
        responseCategories.add(responseCategory);
        return machine;
    }

    /**
     * Resolves each vectorId to its dictionary position; numberOfAttributes defaults to 0 and is
     * stored as read, while the vector count comes from the elements found.
     */
    private SupportVectors parseSupportVectors(XMLStreamReader xmlReader, VectorDictionary dictionary)
            throws XMLStreamException {
        String value = getAttribute(xmlReader, "numberOfAttributes");
        int numberOfAttributes = value != null ? verifyInt(value) : 0;
        List<String> ids = new ArrayList<String>();
        List<Integer> indices = new ArrayList<Integer>();
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("SupportVectors")) {
                break;
            }
            if (event == XMLStreamReader.START_ELEMENT && tag.equals("SupportVector")) {
                String id = getAttributeForced(xmlReader, "vectorId");
                // With no dictionary, every SupportVector fails the lookup below.
                Integer index = dictionary != null ? dictionary.getId2Index().get(id) : null;
                if (index == null) {
                    throw new ACException(Messages.SEMANTIC_ERROR, "SupportVector vectorId=" + id);
                }
                ids.add(id);
                indices.add(index);
                XMLHelper.skipTag(xmlReader);
            } else if (event == XMLStreamReader.START_ELEMENT) {
                XMLHelper.skipTag(xmlReader);
            }
        }
        return new SupportVectors(ids.size(), numberOfAttributes, ids, indices);
    }

    /**
     * absoluteValue and each Coefficient value default to 0.0 when the attribute is absent; the
     * count stored is the number of Coefficient elements read.
     */
    private Coefficients parseCoefficients(XMLStreamReader xmlReader) throws XMLStreamException {
        String value = getAttribute(xmlReader, "absoluteValue");
        double absoluteValue = value != null ? verifyDouble(value) : 0.0;
        List<Double> coefficients = new ArrayList<Double>();
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("Coefficients")) {
                break;
            }
            if (event == XMLStreamReader.START_ELEMENT && tag.equals("Coefficient")) {
                value = getAttribute(xmlReader, "value");
                coefficients.add(value != null ? verifyDouble(value) : 0.0);
                XMLHelper.skipTag(xmlReader);
            } else if (event == XMLStreamReader.START_ELEMENT) {
                XMLHelper.skipTag(xmlReader);
            }
        }
        return new Coefficients(coefficients.size(), absoluteValue, coefficients);
    }

    /**
     * Support vectors over the unit vectors e1..en of the vector fields, added to the dictionary
     * once (ids "#unit1".."#unitn").
     */
    private static SupportVectors unitSupportVectors(VectorDictionary dictionary, int n) {
        List<String> ids = new ArrayList<String>();
        List<Integer> indices = new ArrayList<Integer>();
        // Looking up by id lets every later machine reuse the unit vectors added by the first, so
        // the dictionary grows only once.
        for (int i = 1; i <= n; i++) {
            String id = "#unit" + i;
            Integer index = dictionary.getId2Index().get(id);
            if (index == null) {
                RealSparseArray unit = new RealSparseArray();
                List<Integer> unitIndex = new ArrayList<Integer>();
                unitIndex.add(i);
                List<Double> unitValue = new ArrayList<Double>();
                unitValue.add(1.0);
                // Example for n = 3: "#unit2" holds index 2 with entry 1.0 and length 3.
                unit.setN(n);
                unit.setIndices(unitIndex);
                unit.setRealEntries(unitValue);
                // The index is the list size before the add, the same rule parseVectorDictionary
                // uses.
                index = dictionary.getVectorInstance().size();
                dictionary.getVectorInstance().add(new VectorInstance(id, unit));
                dictionary.getId2Index().put(id, index);
            }
            ids.add(id);
            indices.add(index);
        }
        // n support vectors, each over n attributes.
        return new SupportVectors(n, n, ids, indices);
    }

    /**
     * Splits element text on whitespace into non-empty tokens; null or blank text gives an empty
     * list.
     */
    private static List<String> tokens(String text) {
        List<String> result = new ArrayList<String>();
        if (text != null) {
            // Trimming first stops leading whitespace from producing an empty first token; the
            // isEmpty test still drops the single empty token that split returns for "".
            for (String token : text.trim().split("\\s+")) {
                if (!token.isEmpty()) {
                    result.add(token);
                }
            }
        }
        return result;
    }

    /**
     * The name of the PMML element this translator handles.
     */
    @Override
    public String getModelName() {
        return MODEL;
    }
}
