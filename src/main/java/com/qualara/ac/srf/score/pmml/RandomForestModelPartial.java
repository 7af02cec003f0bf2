/*
 * Scores one record against a forest whose segments are tree models and returns a per-record
 * PartialScoreResult. For a categorical target each tree's predicted category counts as one vote,
 * and for a continuous target each tree's numeric prediction is appended to a list. When the
 * extension flag is set and top contributors are requested, each tree is also walked along the
 * record's path. Per-predictor changes in node prediction or class probability are summed across
 * trees, together with the summed root predictions as a baseline, into a
 * PredictorContributionStat. converScoreResultToRecord reads a ScoreResult's predicted value,
 * category percentages and contribution stat and writes them into one cached OutputRecord in a
 * fixed column order.
 */
package com.qualara.ac.srf.score.pmml;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.util.TopNKeeper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.predicate.PredicateResult;
import com.qualara.ac.acpmml.common.predicate.PredicateType;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreClsDistribution;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.miningmodel.MiningModel;
import com.qualara.ac.acpmml.model.miningmodel.MultipleModelMethod;
import com.qualara.ac.acpmml.model.miningmodel.Segment;
import com.qualara.ac.acpmml.model.miningmodel.Segmentation;
import com.qualara.ac.acpmml.model.tree.Node;
import com.qualara.ac.acpmml.model.tree.TreeModel;
import com.qualara.ac.acpmml.output.OutputUtils;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A MiningModel whose segmentation must use majorityVote for a categorical target or average for a
 * continuous one, and whose segments must all be TreeModel instances when contribution stats are
 * computed.
 */
public class RandomForestModelPartial extends MiningModel {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    
    /** the model carries the scalable random trees extension */
    private boolean isIBMSRFModel = false;

    public boolean isIBMSRFModel() {
        return isIBMSRFModel;
    }

    /**
     * The flag is false by default. While it stays false, neither scoring path builds a
     * PredictorContributionStat and converScoreResultToRecord writes no contributor columns.
     */
    public void setIBMSRFModelTag(boolean isIBMSRFModel) {
        this.isIBMSRFModel = isIBMSRFModel;
    }

    /**
     * The base model the output fields follow: the first tree read.
     */
    @Override
    public BaseModel getBaseModel() {
        // Requires a non-empty segment list, because get(0) on an empty list throws
        // IndexOutOfBoundsException.
        return getSegmentation().getSegments().get(0).getModelElement();
    }

    public RandomForestModelPartial(String modelName, MiningFunction function, String msa,
            boolean scorable, ScoreModel sPmml) {
        super(modelName, function, msa, scorable, sPmml);
    }
    
    /**
     * Chooses the scoring path only by whether the target is categorical, so any non-categorical
     * target goes to regression. Both paths return null when the segmentation's combining method
     * does not match the path.
     */
    public PartialScoreResult scorePartial(Record record, boolean indexedRecord, long recordIndex, ScoreSettings scoreSettings) {
        Variable target = this.getTarget();
        if (target.isCategorical()) {
            return scoreClassification(record, indexedRecord, recordIndex, scoreSettings);
        }else {
            return scoreRegression(record, indexedRecord, recordIndex, scoreSettings);
        }
    }
    
