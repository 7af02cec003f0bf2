/*
 * Reads one PMML NeuralNetwork element from a StAX reader and builds a NeuralNetworkModel in two
 * phases. parseModel first reads the network attributes and walks the child elements. It hands the
 * schema, output and transformation elements to inherited handlers, and collects layers, inputs
 * and outputs into local lists through parseNeuralLayer, parseNeuralInputs and parseNeuralOutputs.
 * Only after the closing tag does it resolve layer roles and activations and reorder inputs and
 * outputs, because that needs every layer and the model's targets. orderByField does the grouping,
 * using sourceField to find each item's field and categoryCode to sort within a field.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.neuralnetwork.AlgType;
import com.qualara.ac.acpmml.model.neuralnetwork.ConfMethod;
import com.qualara.ac.acpmml.model.neuralnetwork.Connection;
import com.qualara.ac.acpmml.model.neuralnetwork.LayerType;
import com.qualara.ac.acpmml.model.neuralnetwork.NeuralInput;
import com.qualara.ac.acpmml.model.neuralnetwork.NeuralInputs;
import com.qualara.ac.acpmml.model.neuralnetwork.NeuralLayer;
import com.qualara.ac.acpmml.model.neuralnetwork.NeuralNetworkModel;
import com.qualara.ac.acpmml.model.neuralnetwork.NeuralOutput;
import com.qualara.ac.acpmml.model.neuralnetwork.NeuralOutputs;
import com.qualara.ac.acpmml.model.neuralnetwork.Neuron;
import com.qualara.ac.acpmml.model.neuralnetwork.NnActivationFunction;
import com.qualara.ac.acpmml.model.neuralnetwork.NnNormalizationMethod;
import com.qualara.ac.acpmml.transformations.Expression;
import com.qualara.ac.acpmml.transformations.FieldRef;
import com.qualara.ac.acpmml.transformations.MapValues;
import com.qualara.ac.acpmml.transformations.NormContinuous;
import com.qualara.ac.acpmml.transformations.NormDiscrete;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.ac.acpmml.transformations.Transformations;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Translates a PMML NeuralNetwork element into a NeuralNetworkModel.
 * <p>
 * The derived fields of the NeuralInputs become local transformations of the model, so they are
 * computed and encoded with the record. The inputs are grouped by the field they come from, and
 * the NormDiscrete inputs of one categorical field are put in the order of its categories; the
 * NormDiscrete outputs of a categorical target likewise. A NeuralInput or NeuralOutput that is a
 * plain FieldRef is read as the identity normalization of that field. A layer whose outputs are
 * normalized by softmax (its own normalizationMethod, or the network's for the output layer) and
 * whose activation is the identity becomes a softmax layer; a radial basis layer normalized by
 * softmax becomes a normalized radial basis layer.
 */
public class NeuralNetworkTranslator extends PMMLTranslator implements ScoreTranslator {

    private static final Logger log = Logger.getLogger(NeuralNetworkTranslator.class);

    @Override
    public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
        // Only an explicit "false" rejects the model; a missing isScorable attribute lets parsing
        // go on.
        if ("false".equals(getAttribute(xmlReader, "isScorable"))) {
            throw new ACException(Messages.NOT_SCORABLE);
        }
        String modelName = getAttribute(xmlReader, "modelName");
        MiningFunction function = MiningFunction.fromString(getAttributeForced(xmlReader, "functionName"));
        String algorithmName = getAttribute(xmlReader, "algorithmName");
        NnActivationFunction activation = NnActivationFunction.fromString(getAttributeForced(xmlReader,
                "activationFunction"));
        NnNormalizationMethod normalization = NnNormalizationMethod.fromString(getAttribute(xmlReader,
                "normalizationMethod"));
        String value = getAttribute(xmlReader, "threshold");
        // Absent optional attributes get defaults here: threshold 0.0, width the missing value and
        // altitude 1.0.
        double threshold = value != null ? verifyDouble(value) : 0.0;
        value = getAttribute(xmlReader, "width");
        double width = value != null ? verifyDouble(value) : MissingValue.getMissing();
        value = getAttribute(xmlReader, "altitude");
        double altitude = value != null ? verifyDouble(value) : 1.0;
        value = getAttribute(xmlReader, "numberOfLayers");
        // -1 only fills the constructor slot when the attribute is absent; the count is replaced
        // by the real number of layers once they are read.
        int numberOfLayers = value != null ? verifyInt(value) : -1;

