/*
 * Serializes a trained CHAID tree, its variable list and its settings into a PMML document through
 * a StAX XMLStreamWriter. The constructor captures the target variable and, for a categorical
 * target, decodes every category code once into categoriesOfTarget. The confusion-matrix labels
 * and the per-node score distributions both index that array by code. exportPMML writes the PMML
 * root, header and data dictionary, then writeTreeModel adds the mining schema, the optional model
 * explanation, the targets and the recursive Node tree. Each non-root node's predicate is rebuilt
 * from its parent's split rule and the node's position among its siblings. Element order matters
 * because every element is closed in the nesting order it was opened.
 */
package com.qualara.ac.tree.chaid.output;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.statistics.NodeStatisticsCatTarget;
import com.qualara.ac.tree.chaid.tree.ChaidTree;
import com.qualara.ac.tree.chaid.tree.Key;
import com.qualara.ac.tree.chaid.tree.MergedCategoryInfo;
import com.qualara.ac.tree.chaid.tree.Node;
import com.qualara.ac.tree.chaid.tree.Predictor;
import com.qualara.ac.tree.chaid.tree.SplitRule;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;

import java.io.OutputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Single-use exporter: the constructor fixes the tree and metadata, and exportPMML streams the
 * whole document to the given stream in one pass.
 */
public class PMMLExporter {

    private ChaidTree tree;
    private VarList varList;
    private Settings settings;

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /**
     * Passed unchanged to the PMML header writer; null unless the caller supplies one.
     */
    private ApplicationInfo appInfo = null;

    private Variable target;
    /**
     * Decoded target categories, where position i holds the value whose encoded code is i; it
     * stays null for a continuous target.
     */
    private DataVal[] categoriesOfTarget;

    public PMMLExporter(ChaidTree tree, VarList varList, Settings settings, ApplicationInfo appInfo) {
        this.tree = tree;
        this.varList = varList;
        this.settings = settings;
        this.appInfo = appInfo;
        // The target is dereferenced immediately below, so the variable list must already have a
        // target assigned.
        target = varList.getTarget();

        // Only categorical targets need the lookup table, because every reader of
        // categoriesOfTarget runs only when the target is categorical.
        if (target.isCategorical()) {
            int count = target.getEncoder().getNumOfCategories();
            categoriesOfTarget = new DataVal[count];
            // Codes run from 0 to count-1, so a target with three categories fills positions 0, 1
            // and 2 with decode(0), decode(1) and decode(2).
            for (int i = 0; i < count; i++) {
                categoriesOfTarget[i] = target.getEncoder().decode(i);
            }
        }
    }

