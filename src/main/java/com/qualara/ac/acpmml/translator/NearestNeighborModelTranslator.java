/*
 * Builds a nearest-neighbour score model from a PMML NearestNeighborModel element read through a
 * StAX cursor. parseModel first reads the root attributes while the reader still sits on the start
 * tag, then walks the child elements and sends each to its handler, and finally gives derived
 * predictors the Input role. The handlers in this class share the one reader: each is entered at
 * its element's start tag (or first child) and returns on its end tag, so the caller's next
 * nextTag resumes after it. Inline table rows are placed by data-dictionary index, using the
 * field-to-column mapping stored by the InstanceFields handler. Unknown child elements and
 * XMLStreamException both end parsing with an ACException.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.nearestneighbor.KNNCatScoringMethod;
import com.qualara.ac.acpmml.model.nearestneighbor.KNNCompareFunctionType;
import com.qualara.ac.acpmml.model.nearestneighbor.KNNComparisonMeasure;
import com.qualara.ac.acpmml.model.nearestneighbor.KNNComparisonMeasureKindType;
import com.qualara.ac.acpmml.model.nearestneighbor.KNNComparisonMeasureType;
import com.qualara.ac.acpmml.model.nearestneighbor.KNNContScoringMethod;
import com.qualara.ac.acpmml.model.nearestneighbor.KNNInlineTable;
import com.qualara.ac.acpmml.model.nearestneighbor.KNNInput;
import com.qualara.ac.acpmml.model.nearestneighbor.KNNInputs;
import com.qualara.ac.acpmml.model.nearestneighbor.KNNInstanceField;
import com.qualara.ac.acpmml.model.nearestneighbor.KNNInstanceFields;
import com.qualara.ac.acpmml.model.nearestneighbor.KNNTrainingInstances;
import com.qualara.ac.acpmml.model.nearestneighbor.NearestNeighborModels;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.datarecord.DataVal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Nearest Neighbor Model Translator
 * 
 */
public class NearestNeighborModelTranslator extends PMMLTranslator {

    /**
     * Logger used here only for the debug message written when MiningSchema is parsed.
     */
    private static final Logger log = Logger
            .getLogger(NearestNeighborModelTranslator.class);