        // The algorithm type passed here is provisional; it is set again from the layer
        // activations after all layers are read.
        NeuralNetworkModel model = new NeuralNetworkModel(modelName, function, algorithmName, activation,
                normalization, threshold, width, altitude, numberOfLayers, true, ConfMethod.SIMPLEMAX, AlgType.MLP,
                0, 0, parent);

        // These lists collect the parsed parts in document order; nothing in them reaches the
        // model until the whole element has been read.
        List<NeuralLayer> layers = new ArrayList<NeuralLayer>();
        List<NeuralInput> inputs = new ArrayList<NeuralInput>();
        List<NeuralOutput> outputs = new ArrayList<NeuralOutput>();
        try {
            boolean done = false;
            while (!done) {
                int event = XMLHelper.nextTag(xmlReader);
                String tag = xmlReader.getLocalName();
                // The loop ends only at the NeuralNetwork end tag; end tags of nested elements
                // fall through to the next check and are passed over.
                if (event == XMLStreamReader.END_ELEMENT && tag.equals("NeuralNetwork")) {
                    done = true;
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
                    // A fresh Output is attached before handleOutput fills it.
                    model.setOutput(new Output());
                    handleOutput(xmlReader, model);
                } else if (tag.equals("LocalTransformations")) {
                    parseTransformations(xmlReader, model);
                } else if (tag.equals("NeuralInputs")) {
                    parseNeuralInputs(xmlReader, model, inputs);
                } else if (tag.equals("NeuralLayer")) {
                    // Layers are kept in document order, so the last NeuralLayer read becomes the
                    // output layer below.
                    layers.add(parseNeuralLayer(xmlReader));
                } else if (tag.equals("NeuralOutputs")) {
                    parseNeuralOutputs(xmlReader, model, outputs);
                } else {
                    // Unknown children are skipped whole, so their contents never reach the
                    // dispatch above.
                    XMLHelper.skipTag(xmlReader);
                }
            }
        } catch (XMLStreamException e) {
            log.error("Score error: A XML stream exception thrown { " + e + "}");
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
        // A network needs at least one layer, one input and one output; any empty list rejects it.
        if (layers.isEmpty()) {
            throw new ACException(Messages.NODE_NOT_FOUND_ERROR, "NeuralNetwork", "NeuralLayer");
        }
        if (inputs.isEmpty()) {
            throw new ACException(Messages.NODE_NOT_FOUND_ERROR, "NeuralNetwork", "NeuralInputs");
        }
        if (outputs.isEmpty()) {
            throw new ACException(Messages.NODE_NOT_FOUND_ERROR, "NeuralNetwork", "NeuralOutputs");
        }

        // The kind of network and the layer roles.
        boolean isRbf = activation == NnActivationFunction.radialBasis;
        // isRbf starts from the network activation and becomes true if any layer resolves to
        // radialBasis, so one radial layer makes the whole model RBF. A layer with unknow
        // activation inherits the network's, but only the output layer inherits the network
        // normalization. With network softmax, a hidden identity layer without normalization stays
        // identity, while an identity output layer becomes Softmax.
        for (int i = 0; i < layers.size(); i++) {
            NeuralLayer layer = layers.get(i);
            boolean isOutput = i == layers.size() - 1;
            layer.setLayerType(isOutput ? LayerType.output : LayerType.hidden);
            NnActivationFunction layerActivation = layer.getActivFunc() != NnActivationFunction.unknow ? layer
                    .getActivFunc() : activation;
            NnNormalizationMethod layerNormalization = layer.getNormalizationMethod();
            if (layerNormalization == NnNormalizationMethod.none && isOutput) {
                layerNormalization = normalization;
            }
            // A radial basis layer without softmax keeps radialBasis; it is never turned into a
            // Softmax layer.
            if (layerActivation == NnActivationFunction.radialBasis) {
                isRbf = true;
                if (layerNormalization == NnNormalizationMethod.softmax) {
                    layer.setActivFunc(NnActivationFunction.NormalizedRadialBasis);
                }
            } else if (layerNormalization == NnNormalizationMethod.softmax
                    && (layerActivation == NnActivationFunction.identity || layerActivation == NnActivationFunction.unknow)) {
                layer.setActivFunc(NnActivationFunction.Softmax);
            }
            model.addNeuralLayer(layer);
        }
        // Replaces the provisional MLP type passed to the constructor.
        model.setAlgType(isRbf ? AlgType.RBF : AlgType.MLP);
        // A numberOfLayers attribute is overridden by the number of NeuralLayer elements actually
        // read.
        model.setNumberOfLayers(layers.size());

        // Inputs grouped by source field, categories in code order.
        inputs = orderByField(inputs, true);
        NeuralInputs neuralInputs = new NeuralInputs();
        List<TransformVar> inputVars = new ArrayList<TransformVar>();
        // Input derived fields join the model's existing local transformations when a
        // LocalTransformations element was read; otherwise a new set is created for them.
        Transformations local = model.getLocalTransformations();
        if (local == null) {
            local = new Transformations();
            model.setLocalTransformations(local);
        }
        for (NeuralInput input : inputs) {
            neuralInputs.addNeuralInput(input);
            inputVars.add(input.getDerivedField());
            // Each derived field is registered both as a variable and, by name, as a derived
            // variable of the local transformations.
            local.addVar(input.getDerivedField());
            local.addDerivedVarNames(input.getDerivedField().getName());
        }
        model.setNeuralInputs(neuralInputs);
        model.setNeuralInputsVars(inputVars);

        // Outputs grouped by target, in target order, categories in code order.
        List<NeuralOutput> ordered = new ArrayList<NeuralOutput>();
        // With no targets, the target loop adds nothing and every output is appended below in
        // grouped order.
        List<Variable> targets = model.getTargets() != null ? model.getTargets() : new ArrayList<Variable>();
        List<NeuralOutput> byField = orderByField(outputs, false);
        // Outputs are pulled out target by target, so for targets [y] and grouped outputs [x, y-a,
        // y-b] the order so far is [y-a, y-b].
        for (Variable target : targets) {
            for (NeuralOutput output : byField) {
                Variable source = sourceField(output.getDerivedField());
                if (source != null && source.getName().equals(target.getName())) {
                    ordered.add(output);
                }
            }
        }
        // Outputs not matched to any target, including those with no source field, follow in
        // grouped order; the example above ends as [y-a, y-b, x].
        for (NeuralOutput output : byField) {
            if (!ordered.contains(output)) {
                ordered.add(output);
            }
        }
        NeuralOutputs neuralOutputs = new NeuralOutputs();
        for (NeuralOutput output : ordered) {
            neuralOutputs.addNeuralOutput(output);
        }
        model.setNeuralOutputs(neuralOutputs);
        return model;
    }

