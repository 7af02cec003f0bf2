/*
 * Scores one record by walking a decision tree from rootNode down to a leaf. At each inner node
 * the first child whose predicate is True is followed, then the first SurrogateTrue child, then
 * deeper surrogate passes, then the missing-value strategy, and last the no-true-child strategy.
 * The statistics of the node where the walk stops, or that node's embedded model, fill the result,
 * and each surrogate or default-child step scales the confidence down. finishSetup must run before
 * score because it builds the EncodedRecord that every predicate reads. score overwrites that
 * record and the depth field on each call.
 */
package com.qualara.ac.acpmml.model.tree;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.predicate.CompoundBooleanOperator;
import com.qualara.ac.acpmml.common.predicate.CompoundPredicate;
import com.qualara.ac.acpmml.common.predicate.PredicateResult;
import com.qualara.ac.acpmml.common.predicate.PredicateType;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Run the tree model.
*/
public class TreeModel extends BaseModel implements ScoreModel {
    @Override
    public String copyright() {
        return "Copyright Acme Vendor 2011";
    }


    /**
     * Trace level controls both the logging of the chosen path and the counting of scored records.
     */
    private static final Logger log = Logger.getLogger(TreeModel.class);

    private Node rootNode;
    /**
     * Built once by finishSetup and overwritten by each score call. It stays null until
     * finishSetup succeeds.
     */
    EncodedRecord encodedRecord;
    /**
     * With none, a node that has no True or surrogate child falls through to noTrueChildStrategy.
     */
    MissingValueStrategy missingValueStrategy = MissingValueStrategy.none;
    NoTrueChildStrategy noTrueChildStrategy = NoTrueChildStrategy.returnNullPrediction;
    /**
     * Confidence is multiplied by this once for each default-child step.
     * missingValueSurrogatePenalty is applied once for each surrogate or biggest-child step.
     */
    double missingValuePenalty = 1.0D;
    /**
     * Set together with missingValuePenalty by setMissingValuePenalty.
     */
    double missingValueSurrogatePenalty = 0.9D;
    /**
     * The number of levels the last scored record went down from the root.
     */
    private int depth;
    /**
     * Set by the mining model scorer when this tree is one segment of an ensemble.
     */
    private boolean baseModel;

    public TreeModel(ScoreModel parent) {
        super(parent);
    }

    @Override
    public boolean finishSetup() {
        // The encoded record is built only when the base setup reports success, so a failed setup
        // leaves it null.
        boolean result = super.finishSetup();

        if (result) {
            encodedRecord = new EncodedRecord(getPredictors(), false, false);
        }

        return result;
    }

    /**
     * Scores as score(inputRecord, isEncoded): the tree's predicates and missing-value strategy
     * see missing values themselves, so hasMissingValues changes nothing here.
     */
    public Record score(Record inputRecord, boolean isEncoded, boolean hasMissingValues) {
        return score(inputRecord, isEncoded);
    }

    /**
     * The number of levels the last scored record went down from the root (0: the root).
     */
    public int getDepth() {
        return depth;
    }