    /**
     * The result's classification map goes from encoded category index to the number of trees that
     * voted for it. For example, if five trees predict A, A, B, null and A, and A encodes to 0 and
     * B to 1, the map becomes {0:3, 1:1} and nTrees is 4. Returns null unless the segmentation
     * uses majorityVote.
     */
    public PartialScoreResult scoreClassification(Record record, boolean indexedRecord, long recordIndex, ScoreSettings scoreSettings) {
        PartialScoreResult scoreResult = new PartialScoreResult(recordIndex);
        scoreResult.setRegression(false);
        
        // This map belongs to scoreResult and is filled in place, so nothing needs to be stored
        // back afterwards.
        Map<Integer, Integer> clsCountMap= scoreResult.getClassificationResult();
        
        Encoder targetEncoder = target.getEncoder();
        int targetCategoryCount = targetEncoder.getNumOfCategories();
        
        Segmentation segmentation = this.getSegmentation();
        
        MultipleModelMethod multipleMethod = segmentation.getMultipleModelMethod();
        // The method check comes before the input record is attached, so a null return leaves no
        // partial state anywhere.
        if(MultipleModelMethod.majorityVote != multipleMethod){
            return null;
        }
        // The raw input record is kept only when the caller asked for pass-through input data.
        if(scoreSettings.isOutputAll() || scoreSettings.isOutputInputData()){
            scoreResult.setInputRecord(record);
        }
        
        // Counts only trees that returned a non-null prediction, so it can be smaller than the
        // number of segments. It is later handed to the contribution stat as the tree count.
        int nTrees = 0; //we also need the number of trees for PC
        List<Segment> segList = segmentation.getSegments();
        for(Segment seg: segList) {
            BaseModel model = seg.getModelElement();
            
            //get the predicted value from this tree
            OutputRecord modeOutputRecord = (OutputRecord) model.score(record, indexedRecord);
            // Looks up the PredictedValue column by its result type, because its position inside
            // each tree's output record is not fixed here.
            DataVal predictedValue = modeOutputRecord.getField(modeOutputRecord.indexOf(ScoreResultType.PredictedValue));
            if(null != predictedValue && !predictedValue.isNull()){
                nTrees++;
                // Turns the predicted value into its category index, which keys the vote map and
                // matches the index order the encoder's decode uses later.
                int category = (int) targetEncoder.encodeConst(predictedValue);
                // A missing entry means this is the first vote for the category, so counting
                // starts at one.
                Integer count = clsCountMap.get(category);
                if(null == count){
                    count = new Integer(1);
                }else{
                    Integer integer = count;
                    count=  count + 1;
                }
                clsCountMap.put(category, count);
            }
        
        }
        
        // The contribution pass loops over every segment a second time, and getLS re-encodes the
        // record once per tree.
        if(isIBMSRFModel()){
            int nTop = settings.getNumberOfTopContributors();
               // Reads the top-N count and the output-all flag from the model's settings field,
               // not from the scoreSettings argument.
               if(0 < nTop || settings.isOutputAll()){
                   PredictorContributionStat pcStat = new PredictorContributionStat();
                   Map<String, List<Double>> lsMap = new HashMap<String, List<Double>>(); // predictor name -> OUI
                   // Entry i holds the sum, over trees, of the root node's probability for
                   // category i. For example, root P(A) values of 0.6 and 0.4 in two trees give
                   // 1.0 for A.
                   List<Double> yInterceptRootSumList = new ArrayList<Double>(); //size of the list is the same as the number of categories
                   for(Segment seg: segList) {
                       BaseModel baseModel = seg.getModelElement();
                       // Contribution tracing needs tree nodes, so any non-tree segment is treated
                       // as an internal error.
                       if(!(baseModel instanceof TreeModel)){
                           throw new ACException(ACMessages.INTERNAL_ERROR);
                       }
                       TreeModel tree = (TreeModel)baseModel;
                       Node root = tree.getRootNode();
                       // A root with no class distribution means this model carries no node
                       // statistics, so top-N contributions cannot be derived.
                       ScoreClsDistribution scoreDistribution = (ScoreClsDistribution)root.getNodeStats();
                       if(null == scoreDistribution){
                           //no enough information for computing the top N contribution
                           pcStat.setNotEnoughInfoForTopNContribution(true);
                           // Breaking out leaves the sums from earlier trees in place, and they
                           // are still stored on the stat. The flag makes the converter write null
                           // contributor columns instead.
                           break;
                       }
                       for(int i=0; i<targetCategoryCount; i++){
                           DataVal category = targetEncoder.decode(i);
                           double p = scoreDistribution.getProbability(category);
                           // The first tree appends one entry per category. Every later tree adds
                           // into the entry at the same index i, which keeps the entries aligned
                           // with the encoder's category order.
                           if(targetCategoryCount > yInterceptRootSumList.size()){
                               yInterceptRootSumList.add(p);
                           }else{
                               p += yInterceptRootSumList.get(i);
                               yInterceptRootSumList.set(i, p);
                           }
                       }
                       
                       //get the <predictor, OUI> list for this model
                       Map<String, List<Double>> ls = getLS(tree, record, indexedRecord);
                       
                       //sum up the <predictor, OUI> list for the ls map
                       if(null != ls){
                           // Merges this tree's per-predictor lists into lsMap. A predictor seen
                           // for the first time adopts this tree's list object, and later trees
                           // add into that list element by element, category by category.
                           for(Map.Entry<String, List<Double>> entry: ls.entrySet()){
                               String key = entry.getKey();
                               List<Double> valList = entry.getValue();
                               List<Double> original = lsMap.get(key);
                               if(null == original){ //first time to put ls
                                   lsMap.put(key, valList);
                               }else{ //already got one ls<Prediction, OUI>, then add this one
                                   for(int i=0; i<targetCategoryCount; i++){
                                       double val = original.get(i);
                                       val += valList.get(i);
                                       original.set(i, val);
                                   }
                               }
                           }
                       }
                   }
                   // Stored even after an early break, together with the flag that marks the stat
                   // as incomplete.
                   pcStat.setyInterceptRootSumList(yInterceptRootSumList);
       
                   //put in the number of trees and the <predictor, OUI> list for the ls map
                   pcStat.setnTrees(nTrees);
                   pcStat.setLS(lsMap); 
                   scoreResult.setPCStat(pcStat);
                   
               }
        }
        
        return scoreResult;
    }
    /**
     * Follows the record's path from the root to a leaf. For each non-root node entered, it adds
     * (node prediction minus parent prediction) to the single-element list of the variable the
     * split used. For example, root 10, a child split on X at 14 and a leaf split on Y at 13 give
     * X +4 and Y -1. When every node on the path has a prediction, the values sum to leaf minus
     * root.
     */
    private Map<String, List<Double>> getLSRegression(TreeModel tree, Record record, boolean indexedRecord){
        Map<String, List<Double>> ls = new HashMap<String, List<Double>>();
        
        Node node = tree.getRootNode();
        EncodedRecord encodedRecord = tree.getEncodedRecord();
        encodedRecord.encode(record, indexedRecord);
        // Index of the next sibling to try under the current parent. It is reset to 0 each time
        // the walk descends a level.
        int childIndex = 0;
        while(null != node){
            ScorePredicate scorePredicate = node.getPredicate();

            // Predicates are evaluated against the tree's own encoded copy of the record, filled
            // just above.
            if(PredicateResult.True == scorePredicate.evaluate(encodedRecord)){
                //yes, this is the node which result in current predicted value
                if(!node.isRoot()){
                    PredicateType predType = scorePredicate.getPredicateType();
                    switch(predType){
                    // A TruePredicate child has no split variable of its own, so the walk
                    // attributes the change to the variable in the first sibling's predicate.
                    case TruePredicate:
                        Node parent = node.getParent();
                        Node brother = parent.getChild(0);
                        scorePredicate = brother.getPredicate();
                        break;
                    // A node can only be entered through a real split or a true branch, so Unknown
                    // and FalsePredicate on a matching node are rejected as internal errors.
                    case Unknown:
                    case FalsePredicate:
                        throw new ACException(ACMessages.INTERNAL_ERROR);
                    default:
                        break;
                    }
                    Variable splitVar = scorePredicate.getSplitVar();
                    // A predicate without a split variable adds nothing, but the walk still
                    // descends through that node.
                    if(null != splitVar){
                        String name = splitVar.getName();
                        //is there already a list to track the contribution from predictor split node
                        double diff = 0;
                        List<Double> valList = ls.get(name);
                        if(null != valList){
                            // When the same variable splits more than once on the path, its
                            // earlier total is read here and the new delta is added to it.
                            diff = valList.get(0);
                        }else{
                            valList = new ArrayList<Double>();
                            valList.add(diff);
                            ls.put(name, valList);
                        }
                        //diff between the prediction of the current node and parent node
                        double delta = 0;
                        Node parent = node.getParent();
                        //record the prediction from last level
                        DataVal parentPrediction = parent.getNodeStats().getPrediction();
                        if(null != parentPrediction){
                            DataVal myPrediction = node.getNodeStats().getPrediction();
                            if(null != myPrediction){
                                // The cast follows the target's storage. Any other storage leaves
                                // delta at 0, while the variable's entry is still created.
                                if(VariableStorage.Integer == target.getStorage()){
                                    delta = ((IntVal)myPrediction).getVal() - ((IntVal)parentPrediction).getVal();
                                }else if(VariableStorage.Real == target.getStorage()){
                                    delta = ((RealVal)myPrediction).getVal() - ((RealVal)parentPrediction).getVal();
                                }
                                diff +=delta;
                                valList.set(0, diff);
                            }
                        }
                    }
                }
                
                //go to the child
                if(node.isLeaf()){
                    node = null;
                }else{
                    // Descending tries the first child. After the post-increment, childIndex is 1,
                    // pointing at the next sibling to try if this child fails.
                    childIndex = 0;
                    node = node.getChild(childIndex++);
                }
            }else{ //this is not the right node, see its brother
                // On a false predicate the walk moves to the next untried sibling under the same
                // parent.
                Node parent = node.getParent();
                // Only the root has no parent, so a root predicate that is not true is treated as
                // an internal error.
                if(null == parent){
                    throw new ACException(ACMessages.INTERNAL_ERROR);
                }
                // When no sibling matches, the walk stops and returns the contributions gathered
                // down to the last matched node.
                if(childIndex >= parent.getChildCount()){
                    break; //we have tried all its children, but no match
                }
                node = parent.getChild(childIndex++);
            }
        }
        return ls;
    }
    