    /**
     * The field a derived field of an input or output is computed from.
     */
    private static Variable sourceField(TransformVar var) {
        // Follows FieldRefs that point at derived fields, replacing each with that field's
        // expression, until it reaches another kind of expression or a FieldRef to a variable that
        // is not derived. A FieldRef to a derived field whose expression is a NormDiscrete over
        // "color" yields "color". A MapValues yields the data-dictionary variable named by the
        // first key of its field-column pairs, but only when both the pairs and the dictionary are
        // present; any other expression gives null.
        Expression expression = var.getExpression();
        while (expression instanceof FieldRef && ((FieldRef) expression).getVar() instanceof TransformVar) {
            expression = ((TransformVar) ((FieldRef) expression).getVar()).getExpression();
        }
        if (expression instanceof NormContinuous) {
            return ((NormContinuous) expression).getOrigVar();
        }
        if (expression instanceof NormDiscrete) {
            return ((NormDiscrete) expression).getOrigVar();
        }
        if (expression instanceof FieldRef) {
            return ((FieldRef) expression).getVar();
        }
        if (expression instanceof MapValues && ((MapValues) expression).getFieldColumnPair() != null
                && ((MapValues) expression).getDataDic() != null) {
            String name = ((MapValues) expression).getFieldColumnPair().keySet().iterator().next();
            return ((MapValues) expression).getDataDic().getVar(name);
        }
        return null;
    }