    /**
     * The order matters: attributes must be read before handleElements moves the cursor off the
     * root start tag, and roles are fixed last because the predictor list only exists once the
     * mining schema has been parsed.
     */
    @Override
    public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
        NearestNeighborModels knnModel = handleAttributes(xmlReader, parent);
        handleElements(xmlReader, knnModel);
        this.setDerivedRole(knnModel);
        return knnModel;
    }

    /**
     * Set the role of derived variable to input
     */
    private void setDerivedRole(NearestNeighborModels knnModel) {
        // Null entries in the predictor list are skipped; only derived variables have their role
        // changed.
        List<Variable> inputs = knnModel.getPredictors();
        for(Variable variable : inputs){
            if(null != variable && variable.isDerived()){
                   variable.setRole(VariableRole.Input);
            }
        }
    }

    /**
     * Reads the attributes of the current NearestNeighborModel start tag. Only functionName and
     * numberOfNeighbors go through getAttributeForced; every other attribute falls back to a
     * default when it is missing or empty.
     */
    public NearestNeighborModels handleAttributes(
            XMLStreamReader xmlReader, ScoreModel parent) {
       
        // read model name
        String modelName = getAttribute(xmlReader, "modelName");

        // read function name
        String strFunctionName = getAttributeForced(xmlReader,
                "functionName");
        MiningFunction functionName = MiningFunction.fromString(strFunctionName);

        // read algorithm name
        String algorithmName = getAttribute(xmlReader,
                "algorithmName");

        // read number of neighbors
        String strNumberOfNeighbors = getAttributeForced(xmlReader,
                "numberOfNeighbors");
        int numberOfNeighbors = verifyInt(strNumberOfNeighbors);

        // read continuous scoring method
        String strContScoringMethod = getAttribute(xmlReader,
                "continuousScoringMethod");
        // A missing or empty continuousScoringMethod keeps average; categoricalScoringMethod below
        // follows the same pattern with majorityVote.
        KNNContScoringMethod contScoringMethod = KNNContScoringMethod.average;
        if (strContScoringMethod != null && !strContScoringMethod.equals("")) {
            contScoringMethod = KNNContScoringMethod
                    .fromString(strContScoringMethod);
        }

        // read categorical scoring method
        String strCatScoringMethod = getAttribute(xmlReader,
                "categoricalScoringMethod");
        KNNCatScoringMethod catScoringMethod = KNNCatScoringMethod.majorityVote;
        if (strCatScoringMethod != null && !strCatScoringMethod.equals("")) {
            catScoringMethod = KNNCatScoringMethod
                    .fromString(strCatScoringMethod);
        }

        // read instance ID variable
        String instanceIdVariable = getAttribute(xmlReader,
                "instanceIdVariable");

        // read threshold
        String strThreshold = getAttribute(xmlReader, "threshold");
        // Default used when threshold is absent or empty; threshold="0.5" gives 0.5 through
        // verifyDouble.
        double threshold = 0.001;
        if (strThreshold != null && !strThreshold.equals("")) {
            threshold = verifyDouble(strThreshold);
        }

        // read isScorable
        boolean isScorable = true;
        String isScorableStr = getAttribute(xmlReader,
                "isScorable");
        if (null != isScorableStr && !isScorableStr.equals("")) {
            // Boolean.parseBoolean is true only for "true" in any letter case, so isScorable="yes"
            // or "1" yields false and the model is rejected by the next check.
            isScorable = Boolean.parseBoolean(isScorableStr);
        }
        // Rejection happens before construction, so the isScorable value passed to the constructor
        // is always true.
        if (!isScorable) {
            throw new ACException(Messages.NOT_SCORABLE);
        }

        NearestNeighborModels knnModel = new NearestNeighborModels(modelName,
                functionName, algorithmName, numberOfNeighbors,
                contScoringMethod, catScoringMethod, instanceIdVariable,
                threshold, isScorable, parent);

        return knnModel;
    }

    /**
     * Advances tag by tag from the root start tag until the NearestNeighborModel end tag is
     * reached, dispatching each child start tag by its local name.
     */
    public void handleElements(XMLStreamReader xmlReader,
            NearestNeighborModels knnModel) {
        try {
            while (true) {
                int event = XMLHelper.nextTag(xmlReader);
                String element = xmlReader.getLocalName();

                // Only the end tag of the root element stops the loop; end tags of children simply
                // pass through to the next nextTag.
                if (XMLStreamConstants.END_ELEMENT == event
                        && element.equals("NearestNeighborModel")) {
                    break;
                }

                if (XMLStreamConstants.START_ELEMENT == event) {
                    if (element.equals("Extension")) {
                        // skipTag is called repeatedly until the cursor stands on the Extension
                        // end tag, so the main loop resumes after the whole extension.
                        while (!xmlReader.isEndElement()
                                || !xmlReader.getLocalName().equals(
                                        "Extension")) {
                            XMLHelper.skipTag(xmlReader, element);
                        }
                    } else if (element.equals("MiningSchema")) {
                        log.debug("Parser MiningSchema");
                        PMMLTranslator.handleMiningSchema(xmlReader, knnModel);
                    } else if (element.equals("Output")) {
                        // An empty Output is attached to the model before handleOutput runs with
                        // that model.
                        Output output = new Output();
                        knnModel.setOutput(output);
                        PMMLTranslator.handleOutput(xmlReader, knnModel);
                    } else if (element.equals("ModelStats")) {
                        // ModelStats, ModelExplanation, Targets, LocalTransformations and
                        // ModelVerification are skipped whole; their content has no effect on the
                        // model built here.
                        XMLHelper.skipTag(xmlReader, element);
                    } else if (element.equals("ModelExplanation")) {
                        XMLHelper.skipTag(xmlReader, element);
                    } else if (element.equals("Targets")){
                        XMLHelper.skipTag(xmlReader, element);
                    } else if(element.equals("LocalTransformations")){
                        XMLHelper.skipTag(xmlReader, element);
                    } else if (element.equals("TrainingInstances")) {
                        this.handleTrainInstances(xmlReader, knnModel);
                    } else if (element.equals("ComparisonMeasure")) {
                        this.handleComparisonMeasure(xmlReader, knnModel);
                    } else if (element.equals("KNNInputs")) {
                        this.handleKnnInputs(xmlReader, knnModel);
                    } else if (element.equals("ModelVerification")) {
                        XMLHelper.skipTag(xmlReader, element);
                    } else {
                        // Any other child element stops parsing, and the message carries the
                        // element name.
                        throw new ACException(Messages.MODEL_NOT_RECOGNIZED,
                                element);
                    }
                }
            }
        } catch (XMLStreamException e) {
            // Stream errors from any handler surface as a PMML parse error with the original
            // exception attached.
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }

    /**
     * Entered on the ComparisonMeasure start tag, so the first pass reads that element's own
     * attributes; each later start tag other than Extension names the measure. The measure is
     * stored on the model only after the ComparisonMeasure end tag ends the loop.
     */
    private void handleComparisonMeasure(XMLStreamReader xmlReader,
            NearestNeighborModels knnModel) {
        try {
            KNNComparisonMeasure measure = new KNNComparisonMeasure();

            while (!xmlReader.isEndElement()
                    || !xmlReader.getLocalName().equals(
                            "ComparisonMeasure")) {
                if (xmlReader.isStartElement()) {
                    String name = xmlReader.getLocalName();
                    if (name.equals("Extension")) {
                        XMLHelper.skipTag(xmlReader, name);
                    } else if (name.equals("ComparisonMeasure")) {
                        // kind is read as required, so the distance default applies only when the
                        // returned text is null or empty.
                        String strKind = getAttributeForced(xmlReader,
                                "kind");
                        KNNComparisonMeasureKindType kind = KNNComparisonMeasureKindType.distance;
                        if (strKind != null && !strKind.equals("")) {
                            kind = KNNComparisonMeasureKindType
                                    .fromString(strKind);
                        }
                        measure.setMeasureKindType(kind);
                        // compareFunction defaults to absDiff, and minimum and maximum both
                        // default to 0 when absent or empty.
                        KNNCompareFunctionType funcType = KNNCompareFunctionType.absDiff;
                        String strCompFunc = getAttribute(xmlReader,
                                "compareFunction");
                        if (strCompFunc != null && !strCompFunc.equals("")) {
                            funcType = KNNCompareFunctionType
                                    .fromString(strCompFunc);
                        }
                        measure.setCompareFunction(funcType);

                        String strMinimum = getAttribute(xmlReader,
                                "minimum");
                        double minimum = 0;
                        if (strMinimum != null && !strMinimum.equals("")) {
                            minimum = verifyDouble(strMinimum);
                        }
                        measure.setMinimum(minimum);

                        double maximum = 0;
                        String strMaximum = getAttribute(xmlReader,
                                "maximum");
                        if (strMaximum != null && !strMaximum.equals("")) {
                            maximum = verifyDouble(strMaximum);
                        }
                        measure.setMaximum(maximum);
                    } else {
                        // The child element's own name selects the measure, e.g. <euclidean/>
                        // gives euclidean; if several such children appear, the last one wins.
                        KNNComparisonMeasureType type = KNNComparisonMeasureType.euclidean;
                        if (name != null && !name.equals("")) {
                            type = KNNComparisonMeasureType.fromString(name);
                        }
                        measure.setMeasureType(type);
                    }
                }
                // Advancing comes after the checks so the start tag the method was entered on is
                // processed by the first pass.
                XMLHelper.nextTag(xmlReader);
            }
            knnModel.setComparisonMeasure(measure);
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }

    /**
     * Walks from the TrainingInstances start tag to its end tag, reading the root attributes, the
     * instance field mapping and the inline table. The training instances object is set on the
     * model only when the end tag is reached.
     */
    private void handleTrainInstances(XMLStreamReader xmlReader,
            NearestNeighborModels knnModel) {
        try {
            KNNTrainingInstances trainInst = new KNNTrainingInstances();
            while (true) {
                String name = xmlReader.getLocalName();
                if (name.equals("Extension")) {
                    if (xmlReader.isStartElement()) {
                        XMLHelper.skipTag(xmlReader, name);
                    }
                } else if (xmlReader.isEndElement()
                        && name.equals("TrainingInstances")) {
                    knnModel.setTrainingInstances(trainInst);
                    break;
                } else if (xmlReader.isStartElement()) {
                    // A fresh KNNInstanceFields is made for every start tag but is kept only by
                    // the InstanceFields branch; the InlineTable branch replaces it with the
                    // stored mapping.
                    VarList dataDict = knnModel.getVarList();
                    KNNInstanceFields instFields = new KNNInstanceFields();
                    if (name.equals("TrainingInstances")) {
                        // isTransformed defaults to false, and recordCount and fieldCount to 0;
                        // recordCount="150" gives 150 through verifyInt.
                        boolean isTransformed = false; // default is false
                        String strTransformed = getAttribute(xmlReader,
                                "isTransformed");
                        if (strTransformed != null && !strTransformed.equals("")){
                            isTransformed = Boolean.parseBoolean(strTransformed);
                        }
                        trainInst.setTransFormed(isTransformed);
                        
                        int recordCount = 0;  // default is 0
                        String strRecordCount = getAttribute(xmlReader, "recordCount");
                        if(strRecordCount != null && !strRecordCount.equals("")){
                            recordCount = verifyInt(strRecordCount);
                        }
                        trainInst.setRecordCount(recordCount);
                        
                        int fieldCount = 0; // default is 0
                        String strFieldCount = getAttribute(xmlReader, "fieldCount");
                        if(strFieldCount != null && !strFieldCount.equals("")){
                            fieldCount = verifyInt(strFieldCount);
                        }
                        trainInst.setFieldCount(fieldCount);
                        
                    } else if (name.equals("InstanceFields")) {
                        // Steps past the InstanceFields start tag so handleInstanceFields begins
                        // on the first child; for an empty element this lands straight on the end
                        // tag and the handler stops at once.
                        XMLHelper.nextTag(xmlReader);
                        handleInstanceFields(xmlReader, instFields);
                        trainInst.setInstanceFields(instFields);
                    } else if (name.equals("InlineTable")) {
                        KNNInlineTable table = new KNNInlineTable();
                        // The table handler uses the mapping stored by the InstanceFields branch,
                        // so InstanceFields needs to precede InlineTable.
                        instFields = trainInst.getInstanceFields();
                        handleInlineTable(xmlReader, table, instFields, dataDict);
                        trainInst.setInlineTable(table);
                    } else if (name.equals("TableLocator")) {
                        // TableLocator is skipped, so no table is set from an external locator.
                        XMLHelper.skipTag(xmlReader, name);
                    }
                }
                XMLHelper.nextTag(xmlReader);
            }
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }

    /**
     * Steps past the InlineTable start tag and turns each row element into an array the size of
     * the data dictionary. The first row builds inputIndex, mapping each cell tag name to a
     * dictionary index, and every later row reuses it. For a dictionary [sepal, petal, species]
     * with fields sepal and species, <row><sepal>5.1</sepal><species>setosa</species></row> gives
     * [5.1, null, setosa] and inputIndex {sepal=0, species=2}.
     */
    private void handleInlineTable(XMLStreamReader xmlReader,
            KNNInlineTable table, KNNInstanceFields instFields, VarList dataDict) {
        try {
            XMLHelper.nextTag(xmlReader);
            boolean isFirstRow = true;
            Map<String, Integer> inputIndex = new HashMap<String, Integer>();
            Map<String, KNNInstanceField> fields = instFields.getInstanceFields();
            while (true) {
                String name = xmlReader.getLocalName();
                if (name.equals("Extension")) {
                    if (xmlReader.isStartElement()) {
                        XMLHelper.skipTag(xmlReader, name);
                    }
                } else if (xmlReader.isEndElement()
                        && name.equals("InlineTable")) {
                    break;
                } else if (xmlReader.isStartElement() && name.equals("row")) {
                    // Slots for dictionary variables with no matching cell stay null.
                    DataVal[] row = new DataVal[dataDict.size()];
                    handleRow(xmlReader, row, dataDict, fields, inputIndex, isFirstRow);
                    isFirstRow = false;
                    table.setInlineTable(row);
                }
                XMLHelper.nextTag(xmlReader);
            }
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }
    
    /**
     * Reads the cells of one row into row by dictionary index. On the first row each tag is
     * matched to a field name directly, else to a field's column attribute; on later rows only
     * tags already present in inputIndex are read, so a cell tag that first appears after the
     * first row is ignored.
     */
    private void handleRow(XMLStreamReader xmlReader, DataVal[] row,
            VarList dataDict, Map<String, KNNInstanceField> fields, Map<String, Integer> inputIndex, boolean isFirstRow) {
        try {

            XMLHelper.nextTag(xmlReader);
            while (true) {
                String name = xmlReader.getLocalName();
                if (xmlReader.isEndElement() && name.equals("row")) {
                    break;
                } else if (xmlReader.isStartElement()) {
                    // getElementText consumes the cell's text and leaves the cursor on the cell's
                    // end tag, so the nextTag at the bottom moves to the next cell.
                    String valStr = xmlReader.getElementText();
                    if(isFirstRow){
                        KNNInstanceField field = fields.get(name);
                        // A tag equal to a field name maps straight to that field's dictionary
                        // slot; tags not in the dictionary are dropped.
                        if(null != field){ // using field names
                            int varIndex = dataDict.indexOf(name);
                            if (varIndex >= 0) {
                                Variable variable = dataDict.getVar(name);
                                row[varIndex] = toDataVal(variable, valStr);
                                // In both branches the index is keyed by the tag name, so later
                                // rows find it with the same tag they use.
                                inputIndex.put(name, varIndex); // save the index of row to the map
                            }
                        }else{ // using column names
                            Iterator iterator = fields.entrySet().iterator();
                                    
                            while(iterator.hasNext()){
                                Map.Entry<String, KNNInstanceField> entry = (Map.Entry)iterator.next();
                                String fieldName = entry.getKey();
                                String column = entry.getValue().getColumn();

                                // A field with no column attribute never matches, because equals
                                // with null is false; the loop stops at the first matching field
                                // that exists in the dictionary.
                                if(name.equals(column)){
                                    int varIndex = dataDict.indexOf(fieldName);
                                    if (varIndex >= 0) {
                                        Variable variable = dataDict.getVar(fieldName);
                                        row[varIndex] = toDataVal(variable, valStr);
                                        inputIndex.put(name, varIndex);
                                        break;
                                    }
                                }
                            }
                        }
                    }else{
                        // Later rows only look up the index, skipping the field and column search.
                        Integer varIndex = inputIndex.get(name);
                        if (varIndex != null) {
                            Variable variable = dataDict.getVar(varIndex.intValue());
                            row[varIndex] = toDataVal(variable, valStr);
                        }
                    }
                }
                XMLHelper.nextTag(xmlReader);
            }
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }

    /**
     * Starts on the first child of InstanceFields (the caller has already advanced) and stops at
     * its end tag. Each InstanceField needs a field attribute; column is stored only when present
     * and non-empty, and entries are added under the field name.
     */
    private void handleInstanceFields(XMLStreamReader xmlReader,
            KNNInstanceFields instFields) {

        try {
            while (true) {
                if (xmlReader.getLocalName().equals("Extension")) {
                    if (xmlReader.isStartElement()) {
                        XMLHelper.skipTag(xmlReader, xmlReader.getLocalName());
                    }
                } else if (xmlReader.isEndElement()
                        && xmlReader.getLocalName().equals("InstanceFields")) {
                    break;
                } else if (xmlReader.isStartElement()
                        && xmlReader.getLocalName().equals(
                                "InstanceField")) {
                    KNNInstanceField instField = new KNNInstanceField();
                    String strField = getAttributeForced(xmlReader,
                            "field");
                    instField.setField(strField);
                    String strColumn = getAttribute(xmlReader,
                            "column");
                    if (strColumn != null && !strColumn.equals("")) {
                        instField.setColumn(strColumn);
                    }
                    instFields.addInstanceFields(strField, instField);
                }

                XMLHelper.nextTag(xmlReader);
            }
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }

    /**
     * Entered on the KNNInputs start tag, which matches neither branch, so the first pass only
     * advances. Each KNNInput becomes one entry, with compareFunction defaulting to absDiff and
     * fieldWeight to 1.0; fieldWeight="2.5" gives 2.5.
     */
    private void handleKnnInputs(XMLStreamReader xmlReader,
            NearestNeighborModels knnModel) {
        try {
            KNNInputs inputs = new KNNInputs();
            while (!xmlReader.isEndElement()
                    || !xmlReader.getLocalName().equals(
                            "KNNInputs")) {
                if (xmlReader.isStartElement()) {
                    String name = xmlReader.getLocalName();
                    // A KNNInput object is made for every start tag but added only in the KNNInput
                    // branch.
                    KNNInput input = new KNNInput();
                    if (name.equals("Extension")) {
                        XMLHelper.skipTag(xmlReader, name);
                    } else if (name.equals("KNNInput")) {
                        String strField = getAttributeForced(xmlReader, "field");
                        input.setField(strField);
                        
                        KNNCompareFunctionType funcType = KNNCompareFunctionType.absDiff;
                        String strCompFunc = getAttribute(xmlReader, "compareFunction");
                        if(strCompFunc != null && !strCompFunc.equals("")){
                            funcType = KNNCompareFunctionType.fromString(strCompFunc);
                        }
                        input.setCompareFunction(funcType);
                        
                        double weight = 1.0; 
                        String strWeight = getAttribute(xmlReader, "fieldWeight");
                        if(strWeight != null && !strWeight.equals("")){
                            weight = verifyDouble(strWeight);
                        }
                        input.setFieldWeight(weight);
                        
                        inputs.addKnnInput(input);
                    }
                }

                XMLHelper.nextTag(xmlReader);
            }
            // The inputs are stored only after the KNNInputs end tag ends the loop.
            knnModel.setKnnInputs(inputs);
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
        }
    }

}