    public void setBaseModel(boolean baseModel) {
        this.baseModel = baseModel;
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        if (log.isTraceEnabled()) {
            // This count grows only while tracing is on, so it numbers traced records and not all
            // records.
            ++this.recordCount;
            log.trace("Score input record(" + isEncoded + ") " + this.recordCount + ": " + ScoreUtils.toString(inputRecord));
        }
        OutputRecord outputRecord = getOutputRecord();
        Record result = outputRecord;

        // The input is encoded once per call. Every predicate, surrogate pass and aggregation
        // below reads the same encoded values.
        this.encodedRecord.encode(inputRecord, isEncoded);
        if (log.isTraceEnabled()) {
            log.trace("Score input encoded record: " + ScoreUtils.toString(this.encodedRecord));
        }

        StringBuffer logBuffer = new StringBuffer();

        // parent keeps the last inner node examined, so the leaf fallback below can use that
        // node's statistics.
        Node node = rootNode;
        Node parent = node;
        depth = 0;
        // Surrogate steps and penalty steps are counted apart because each kind has its own
        // penalty factor in the confidence.
        int numOfSurrogate = 0;
        int numOfPenalty = 0;
        boolean done = false;
        boolean nullOutput = false;
        while (!node.isLeaf()) {
            parent = node;

            int child = -1;
            int surrogate = -1;
            int childCount = node.getChildCount();
            // The first True child in child order wins at once. A SurrogateTrue result is kept
            // only for the first such child and is used only if no child is True. For example, if
            // child 0 is SurrogateTrue and child 1 is True, child 1 is chosen and no surrogate
            // step is counted. Any other result is ignored.
            for (int i = 0; i < childCount; i++) {
                ScorePredicate predicate = node.getChild(i).getPredicate();
                if (predicate == null) {
                    // children without a predicate are skipped
                    continue;
                }
                PredicateResult eval = predicate.evaluate(this.encodedRecord);
                if (eval == PredicateResult.False)
                    continue;
                if (eval == PredicateResult.True) {
                    child = i;
                    if (!log.isTraceEnabled())
                        break;
                    // With tracing on, the chosen node id is added to the path before the loop
                    // ends.
                    logBuffer.append(node.getChild(child).getNodeStats().getId());
                    logBuffer.append(" ");
                    break;
                }
                if ((eval == PredicateResult.SurrogateTrue) && (surrogate == -1)) {
                    surrogate = i;
                }
            }
            // The surrogate is used only when no child was True, and it counts as one penalised
            // surrogate step.
            if (child == -1) {
                child = surrogate;
                if (child != -1) {
                    ++numOfSurrogate;
                    if (log.isTraceEnabled()) {
                        logBuffer.append(node.getChild(child).getNodeStats().getId());
                        logBuffer.append("(S) ");
                    }
                }
            }

            // Deeper passes run only when the first child's predicate is a surrogate compound. Its
            // list size sets the number of passes. With 3 alternatives, passes 1 and 2 evaluate
            // each child's second and then third alternative. surrogate is always -1 here, because
            // a found surrogate would already have set child.
            if ((child == -1) && (childCount > 0)) {
                Node firstChild = node.getChild(0);
                ScorePredicate firstChildPredicate = firstChild.getPredicate();
                if ((firstChildPredicate != null) && (firstChildPredicate.getPredicateType() == PredicateType.CompoundPredicate)
                        && (((CompoundPredicate) firstChildPredicate).getBooleanOperator() == CompoundBooleanOperator.surrogate))
                {
                    // try the remaining surrogates of each child, one level at a time
                    int nSurrogates = ((CompoundPredicate) firstChildPredicate).getPredicates().size();
                    int pass = 1;
                    while (pass < nSurrogates) {
                        for (int i = 0; i < childCount; i++) {
                            ScorePredicate predicate = node.getChild(i).getPredicate();
                            if ((predicate == null) || (predicate.getPredicateType() != PredicateType.CompoundPredicate))
                            {
                                continue;
                            }
                            if (((CompoundPredicate) predicate).getBooleanOperator() != CompoundBooleanOperator.surrogate)
                            {
                                continue;
                            }
                            PredicateResult eval = ((CompoundPredicate) predicate).evaluateSurrogate(this.encodedRecord, pass);

                            if (eval == PredicateResult.False)
                                continue;
                            if (eval == PredicateResult.True) {
                                child = i;
                                break;
                            }
                            if ((eval == PredicateResult.SurrogateTrue) && (surrogate == -1)) {
                                surrogate = i;
                            }

                        }

                        // A True result in a deeper pass is counted as a surrogate step, the same
                        // as a SurrogateTrue result.
                        if (child != -1) {
                            ++numOfSurrogate;
                            break;
                        }
                        if (surrogate != -1) {
                            child = surrogate;
                            ++numOfSurrogate;
                            if (log.isTraceEnabled()) {
                                logBuffer.append(node.getChild(child).getNodeStats().getId());
                                logBuffer.append("(SS) ");
                            }
                            break;
                        }
                        ++pass;
                    }
                }
            }

            if (child == -1) {
                // Reached only when no primary or surrogate child applies. Some cases stop the
                // walk and others pick a child or leave child at -1 for noTrueChildStrategy.
                switch (this.missingValueStrategy) {
                case none:
                    break;
                // Stops at the current inner node, so that node's own statistics become the
                // prediction.
                case lastPrediction:
                    done = true;
                    break;
                case nullPrediction:
                    done = true;
                    nullOutput = true;
                    break;
                // Looks for the child whose node id equals the id stored as this node's default
                // child. If none matches, child stays -1 and noTrueChildStrategy decides. A match
                // counts as one missingValuePenalty step.
                case defaultChild: {
                    int count = node.getChildCount();
                    ScoreNodeStats stat = node.getNodeStats();
                    String defaultChild = stat.getDefaultChild();
                    Node child_node = null;
                    int index = -1;
                    for (int i = 0; i < count; i++) {
                        Node n = node.getChild(i);
                        if (n.getNodeStats().getId().equals(defaultChild)) {
                            child_node = n;
                            index = i;
                            break;
                        }
                    }
                    if (child_node != null) {
                        child = index;
                        ++numOfPenalty;
                        if (log.isTraceEnabled()) {
                            logBuffer.append(node.getChild(child).getNodeStats().getId());
                            logBuffer.append("(Default) ");
                        }
                    }
                    break;
                }
                // Only categorical targets are handled. For a continuous target, child stays -1
                // and noTrueChildStrategy decides.
                case weightedConfidence:
                    if (this.target.isCategorical()) {
                        int winner = -1;

                        ScoreNodeStats stat = node.getNodeStats();
                        ArrayList<Integer> vChildIndexes = new ArrayList<Integer>();
                        // Every child whose predicate is not False takes part, including
                        // SurrogateTrue and other non-False results.
                        for (int i = 0; i < childCount; i++) {
                            ScorePredicate predicate = node.getChild(i).getPredicate();
                            if (predicate == null) {
                                // children without a predicate are skipped
                            } else {
                                PredicateResult eval = predicate.evaluate(this.encodedRecord);
                                if (eval != PredicateResult.False) {
                                    vChildIndexes.add(Integer.valueOf(i));
                                }
                            }
                        }
                        double nRecordCount = stat.getRecordCount();
                        double[] confArray = ACUtils.newArray(this.categories.length, 0.0D);
                        double confMax = 0.0D;
                        // The confidence of category j is the sum, over the taking-part children,
                        // of (child count / node count) * child probability of j. With a node of
                        // 100 records and children of 60 records at p=0.5 and 40 records at p=1.0,
                        // this gives 0.3 + 0.4 = 0.7.
                        for (int j = 0; j < this.categories.length; j++) {
                            double conf = 0.0D;
                            for (int k = 0; k < vChildIndexes.size(); k++) {
                                Node n = node.getChild(vChildIndexes.get(k).intValue());
                                TreeClsNodeStats cstat = (TreeClsNodeStats) n.getNodeStats();
                                conf += cstat.getRecordCount() / nRecordCount * cstat.getProbability(this.categories[j]);
                            }
                            // The comparison is strict, so ties go to the earlier category. If
                            // every confidence is 0, winner stays -1 and the output becomes null.
                            if (conf > confMax) {
                                confMax = conf;
                                winner = j;
                            }
                            confArray[j] = conf;
                        }
                        if (winner >= 0) {
                            outputRecord.setPrediction(this.categories[winner]);
                            outputRecord.setConfidence(confMax);
                            if (outputRecord.containsProbablityMap()) {
                                for (int j = 0; j < this.categories.length; j++) {
                                    outputRecord.setProbability(this.categories[j], confArray[j]);
                                }
                            }
                            outputRecord.setTreeNodeId("-1");
                            done = true;
                            // A null node skips both the leaf statistics and the embedded model
                            // below, because the output is already filled.
                            node = null;
                        } else {
                            done = true;
                            nullOutput = true;
                        }
                    }
                    break;
                case aggregateNodes:
                    // Sums per-category record counts over the leaves reached from this node. The
                    // largest sum wins with confidence max/total; for example, counts [30, 10]
                    // give categories[0] with 0.75. Unlike weightedConfidence, this case sets no
                    // per-category probabilities.
                    if (this.target.isCategorical()) {
                        double[] vRecord = ACUtils.newArray(this.categories.length, 0.0D);
                        aggregateNodes(node, 0, this.encodedRecord, vRecord);
                        int winner = -1;
                        double recordMax = 0.0D;
                        double recordTotal = 0.0D;
                        for (int j = 0; j < vRecord.length; j++) {
                            if (vRecord[j] > recordMax) {
                                recordMax = vRecord[j];
                                winner = j;
                            }
                            recordTotal += vRecord[j];
                        }
                        if (winner >= 0) {
                            outputRecord.setPrediction(this.categories[winner]);
                            outputRecord.setConfidence(recordMax / recordTotal);
                            outputRecord.setTreeNodeId("-1");
                            done = true;
                            node = null;
                        } else {
                            done = true;
                            nullOutput = true;
                        }
                    }
                    break;
                default:
                    // Any strategy not matched above follows the biggest-child index from the node
                    // statistics and counts it as a surrogate step.
                    child = node.getNodeStats().getBiggestChild();
                    ++numOfSurrogate;
                    if (log.isTraceEnabled()) {
                        logBuffer.append(node.getChild(child).getNodeStats().getId());
                        logBuffer.append("(Biggest) ");
                    }

                }

            }

            // A strategy that stopped the walk must not move down a level.
            if (done) {
                break;
            }
            // Moving to a child adds one to depth. Otherwise noTrueChildStrategy either returns
            // null or keeps the current node's prediction.
            if (child >= 0) {
                Node child_node = node.getChild(child);
                node = child_node;
                depth++;
            } else {
                switch (this.noTrueChildStrategy) {
                case returnNullPrediction:
                    done = true;
                    nullOutput = true;
                    break;
                case returnLastPrediction:
                    done = true;
                }

            }

            if (done) {
                break;
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("Score child nodes: " + logBuffer.toString());
        }

        // A node that carries its own model passes the original input record to that model, and
        // the model's record is returned in place of the tree's output record.
        ScoreModel embeddedModel = node != null ? node.getEmbeddedModel() : null;
        if (embeddedModel != null) {
            result = embeddedModel.score(inputRecord, isEncoded);
            if (log.isTraceEnabled()) {
                log.trace("Score embedded model output record: " + ScoreUtils.toString(result));
            }

        } else {
            // A null outcome clears any earlier values and marks the result with node id "-1".
            if (nullOutput) {
                outputRecord.clear();
                outputRecord.setTreeNodeId("-1");
            } else if (node != null) {
                ScoreNodeStats stat = node.getNodeStats();
                if (this.target.isContinuous()) {
                    TreeRegNodeStats rstat = (TreeRegNodeStats) stat;
                    outputRecord.setPrediction(rstat.getPrediction());
                    outputRecord.setStdDev(rstat.getStdDev());
                } else {
                    TreeClsNodeStats cstat = (TreeClsNodeStats) stat;
                    double conf = cstat.getConfidence();
                    // A chosen node that saw no records and has zero confidence borrows its
                    // parent's statistics, provided the parent saw records. parent equals node
                    // when the walk stopped at an inner node.
                    if ((conf == 0.0D) && (cstat.getRecordCount() == 0.0D)
                            && (parent.getNodeStats().getRecordCount() > 0.0D)) {
                        cstat = (TreeClsNodeStats) parent.getNodeStats();
                        conf = cstat.getConfidence();
                    }
                    outputRecord.setPrediction(cstat.getPrediction());
                    if (outputRecord.contains(ScoreResultType.Confidence)) {
                        // coef is missingValueSurrogatePenalty to the power numOfSurrogate, times
                        // missingValuePenalty to the power numOfPenalty. With two surrogate steps
                        // at 0.9 and no penalty steps, coef is 0.81, so a confidence of 0.8
                        // becomes 0.648.
                        double coef = 1.0D;
                        int i = 0;
                        while (i < numOfSurrogate) {
                            coef *= this.missingValueSurrogatePenalty;
                            i++;
                        }

                        i = 0;
                        while (i < numOfPenalty) {
                            coef *= this.missingValuePenalty;
                            i++;
                        }
                        outputRecord.setConfidence(coef * conf);
                    }
                    // The single probability is the probability of the predicted category. The map
                    // holds one entry for each category.
                    if (outputRecord.contains(ScoreResultType.Probability)) {
                        outputRecord.setProbability(cstat
                                .getProbability(cstat.getPrediction()));
                    }
                    if (outputRecord.containsProbablityMap()) {
                        for (DataVal category : this.categories) {
                            outputRecord.setProbability(category,
                                    cstat.getProbability(category));
                        }
                    }
                }
                // The id comes from the reached node's statistics, even when its parent's
                // statistics supplied the prediction.
                outputRecord.setTreeNodeId(stat.getId());
            }

            if (log.isTraceEnabled()) {
                log.trace("Score output record: " + (new StringBuilder().append(nullOutput ? "NULL" : ScoreUtils.toString(outputRecord))).toString());
            }
        }

        return result;
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        // Each output is added when its own setting or outputAll is on. Continuous targets add a
        // standard error. Categorical targets add confidence, the predicted probability and one
        // probability for each category.
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();

        if (this.settings.isPrediction() || this.settings.isOutputAll())
        {
            result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, this.target.getName(), this.target.getStorage()));
        }