    /**
     * Orders inputs (or outputs) so the ones of one field are adjacent, fields in first-appearance
     * order, and the NormDiscrete ones of a field in the order of its category codes.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> orderByField(List<T> items, boolean isInput) {
        // LinkedHashMap keeps the groups in the order each field first appears, so fields keep
        // their relative document order.
        Map<String, List<T>> groups = new LinkedHashMap<String, List<T>>();
        for (T item : items) {
            TransformVar var = isInput ? ((NeuralInput) item).getDerivedField() : ((NeuralOutput) item)
                    .getDerivedField();
            Variable source = sourceField(var);
            // An item with no source field gets "#" plus the current group count as its key; the
            // count grows with each new group, so such items normally form single-item groups at
            // the position where they appeared.
            String key = source != null ? source.getName() : "#" + groups.size();
            List<T> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<T>();
                groups.put(key, group);
            }
            group.add(item);
        }
        List<T> result = new ArrayList<T>();
        for (List<T> group : groups.values()) {
            final boolean input = isInput;
            // List.sort is stable, so items with equal codes keep their document order; this
            // includes every item that is not a NormDiscrete, since all of them get code 0.
            group.sort((a, b) -> Double.compare(categoryCode(a, input), categoryCode(b, input)));
            result.addAll(group);
        }
        return result;
    }

    /**
     * Returns the encoder's code for the category a NormDiscrete input or output stands for; if a
     * field's three values code as 0, 1 and 2, its items are put in that order. Only a direct
     * NormDiscrete expression counts, because FieldRefs are not followed here as they are in
     * sourceField. Other expressions, and fields without an encoder, give 0.
     */
    private static double categoryCode(Object item, boolean isInput) {
        TransformVar var = isInput ? ((NeuralInput) item).getDerivedField() : ((NeuralOutput) item).getDerivedField();
        Expression expression = var.getExpression();
        if (expression instanceof NormDiscrete) {
            NormDiscrete nd = (NormDiscrete) expression;
            Variable field = nd.getOrigVar();
            if (field.getEncoder() != null) {
                double code = field.getEncoder().encodeConst(field.toDataVal(nd.getValueAttr()));
                // A value the encoder cannot code becomes Double.MAX_VALUE, so it sorts after
                // every coded category of its field.
                return MissingValue.isMissing(code) ? Double.MAX_VALUE : code;
            }
        }
        return 0;
    }