    /**
     * Same path walk as the regression version, but each predictor's list has one entry per
     * category and receives P_node(i) minus P_parent(i). For example, parent P(A)=0.5 and P(B)=0.5
     * with node P(A)=0.8 and P(B)=0.2 add +0.3 to A and -0.3 to B for that split variable.
     */
    private Map<String, List<Double>> getLSClassification(TreeModel tree, Record record, boolean indexedRecord){
        Map<String, List<Double>> ls = new HashMap<String, List<Double>>();
        
        Node node = tree.getRootNode();
        EncodedRecord encodedRecord = tree.getEncodedRecord();
        encodedRecord.encode(record, indexedRecord);
        Encoder targetEncoder = target.getEncoder();
        int nCategory = targetEncoder.getNumOfCategories();

        int childIndex = 0;
        while(null != node){
            ScorePredicate scorePredicate = node.getPredicate();

            if(PredicateResult.True == scorePredicate.evaluate(encodedRecord)){
                //yes, this is the node which result in current predicted value
                if(!node.isRoot()){
                    PredicateType predType = scorePredicate.getPredicateType();
                    switch(predType){
                    case TruePredicate:
                        Node parent = node.getParent();
                        Node brother = parent.getChild(0);
                        scorePredicate = brother.getPredicate();
                        break;
                    case Unknown:
                    case FalsePredicate:
                        throw new ACException(ACMessages.INTERNAL_ERROR);
                    default:
                        break;
                    }
                    Variable splitVar = scorePredicate.getSplitVar();
                    if(null != splitVar){
                        String name = splitVar.getName();
                        //is there already a list to track the contribution of predictor split node
                        List<Double> valList = ls.get(name);
                        // The list is zero-filled to the category count so that the per-index
                        // updates below never go out of range.
                        if(null == valList){
                            valList = new ArrayList<Double>();
                            for(int i=0; i<nCategory; i++){
                                valList.add(0.0);
                            }
                            ls.put(name, valList);
                        }
                        //diff between the prediction of the current node and parent node
                        double delta = 0;
                        Node parent = node.getParent();
                        //record the prediction from last level
                        ScoreClsDistribution parentDistribution = (ScoreClsDistribution)parent.getNodeStats();
                        // If either the parent or the node has no distribution, the step adds
                        // nothing but the walk continues downward.
                        if(null != parentDistribution){
                            ScoreClsDistribution myDistribution = (ScoreClsDistribution)node.getNodeStats();
                            if(null != myDistribution){
                                for(int i =0; i<nCategory; i++){
                                    DataVal category = targetEncoder.decode(i);
                                    double pParent = parentDistribution.getProbability(category);
                                    double p = myDistribution.getProbability(category);
                                    delta = p  - pParent;
                                    double diff = valList.get(i);
                                    diff +=delta;
                                    valList.set(i, diff);
                                }
                            }
                        }
                    }
                }
                
                //go to the child
                if(node.isLeaf()){
                    node = null;
                }else{
                    childIndex = 0;
                    node = node.getChild(childIndex++);
                }
            }else{ //this is not the right node, see its brother
                Node parent = node.getParent();
                if(null == parent){
                    throw new ACException(ACMessages.INTERNAL_ERROR);
                }
                int n = parent.getChildCount();
                if(childIndex >= n){
                    break; //we have tried all its children, but no match
                }
                node = parent.getChild(childIndex++);
            }
        }
        return ls;
    }
    