        if (this.target.isContinuous()) {
            if (this.settings.isStandardDeviation() || this.settings.isOutputAll())
            {
                result.add(new ScoreResultDescriptor(
                        ScoreResultType.StandardError, this.target.getName(), this.target.getStorage()));
            }

        }
        else
        {
            if (this.settings.isConfidence() || this.settings.isOutputAll())
            {
                result.add(new ScoreResultDescriptor(ScoreResultType.Confidence, this.target.getName(), this.target.getStorage()));
            }

            if (this.settings.isProbability() || this.settings.isOutputAll())
            {
                result.add(new ScoreResultDescriptor(ScoreResultType.Probability, this.target.getName(), this.target.getStorage()));
            }

            if (this.settings.isProbabilityCategory() || this.settings.isOutputAll()) {
                for (int i = 0; i < this.categories.length; i++) {
                    result.add(new ScoreResultDescriptor(ScoreResultType.Probability, this.target.getName(), this.target.getStorage(),
                            this.categories[i]));
                }
            }

        }

        if (this.settings.isNodeID() || this.settings.isOutputAll()) {
            // The no-argument descriptor is filled through an instance initializer that sets the
            // inherited resultType and tag fields.
            ScoreResultDescriptor nodeId = new ScoreResultDescriptor()
            {
                {
                    super.resultType = ScoreResultType.EntityId;
                    super.tag = "tree-nodeid";
                }
            };

            result.add(nodeId);
        }