    /**
     * Reads every NeuralInput up to the NeuralInputs end tag and appends it to inputs in document
     * order; other children are skipped whole.
     */
    private void parseNeuralInputs(XMLStreamReader xmlReader, NeuralNetworkModel model, List<NeuralInput> inputs)
            throws XMLStreamException {
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("NeuralInputs")) {
                break;
            }
            // End tags of nested elements, such as each NeuralInput's, are ignored here.
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            if (tag.equals("NeuralInput")) {
                String id = getAttributeForced(xmlReader, "id");
                TransformVar var = null;
                // The inner loop reads one NeuralInput's children up to its end tag; if several
                // DerivedFields appear, the last one parsed is kept.
                while (true) {
                    event = XMLHelper.nextTag(xmlReader);
                    tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT && tag.equals("NeuralInput")) {
                        break;
                    }
                    if (event == XMLStreamReader.START_ELEMENT) {
                        if (tag.equals("DerivedField")) {
                            var = parseModelDerivedField(xmlReader, model, "$NeuralInput-" + id);
                        } else {
                            XMLHelper.skipTag(xmlReader);
                        }
                    }
                }
                // A NeuralInput without a DerivedField is rejected rather than added.
                if (var == null) {
                    throw new ACException(Messages.NODE_NOT_FOUND_ERROR, "NeuralInput", "DerivedField");
                }
                inputs.add(new NeuralInput(id, var));
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
    }

    /**
     * Mirrors parseNeuralInputs for NeuralOutputs, keying each output by its outputNeuron
     * attribute instead of an id.
     */
    private void parseNeuralOutputs(XMLStreamReader xmlReader, NeuralNetworkModel model, List<NeuralOutput> outputs)
            throws XMLStreamException {
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("NeuralOutputs")) {
                break;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            if (tag.equals("NeuralOutput")) {
                String neuron = getAttributeForced(xmlReader, "outputNeuron");
                TransformVar var = null;
                // As for inputs, the last DerivedField of a NeuralOutput wins, and one is
                // required.
                while (true) {
                    event = XMLHelper.nextTag(xmlReader);
                    tag = xmlReader.getLocalName();
                    if (event == XMLStreamReader.END_ELEMENT && tag.equals("NeuralOutput")) {
                        break;
                    }
                    if (event == XMLStreamReader.START_ELEMENT) {
                        if (tag.equals("DerivedField")) {
                            var = parseModelDerivedField(xmlReader, model, "$NeuralOutput-" + neuron);
                        } else {
                            XMLHelper.skipTag(xmlReader);
                        }
                    }
                }
                if (var == null) {
                    throw new ACException(Messages.NODE_NOT_FOUND_ERROR, "NeuralOutput", "DerivedField");
                }
                outputs.add(new NeuralOutput(neuron, var));
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
    }

    /**
     * Layer-level threshold, width and altitude are set only when present, so an absent attribute
     * leaves the value NeuralLayer holds itself rather than copying the network value.
     */
    private NeuralLayer parseNeuralLayer(XMLStreamReader xmlReader) throws XMLStreamException {
        NeuralLayer layer = new NeuralLayer();
        layer.setActivFunc(NnActivationFunction.fromString(getAttribute(xmlReader, "activationFunction")));
        String normalization = getAttribute(xmlReader, "normalizationMethod");
        layer.setNormalizationMethod(NnNormalizationMethod.fromString(normalization));
        String value = getAttribute(xmlReader, "threshold");
        if (value != null) {
            layer.setThreshold(verifyDouble(value));
        }
        value = getAttribute(xmlReader, "width");
        if (value != null) {
            layer.setWidth(verifyDouble(value));
        }
        value = getAttribute(xmlReader, "altitude");
        if (value != null) {
            layer.setAltitude(verifyDouble(value));
        }
        // neuron is the Neuron whose start tag was read last and whose end tag has not yet been
        // seen; Con elements attach to it.
        Neuron neuron = null;
        while (true) {
            int event = XMLHelper.nextTag(xmlReader);
            String tag = xmlReader.getLocalName();
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("NeuralLayer")) {
                break;
            }
            // Clearing neuron at its end tag means a Con outside any Neuron falls to the final
            // skip instead of joining the previous neuron.
            if (event == XMLStreamReader.END_ELEMENT && tag.equals("Neuron")) {
                neuron = null;
                continue;
            }
            if (event != XMLStreamReader.START_ELEMENT) {
                continue;
            }
            if (tag.equals("Neuron")) {
                // The Neuron start tag is not skipped, so its Con children are read by this same
                // loop.
                neuron = new Neuron(getAttributeForced(xmlReader, "id"));
                value = getAttribute(xmlReader, "bias");
                if (value != null) {
                    neuron.setBias(verifyDouble(value));
                }
                value = getAttribute(xmlReader, "width");
                if (value != null) {
                    neuron.setWidth(verifyDouble(value));
                }
                value = getAttribute(xmlReader, "altitude");
                if (value != null) {
                    neuron.setAltitude(verifyDouble(value));
                }
                layer.addNeuron(neuron);
            } else if (tag.equals("Con") && neuron != null) {
                // Each Con adds one connection from its source id with its weight, in document
                // order.
                neuron.addConnection(new Connection(getAttributeForced(xmlReader, "from"), getDoubleAttributeForced(
                        xmlReader, "weight")));
                XMLHelper.skipTag(xmlReader);
            } else {
                XMLHelper.skipTag(xmlReader);
            }
        }
        return layer;
    }

    @Override
    public String getModelName() {
        return "NeuralNetwork";
    }
}
