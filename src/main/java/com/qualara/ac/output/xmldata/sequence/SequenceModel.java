/*
 * Holds a parsed sequence model: schema, statistics, names, transaction counts and averages, a
 * scorable flag, and four lists for items, itemsets, sequences and sequence rules. The lists link
 * only by id: a Sequence names its itemsets through SetReference ids, and a SequenceRule names its
 * antecedent and consequent sequences through SequenceReference ids. No lookup between them
 * happens here. Every field is a plain value with a getter and setter, so any of them may be null
 * until set.
 */
package com.qualara.ac.output.xmldata.sequence;

import com.qualara.ac.output.xmldata.pmml.association.Item;
import com.qualara.ac.output.xmldata.pmml.association.Itemset;
import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;

import java.util.List;

public class SequenceModel {

    /**
     * Unlike RuleSetModel, this model types its function name with this enum, so only these six
     * values can be stored through setFunctionName.
     */
    public enum MiningFunction {
        associationRules,
        sequences,
        classification,
        regression,
        clustering,
        timeSeries
    }

    private MiningSchema mMiningSchema;
    private ModelStats mModelStats;
    private String mModelName;
    private MiningFunction mFunctionName;
    private String mAlgorithmName;
    /**
     * The transaction counts and averages are stored as given. No average is computed from the
     * counts here, so for example mAvgNumberOfItemsPerTransaction is not checked against
     * mNumberOfTransactions.
     */
    private Integer mNumberOfTransactions;
    private Integer mMaxNumberOfItemsPerTransaction;
    private Double mAvgNumberOfItemsPerTransaction;
    private Integer mNumberOfTransactionGroups;
    private Integer mMaxNumberOfTAsPerTAGroup;
    private Double mAvgNumberOfTAsPerTAGroup;
    /**
     * A Boolean, so null stands for a flag that was never set.
     */
    private Boolean mIsScorable;
    private String functionName;
    private List<Item> itemList;
    private List<Itemset> itemsetList;
    private List<Sequence> sequenceList;
    private List<SequenceRule> sequenceRuleList;

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public MiningFunction getFunctionName() {
        return mFunctionName;
    }

    /**
     * Takes the enum, not a String, so a caller holding text must map it to a constant first, for
     * example with valueOf, which throws on unknown names.
     */
    public void setFunctionName(MiningFunction functionName) {
        mFunctionName = functionName;
    }

    public String getAlgorithmName() {
        return mAlgorithmName;
    }

    public void setAlgorithmName(String algorithmName) {
        mAlgorithmName = algorithmName;
    }

    public Boolean getIsScorable() {
        return mIsScorable;
    }

    public void setIsScorable(Boolean isScorable) {
        mIsScorable = isScorable;
    }

    public void setMiningSchema(MiningSchema miningSchema) {
        mMiningSchema = miningSchema;
    }

    public MiningSchema getMiningSchema() {
        return mMiningSchema;
    }

    public ModelStats getModelStats() {
        return mModelStats;
    }

    public void setModelStats(ModelStats modelStats) {
        mModelStats = modelStats;
    }

    public Integer getNumberOfTransactions() {
        return mNumberOfTransactions;
    }

    public void setNumberOfTransactions(Integer numberOfTransactions) {
        mNumberOfTransactions = numberOfTransactions;
    }

    public Integer getMaxNumberOfItemsPerTransaction() {
        return mMaxNumberOfItemsPerTransaction;
    }

    public void setMaxNumberOfItemsPerTransaction(Integer maxNumberOfItemsPerTransaction) {
        mMaxNumberOfItemsPerTransaction = maxNumberOfItemsPerTransaction;
    }

    public Double getAvgNumberOfItemsPerTransaction() {
        return mAvgNumberOfItemsPerTransaction;
    }

    public void setAvgNumberOfItemsPerTransaction(Double avgNumberOfItemsPerTransaction) {
        mAvgNumberOfItemsPerTransaction = avgNumberOfItemsPerTransaction;
    }

    public Integer getNumberOfTransactionGroups() {
        return mNumberOfTransactionGroups;
    }

    public void setNumberOfTransactionGroups(Integer numberOfTransactionGroups) {
        mNumberOfTransactionGroups = numberOfTransactionGroups;
    }

    public Integer getMaxNumberOfTAsPerTAGroup() {
        return mMaxNumberOfTAsPerTAGroup;
    }

    public void setMaxNumberOfTAsPerTAGroup(Integer maxNumberOfTAsPerTAGroup) {
        mMaxNumberOfTAsPerTAGroup = maxNumberOfTAsPerTAGroup;
    }

    public Double getAvgNumberOfTAsPerTAGroup() {
        return mAvgNumberOfTAsPerTAGroup;
    }

    public void setAvgNumberOfTAsPerTAGroup(Double avgNumberOfTAsPerTAGroup) {
        mAvgNumberOfTAsPerTAGroup = avgNumberOfTAsPerTAGroup;
    }

    public List<Item> getItemList() {
        return itemList;
    }

    public void setItemList(List<Item> itemList) {
        this.itemList = itemList;
    }

    public List<Itemset> getItemsetList() {
        return itemsetList;
    }

    public void setItemsetList(List<Itemset> itemsetList) {
        this.itemsetList = itemsetList;
    }

    public List<Sequence> getSequenceList() {
        return sequenceList;
    }

    public void setSequenceList(List<Sequence> sequenceList) {
        this.sequenceList = sequenceList;
    }

    /**
     * Each rule in this list points at entries of sequenceList only by seqId, so the two lists
     * must be kept consistent by the code that fills them.
     */
    public List<SequenceRule> getSequenceRuleList() {
        return sequenceRuleList;
    }

    public void setSequenceRuleList(List<SequenceRule> sequenceRuleList) {
        this.sequenceRuleList = sequenceRuleList;
    }
}