    /**
     * Both variants return a fresh map on each call, so lists taken from it can be adopted into a
     * caller's merge map.
     */
    private Map<String, List<Double>> getLS(TreeModel tree, Record record, boolean indexedRecord){
        if(target.isCategorical()){
            return getLSClassification(tree, record, indexedRecord);
        }else{
            return getLSRegression(tree, record, indexedRecord);
        }
    }
    
    /**
     * Appends each tree's numeric prediction to the result's regression list in segment order,
     * without averaging it here. Returns null unless the segmentation uses average.
     */
    public PartialScoreResult scoreRegression(Record record, boolean indexedRecord, long recordIndex, ScoreSettings scoreSettings) {
        PartialScoreResult scoreResult = new PartialScoreResult(recordIndex);
        scoreResult.setRegression(true);
        
        List<Double> regressionResult = scoreResult.getRegressionResult();
        
        Variable target = this.target;
        VariableStorage targetStorage = target.getStorage();
        
        DataVal predictedDataValue = null;
        
        Segmentation segmentation = this.getSegmentation();
        
        MultipleModelMethod multipleMethod = segmentation.getMultipleModelMethod();
        if(MultipleModelMethod.average != multipleMethod){
            return null;
        }
        
        if(scoreSettings.isOutputAll() || scoreSettings.isOutputInputData()){
            scoreResult.setInputRecord(record);
        }
    
        List<Segment> segList = segmentation.getSegments();
        for(Segment seg: segList) {
            BaseModel model = seg.getModelElement();
            

            OutputRecord modeOutputRecord = (OutputRecord) model.score(record, indexedRecord);
            predictedDataValue = modeOutputRecord.getField(modeOutputRecord.indexOf(ScoreResultType.PredictedValue));
            
            // Integer and real predictions are both widened to double. A prediction of any other
            // data type is treated as an internal error.
            DataVal.DataType type = predictedDataValue.getDataType();
            double predictedVal  = 0; 
            switch(type){
            case INT:
                predictedVal = ((IntVal)predictedDataValue).getVal();
                break;
            case REAL:
                predictedVal = ((RealVal)predictedDataValue).getVal();
                break;
            default:
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }

            // Holds one entry per segment, so its size equals the number of trees.
            regressionResult.add(predictedVal);
        }
        
        // Runs only with the extension flag, and only when top contributors are requested or all
        // output is on.
        if(isIBMSRFModel()){
             int nTop = settings.getNumberOfTopContributors();
                if(0 < nTop || settings.isOutputAll()){
                    PredictorContributionStat pcStat = new PredictorContributionStat();
                    Map<String, List<Double>> lsMap = new HashMap<String, List<Double>>(); // predictor name -> OUI
                    // Sum of the root predictions over all trees, used as the regression baseline
                    // stored on the stat.
                    double sumOfAssignmentOfRoot = 0; //real and integer target are all double number
                    // Unlike the classification path, this counts trees whose path was walked for
                    // contributions, not trees that returned a prediction.
                    int nTrees = 0;
                    for(Segment seg: segList) {
                        BaseModel baseModel = seg.getModelElement();
                        if(!(baseModel instanceof TreeModel)){
                            throw new ACException(ACMessages.INTERNAL_ERROR);
                        }
                        TreeModel tree = (TreeModel)baseModel;
                        DataVal rootPredictedVal = tree.getRootNode().getNodeStats().getPrediction();
                        // A missing root prediction means node statistics are absent. The loop
                        // stops and the stat is marked as incomplete.
                        if(null == rootPredictedVal){
                            //no enough information for computing the top N contribution
                            pcStat.setNotEnoughInfoForTopNContribution(true);
                            break;
                        }
                         // The cast follows the target's storage. Any other storage adds nothing
                         // to the baseline.
                         if(VariableStorage.Integer == targetStorage){
                             sumOfAssignmentOfRoot += ((IntVal)rootPredictedVal).getVal();
                         }else if(VariableStorage.Real == targetStorage){
                             sumOfAssignmentOfRoot += ((RealVal)rootPredictedVal).getVal();
                         }
                        
                        //get the <predictor, OUI> list for this model
                        Map<String, List<Double>> ls = getLS(tree, record, indexedRecord);
                        
                        //sum up the <predictor, OUI> list for the ls map
                        if(null != ls && null!= rootPredictedVal){
                            nTrees++;
                            for(Map.Entry<String, List<Double>> entry: ls.entrySet()){
                                String key = entry.getKey();
                                List<Double> valList = entry.getValue();
                                List<Double> original = lsMap.get(key);
                                if(null == original){ //first time to put ls
                                    lsMap.put(key, valList);
                                }else{ //already got one ls, then add this one
                                    // Regression lists have a single element, so merging adds
                                    // element 0 only.
                                    double val = original.get(0);
                                    val += valList.get(0);
                                    original.set(0, val);
                                }
                            }
                        }
                    }
                    // Wrapped in a one-element list so that the stat takes the same list shape as
                    // the per-category classification baseline.
                    List<Double> yInterceptRootSumList = new ArrayList<Double>();
                    yInterceptRootSumList.add(sumOfAssignmentOfRoot);
                    pcStat.setyInterceptRootSumList(yInterceptRootSumList);
        
                    //put in the number of trees and the <predictor, OUI> list for the ls map
                    pcStat.setnTrees(nTrees);
                    pcStat.setLS(lsMap); 
                    scoreResult.setPCStat(pcStat);
                }
        }
        
        return scoreResult;
    }
    
