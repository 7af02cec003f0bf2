package com.qualara.ac.descriptives.settings;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.EncoderFactory;
import com.qualara.ac.acmetadata.encoder.EncoderType;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.descriptives.base.DEDenseRectMatrix;
import com.qualara.ac.descriptives.base.DEDenseSymMatrix;
import com.qualara.ac.descriptives.base.DEMatrixFactory;
import com.qualara.ac.descriptives.base.DERectMatrix;
import com.qualara.ac.descriptives.base.DESparseRectMatrix;
import com.qualara.ac.descriptives.base.DESparseSymMatrix;
import com.qualara.ac.descriptives.base.DESymMatrix;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.base.MatrixType;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Field settings
 *
 */
public class FieldSettings {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private static final Logger log = Logger.getLogger(FieldSettings.class);

    // target field list
    protected List<Integer> targetIndexList = null;
    /// input field list
    protected List<Integer> inputIndexList = null;
    // frequency weight field index:
    protected int frequencyWeightIndex = -1;
    // categorical fields index list:
    protected List<Integer> catIndexList = null;
    // scale fields index list:
    protected List<Integer> scaIndexList = null;

    /// all used fields, if there is repeated field, only keeps one
    protected List<Integer> usedFieldIndexList = null;
    /// pre-defined pairs of fields
    protected List<Tuple2<Integer, Integer>> customerPairIndexList = null;

    /// stores flags for continuous variables pairs
    protected DESymMatrix<Boolean> scaBivFlagMatrix = null;
    /// stores flags for categorical variables pairs
    protected DESymMatrix<Boolean> catBivFlagMatrix = null;
    /// stores flags for continuous-by-categorical variables pairs
    protected DERectMatrix<Boolean> scaByCatFlagMatrix = null;

    /// the selected fields for univariate statistics in data model
    protected List<Integer> selectedFieldIndexList = null;
    /// the record identifier list
    protected List<Integer> topNRecordIDIndexList = null;

    /// total number of pairs needed to be computed
    private int totalBivariatePairs = 0;

    /**
     * The default factory is used unless parseBivStatFlagMatrix finds few enough flagged pairs and
     * switches to a sparse one.
     */
    private DEMatrixFactory matrixFactory = new DEMatrixFactory();

    /**
     * Indexes of the fields named in simpleListFieldList. The set is cleared in resetAllSettings
     * rather than replaced.
     */
    private Set<Integer> simpleListFieldSet = new HashSet<Integer>();

    /**
     * Constructor
     */
    public FieldSettings() {
        resetAllSettings();
    }