    /**
     * The entrance of PMML Exporter.
     * This method writes the PMML element, some of its elements and then
     * calls writeTreeModel to complete the model element which is this PMML's
     * only child.
     * @param outputStream the output stream for generated XML.
     */
    public void exportPMML(OutputStream outputStream) {
        try {
            // The writer is bound to the caller's stream with a UTF-8 declaration; under StAX
            // rules, closing the writer does not close the underlying stream.
            XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, "UTF-8");
            xmlWriter.writeStartDocument();
            
            xmlWriter.writeStartElement("PMML");
            PMMLHelper.writePMMLElementAttributre(xmlWriter);
            
            // Produces an English day and month abbreviation, the day, a 1–24 hour, unpadded
            // minutes and seconds, and the year; Locale.ENGLISH keeps the names independent of the
            // default locale.
            Format f = new SimpleDateFormat("EEE MMM d k:m:s y", Locale.ENGLISH);
            String timestamp = f.format(new Date().getTime());
            
            // Header and DataDictionary must precede the model inside PMML, so these calls come
            // before writeTreeModel.
            PMMLHelper.writeHeaderElement(xmlWriter, appInfo, "Tree Engine", timestamp);
            PMMLHelper.writeDataDictionaryElement(xmlWriter, varList);
            
            writeTreeModel(xmlWriter);
            xmlWriter.writeEndElement();  // Write </PMML> element
            
            xmlWriter.writeEndDocument();
            xmlWriter.close();
        } catch (XMLStreamException e) {
            // XML write failures are rethrown as ACException with the export-error message;
            // because exportPMML declares no checked exceptions, callers get an unchecked failure,
            // and anything already written stays in the stream.
            throw new ACException(e, ACMessages.PMML_EXPORT_ERROR);
        }
    }
    
    /**
     * This method is used to output <TreeModel> xml
     * @param xmlWriter the XMLStreamWriter
     * @throws XMLStreamException
     */
    private void writeTreeModel(XMLStreamWriter xmlWriter) throws XMLStreamException {
        
        xmlWriter.writeStartElement("TreeModel");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "algorithmName", "CHAID");
        
        // A categorical target makes the model a classifier, and any other target makes it a
        // regression.
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "functionName", target.isCategorical()? "classification" : "regression");
        // Under PMML's lastPrediction strategy, a scorer that cannot evaluate a predicate because
        // of a missing value returns the score of the last node it reached.
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "missingValueStrategy", "lastPrediction");
        
        // Write <Extension> as a model ID
        PMMLHelper.writeExtensionElement(xmlWriter, "qualara.com", "modelID", "0");
        
        // Children are written in the order the PMML TreeModel schema requires: MiningSchema,
        // ModelExplanation, Targets, then the root Node.
        writeMiningSchema(xmlWriter);
        
        if (target.isCategorical()) {
            writeModelExplanation(xmlWriter);
        }
        PMMLHelper.writeTargetsElement(xmlWriter, target);
        
        //The first node
        writeNode(xmlWriter, tree.getRootNode(), 0);
        
        xmlWriter.writeEndElement(); //end of TreeModel
    }
    
    /**
     * Write MiningSchema element containing a set of MininigField 
     * Each MinningField specifies an input predictor or target
     * @param xmlWriter
     * @throws XMLStreamException
     */
    private void writeMiningSchema(XMLStreamWriter xmlWriter) throws XMLStreamException {
        xmlWriter.writeStartElement("MiningSchema");
        
        settings.getInputIndexList();
        // Only the predictor indexes the tree reports as used become active fields, written in the
        // set's iteration order.
        Set<Integer> inputList = tree.getMiningField();
        
        for (Integer index: inputList) {
            Variable var = varList.getVar(index);
            writeMiningField(xmlWriter, var.getName(), false);
        }
        
        if (target != null) {
            // The target is written last and marked as the predicted field.
            writeMiningField(xmlWriter, target.getName(), true);
        }
        
        xmlWriter.writeEndElement(); // end of MiningSchema
    }

    /**
     * Write MiningField element
     * @param xmlWriter
     * @param name the name of a predictor or target
     * @param isTarget indicates if the variable is target or not
     * @throws XMLStreamException
     */
    private void writeMiningField(XMLStreamWriter xmlWriter, String name, boolean isTarget) throws XMLStreamException {
        // Emits an empty MiningField carrying only the field name and its usage type.
        xmlWriter.writeStartElement("MiningField");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", name);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "usageType", isTarget? "predicted" : "active");
        
        xmlWriter.writeEndElement(); // end of MiningField
    }

    /**
     * Write ModelExplanation element
     * For now only classification outputs confution matrix.
     * @param xmlWriter
     * @throws XMLStreamException
     */
    private void writeModelExplanation(XMLStreamWriter xmlWriter) throws XMLStreamException {
        
        if (!target.isCategorical()) {
            return; // We do nothing for now. Maybe we need to output stopping rule or other useful elements
        }
        
        xmlWriter.writeStartElement("ModelExplanation");
        
        xmlWriter.writeStartElement("PredictiveModelQuality");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "targetField", target.getName());
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "dataUsage", "training");
        
        xmlWriter.writeStartElement("ConfusionMatrix");
        // The number of target categories sets both the label count and the number of matrix rows
        // written below.
        int count = categoriesOfTarget.length;
        // Write ClassLabels childelement
        xmlWriter.writeStartElement("ClassLabels");
        
        // The cast type follows the target's storage: Integer storage decodes to IntVal, Real or
        // date-time storage to RealVal, and everything else to StringVal. A decoder returning
        // another type would raise ClassCastException here.
        if (target.getStorage() == VariableStorage.Integer) {
            long[] categories = new long[count];
            for (int i = 0; i < count; i++) {
                categories[i] = ((IntVal) categoriesOfTarget[i]).getVal();
            }
            XMLHelper.writeArrayElement(xmlWriter, categories);
        } else if (target.getStorage() == VariableStorage.Real || target.isDateTime()) {
            double[] categories = new double[count];
            for (int i = 0; i < count; i++) {
                categories[i] = ((RealVal) categoriesOfTarget[i]).getVal();
            }
            XMLHelper.writeArrayElement(xmlWriter, categories);
        } else {
            String[] categories = new String[count];
            for (int i = 0; i < count; i++) {
                categories[i] = ((StringVal) categoriesOfTarget[i]).getVal();
            }
            XMLHelper.writeArrayElement(xmlWriter, categories);
        }
        
        xmlWriter.writeEndElement(); // end of ClassLabels
        
        // Write confusion matrix data
        xmlWriter.writeStartElement("Matrix");
        
        // Rows are indexed by target category code, matching the label order written above, and
        // only the first count rows are exported.
        long [][] classificationTable = tree.getClassificationTable();
        for (int i = 0; i < count; i++) {
            XMLHelper.writeArrayElement(xmlWriter, classificationTable[i]);
        }
        xmlWriter.writeEndElement(); // end of Matrix
        
        xmlWriter.writeEndElement(); //end of ConfusionMatrix
        
        xmlWriter.writeEndElement(); //end f PredictiveModelQuality
        
        xmlWriter.writeEndElement(); //end of ModelExplanation 
    }
    
    
    /**
     * This method writes out a node
     * @param xmlWriter
     * @param node
     * @param index
     * @throws XMLStreamException
     */
    private void writeNode(XMLStreamWriter xmlWriter, Node node, int index) throws XMLStreamException {
        // Writes the node depth-first: its attributes and predicate, then its score distribution,
        // then each child in turn. index is this node's position in its parent's child list, which
        // selects the parent's matching merged-category group.
        xmlWriter.writeStartElement("Node");
        if (target.isCategorical()) {
            // For a categorical target the stored assignment is a category code held as a number,
            // so it is cast to int and decoded; an assignment of 2.0, for example, becomes the
            // label decode(2).
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "score", target.getEncoder().decode((int)node.getStatistics().getAssignment()));
        } else {
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "score", node.getStatistics().getAssignment());
        }
        
        // The record count is truncated to a whole number, so a weighted count of 12.7 is written
        // as 12.
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "recordCount", (long)node.getStatistics().getNF());
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "id", node.getId());
        
        // If the node is the root, its predicate is True Element
        if (node.isRoot()) {
            // The root node accepts every record, so its predicate is an empty True element.
            xmlWriter.writeStartElement("True");
            xmlWriter.writeEndElement();
        } else {
            // Write the predicate
            writePredicate(xmlWriter, node.getParent(), index);
        }
        
        // PMML requires the predicate before the ScoreDistribution elements, and both before child
        // nodes, so this call must stay between them.
        writeScoreDistribution(xmlWriter, node);
        
        List<Node> children = node.getDirectChild();
        // Passing i ties each child to the i-th merged-category group of this node's split rule.
        for (int i = 0; i < children.size(); i++) {
            writeNode(xmlWriter, children.get(i), i);
        }
        
        xmlWriter.writeEndElement(); // Node
    }
    
    /**
     * This method writes out ScoreDistribution elements.
     * @param xmlWriter
     * @param node
     * @throws XMLStreamException
     */
    private void writeScoreDistribution(XMLStreamWriter xmlWriter, Node node) throws XMLStreamException {
        if (target.isCategorical()) {
            // The cast assumes categorical-target statistics, which this branch guarantees by
            // checking the target type first.
            NodeStatisticsCatTarget nodeStatisticsCatTarget = (NodeStatisticsCatTarget) node.getStatistics();
            double[] cellFrequency = nodeStatisticsCatTarget.getCellFrequency();

            // The frequency array is expected to hold one entry per target category, because i
            // also indexes categoriesOfTarget.
            for (int i = 0; i < cellFrequency.length; i++) {
                xmlWriter.writeStartElement("ScoreDistribution");
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "recordCount", (long) cellFrequency[i]);
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", categoriesOfTarget[i]);
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "probability", nodeStatisticsCatTarget.getProbability(i));
                XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "confidence", nodeStatisticsCatTarget.getConfidence(i));
                xmlWriter.writeEndElement();
            }
        }
    }
    
    /**
     * This method writes out multiple predicates under a node.
     * @param xmlWriter
     * @param nodeParent
     * @param index
     * @throws XMLStreamException
     */
    private void writePredicate(XMLStreamWriter xmlWriter, Node nodeParent, int index) throws XMLStreamException {
        // A child's predicate is defined by how its parent split, so the parent's split variable
        // and rule are read here.
        Predictor predictor = nodeParent.getSplitVariable();
        Key key = predictor.getKey();
        Variable splitVar = varList.getVar(key.getPredictorIndex());

        Encoder encoder = splitVar.getEncoder();
        
        // Get the merged category indices
        SplitRule splitRule = predictor.getSplitRule();
        List<MergedCategoryInfo> categoryInfoList = splitRule.getMergedCategoryInfo();
        // index must be a valid position in the parent's group list; a child list longer than the
        // group list would throw IndexOutOfBoundsException.
        MergedCategoryInfo categoryInfo = categoryInfoList.get(index);
        
        // The index of missing value
        int missingValueIndex = predictor.hasMissingValueCategory() ? predictor.getEncodedValues().size() - 1 : -1;
        // The number of valid values
        int nValidValues = encoder.getNumOfCategories();
        
        // Prdicate: It has only one variable in every predicate.
        List<Integer> indexes = categoryInfo.getMergedCategoryIndex();
        // The group size drives the choice below: one member becomes a single SimplePredicate (or
        // isMissing/isNotMissing), and several become a CompoundPredicate or isNotMissing.
        int size = indexes.size(); 
        // Ordinal groups are treated as contiguous ranges of codes, so ranges are written with
        // bound comparisons rather than one equality per member.
        if (predictor.isOrdinal()) {
            if (size == 1) {
                if (missingValueIndex == indexes.get(0)) {
                    writeSimplePredicate(xmlWriter, splitVar.getName(), "isMissing", null);
                } else {
                    // A single member that is not missing and equals the whole set of valid values
                    // means the group accepts every non-missing record.
                    if (nValidValues == size) {
                        writeSimplePredicate(xmlWriter, splitVar.getName(), "isNotMissing", null);
                    } else {
                        int encodedValue = predictor.getEncodedValues(indexes.get(0));
                        // The lowest code becomes lessOrEqual and the highest greaterOrEqual, so
                        // values beyond the training range follow the edge group. With codes 0 to
                        // 4, code 0 gives lessOrEqual decode(0), code 4 gives greaterOrEqual
                        // decode(4) and code 2 gives equal decode(2).
                        if (encodedValue == 0) {
                            writeSimplePredicate(xmlWriter, splitVar.getName(), "lessOrEqual", encoder.decode(encodedValue));
                        } else if (encodedValue == encoder.getNumOfCategories() - 1) {
                            writeSimplePredicate(xmlWriter, splitVar.getName(), "greaterOrEqual", encoder.decode(encodedValue));
                        } else {
                            writeSimplePredicate(xmlWriter, splitVar.getName(), "equal", encoder.decode(encodedValue));
                        }
                    }
                }
            } else if (size > 1) {
                // The missing category, when present, is the last position in the encoded values,
                // so it can only appear as the final member of a group.
                if (missingValueIndex == indexes.get(size - 1)) { //It at the last place and its indice is the last.
                        // Two members means one real value plus missing, which becomes isMissing
                        // or that value, using the same edge rule as a single value.
                        if (size == 2) {
                            xmlWriter.writeStartElement("CompoundPredicate");
                            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "booleanOperator", "or");
                            writeSimplePredicate(xmlWriter, splitVar.getName(), "isMissing", null);
                            
                            int encodedValue = predictor.getEncodedValues(indexes.get(0));
                            if (encodedValue == 0) {
                                writeSimplePredicate(xmlWriter, splitVar.getName(), "lessOrEqual", encoder.decode(encodedValue));
                            } else if (encodedValue == encoder.getNumOfCategories() - 1) {
                                writeSimplePredicate(xmlWriter, splitVar.getName(), "greaterOrEqual", encoder.decode(encodedValue));
                            } else {
                                writeSimplePredicate(xmlWriter, splitVar.getName(), "equal", encoder.decode(encodedValue));
                            }
                            
                            xmlWriter.writeEndElement(); //end of CompoundPredicate
                        } else {
                            xmlWriter.writeStartElement("CompoundPredicate");
                            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "booleanOperator", "or");
                            
                            writeSimplePredicate(xmlWriter, splitVar.getName(), "isMissing", null);
                            
                            xmlWriter.writeStartElement("CompoundPredicate");
                            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "booleanOperator", "and");
                            
                            // The range runs from the first member to the second-last member,
                            // skipping the trailing missing entry. Group positions [1,2,3,5] with
                            // missing at 5 give greater-or-equal to the code at position 1 and
                            // less-or-equal to the code at position 3.
                            writeSimplePredicate(xmlWriter, splitVar.getName(), "greaterOrEqual",
                                    encoder.decode(predictor.getEncodedValues(indexes.get(0))));
                            writeSimplePredicate(xmlWriter, splitVar.getName(), "lessOrEqual",
                                    encoder.decode(predictor.getEncodedValues(indexes.get(size - 2))));
                            
                            xmlWriter.writeEndElement(); //end of CompoundPredicate
                            xmlWriter.writeEndElement(); //end of CompoundPredicate
                        }
                    
                } else { //It does not have a missing value place,
                    // When the group covers as many members as there are valid values and holds no
                    // missing entry, it accepts every non-missing record.
                    if (nValidValues == size) { //It has no missing value(-sysmis.of course)to assign to it
                        writeSimplePredicate(xmlWriter, splitVar.getName(), "isNotMissing", null);
                    } else {
                        xmlWriter.writeStartElement("CompoundPredicate");
                        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "booleanOperator", "and");
                        
                        // Without a missing entry, the range runs from the first member to the
                        // last member of the group.
                        writeSimplePredicate(xmlWriter, splitVar.getName(), "greaterOrEqual",
                                encoder.decode(predictor.getEncodedValues(indexes.get(0))));
                        writeSimplePredicate(xmlWriter, splitVar.getName(), "lessOrEqual",
                                encoder.decode(predictor.getEncodedValues(indexes.get(size - 1))));
                        
                        
                        xmlWriter.writeEndElement(); //end of CompoundPredicate
                    }
                }
            }
        } else {
            // Nominal values have no order, so each member is matched by equality instead of a
            // range.
            if (size == 1) {
                if (missingValueIndex == indexes.get(0)) {
                    writeSimplePredicate(xmlWriter, splitVar.getName(), "isMissing", null);
                } else if (nValidValues == size) {
                    writeSimplePredicate(xmlWriter, splitVar.getName(), "isNotMissing", null);
                } else {
                    writeSimplePredicate(xmlWriter, splitVar.getName(), "equal",
                            encoder.decode(predictor.getEncodedValues(indexes.get(0))));
                }
            } else if (size > 1) {
                // An or-list is needed when the group holds the missing entry or does not cover
                // every valid value. With four valid values and group positions [0,2], this writes
                // equal to the first value or equal to the third; otherwise the group is simply
                // isNotMissing.
                if (missingValueIndex == indexes.get(size - 1) || nValidValues != size) {
                    xmlWriter.writeStartElement("CompoundPredicate");
                    XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "booleanOperator", "or");
                    
                    for (int i = 0; i < size; i++) {
                        // Each member becomes its own SimplePredicate, with the missing position
                        // written as isMissing rather than decoded.
                        if (missingValueIndex == indexes.get(i)) {
                            writeSimplePredicate(xmlWriter, splitVar.getName(), "isMissing", null);
                        } else {
                            writeSimplePredicate(xmlWriter, splitVar.getName(), "equal",
                                    encoder.decode(predictor.getEncodedValues(indexes.get(i))));
                        }
                    }
                    
                    xmlWriter.writeEndElement(); //end of CompoundPredicate
                } else {
                    writeSimplePredicate(xmlWriter, splitVar.getName(), "isNotMissing", null);
                }
            }
        }
    }
    
    /**
     * Writes one field–operator–value comparison; value is null for isMissing and isNotMissing,
     * which take no value in PMML.
     */
    private void writeSimplePredicate(XMLStreamWriter xmlWriter, String field, String operator, Object value) throws XMLStreamException {
        xmlWriter.writeStartElement("SimplePredicate");
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "field", field);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "operator", operator);
        XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", value);

        xmlWriter.writeEndElement(); //end of SimPlePredicate
    }
}