    /**
     * Built lazily on the first call and then reused. The returned record is the same object on
     * every call, so each conversion overwrites the fields written by the previous one.
     */
    public OutputRecord getOutputRecord(){
        if(outputRecord == null){
            //get the output fields description
            outputRecord = new OutputRecord(OutputUtils.createOutput(this,
                getResultDescriptors(), null), getResultDescriptors());
        }
        return outputRecord;
    }
 
    /**
     * Writes the kept predictor names, then their contributions, in the order getAll returns,
     * padding each block with nulls up to nTop. For example, with nTop 3 and two kept entries it
     * writes name1, name2, null, then v1, v2, null. Returns the next free field index.
     */
    private int fillPredictorContribution(OutputRecord record, int fieldIndex, TopNKeeper<Tuple2<String, Double>> topN){
        int nTop = settings.getNumberOfTopContributors();
        
        List<Tuple2<String, Double>> all = topN.getAll();
        
        int size = all.size();

        for(int i=0; i<size; i++){
            Tuple2<String, Double> element = all.get(i);
            StringVal predictorName = new StringVal(element.first);
            record.setField(fieldIndex++, predictorName);
        }
        if(size < nTop){
            for(int i=0; i< nTop - size; i++){
                record.setField(fieldIndex++, StringVal.makeNull());
            }
        }
        
        // The contribution values block exists only when contributions or all output are
        // requested, which keeps the column layout consistent with what the output description
        // declares.
        if(settings.isOutputTopContributions() || settings.isOutputAll()){
            
            for(Tuple2<String, Double> element: all){
                double contribution = element.second;
                record.setField(fieldIndex++, new RealVal(contribution));
            }
            if(size < nTop){
                for(int i = 0; i< nTop - size; i++){
                    record.setField(fieldIndex++, RealVal.makeNull());
                }
            }
        }
        
        return fieldIndex;
    }
    