    /**
     * Parse parameters
     *
     * @param params
     * @param varList
     * @param isDiscoveryStorage
     * @param isTrustVarMeasure
     */
    public void parseParameters(Parameters params, VarList varList, boolean isDiscoveryStorage, boolean isTrustVarMeasure) {
        // With discovery storage, classification always goes by storage type, and only that branch
        // can put a string field into both the scale and the categorical lists.
        if (isDiscoveryStorage) {
            // if it is under discovery storage, it will not trust the variable measurement
            isTrustVarMeasure = false;
        }

        // Every list, matrix and the simple list set start empty, so calling parseParameters again
        // does not add to the results of an earlier call.
        resetAllSettings();

        ParamParser parser = ParamParser.getParser(params);

        // The field pairs must be parsed first because parseUsedFieldIndexes reads
        // customerPairIndexList to add the paired fields to the used field list.
        try {
            // parse the field pair list for bivariate stats
            parseFieldPairsIndexesForBivStats(params, varList);

            // parse used field indexes
            parseUsedFieldIndexes(parser, varList);
        } catch (ACException e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Parsing parameters failed" + e); //$NON-NLS-1$
            }
            // ACException passes through unchanged, and any other exception is wrapped as a
            // settings error. Only the first two steps are inside this try, so later steps throw
            // without this log line.
            throw e;
        } catch (Exception e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Parsing parameters failed" + e); //$NON-NLS-1$
            }
            throw new ACException(e, ACMessages.SETTINGS_ERROR);
        }

        // parse scale and categorical variable indexes
        parseScaAndCatIndexes(varList, isDiscoveryStorage, isTrustVarMeasure);

        // validate encoders of scale variables and categorical variables
        validateEncoders(varList);

        // parse bivariate statistics flags matrix
        parseBivStatFlagMatrix(parser);

        // parse record id field list
        parseRecordIDIndexes(parser, varList);
    }

    public boolean hasBivFieldPair() {
        // The matrices are filled only by parseParameters; before that they are empty, so this
        // returns false.
        return DEUtility.hasTrueValue(scaByCatFlagMatrix) || DEUtility.hasTrueValue(scaBivFlagMatrix) || DEUtility.hasTrueValue(catBivFlagMatrix);
    }

    /**
     * Get list of target index.
     *
     * @return list of target index.
     */
    public List<Integer> getTargetIndexList() {
        return targetIndexList;
    }

    /**
     * Get all used field indexes.
     *
     * @return all used field indexes.
     */
    public List<Integer> getUsedFieldIndexList() {
        return usedFieldIndexList;
    }

    /**
     * Get input index list.
     *
     * @return input index list.
     */
    public List<Integer> getInputIndexList() {
        return inputIndexList;
    }

    /**
     * Get the index of frequency weight
     *
     * @return the index of frequency weight
     */
    public int getFrequencyWeightIndex() {
        return frequencyWeightIndex;
    }

    /**
     * Get list of categorical field index.
     *
     * @return list of categorical field index.
     */
    public List<Integer> getCatIndexList() {
        return catIndexList;
    }

    public List<Integer> getScaIndexList() {
        return scaIndexList;
    }

    public int getNumOfScaVars() {
        // After resetAllSettings the list is empty, so this is 0 until parseParameters has run.
        return scaIndexList.size();
    }

    public int getNumOfCatVars() {
        return catIndexList.size();
    }

    /**
     * Whether the list of pre-defined bivariate statistics pairs is empty.
     *
     * @return true if there are no pre-defined bivariate statistics pairs.
     */
    public boolean isCustomerPairListEmpty() {
        return customerPairIndexList.isEmpty();
    }

    public DESymMatrix<Boolean> getScaBivFlagMatrix() {
        return scaBivFlagMatrix;
    }

    public DESymMatrix<Boolean> getCatBivFlagMatrix() {
        return catBivFlagMatrix;
    }

    public DERectMatrix<Boolean> getScaByCatFlagMatrix() {
        return scaByCatFlagMatrix;
    }

    /**
     * Get the selected field index list.
     *
     * @return the selected field index list.
     */
    public List<Integer> getSelectedFieldIndexList() {
        return selectedFieldIndexList;
    }

    /**
     * Get top-n record identifier fields meta-info list.
     *
     * @return top n record identifier fields meta-info list.
     */
    public List<Integer> getTopNRecordIDIndexList() {
        return topNRecordIDIndexList;
    }

    /**
     * Get total number of pairs needed to be computed.
     *
     * @return the total number of pairs needed to be computed
     */
    public int getTotalBivariatePairs() {
        return totalBivariatePairs;
    }

    /**
     * Whether the field (specified by the index) is from storage type 'discovery'
     *
     * @param index
     * @return
     */
    public boolean isStorageTypeDicoveryField(int index) {
        // A field is in both lists only when parseScaAndCatIndexes ran with discovery storage and
        // the field has string storage and is not a list field, so this is true only for such
        // fields.
        return scaIndexList.contains(index) && catIndexList.contains(index);
    }

    public boolean isSimpleListField(int index) {
        return simpleListFieldSet.contains(index);
    }

    /**
     * Get the number of scale variables in selected fields.
     *
     * @return the number of scale variables in selected fields.
     */
    public int getNumScaVarsInSelectedFields() {
        // A discovery field is in the scale list, so it is counted here too.
        int result = 0;
        for (Integer fullIndex : selectedFieldIndexList) {
            if (scaIndexList.contains(fullIndex)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Get matrix factory.
     *
     * @return the matrix factory.
     */
    public DEMatrixFactory getMatrixFactory() {
        return matrixFactory;
    }

    /**
     * Reset all settings
     */
    private void resetAllSettings() {
        targetIndexList = new ArrayList<Integer>();
        inputIndexList = new ArrayList<Integer>();
        frequencyWeightIndex = -1;
        catIndexList = new ArrayList<Integer>();
        scaIndexList = new ArrayList<Integer>();
        usedFieldIndexList = new ArrayList<Integer>();

        // initialize customer field pair index list
        customerPairIndexList = new ArrayList<Tuple2<Integer,Integer>>();

        // initialize bivariate statistics flags matrix
        scaBivFlagMatrix = new DEDenseSymMatrix<Boolean>();
        catBivFlagMatrix = new DEDenseSymMatrix<Boolean>();
        scaByCatFlagMatrix = new DEDenseRectMatrix<Boolean>();

        // initialize selected field index list
        selectedFieldIndexList = new ArrayList<Integer>();

        topNRecordIDIndexList = new ArrayList<Integer>();

        simpleListFieldSet.clear();
    }

    /**
     * Parse used field indexes
     * Currently, parse input, target, record identifier, degenerate and simple list fields
     *
     * @param paramParser
     * @param varList
     */
    private void parseUsedFieldIndexes(ParamParser paramParser, VarList varList) {
        // parse all inputs/targets from inputFieldList/targetField
        List<String> inputNames = paramParser.getStringList("inputFieldList");
        addUsedFields(inputNames, varList, false);

        List<String> targetNames = paramParser.getStringList("targetFieldList");
        // The single targetField is appended to the list; a null or empty name becomes -1 in
        // getVarIndex and is ignored by addUsedFields.
        targetNames.add(paramParser.getString("targetField"));
        addUsedFields(targetNames, varList, false);

        // parse record id fields
        List<String> recordIDList = paramParser.getStringList("recordIDFieldList");
        // The single recordIDField is handled the same way as targetField.
        recordIDList.add(paramParser.getString("recordIDField"));
        addUsedFields(recordIDList, varList, false);

        // parse all degenerate fields
        List<String> degenerateFields = paramParser.getStringList("degenerateFieldList");
        addUsedFields(degenerateFields, varList, false);

        // parse simple list field
        List<String> simListFieldList = paramParser.getStringList("simpleListFieldList");
        // Only this list may name list fields, and then only simple lists; every other list
        // rejects list fields in getVarIndex.
        addUsedFields(simListFieldList, varList, true);
        for (String name : simListFieldList) {
            // The names were already checked in addUsedFields above, so this lookup repeats the
            // same validation to collect the indexes.
            int varIndex = getVarIndex(varList, name, true);
            simpleListFieldSet.add(varIndex);
        }

        // distribute the fields into groups
        for (int i = 0; i < varList.size(); i++) {
            // The input and target lists are built from each variable's role, not from the
            // parameter lists, which only feed usedFieldIndexList. Because i only grows, both
            // lists come out ascending and without duplicates.
            Variable var = varList.getVar(i);

            if (var.getRole() == VariableRole.Input) {
                inputIndexList.add(i);

                if (!usedFieldIndexList.contains(i)) {
                    usedFieldIndexList.add(i);
                }

            } else if (var.getRole() == VariableRole.Target) {
                targetIndexList.add(i);

                if (!usedFieldIndexList.contains(i)) {
                    usedFieldIndexList.add(i);
                }
            }

            // only for DE variable, which could be a transformed field
            if (var instanceof DEVariable) {
                DEVariable deVar = (DEVariable) var;

                // stores all transformed fields into used field index list
                if (deVar.isDerivedField() && !usedFieldIndexList.contains(i)) {
                    // Derived fields are always used even when their role is neither input nor
                    // target.
                    usedFieldIndexList.add(i);
                }

                // put the selected field into selected field index list
                if (deVar.isComputeUniStats()) {
                    if (!selectedFieldIndexList.contains(i)) {
                        selectedFieldIndexList.add(i);
                    }

                    if (!usedFieldIndexList.contains(i)) {
                        usedFieldIndexList.add(i);
                    }
                }
            }
        }

        // parse customer-defined field pairs for bivariate analysis
        for(Tuple2<Integer, Integer> tuple : customerPairIndexList) {
            // This relies on parseFieldPairsIndexesForBivStats having already run; otherwise the
            // pair list is still empty here.
            if (!usedFieldIndexList.contains(tuple.first)) {
                usedFieldIndexList.add(tuple.first);
            }
            if (!usedFieldIndexList.contains(tuple.second)) {
                usedFieldIndexList.add(tuple.second);
            }
        }

        // remove the repeated indexes
        removeRepeatedIndexes(usedFieldIndexList);
        // The contains checks above already prevent duplicates, so the main effect is the sort,
        // which leaves both lists ascending. parseScaAndCatIndexes walks usedFieldIndexList, so
        // the scale and categorical lists are ascending as well.
        removeRepeatedIndexes(selectedFieldIndexList);

        frequencyWeightIndex = varList.indexOfFrequenceWeight();

        if (log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("In current job, the number of inputs: " + inputIndexList.size() + ", the number of targets: " + targetIndexList.size()); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // Whole lists are logged only when they have fewer than 100 entries, which keeps debug
            // output bounded.
            if (targetIndexList.size() < 100) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("In current job, target fields are:" + targetIndexList); //$NON-NLS-1$
                }
            }

            if (inputIndexList.size() < 100) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("In current job, input fields are:" + inputIndexList); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Parse scale and categorical field index information
     *
     * @param varList
     * @param isDiscoveryStorage
     * @param isTrustVarMeasure
     */
    private void parseScaAndCatIndexes(VarList varList, boolean isDiscoveryStorage, boolean isTrustVarMeasure) {
        // With a trusted measure, the measurement decides first and storage is only a fallback.
        // Either branch throws when the storage is neither string nor numeric, so every used field
        // ends up in at least one list.
        for (Integer varIndex : usedFieldIndexList) {
            if (isTrustVarMeasure) {
                Variable var = varList.getVar(varIndex);

                if (var.isContinuous()) {
                    scaIndexList.add(varIndex);
                }
                else if (var.isCategorical()) {
                    catIndexList.add(varIndex);
                }
                else if (DEUtility.isStringStorage(var.getStorage())) {
                    catIndexList.add(varIndex);
                }
                else if (DEUtility.isNumericStorage(var.getStorage())) {
                    scaIndexList.add(varIndex);
                }
                else {
                    throw new ACException(ACMessages.METADATA_VAR_WRONG_STORAGE, new Object[] {var.getName()});
                }
            }
            else {
                // measurement is not trusted, use storage type instead
                Variable var = varList.getVar(varIndex);
                if (DEUtility.isStringStorage(var.getStorage())) {
                    catIndexList.add(varIndex);

                    // List fields never go into both lists, even under discovery storage.
                    if (isDiscoveryStorage && var.isList() == false) {
                        scaIndexList.add(varIndex);
                    }
                }
                else if (DEUtility.isNumericStorage(var.getStorage())) {
                    scaIndexList.add(varIndex);
                }
                else {
                    throw new ACException(ACMessages.METADATA_VAR_WRONG_STORAGE);
                }
            }
        }

        if (log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("In current job, number of continuous fields is " + scaIndexList.size() + " , number of categorical fields is " + catIndexList.size()); //$NON-NLS-1$ //$NON-NLS-2$
            }

            if (scaIndexList.size() < 100) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("In current job, continuous fields are " + scaIndexList); //$NON-NLS-1$
                }
            }

            if (catIndexList.size() < 100) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("In current job, categorical fields are " + catIndexList); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Validate the encoders for scale and categorical variables
     *
     * @param varList
     *        [in] variables
     */
    private void validateEncoders(VarList varList) {
        for (Integer i : scaIndexList) {
            Encoder encoder = varList.getVar(i).getEncoder();

            // Discovery fields are skipped here so they are not given a continuous encoder; the
            // categorical loop below still covers them, because they are also in catIndexList.
            if (!isStorageTypeDicoveryField(i)) {
                if (encoder == null) {
                    varList.getVar(i).setEncoder(EncoderFactory.newContEncoder());
                }
                else if (encoder.getEncoderType() == EncoderType.List) {
                    // The list wrapper is kept and only its sub encoder is replaced, so list
                    // handling survives the change of measurement.
                    ListEncoder listEncoder = (ListEncoder) encoder;
                    Encoder orgEncoder = listEncoder.getSubEncoder();

                    // if it is not a valid encoder, changes the encoder to "Scale"
                    if (orgEncoder.getEncoderType() != EncoderType.Continuous) {
                        Encoder newEncoder = EncoderFactory.newContEncoder();
                        // The old encoder's encoding information is carried into the new
                        // continuous encoder.
                        DEUtility.copyEncodeInfo(orgEncoder, newEncoder);
                        listEncoder.setSubEncoder(newEncoder);
                    }
                }
                else if (encoder.getEncoderType() != EncoderType.Continuous) {
                    Encoder newEncoder = EncoderFactory.newContEncoder();
                    DEUtility.copyEncodeInfo(encoder, newEncoder);
                    varList.getVar(i).setEncoder(newEncoder);
                }
            }
        }

        // This loop also covers discovery fields, which therefore always end with a categorical
        // encoder.
        for (Integer i : catIndexList) {
            Encoder encoder = varList.getVar(i).getEncoder();
            if (encoder == null) {
                varList.getVar(i).setEncoder(EncoderFactory.newCatEncoder());
            }
            else if (encoder.getEncoderType() == EncoderType.List) {
                ListEncoder listEncoder = (ListEncoder) encoder;
                Encoder orgEncoder = listEncoder.getSubEncoder();

                // if it is not a valid encoder, changes the encoder to "Categorical"
                if (orgEncoder.getEncoderType() != EncoderType.Categorical) {
                    Encoder newEncoder = EncoderFactory.newCatEncoder();
                    DEUtility.copyEncodeInfo(orgEncoder, newEncoder);
                    listEncoder.setSubEncoder(newEncoder);
                }
            }
            else if (encoder.getEncoderType() != EncoderType.Categorical) {
                Encoder newEncoder = EncoderFactory.newCatEncoder();
                DEUtility.copyEncodeInfo(encoder, newEncoder);
                varList.getVar(i).setEncoder(newEncoder);
            }
        }
    }

    /**
     * Add used fields with validation
     *
     * @param fieldNames
     *        [in] field names
     * @param varList
     *        [in] variables
     */
    private void addUsedFields(List<String> fieldNames, VarList varList, boolean canListField) {
        for (String name : fieldNames) {
            int varIndex = getVarIndex(varList, name, canListField);
            if (varIndex != -1 && !usedFieldIndexList.contains(varIndex)) {
                usedFieldIndexList.add(varIndex);
            }
        }
    }

    /**
     * Returns -1 only for a null or empty name; a name missing from the data model throws. With
     * canListField a list field must be a simple list, and without it any list field throws.
     */
    private int getVarIndex(VarList varList, String name, boolean canListField) {
        int varIndex = -1;

        if (name != null && !name.isEmpty()) {
            varIndex = varList.indexOf(name);
            if (varIndex == -1) {
                throw new ACException(Messages.FIELD_NAME_NOT_EXISTED_IN_DATAMODEL, new Object[] { name });
            }

            Variable var = varList.getVar(varIndex);
            if (canListField) {
                if (var.isList()) {
                    // isList is taken to mean the encoder is a ListEncoder; any other encoder type
                    // would fail this cast.
                    ListEncoder listEncoder = (ListEncoder) var.getEncoder();
                    if (!listEncoder.isSimpleList()) {
                        throw new ACException(Messages.METADATA_VAR_NOT_SUPPORT_COMPLEX_LIST_FIELD, new Object[] { name });
                    }
                }
            } else {
                if (var.isList()) {
                    throw new ACException(Messages.SIMPLE_LIST_FIELD_ONLY_IN_SIMPLE_FIELD_LIST, new Object[] { name, "simpleListFieldList" });
                }
            }
        }

        return varIndex;
    }

    private void parseFieldPairsIndexesForBivStats(Parameters params, VarList varList) {
        List<Tuple2<String, String>> customerPairs = DEUtility.parseFieldPairList(params, "customerPairs");
        List<Tuple2<String, String>> selectedPairs = DEUtility.parseFieldPairList(params, "selectedFieldPairs");

        // This runs before the lists are joined because it renames and drops pairs in place;
        // customer pairs skip this filtering.
        verifySelectedPairs(selectedPairs, varList);

        List<Tuple2<String, String>> fieldPairList = new ArrayList<Tuple2<String, String>>(customerPairs.size() + selectedPairs.size());
        fieldPairList.addAll(customerPairs);
        fieldPairList.addAll(selectedPairs);

        for(Tuple2<String, String> fieldPair : fieldPairList) {
            String firstVarName = fieldPair.first;
            String secondVarName = fieldPair.second;

            // The -1 checks here are reached only for a null or empty name, because an unknown
            // name already throws inside getVarIndex.
            int firstVarIndex = getVarIndex(varList, firstVarName, false);
            if(firstVarIndex == -1) {
                throw new ACException(Messages.FIELD_NAME_NOT_EXISTED_IN_DATAMODEL, new Object[] { firstVarName });
            }

            int secondVarIndex = getVarIndex(varList, secondVarName, false);
            if(secondVarIndex == -1) {
                throw new ACException(Messages.FIELD_NAME_NOT_EXISTED_IN_DATAMODEL, new Object[] { secondVarName });
            }

            customerPairIndexList.add(new Tuple2<Integer, Integer>(firstVarIndex, secondVarIndex));
        }
    }

    private void parseBivStatFlagMatrix(ParamParser parser) {
        // This threshold is compared with the number of cells of each flag matrix in
        // createFlagMatrix.
        final int SPARSE_THRESHOLD = parser.getInt("bivPairSparseThreshold");

        int numScaVars = getNumOfScaVars();
        int numCatVars = getNumOfCatVars();

        // initialize sca bivariate statistics flag matrix
        scaBivFlagMatrix = createFlagMatrix(numScaVars, SPARSE_THRESHOLD);
        // initialize cat bivariate statistics flag matrix
        catBivFlagMatrix = createFlagMatrix(numCatVars, SPARSE_THRESHOLD);
        // initialize sca-by-cat bivariate statistics flag matrix
        scaByCatFlagMatrix = createFlagMatrix(numScaVars, numCatVars, SPARSE_THRESHOLD);

        totalBivariatePairs = 0;

        boolean isComputeAllTargetInputPair = parser.getBool("computeAllTargetInputPairs");
        boolean isComputeBivStats4BDP = parser.getBool("computeBivStatsForBDP");

        // These maps turn a full variable index into its position in the scale or categorical
        // list, which is the matrix row or column. For example, scaIndexList [2, 5, 9] maps 5 to
        // 1.
        Map<Integer, Integer> full2ScaIndexMap = new HashMap<Integer, Integer>(scaIndexList.size());
        for (int i = 0; i < scaIndexList.size(); i++) {
            Integer fullIndex = scaIndexList.get(i); 
            full2ScaIndexMap.put(fullIndex, i);
        }

        Map<Integer, Integer> full2CatIndexMap = new HashMap<Integer, Integer>(catIndexList.size());
        for (int i = 0; i < catIndexList.size(); i++) {
            Integer fullIndex = catIndexList.get(i);
            full2CatIndexMap.put(fullIndex, i);
        }

        // first, put bivariate statistics target/input pairs
        // when the BDP of targets/inputs is enabled, should check if bivariate statistics of input/target is needed
        if (isComputeAllTargetInputPair || isComputeBivStats4BDP) {
            // Target-by-input pairs are flagged when either option is set, while the within-group
            // pairs below need computeAllTargetInputPairs.
            for (Integer tagIndex : targetIndexList) {
                for (Integer inIndex : inputIndexList) {
                    updateFlagMatrix(tagIndex, inIndex, full2ScaIndexMap, full2CatIndexMap);
                }
            }
        }

        // second, put bivariate statistics pairs between inputs and inputs, and targets and targets
        if (isComputeAllTargetInputPair) {
            // j < i visits each unordered pair once and never pairs a field with itself; 3 inputs
            // give 3 pairs.
            for (int i = 0; i < inputIndexList.size(); i++) {
                for (int j = 0; j < i; j++) {
                    updateFlagMatrix(inputIndexList.get(i), inputIndexList.get(j), full2ScaIndexMap, full2CatIndexMap);
                }
            }
            
            for (int i = 0; i < targetIndexList.size(); i++) {
                for (int j = 0; j < i; j++) {
                    updateFlagMatrix(targetIndexList.get(i), targetIndexList.get(j), full2ScaIndexMap, full2CatIndexMap);
                }
            }
        }

        // third, put bivariate statistics fields pairs defined by customer
        if (customerPairIndexList != null) {
            // A customer pair already flagged above is flagged again, and totalBivariatePairs
            // counts it a second time.
            for (Tuple2<Integer, Integer> tup : customerPairIndexList) {
                updateFlagMatrix(tup.first, tup.second, full2ScaIndexMap, full2CatIndexMap);
            }
        }

        // decide the sparse flag for symmetric matrix and rectangle matrix
        final double innerMatrixStructureThreshold = parser.getDouble("innerMatrixStructureThreshold");

        // calculate the number of all possible pairs
        long fullMatrixSize = ((long) numScaVars) * (numScaVars - 1) / 2 + ((long) numCatVars) * (numCatVars - 1) / 2
                        + ((long) numCatVars) * numScaVars;

        // use sparse matrices if the number of pairs is below the threshold ratio
        if (totalBivariatePairs < fullMatrixSize * innerMatrixStructureThreshold) {
            // fullMatrixSize is computed in long so that large field counts do not overflow int.
            // For example, 4 scale and 3 categorical fields give 6 + 3 + 12 = 21 possible pairs;
            // with a ratio of 0.5, fewer than 10.5 flagged pairs selects the sparse factory.
            matrixFactory = new DEMatrixFactory(MatrixType.SPARSE);
        }

        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Total \"" + totalBivariatePairs + " \"pairs need to be computed by DE"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * The number of distinct off-diagonal pairs is dim * (dim - 1) / 2, computed in long; dim 100
     * gives 4950, and sparse storage is used only when that exceeds the threshold. A dim of 0
     * returns an uninitialized dense matrix.
     */
    private DESymMatrix<Boolean> createFlagMatrix(int dim, int sparseThreshold) {
        DESymMatrix<Boolean> result = null;

        if (dim > 0) {
            long fullSize = ((long) dim) * (dim - 1) / 2;

            if (fullSize > sparseThreshold) {
                result = new DESparseSymMatrix<Boolean>();
                result.init(dim);
            }
            else {
                result = new DEDenseSymMatrix<Boolean>();
                result.init(dim);
            }
        }
        else {
            result = new DEDenseSymMatrix<Boolean>();
        }

        return result;
    }

    /**
     * The cell count is rows * cols in long; for example, 10 scale by 20 categorical fields gives
     * 200.
     */
    private DERectMatrix<Boolean> createFlagMatrix(int numRows, int numCols, int sparseThreshold) {
        DERectMatrix<Boolean> result = null;

        if (numRows > 0 && numCols > 0) {
            long fullSize = ((long) numRows) * numCols;

            if (fullSize > sparseThreshold) {
                result = new DESparseRectMatrix<Boolean>();
                result.init(numRows, numCols);
            }
            else {
                result = new DEDenseRectMatrix<Boolean>();
                result.init(numRows, numCols);
            }
        }
        else {
            result = new DEDenseRectMatrix<Boolean>();
        }

        return result;
    }

    /**
     * Update the flag matrix
     *
     * @param rowFullIndex
     * @param colFullIndex
     * @param full2ScaIndexMap
     * @param full2CatIndexMap
     */
    private void updateFlagMatrix(int rowFullIndex, int colFullIndex, Map<Integer, Integer> full2ScaIndexMap, Map<Integer, Integer> full2CatIndexMap) {
        // A discovery field is in both maps and is treated as scale, because the scale map is
        // checked first. Both indexes must be in one of the maps, otherwise the unboxing of a null
        // position fails.
        boolean rowScaVar = full2ScaIndexMap.containsKey(rowFullIndex);
        boolean colScaVar = full2ScaIndexMap.containsKey(colFullIndex);

        // The scale field is always the row of scaByCatFlagMatrix, whatever order the pair is
        // given in.
        if (rowScaVar) {
            if (colScaVar) {
                scaBivFlagMatrix.set(full2ScaIndexMap.get(rowFullIndex), full2ScaIndexMap.get(colFullIndex), true);
            }
            else {
                scaByCatFlagMatrix.set(full2ScaIndexMap.get(rowFullIndex), full2CatIndexMap.get(colFullIndex), true);
            }
        }
        /// col is a scale var
        else if (colScaVar) {
            scaByCatFlagMatrix.set(full2ScaIndexMap.get(colFullIndex), full2CatIndexMap.get(rowFullIndex), true);
        }
        /// both row and col are cat vars
        else {
            catBivFlagMatrix.set(full2CatIndexMap.get(rowFullIndex), full2CatIndexMap.get(colFullIndex), true);
        }

        // This counts calls, not distinct pairs, so repeated pairs are counted more than once.
        totalBivariatePairs++;
    }

    /**
     * Remove the repeated indexes from an index list
     *
     * @param indexList
     */
    private void removeRepeatedIndexes(List<Integer> indexList) {
        // sort the index list
        Collections.sort(indexList);

        // remove the repeated indexes
        int i = 0;
        // After sorting, duplicates are adjacent, so only neighbours need to be compared. For
        // example, [3, 1, 3, 2] becomes [1, 2, 3, 3] and then [1, 2, 3]. An empty list gives size
        // - 1 = -1, so the loop does not run.
        while (i < indexList.size() - 1) {
            if (indexList.get(i + 1).equals(indexList.get(i))) {
                indexList.remove(i + 1);
            }
            else {
                i++;
            }
        }

    }

    /**
     * Parse record identifier fields
     * 
     */
    private void parseRecordIDIndexes(ParamParser parser, VarList varList) {
        final int maxNumOfRecordIDFields = parser.getInt("maxNumOfRecordIDFields");

        for (Integer index : usedFieldIndexList) {
            Variable var = varList.getVar(index);
            // Record id fields are taken from usedFieldIndexList in ascending index order, so the
            // lowest indexes are kept first.
            if (var.getRole() == VariableRole.RecordId && topNRecordIDIndexList.size() < maxNumOfRecordIDFields) {
                topNRecordIDIndexList.add(index);
            }
        }
    }

    /**
     * A selected pair that names an original field with role None is redirected to the derived
     * field made from it, provided the derived field has a role. Then pairs are dropped unless
     * both sides are inputs or targets. The tuples and the list are changed in place.
     */
    private void verifySelectedPairs(List<Tuple2<String, String>> selectedPairs, VarList varList) {
        Map<String, String> nameMap = new HashMap<String, String>(varList.size());
        for(Variable var : varList) {
            if (var instanceof DEVariable) {
                DEVariable deVar = (DEVariable) var;
                if(deVar.isDerivedField() && deVar.getRole() != VariableRole.None) {
                    // The derived field must refer to an existing variable; a missing one is an
                    // internal error.
                    Variable orgVar = varList.getVar(deVar.getReferVarIndex());
                    if(orgVar == null) {
                        throw new ACException("Original field is missed for a transformed field",
                                ACMessages.INTERNAL_ERROR);
                    }
                    if(orgVar.getRole() == VariableRole.None) {
                        nameMap.put(orgVar.getName(), deVar.getName());
                    }
                }
            }
        }

        // update the names in the field pairs if any
        for(Tuple2<String, String> tup: selectedPairs) {
            if(nameMap.containsKey(tup.first)) {
                tup.first = nameMap.get(tup.first);
            }
            if (nameMap.containsKey(tup.second)) {
                tup.second = nameMap.get(tup.second);
            }
        }

        // remove the pairs not made of input/target fields only
        Iterator<Tuple2<String, String>> it = selectedPairs.iterator();
        while(it.hasNext()) {
            Tuple2<String, String> pair = it.next();
            if(!(isInputOrTarget(pair.first, varList) && isInputOrTarget(pair.second, varList))) {
                it.remove();
            }
        }
    }

    private boolean isInputOrTarget(String name, VarList varList) {
        // A name in a selected pair that is not in the data model throws here rather than being
        // silently dropped.
        Variable var = varList.getVar(name);
        if (var == null) {
            throw new ACException(Messages.FIELD_NAME_NOT_EXISTED_IN_DATAMODEL, new Object[] { name });
        }
        VariableRole role = var.getRole();
        return role == VariableRole.Input || role == VariableRole.Target;
    }

}
