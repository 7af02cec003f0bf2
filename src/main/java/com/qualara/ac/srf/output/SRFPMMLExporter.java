/*
 * Turns a trained random-tree ensemble into a PMML document written through a StAX
 * XMLStreamWriter. The constructor first rebuilds variable encoders from the run's statistics and
 * caches the target's decoded categories. Export then writes the header and data dictionary,
 * followed by a MiningModel whose Segmentation holds one Segment per tree, ordered by tree id,
 * each wrapping a TreeModel. Node predicates, leaf scores and missing-value replacements are all
 * derived from the shared VarList encoders and the SRFInfo statistics, and construction modifies
 * that VarList. Stream errors and null references hit during export are rethrown as ACException.
 */
package com.qualara.ac.srf.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.encoding.SRFEncoding;
import com.qualara.ac.srf.extractstats.AbstractImputingMissingValue;
import com.qualara.ac.srf.extractstats.CategoricaImputingMissingValue;
import com.qualara.ac.srf.extractstats.ContinousImputingMissingValue;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.SplitRule;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SRFPMMLExporter implements XMLExporter {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * Assigned at the start of export; the private write methods all rely on it, so they are only
     * meaningful within an export call.
     */
    private XMLStreamWriter xmlWriter = null;
    private VarList varList = null;
    private ApplicationInfo appInfo = null;
    private Variable targetVariable = null;
    /**
     * Index i holds the decoded value of target category i, so a leaf score or distribution key
     * that is a category index can be mapped back to its original value; stays null for a
     * non-categorical target.
     */
    private DataVal[] categoriesOfTarget = null;
    private static final Logger log = Logger
            .getLogger(SRFPMMLExporter.class);
    private OutputStat outStats = null;
    private SRFSettings srfSettings = null;

    public SRFPMMLExporter(OutputStat outputStat, ApplicationInfo appInfo,
                           VarList varList, SRFSettings settings) {

        this.outStats = outputStat;
        this.appInfo = appInfo;
        this.varList = varList;
        this.srfSettings = settings;
        // Must run before the target is read below, because it may replace the target's encoder
        // and the category table has to be built from the new one.
        reEncoderVariables();

        targetVariable = varList.getTarget();
        if (targetVariable.isCategorical()) {
            int count = targetVariable.getEncoder().getNumOfCategories();
            categoriesOfTarget = new DataVal[count];
            // With three target categories, for example, this decodes indexes 0, 1 and 2 into
            // slots 0 to 2.
            for (int i = 0; i < count; i++) {
                categoriesOfTarget[i] = targetVariable.getEncoder()
                        .decode(i);
            }
        }
    }

    /**
     * Rebuilds the input and target encoders from the stored statistics and installs them on the
     * shared VarList variables, so split category and bin indexes stored in the trees decode
     * consistently. Inputs without a rebuilt encoder keep their existing one and are only logged
     * at debug level.
     */
    private void reEncoderVariables() {
        DataInformation di = new DataInformation(outStats.getSrfInfo()
                .getDEStatsInfo(), varList, srfSettings);
        di.parse();
        SRFEncoding encoder = new SRFEncoding(di, varList, srfSettings);
        Map<Integer, Encoder> encoders = encoder.getInputsEncoder();
        for (Integer index : srfSettings.getInputFieldsIndexes()) {
            if (encoders.containsKey(index)) {
                varList.getVar(index).setEncoder(encoders.get(index));
            } else {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("miss the vairable encoder when SRFEncoding for "
                                    + varList.getVar(index).getName());
                }
            }
        }

        // The target is handled separately because it is not among the input indexes; its encoder
        // is replaced only when one was built.
        if (encoders.get(srfSettings.getTargetFieldIndex()) != null) {
            varList.getVar(srfSettings.getTargetFieldIndex()).setEncoder(
                    encoders.get(srfSettings.getTargetFieldIndex()));
        }
    }

    @Override
    public void export(XMLStreamWriter xmlWriter) {
        try {
            // Kept in a field so the recursive helpers can write without passing the writer along.
            this.xmlWriter = xmlWriter;
            this.xmlWriter.writeStartDocument();
            this.xmlWriter.writeStartElement("PMML");
            PMMLHelper.writePMMLElementAttributre(this.xmlWriter);

            PMMLHelper.writeHeaderElement(this.xmlWriter, appInfo,
                    "randomTrees");
            PMMLHelper.writeDataDictionaryElement(this.xmlWriter, varList);
            // Written after the header and data dictionary, since PMML expects a model element to
            // follow them.
            buildMiningModel();

            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
            // Closing a StAX writer does not close the caller's underlying output stream.
            this.xmlWriter.close();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_EXPORT_ERROR, new Object[0]);
        } catch (NullPointerException ne) {
            throw new ACException(ne, ACMessages.PMML_EXPORT_ERROR, new Object[0]);
        }
    }

    /**
     * Appends trees to the model list held by OutputStat, so they are included by the next export;
     * a null argument is ignored.
     */
    public void addTrees(List<RFTree> trees) {
        if (trees != null) {
            outStats.getSrfModels().addAll(trees);
        }
    }

    /**
     * The model-level schema lists every configured input field, while each segment later lists
     * only the fields its own tree splits on.
     */
    private void buildMiningModel() throws XMLStreamException {
        xmlWriter.writeStartElement("MiningModel");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "functionName", targetVariable
                .isCategorical() ? "classification" : "regression");

        writeModelExtension();
        exportMiningSchema(xmlWriter, targetVariable, varList, srfSettings
                .getInputFieldsIndexes());
        writeSegmentation();
        xmlWriter.writeEndElement();
    }

    /**
     * Writes a single Extension element tagging the model with the extender, the name modelID and
     * a fixed model identifier value.
     */
    private void writeModelExtension() {
        List<String> atts = new ArrayList<String>();
        List<String> vals = new ArrayList<String>();
        atts.add("extender");
        vals.add("qualara.com");

        atts.add("name");
        vals.add("modelID");

        atts.add("value");
        vals.add("scalableRandomTrees_" + "Model");

        SRFOutputUtils.writeElement(xmlWriter, "Extension", atts, vals);
    }

    /**
     * Without a model list nothing is written, not even an empty Segmentation element.
     */
    private void writeSegmentation() throws XMLStreamException {
        if (outStats.getSrfModels() == null) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Can't get models, export tress failed");
            }
            return;
        }

        xmlWriter.writeStartElement("Segmentation");
        // Continuous targets average the tree predictions; every other target is combined by
        // majority vote.
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "multipleModelMethod",
                targetVariable.isContinuous() ? "average" : "majorityVote");

        // Sorting a copy orders the segments by ascending tree id without reordering the list held
        // by OutputStat.
        List<RFTree> trees = new ArrayList<RFTree>();
        trees.addAll(outStats.getSrfModels());
        Collections.sort(trees, new Comparator<RFTree>() {
            @Override
            public int compare(RFTree o1, RFTree o2) {
                if (o1.id() > o2.id()) {
                    return 1;
                } else if (o1.id() < o2.id()) {
                    return -1;
                }

                return 0;
            }
        });

        // Each tree becomes one Segment, written in id order.
        for (RFTree model : trees) {
            if (model != null) {
                writeSegment(model.getRoot(), model.id());
            } else {
                if (log.isEnabledFor(Level.WARN))
                    log.warn("Empty model, export failed");
            }
        }

        xmlWriter.writeEndElement();
    }

    /**
     * Each segment carries a True predicate so every record is scored by every tree, then wraps a
     * TreeModel holding its own mining schema and the node hierarchy; the two closing calls end
     * TreeModel and then Segment.
     */
    private void writeSegment(RFTreeNode rootNode, int treeId)
            throws XMLStreamException {
        if (rootNode == null) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("the tree is null");
            }
            return;
        }

        xmlWriter.writeStartElement("Segment");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "id", treeId);
        writeTrueElement();

        xmlWriter.writeStartElement("TreeModel");

        writeTreeModelAttributes();
        List<Integer> inputFieldsIndexes = new ArrayList<Integer>();
        // Indexes are collected in the order splits are met and then sorted, so a tree splitting
        // on fields 7, 2 and 7 lists fields 2 and 7.
        getInputFieldsIndexes(rootNode, inputFieldsIndexes);
        Collections.sort(inputFieldsIndexes);
        exportMiningSchema(xmlWriter, targetVariable, varList,
                inputFieldsIndexes);
        writeNodes(rootNode, null);
        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();
    }

    /**
     * Walks the tree depth-first and records each distinct split variable index once; a node with
     * no left child counts as a leaf and contributes nothing.
     */
    private void getInputFieldsIndexes(RFTreeNode node,
                                       List<Integer> inputFieldsIndexes) {
        if (node.getLeftChild() == null) {
            return;
        }

        if (!inputFieldsIndexes.contains(node.getSplitRule()
                .getVariableIndex())) {
            inputFieldsIndexes.add(node.getSplitRule().getVariableIndex());
        }

        getInputFieldsIndexes(node.getLeftChild(), inputFieldsIndexes);
        getInputFieldsIndexes(node.getRightChild(), inputFieldsIndexes);
    }

    /**
     * isIgnorePredict is null only for the root, which never reads it; left children receive false
     * and right children true.
     */
    private void writeNodes(RFTreeNode node, Boolean isIgnorePredict)
            throws XMLStreamException {
        if (node == null)
            return;

        xmlWriter.writeStartElement("Node");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "id", node.getNodeID());
        // For a categorical target a leaf's score is a category index, so a score of 2.0 is
        // written as categoriesOfTarget[2]; for a continuous target the raw value is written.
        if (node.getLeftChild() == null && node.getRightChild() == null) {
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "score", targetVariable
                    .isCategorical() ? categoriesOfTarget[(int) node.getScore()]
                    : node.getScore());
        } else if (srfSettings.isPredictionContribution()
                    && targetVariable.isContinuous()) {
            // non-leaf nodes carry a score for continuous targets when prediction contribution is on
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "score", node.getScore());
        }

        // The root has no parent split, so it always matches.
        if (node.getParent() == null) {
            writeTrueElement();
        } else {
            writePredictRule(node, isIgnorePredict);
        }

        // With prediction contribution on, categorical targets get per-node class counts instead
        // of an inner-node score.
        if (srfSettings.isPredictionContribution()
                && targetVariable.isCategorical()) {
            writeScoreDistribution(node);
        }

        // The left child is written first with its parent's split condition and the right child
        // second with a True predicate, so under PMML's first-match rule the right branch acts as
        // the otherwise case.
        writeNodes(node.getLeftChild(), false);
        writeNodes(node.getRightChild(), true);

        xmlWriter.writeEndElement();
    }

    /**
     * Writes one ScoreDistribution per entry of the node's target category counts; the Double key
     * is a category index, so an entry 1.0 -> 40 becomes recordCount 40 with value
     * categoriesOfTarget[1].
     */
    private void writeScoreDistribution(RFTreeNode node)
            throws XMLStreamException {
        if (targetVariable.isCategorical()) {
            for (Map.Entry<Double, Long> entry : node.getTargetCatCounts()
                    .entrySet()) {
                xmlWriter.writeStartElement("ScoreDistribution");
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "recordCount", entry
                        .getValue());
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value",
                        categoriesOfTarget[entry.getKey().intValue()]);
                xmlWriter.writeEndElement();
            }
        }
    }

    /**
     * For a left child the condition comes from the parent's split rule: a set-membership
     * predicate for the case below, a lessOrEqual comparison for every other split variable.
     */
    private void writePredictRule(RFTreeNode node, Boolean isIgnorePredict)
            throws XMLStreamException {
        if (isIgnorePredict) {
            writeTrueElement();
        } else {
            Variable var = varList.getVar(node.getParent().getSplitRule()
                    .getVariableIndex());
            if (!var.isOrdinal() && var.isCategorical()) {
                // the var is categorical and not ordinal
                writeSimpleSetPredicate(node.getParent());
            } else {
                writeSimplePredicate(node.getParent());
            }
        }
    }

    /**
     * Builds an isIn predicate over the categories that the split sends to the left branch,
     * decoded to their original values through the variable's encoder.
     */
    private void writeSimpleSetPredicate(RFTreeNode node)
            throws XMLStreamException {
        if (node == null) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Error node, export predicate rule failed");
            }
            return;
        }

        xmlWriter.writeStartElement("SimpleSetPredicate");
        SplitRule rule = node.getSplitRule();
        Variable splitVar = varList.getVar(rule.getVariableIndex());

        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field", splitVar.getName());
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "booleanOperator", "isIn");

        writeCategoricalRule(splitVar, rule.getLeft().getCategoricals());
        xmlWriter.writeEndElement();
    }

    /**
     * Decodes the category indexes and writes them typed by the variable's storage: ints for
     * Integer, doubles for Real, plain strings otherwise. An ordinal variable gets a single value
     * attribute taken from the last entry, the largest index when the caller has sorted the list;
     * any other variable gets an array element of all the values.
     */
    private void writeCategoricalRule(Variable splitVar,
                                      List<Integer> catIndexes) {
        String[] cats = decoderCats(splitVar.getEncoder(), catIndexes);
        int index = 0;
        switch (splitVar.getStorage()) {
            case Integer:
                int[] intCats = new int[cats.length];
                for (String cat : cats) {
                    intCats[index++] = Integer.parseInt(cat);
                }

                if (splitVar.isOrdinal()) {
                    XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value",
                            intCats[intCats.length - 1]);
                } else {
                    XMLHelper.writeArrayElement(xmlWriter, intCats);
                }
                break;
            case Real:
                double[] realCats = new double[cats.length];
                for (String cat : cats) {
                    realCats[index++] = Double.parseDouble(cat);
                }

                if (splitVar.isOrdinal()) {
                    XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value",
                            realCats[realCats.length - 1]);
                } else {
                    XMLHelper.writeArrayElement(xmlWriter, realCats);
                }
                break;
            default:
                if (splitVar.isOrdinal()) {
                    XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value",
                            cats[cats.length - 1]);
                } else {
                    XMLHelper.writeArrayElement(xmlWriter, cats);
                }
                break;
        }
    }

    /**
     * Turns each encoded category index into the string form of its decoded value, keeping list
     * order.
     */
    private String[] decoderCats(Encoder encoder, List<Integer> catIndexes) {
        String[] cats = new String[catIndexes.size()];
        int strIndex = 0;
        for (Integer index : catIndexes) {
            cats[strIndex++] = encoder.decode(index).toString();
        }
        return cats;
    }

    /**
     * Builds a lessOrEqual predicate so a record goes left when its value is at or below the
     * highest cut the left branch covers.
     */
    private void writeSimplePredicate(RFTreeNode node)
            throws XMLStreamException {
        if (node == null) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Error node, export predicate rule failed");
            }
            return;
        }

        xmlWriter.writeStartElement("SimplePredicate");

        SplitRule rule = node.getSplitRule();
        Variable splitVar = varList.getVar(rule.getVariableIndex());

        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field", splitVar.getName());
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "operator", "lessOrEqual");

        List<Integer> binIndexes = rule.getLeft().getCategoricals();
        // Sorting puts the highest left-side bin last; it sorts the list returned by the rule in
        // place.
        Collections.sort(binIndexes);
        Encoder encoder = splitVar.getEncoder();
        if (encoder instanceof BinningEncoder) {
            VariableStorage storage = splitVar.getStorage();
            // The threshold is the cutpoint of the highest left bin, e.g. left bins {0, 1} give
            // getBinningCutpoints()[1]; Integer storage truncates it to an int, and any other
            // storage gets no value attribute.
            double value = ((BinningEncoder) encoder).getBinningCutpoints()[binIndexes
                    .get(binIndexes.size() - 1)];
            if (VariableStorage.Real == storage) {
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", value);
            } else if (VariableStorage.Integer == storage) {
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", (int) value);
            }
        } else {
            // Without a binning encoder the variable's categories take the place of bins, so the
            // rule is written from the decoded category values instead.
            writeCategoricalRule(splitVar, binIndexes);
        }
        xmlWriter.writeEndElement();
    }

    private void writeTrueElement() throws XMLStreamException {
        xmlWriter.writeStartElement("True");
        xmlWriter.writeEndElement();
    }

    /**
     * Repeats the model-level function name for each tree and declares every split binary,
     * matching the two-child node layout.
     */
    private void writeTreeModelAttributes() {
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "functionName", targetVariable
                .isContinuous() ? "regression" : "classification");

        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "splitCharacteristic",
                "binarySplit");
    }

    /**
     * Writes nothing when there is no writer or variable list, or when there are neither inputs
     * nor a target; otherwise each input field is declared active and the target predicted.
     */
    public void exportMiningSchema(XMLStreamWriter xmlWriter,
                                   Variable targetVar, VarList varList, List<Integer> inputVarIndexes)
            throws XMLStreamException {
        if (xmlWriter == null
                || varList == null
                || ((inputVarIndexes == null || inputVarIndexes.isEmpty()) && targetVar == null)) {
            return;
        }
        xmlWriter.writeStartElement("MiningSchema");

        if (inputVarIndexes != null) {
            for (Integer varIndex : inputVarIndexes) {
                exportMiningField(xmlWriter, varList.getVar(varIndex).getName(),
                        "active");
            }
        }
        // the field of the dependent variable is written last
        if (targetVar != null) {
            exportMiningField(xmlWriter, targetVar.getName(), "predicted");
        }
        xmlWriter.writeEndElement();
    }

    /**
     * Each field is declared with its usage type, a missing-value replacement from the stored
     * statistics, and invalid values treated as missing.
     */
    public void exportMiningField(XMLStreamWriter xmlWriter, String name,
                                  String usageType) throws XMLStreamException {
        if (xmlWriter != null) {
            xmlWriter.writeStartElement("MiningField");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", name);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "usageType", usageType);
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "missingValueReplacement",
                    getMissingValue(name));
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "invalidValueTreatment",
                    "asMissing");
            xmlWriter.writeEndElement();
        }
    }

    /**
     * Returns the imputation value recorded for the variable as a string: the mode for categorical
     * variables, a median or mean for the rest, and null when no statistic exists.
     */
    private String getMissingValue(String varName) throws XMLStreamException {
        AbstractImputingMissingValue missing = outStats.getSrfInfo()
                .getDEStatsInfo().getMissingValue(varName);
        if (missing == null) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("get missing value failed for " + varName);
            }
            return null;
        }

        String missingValue = null;
        // The casts below expect the stored statistic kind to match whether the variable is
        // categorical or continuous.
        if (varList.getVar(varName).isCategorical()) {
            missingValue = ((CategoricaImputingMissingValue) missing).getMode();
        } else {
            // prefer the median, fall back to the mean
            Double missVal = (((ContinousImputingMissingValue) missing)
                    .getMedian() == null) ? (((ContinousImputingMissingValue) missing)
                    .getMean())
                    : ((ContinousImputingMissingValue) missing).getMedian();
            missingValue = (missVal == null) ? null : missVal.toString();
            Variable var = varList.getVar(varName);
            // Integer variables drop the fraction, so a median of 3.7 is written as 3 rather than
            // 3.7.
            if (VariableStorage.Integer == var.getStorage()) {
                missingValue = (missVal == null) ? null : String
                        .valueOf(missVal.intValue());
            }
        }
        return missingValue;
    }

}