    /**
     * Fills columns in a fixed order: predicted value, confidence, one probability per category,
     * then contributor names and values. Each block is written only when its setting or output-all
     * is on, and fieldIndex advances once per written column.
     */
    public Record converScoreResultToRecord(ScoreSettings setting, OutputRecord outputRecord, ScoreResult result){
        OutputRecord record = getOutputRecord();
        
        int fieldIndex = 0;
        double predicted = result.getPredcited();
        Variable target = this.getTarget();
        DataVal predictedVal = null;
        
        //for predicted value
        Encoder targetEncoder  = target.getEncoder();
        VariableStorage storage = target.getStorage();
        Object fieldValue;
        // For a categorical target, predicted holds a category index as a double. A missing value
        // becomes a null typed by the target's storage.
        if(target.isCategorical()){
            if(MissingValue.isMissing(predicted)){
                switch(storage){
                case Integer:
                    fieldValue = IntVal.makeNull();
                    break;
                case Real:
                    fieldValue = RealVal.makeNull();
                    break;
                case String:
                    fieldValue = StringVal.makeNull();
                    break;
                default:
                    throw new ACException(ACMessages.INTERNAL_ERROR);
                }
            }else{
                CategoricalEncoder encoder = (CategoricalEncoder) targetEncoder;
                // The double is truncated to int and decoded back to the category value, reversing
                // the encoding made while counting votes.
                fieldValue = encoder.decode((int)predicted);
            }
        }else{ //numeric
            // For a numeric target with Integer storage, the value is truncated toward zero, so
            // 3.7 is written as 3.
            switch(storage){
            case Integer:
                fieldValue = new IntVal((int)predicted);
                break;
            case Real:
                fieldValue = new RealVal(predicted);
                break;
            default:
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
        }
        
        if(settings.isPrediction() ||settings.isOutputAll()){
            record.setField(fieldIndex++, (DataVal)fieldValue);
        }
        
        
        //for confidence and probability by category
        if(target.isCategorical()){
            Map<Integer, Double> categoryPercentageMap = result.getCategoryPercentage();
            // Confidence is the predicted category's entry in the percentage map.
            if(settings.isConfidence() || settings.isOutputAll()){
                if(MissingValue.isMissing(predicted)){
                    record.setField(fieldIndex++, RealVal.makeNull());
                }else{
                    Double confidence = categoryPercentageMap.get((int)predicted);
                    record.setField(fieldIndex++, confidence.doubleValue());
                }
            }
            
            // Writes one column per category in encoder order. A category with no entry in the map
            // gets 0, and a missing prediction gives nulls, so the column count always equals the
            // category count.
            if(settings.isProbabilityCategory() || settings.isOutputAll()){
                CategoricalEncoder encoder = (CategoricalEncoder) targetEncoder;
                int targetCategoryCount = encoder.getNumOfCategories();
                for(int i =0; i<targetCategoryCount; i++){
                    if(MissingValue.isMissing(predicted)){
                        record.setField(fieldIndex++, RealVal.makeNull());
                    }else{
                        Double p = categoryPercentageMap.get(i);
                        double prob;
                        if(null == p){
                            prob = 0;
                        }
                        else{
                            prob = p.doubleValue();
                        }
                        record.setField(fieldIndex++, prob);
                    }
                }
            }
        }
        
        // Contributor columns depend only on a positive nTop here; output-all alone does not add
        // them in this method.
        if(isIBMSRFModel()){
            int nTop = setting.getNumberOfTopContributors();
            if(0 < nTop ){
                PredictorContributionStat pcStat = result.getPCStat();
                boolean notEnoughInfoForTopNContribution = pcStat.isNotEnoughInfoForTopNContribution();
                // The null path writes exactly as many columns as the normal path would, so that
                // later field positions stay aligned.
                if(MissingValue.isMissing(predicted) || notEnoughInfoForTopNContribution){
                     //missing value contribution
                    for(int i=0; i< nTop; i++){
                        record.setField(fieldIndex++, StringVal.makeNull());
                    }
                    if(settings.isOutputTopContributions() || settings.isOutputAll()){
                        for(int i=0; i< nTop; i++){
                            record.setField(fieldIndex++, RealVal.makeNull());
                        }
                    }
                }else{
                    // TopNKeeper is built with nTop and the descending comparator, and every
                    // predictor's contribution is offered to it through update.
                    TopNKeeper<Tuple2<String, Double>> topN = new TopNKeeper<Tuple2<String, Double>>(nTop, new contributionComparator());
                    
                    Map<String, Double> pcMap = null;
                    // Regression contributions are computed from the predicted value.
                    // Classification contributions use the predicted category index and its
                    // probability from the percentage map.
                    if(this.target.isContinuous()){ //regression
                        pcMap = pcStat.getRegressionPredictorContribution(predicted);
                    }else{
                        Map<Integer, Double> categoryPercentageMap = result.getCategoryPercentage();
                        double probability = categoryPercentageMap.get((int)predicted).doubleValue();
                        pcMap = pcStat.getClassificationPredictorContribution((int)predicted, probability);
                    }
                    for(Map.Entry<String, Double> entry: pcMap.entrySet()){
                        String predictor = entry.getKey();
                        Double contribution = entry.getValue();
                        
                        Tuple2<String, Double> tempTuple = new Tuple2<String, Double>(predictor, contribution);
                        topN.update(tempTuple);
                        
                    }
                    
                   fieldIndex = fillPredictorContribution(record, fieldIndex, topN);
                }
            }
        }

        return record;
    }
    
    /**
     * Orders tuples by their second value, largest first, so that the biggest contributions rank
     * highest.
     */
    class contributionComparator implements Comparator<Tuple2<String, Double>>{

        @Override
        public int compare(Tuple2<String, Double> o1, Tuple2<String, Double> o2) {
            if(o1.second > o2.second){
                return -1;
            }else{
                return 1;
            }
        }
    }


}
