/*
 * Reads a PMML NaiveBayesModel element and builds a SelfLearningModel or a NaiveBayesModel,
 * depending on algorithmName. parseModel streams the children once. Extensions, the mining schema,
 * the output and local transformations go straight into the model. BayesInputs and BayesOutput are
 * first gathered as inputs plus raw strings, because their target values are encoded only once the
 * target is known. After the loop the target and BayesOutput are validated, the output counts are
 * totalled per target category code, derived fields become local transformations, and the inputs
 * are handed to the model in predictor order. Each helper reads up to its own element's end tag.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.naivebayes.BayesInput;
import com.qualara.ac.acpmml.model.naivebayes.BayesOutput;
import com.qualara.ac.acpmml.model.naivebayes.NaiveBayesBaseModel;
import com.qualara.ac.acpmml.model.naivebayes.NaiveBayesModel;
import com.qualara.ac.acpmml.model.naivebayes.PairCounts;
import com.qualara.ac.acpmml.model.naivebayes.SelfLearningModel;
import com.qualara.ac.acpmml.model.naivebayes.TargetValueCount;
import com.qualara.ac.acpmml.model.naivebayes.TargetValueStat;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.ac.acpmml.transformations.Transformations;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Translates a PMML NaiveBayesModel element into a NaiveBayesModel, or into a SelfLearningModel
 * when the algorithmName names self-learning (e.g. "SelfLearning" or "Self-Learning Response
 * Model").
 * <p>
 * BayesInputs of categorical fields carry PairCounts; a continuous field is either discretized by
 * a DerivedField (which becomes a local transformation of the model, with the bins of its
 * PairCounts as its categories, in PairCounts order) or described by TargetValueStats with a
 * GaussianDistribution. The model scores the inputs in the order of its predictors, so the
 * inputs are handed to it in that order; a predictor without a BayesInput contributes the same
 * factor to every category. The BayesOutput counts and the statistics are put in the order of
 * the target's categories.
 */
public class NaiveBayesModelTranslator extends PMMLTranslator implements ScoreTranslator {

    private static final Logger log = Logger.getLogger(NaiveBayesModelTranslator.class);

    private static final String MODEL = "NaiveBayesModel";

    @Override
    public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
        // Only the literal "false" rejects the model; an absent isScorable attribute lets parsing
        // go on.
        if ("false".equals(getAttribute(xmlReader, "isScorable"))) {
            throw new ACException(Messages.NOT_SCORABLE);
        }
        String modelName = getAttribute(xmlReader, "modelName");
        MiningFunction function = MiningFunction.fromString(getAttributeForced(xmlReader, "functionName"));
        String algorithmName = getAttribute(xmlReader, "algorithmName");
        // The threshold is read before the model exists because both model classes take it in
        // their constructors.
        double threshold = verifyDouble(getAttributeForced(xmlReader, "threshold"));
        NaiveBayesBaseModel model;
        // The model class is chosen from the algorithm name alone; the rest of the parse is the
        // same for both.
        if (isSelfLearning(algorithmName)) {
            model = new SelfLearningModel(modelName, threshold, function, algorithmName, parent);
        } else {
            model = new NaiveBayesModel(modelName, threshold, function, algorithmName, parent);
        }