        return result;
    }

    @Override
    public ModelType getType() {
        return ModelType.TreeModel;
    }

    @Override
    public String getSubType() {
        return "TREE_PMML";
    }

    /**
     * At a leaf, adds that leaf's per-category record counts into vRecord. At an inner node, each
     * child from childIndex onward whose predicate is not False is followed down with getLeafNode,
     * and the node reached is aggregated again. getLeafNode never writes t, so every recursive
     * call starts at child 0. The caller ignores the returned flag, which is true for any non-null
     * node.
     */
    private boolean aggregateNodes(Node node, int childIndex, EncodedRecord record, double[] vRecord) {
        boolean result = false;

        if (node != null)
        {
            Node child;
            if (node.isLeaf()) {
                for (int i = 0; i < vRecord.length; i++) {
                    TreeClsNodeStats stat = (TreeClsNodeStats) node.getNodeStats();
                    vRecord[i] += stat.getRecordCount(this.categories[i]);
                }
            } else {
                int childCount = node.getChildCount();
                for (int i = childIndex; i < childCount; i++) {
                    ScorePredicate predicate = node.getChild(i).getPredicate();
                    if (predicate == null) {
                        // children without a predicate are skipped
                    } else {
                        PredicateResult eval = predicate.evaluate(record);
                        if (eval != PredicateResult.False) {
                            child = node.getChild(i);
                            int[] t = {0};
                            Node n = getLeafNode(child, t, record);
                            if (n != null)
                                aggregateNodes(n, t[0], record, vRecord);
                        }
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Walks down from node. At each level the first child whose predicate is neither null nor
     * False decides the step: a True result moves down to that child, and any other result stops
     * the walk. Returns the deepest node reached, which may be an inner node. It returns null only
     * for a null start, and it never writes childIndex.
     */
    Node getLeafNode(Node node, int[] childIndex, EncodedRecord record) {
        Node result = null;
        if (node == null) {
            return result;
        }

        int child = -1;
        while (!node.isLeaf()) {
            child = -1;
            int childCount = node.getChildCount();
            for (int i = 0; i < childCount; i++) {
                ScorePredicate predicate = node.getChild(i).getPredicate();
                if (predicate == null) {
                    // children without a predicate are skipped
                } else {
                    PredicateResult eval = predicate.evaluate(record);
                    if (eval == PredicateResult.False)
                        continue;
                    if (eval == PredicateResult.True) {
                        child = i;
                    }
                    break;
                }
            }
            // No True child at this level ends the walk at the current inner node.
            if (child < 0)
                break;
            node = node.getChild(child);
        }
        result = node;
        return result;
    }

    /**
     * Must be set before score, which starts its walk at this node without a null check.
     */
    public void setRoot(Node node) {
        rootNode = node;
    }

    /**
     * @return the root node of the tree
     */
    public Node getRootNode() {
        return rootNode;
    }

    /**
     * @return the encoded record the predicates read, built by finishSetup
     */
    public EncodedRecord getEncodedRecord() {
        return encodedRecord;
    }

    public MissingValueStrategy getMissingValueStrategy() {
        return this.missingValueStrategy;
    }

    public void setMissingValueStrategy(MissingValueStrategy missingValueStrategy) {
        this.missingValueStrategy = missingValueStrategy;
    }

    public NoTrueChildStrategy getNoTrueChildStrategy() {
        return this.noTrueChildStrategy;
    }

    public void setNoTrueChildStrategy(NoTrueChildStrategy noTrueChildStrategy)
    {
        this.noTrueChildStrategy = noTrueChildStrategy;
    }

    public double getMissingValuePenalty() {
        return this.missingValuePenalty;
    }

    /**
     * Sets both penalty factors to one value, replacing the surrogate default of 0.9.
     */
    public void setMissingValuePenalty(double missingValuePenalty) {
        this.missingValuePenalty = missingValuePenalty;
        this.missingValueSurrogatePenalty = missingValuePenalty;
    }

    @Override
    public String toString() {
        // Including rootNode prints the whole tree, because Node.toString prints its children.
        return "TreeModel [encodedRecord=" + encodedRecord + ", missingValuePenalty=" + missingValuePenalty + ", missingValueStrategy=" +
                missingValueStrategy + ", noTrueChildStrategy=" + noTrueChildStrategy + ", rootNode=" + rootNode + ", toString()=" + super.toString() + "]";
    }
}