        // inputs and statistics are parallel: statistics.get(i) holds the raw (value, mean,
        // variance) triples of inputs.get(i) and is empty for an input described only by
        // PairCounts.
        List<BayesInput> inputs = new ArrayList<BayesInput>();
        List<List<String[]>> statistics = new ArrayList<List<String[]>>();
        BayesOutput output = null;
        List<String[]> outputCounts = null;
        try {
            while (true) {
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
                    // A fresh Output is set before handleOutput fills it, so a later Output
                    // element starts from an empty one.
                    model.setOutput(new Output());
                    handleOutput(xmlReader, model);
                } else if (tag.equals("LocalTransformations")) {
                    parseTransformations(xmlReader, model);
                } else if (tag.equals("BayesInputs")) {
                    parseBayesInputs(xmlReader, model, inputs, statistics);
                } else if (tag.equals("BayesOutput")) {
                    output = new BayesOutput(getAttributeForced(xmlReader, "fieldName"));
                    outputCounts = new ArrayList<String[]>();
                    parseTargetValueCounts(xmlReader, "BayesOutput", outputCounts);
                } else {
                    XMLHelper.skipTag(xmlReader);
                }
            }
        } catch (XMLStreamException e) {
            log.error("Score error: A XML stream exception thrown { " + e + "}");
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
        Variable target = model.getTarget();
        if (target == null) {
            throw new ACException(Messages.NODE_NOT_FOUND_ERROR, MODEL, "MiningField usageType=\"target\"");
        }
        if (!target.isCategorical()) {
            throw new ACException(Messages.CLASSIFICATION_WITH_NON_CATEGORICAL_TARGET);
        }
        if (output == null) {
            throw new ACException(Messages.NODE_NOT_FOUND_ERROR, MODEL, "BayesOutput");
        }

        // The target counts by category code.
        Encoder targetEncoder = target.getEncoder();
        // The first pass gives every listed category a code. The second pass only looks codes up,
        // so the count array can be sized after all categories are known.
        for (String[] count : outputCounts) {
            targetEncoder.encode(toDataVal(target, count[0]));
        }
        int numCategories = targetEncoder.getNumOfCategories();
        double[] counts = new double[numCategories];
        for (String[] count : outputCounts) {
            double code = targetEncoder.encodeConst(toDataVal(target, count[0]));
            if (MissingValue.isMissing(code)) {
                throw new ACException(Messages.INVALID_TARGET_CATEGORY, count[0]);
            }
            // Repeated categories are summed: "yes 30", "no 70", "yes 5" give 35 at the code of
            // yes and 70 at the code of no.
            counts[(int) code] += verifyDouble(count[1]);
        }
        // Each category code gets one TargetValueCount, in code order, including categories with
        // no count, which get 0.
        for (int k = 0; k < numCategories; k++) {
            output.addTargetValueCount(new TargetValueCount(targetEncoder.decode(k), counts[k]));
        }
        model.setBayesOutput(output);

        // The derived fields become local transformations, so they are computed with the record.
        Transformations local = model.getLocalTransformations();
        for (BayesInput input : inputs) {
            if (input.getDerivedField() != null) {
                // The local transformations are created only when some input has a derived field
                // and none exist yet.
                if (local == null) {
                    local = new Transformations();
                    model.setLocalTransformations(local);
                }
                // Derived fields are added in the order their BayesInputs appeared.
                local.addVar(input.getDerivedField());
                local.addDerivedVarNames(input.getDerivedField().getName());
            }
        }

        // The inputs in predictor order.
        for (Variable predictor : model.getPredictors()) {
            // The first BayesInput whose field name equals the predictor's name is used; any later
            // input for the same field is ignored.
            int index = -1;
            for (int i = 0; i < inputs.size(); i++) {
                if (inputs.get(i).getFieldName().equals(predictor.getName())) {
                    index = i;
                    break;
                }
            }
            // A predictor without a BayesInput gets an empty PairCounts list and no BayesInput.
            if (index < 0) {
                model.setPredCounts(new ArrayList<PairCounts>());
                continue;
            }
            BayesInput input = inputs.get(index);
            model.addBayesInput(input);
            // An input with Gaussian statistics is registered through its statistics, ordered by
            // category code; otherwise its PairCounts are used.
            if (!statistics.get(index).isEmpty()) {
                input.getTargetValueStats().addAll(orderStatistics(target, statistics.get(index)));
                model.setTargetValueStats(input.getTargetValueStats());
            } else {
                model.setPredCounts(input.getPairCounts());
            }
        }
        return model;
    }

    private static boolean isSelfLearning(String algorithmName) {
        if (algorithmName == null) {
            return false;
        }
        // Case, hyphens and spaces are ignored, so "Self-Learning Response Model" becomes
        // "selflearningresponsemodel" and matches.
        String name = algorithmName.toLowerCase().replace("-", "").replace(" ", "");
        return name.contains("selflearning");
    }

    /**
     * The statistics (value, mean, variance) by target category code; a category without
     * statistics gets mean 0 and variance 0.
     */
    private static List<TargetValueStat> orderStatistics(Variable target, List<String[]> statistics) {
        Encoder encoder = target.getEncoder();
        int numCategories = encoder.getNumOfCategories();
        TargetValueStat[] ordered = new TargetValueStat[numCategories];
        // When a category is listed twice, the later triple overwrites the earlier one.
        for (String[] stat : statistics) {
            DataVal value = toDataVal(target, stat[0]);
            double code = encoder.encodeConst(value);
            if (MissingValue.isMissing(code)) {
                throw new ACException(Messages.INVALID_TARGET_CATEGORY, stat[0]);
            }
            ordered[(int) code] = new TargetValueStat(value, verifyDouble(stat[1]), verifyDouble(stat[2]));
        }
        List<TargetValueStat> result = new ArrayList<TargetValueStat>();
        // The result always has one entry per target category code, in code order.
        for (int k = 0; k < numCategories; k++) {
            result.add(ordered[k] != null ? ordered[k] : new TargetValueStat(encoder.decode(k), 0.0, 0.0));
        }
        return result;
    }

    private void parseBayesInputs(XMLStreamReader xmlReader, NaiveBayesBaseModel model, List<BayesInput> inputs,
            List<List<String[]>> statistics) throws XMLStreamException {
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("BayesInputs")) {
                break;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            if (tag.equals("BayesInput")) {
                // Every BayesInput must name a variable the model already knows; otherwise parsing
                // stops with an error.
                String fieldName = getAttributeForced(xmlReader, "fieldName");
                Variable field = model.getVar(fieldName);
                if (field == null) {
                    throw new ACException(Messages.VAR_NOT_FOUND_ERROR, fieldName);
                }
                BayesInput input = new BayesInput(fieldName);
                // A statistics list is added even when it stays empty, so inputs and statistics
                // keep the same indexes.
                List<String[]> stats = new ArrayList<String[]>();
                parseBayesInput(xmlReader, model, input, field, stats);
                inputs.add(input);
                statistics.add(stats);
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
    }

    private void parseBayesInput(XMLStreamReader xmlReader, NaiveBayesBaseModel model, BayesInput input,
            Variable field, List<String[]> stats) throws XMLStreamException {
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("BayesInput")) {
                break;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            if (tag.equals("DerivedField")) {
                // The derived field is parsed under the name "$BayesInput-" followed by the field
                // name, e.g. "$BayesInput-age".
                TransformVar derived = parseModelDerivedField(xmlReader, model, "$BayesInput-" + input.getFieldName());
                input.setDerivedField(derived);
            } else if (tag.equals("PairCounts")) {
                // PairCounts that follow a DerivedField are keyed by the derived field, so the
                // DerivedField has to come before its PairCounts inside the BayesInput.
                Variable var = input.getDerivedField() != null ? input.getDerivedField() : field;
                String value = getAttributeForced(xmlReader, "value");
                DataVal dataVal = toDataVal(var, value);
                // A field without listed values learns its categories in PairCounts order.
                if (var.getEncoder() != null) {
                    var.getEncoder().encode(dataVal);
                }
                PairCounts pair = new PairCounts(var.getName(), dataVal);
                List<String[]> counts = new ArrayList<String[]>();
                parseTargetValueCounts(xmlReader, "PairCounts", counts);
                // The target is known only if the MiningSchema came earlier in the document;
                // otherwise each count's target value is null.
                Variable target = model.getTarget();
                for (String[] count : counts) {
                    pair.addTargetValueCount(new TargetValueCount(target != null ? toDataVal(target, count[0])
                            : null, verifyDouble(count[1])));
                }
                input.getPairCounts().add(pair);
            } else if (tag.equals("TargetValueStats")) {
                parseTargetValueStats(xmlReader, stats);
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
    }

    /**
     * Reads the TargetValueCount elements (value, count) up to the end tag of the given element.
     */
    private static void parseTargetValueCounts(XMLStreamReader xmlReader, String endTag, List<String[]> counts)
            throws XMLStreamException {
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals(endTag)) {
                break;
            }
            // Value and count are kept as strings and converted by the caller, which knows the
            // field they belong to.
            if (event == XMLStreamReader.START_ELEMENT && tag.equals("TargetValueCount")) {
                counts.add(new String[] { getAttributeForced(xmlReader, "value"),
                        getAttributeForced(xmlReader, "count") });
                XMLHelper.skipTag(xmlReader);
            } else if (event == XMLStreamReader.START_ELEMENT && !tag.equals("TargetValueCounts")) {
                XMLHelper.skipTag(xmlReader);
            }
        }
    }

    /**
     * Reads TargetValueStat elements with a GaussianDistribution as (value, mean, variance).
     */
    private static void parseTargetValueStats(XMLStreamReader xmlReader, List<String[]> stats)
            throws XMLStreamException {
        // Holds the value of the latest TargetValueStat. The following GaussianDistribution is
        // paired with it, and it stays null if a distribution comes before any TargetValueStat.
        String value = null;
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("TargetValueStats")) {
                break;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            // TargetValueStat is not skipped, so the loop descends into it and reaches its
            // GaussianDistribution.
            if (tag.equals("TargetValueStat")) {
                value = getAttributeForced(xmlReader, "value");
            } else if (tag.equals("GaussianDistribution")) {
                // Only Gaussian statistics are recorded; any other distribution element is skipped
                // below.
                stats.add(new String[] { value, getAttributeForced(xmlReader, "mean"),
                        getAttributeForced(xmlReader, "variance") });
                XMLHelper.skipTag(xmlReader);
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
    }

    @Override
    public String getModelName() {
        return MODEL;
    }
}
