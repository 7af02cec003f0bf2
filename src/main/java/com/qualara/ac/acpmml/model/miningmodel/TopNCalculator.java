package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.util.TopNKeeper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.predicate.PredicateResult;
import com.qualara.ac.acpmml.common.predicate.PredicateType;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.model.ScoreClsDistribution;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.tree.Node;
import com.qualara.ac.acpmml.model.tree.TreeClsNodeStats;
import com.qualara.ac.acpmml.model.tree.TreeModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * this calculator is used by SPSS_SRF
 */
public class TopNCalculator {
  
  /**
   * Holds one entry per target category, indexed by encoder position. It is filled by
   * calcDenominator and read by the classification setTopNContributor.
   */
  private double []denominator;
  
  private List<Segment> segments; 
  
  protected ScoreSettings settings;
  
  protected Variable target;
  
  protected List<Variable> predictors;
  
  private VariableStorage targetStorage;
  
  private int nTop;
  
  public TopNCalculator(ScoreSettings settings, List<Segment> segments, Variable target,
      List<Variable> predictors){
    this.settings = settings;
    this.segments = segments;
    this.target = target;
    this.predictors = predictors;
    // Read once here; the regression setTopNContributor and setContributorToRecord re-read it from
    // settings.
    nTop = settings.getNumberOfTopContributors();
    
    Encoder targetEncoder = this.target.getEncoder();
    int targetCategoryCount = targetEncoder.getNumOfCategories();
    this.denominator = new double [targetCategoryCount];
    targetStorage = this.target.getStorage();
  }
  
  /**
   * For each category i, denominator[i] becomes the count of i in countMap minus the sum of root
   * probabilities of i over all trees. For example, roots with 0.4, 0.5 and 0.6 and a count of 2
   * give 2 - 1.5 = 0.5. Sums are added to the array's current contents. record and fieldIndex are
   * not read. When nTop is 0 or less nothing is computed.
   */
  public boolean calcDenominator(OutputRecord record, Integer fieldIndex, 
      HashMap<DataVal, Integer> countMap){
    if( 0 < nTop ){
      Encoder targetEncoder = target.getEncoder();
      int targetCategoryCount = targetEncoder.getNumOfCategories(); 
      // initialize with indicator function and probability function
      for(Segment seg : segments ){
        TreeModel tree = (TreeModel) seg.getModelElement();
        // sum the root probabilities of each category over all trees
        Node root = tree.getRootNode();
        ScoreClsDistribution scoreDistribution = (ScoreClsDistribution)root.getNodeStats();
        if(null == scoreDistribution){
          // Any tree whose root lacks a distribution aborts with false, and earlier trees' sums
          // stay in the array.
          return false;
        }
        for(int i = 0; i < targetCategoryCount; i ++){
          // target category from 0 to nTargetCount stored in encoder in targetField
          DataVal category = targetEncoder.decode(i);
          // P(Y=y0|t(x))
          double probability = scoreDistribution.getProbability(category);
          denominator[i] = denominator[i] + probability;
        }
      }
      for(int i = 0; i < targetCategoryCount; i ++){
        double Y_K_i = 0.0;
        DataVal dv = targetEncoder.decode(i);
        Integer count = countMap.get(dv);
        if(null != count){
          Y_K_i = 1.0 * count;
        }else{
          Y_K_i = 0.0;
        }
        denominator[i] = Y_K_i - denominator[i];
      }
      
      return true;
    }
    return true;
  }
  
  /**
   * For every tree, walks from the root down the path of true predicates and collects each
   * non-root node on it. Each tree's own encoded record is overwritten with this case.
   */
  private Set<Node> createNodeSet(Record inputRecord, boolean isEncoded){
    Set<Node> nodeSetOfCurrentCase = new HashSet<Node>();
    for(Segment seg : segments)
    {
      TreeModel tree = (TreeModel)seg.getModelElement();
      
      EncodedRecord encodedRecord = tree.getEncodedRecord();
      //encode the input record
      encodedRecord.encode( inputRecord, isEncoded );
      Node node = tree.getRootNode();
      int childIndex = 0;
      while(null != node)
      {
        //if the predicate of the node is true, add the node (unless it is the root)
        //and continue checking the children of this node
        ScorePredicate scorePredicate = node.getPredicate();
        if(PredicateResult.True == scorePredicate.evaluate(encodedRecord)){
          
          if(!node.isRoot()){
            nodeSetOfCurrentCase.add(node);
          }
          // a leaf ends the walk through this tree
          if(node.isLeaf()) {
            node = null;
            continue;
          }
          // check the first child
          childIndex = 0;
          // childIndex is reset and then post-incremented, so a false child moves on to index 1,
          // then 2, and so on.
          node = node.getChild(childIndex ++);
          continue;
        }
        // otherwise check the next sibling
        else{
          Node parent = node.getParent();
          if(null == parent){
            // Only the root has no parent, so a root predicate that is not true ends here.
            throw new ACException(ACMessages.INTERNAL_ERROR);
          }
          else{
            node = parent.getChild(childIndex ++);
          }
          continue;
        }
      }
    }
    return nodeSetOfCurrentCase;
  }
  
  /**
   * Regression form: a predictor's contribution is the sum of its prediction changes divided by
   * treeCount and then by denominator.
   */
  public void setTopNContributor(Record inputRecord, boolean isEncoded,
      OutputRecord record, int fieldIndex, double treeCount, double denominator){
    int nTop = settings.getNumberOfTopContributors();
    //tops is already sorted by Double.
    TopNKeeper<Tuple2<String,Double>> topN = new TopNKeeper<Tuple2<String,Double>>(nTop, 
                new contributionComparator());
    // 1. create a node set which include all current node in one tree. 
      // nodeSet should contains all nodes which evaluates to True
    Set<Node> nodeSetOfCurrentCase = createNodeSet( inputRecord, isEncoded );
    // 2. update top-n
      // calculate total contribution(unnormalized)
    updateTopNKeeper( nodeSetOfCurrentCase, topN, treeCount, denominator );
    // 3. put related info to the output
    setContributorToRecord(record, topN, fieldIndex);
  }
  
  class contributionComparator implements Comparator<Tuple2<String,Double>>{

    public contributionComparator() {
      
    }

    /**
     * Larger contributions sort first.
     */
    public int compare(Tuple2<String, Double> o1, Tuple2<String, Double> o2) {
      if(o1.second > o2.second)
        return -1;
      else
        return 1;
    }
    
  }
  
  private void updateTopNKeeper(Set<Node> nodeSetOfCurrentCase, 
      TopNKeeper<Tuple2<String,Double>> topN, double treeCount, double denominator )
  {
    for(Variable predictor : this.predictors)
    {
      double sum = 0.0;
      // nodes of the current case that split on this predictor
      Set<Node> nodeSetOfCurrentCaseAndPredictor = createNodeSetByName(nodeSetOfCurrentCase, predictor.getName());
      // 1. sum the prediction changes from parent to node
      for(Node node : nodeSetOfCurrentCaseAndPredictor){
        Node parent = node.getParent();
        if(null == parent){
          // if there is no parent, just fault
          throw new ACException(ACMessages.INTERNAL_ERROR);
        }else{
          DataVal parentPrediction =
              parent.getNodeStats().getPrediction();
          DataVal myPrediction = 
              node.getNodeStats().getPrediction();
          // Only integer and real target storage can be differenced; any other storage throws.
          if(VariableStorage.Integer == targetStorage){
            sum = sum + 1.0*(((IntVal)myPrediction).getVal()
                    - ((IntVal)parentPrediction).getVal());
          }else if(VariableStorage.Real == targetStorage){
            sum = sum + 1.0*(((RealVal)myPrediction).getVal()
                - ((RealVal)parentPrediction).getVal());
          }else{
            // string type storage fault
            throw new ACException(ACMessages.INTERNAL_ERROR);
          }
        }
      }
      if(0 < nodeSetOfCurrentCaseAndPredictor.size()){
        // For example, changes summing to 6.0 over 3 trees give a numerator of 2.0. With a
        // denominator of 4 the contribution is 0.5.
        double numerator = sum / treeCount;
        // 2. skip a zero denominator
        if( 0 != Double.compare(denominator, 0.0) ){
        // 3. divide them
          double contribution = numerator / denominator;
        // 4. update top n with the contribution of this predictor
          topN.update(new Tuple2<String,Double>(predictor.getName(),
              new Double(contribution)));
        }
      }
    }
  }
  
  /**
   * Matched nodes are removed from the caller's set through the iterator. Each node therefore
   * counts for at most one predictor, and later predictors scan a smaller set.
   */
  private Set<Node> createNodeSetByName(Set<Node> nodeSetOfCurrentCase, String name){
    Set<Node> nodeSetOfCurrentCaseAndPredictor = new HashSet<Node> ();
    Iterator<Node> it = nodeSetOfCurrentCase.iterator();
    while(it.hasNext()){
      Node node = it.next();
      ScorePredicate scorePredicate = node.getPredicate();
      PredicateType type = scorePredicate.getPredicateType();
      switch(type)
      {
        //If predicate type of the node is true predicate, use the first sibling to judge whether
        //to add this node to the variable Set
        case TruePredicate:
          // A TruePredicate node carries no split variable, so the first child of its parent
          // decides which predictor it belongs to.
          Node parent = node.getParent();
          Node brother = parent.getChild(0);
          scorePredicate = brother.getPredicate();
          break;
        default:
      }
      Variable splitVar = scorePredicate.getSplitVar();
      // Nodes whose predicate has no split variable are never matched and stay in the set.
      if(null!=splitVar){
        if(splitVar.getName().equals(name)){
          nodeSetOfCurrentCaseAndPredictor.add(node);
          it.remove();
        }
      }
    }
    return nodeSetOfCurrentCaseAndPredictor;
  }
  
  /**
   * Writes nTop name fields, padded with nulls. Then, if contributions are enabled, it writes nTop
   * value fields. With nTop 3 and two entries found, the output is A, B, null and then a, b, null.
   */
  private void setContributorToRecord( OutputRecord record,
      TopNKeeper<Tuple2<String,Double>> topN, int fieldIndex ){
    int nTop = settings.getNumberOfTopContributors();
    List<Tuple2<String, Double>> all = topN.getAll();
    for(Tuple2<String, Double> element : all)
    {
      StringVal predictorName = new StringVal(element.first);
      record.setField(fieldIndex++, predictorName);
    }
    int size = all.size();
    if( size < nTop )
    {
      for(int i = 0; i < (nTop - size); i ++){
        record.setField(fieldIndex++, StringVal.makeNull());
      }
    }
    if(settings.isOutputTopContributions() || settings.isOutputAll()){
      for(Tuple2<String, Double> element : all)
      {
        double contribution = element.second.doubleValue();
        record.setField(fieldIndex++, new RealVal(contribution));
      }
      if( size < nTop ){
        for(int i = 0; i < (nTop - size); i ++){
          record.setField(fieldIndex++, RealVal.makeNull());
        }
      }
    }
  }

  /**
   * Classification form: for each category, numerator[i] sums node probability minus parent
   * probability over the predictor's nodes. The contribution uses the entry of the predicted
   * category. predicateValue must encode to a valid category index.
   */
  public OutputRecord setTopNContributor(Record inputRecord, boolean isEncoded, 
      OutputRecord record, int fieldIndex, DataVal predicateValue ) {
    TopNKeeper<Tuple2<String, Double>> topNKeeper = new TopNKeeper<Tuple2<String, Double>>(nTop,
        new contributionComparator());
    Set<Node> nodeSetOfCurrentCase = createNodeSet( inputRecord, isEncoded );
    List<Variable> predictors = this.predictors;
    Encoder targetEncoder = target.getEncoder();
    int targetCategoryCount = targetEncoder.getNumOfCategories();
    for (Variable predictor : predictors) {
      Set<Node> nodeSetOfCurrentCaseAndPredictor = createNodeSetByName(nodeSetOfCurrentCase,
          predictor.getName());
      // traverse segments/trees in segmentation to record numerator of each class
      double[] numerator = new double[targetCategoryCount];
      for (Node node : nodeSetOfCurrentCaseAndPredictor) {
        // if there is a missing prediction appear
        // then predictors in this case does not make sense
        // Set SPSS/SRF output to missing prediction
        // and skip to next case/record which has no missing prediction
        ScoreClsDistribution scoreDistribution = (ScoreClsDistribution) node.getNodeStats();
        if (null == scoreDistribution) {
          // One node without a distribution makes every top-N field null and ends scoring for this
          // record.
          SetMissingPredictor(record, fieldIndex);
          return record;
        }
        Node parent = node.getParent();
        if (null == parent) {
          throw new ACException(ACMessages.INTERNAL_ERROR);
        } else {
          ScoreClsDistribution parentScoreDistribution = (ScoreClsDistribution) parent
              .getNodeStats();
          for (int i = 0; i < targetCategoryCount; i ++) {
            DataVal val = targetEncoder.decode(i);
            numerator[i] += scoreDistribution.getProbability(val)
                - parentScoreDistribution.getProbability(val);
          }
        }
      }
      if (0 < nodeSetOfCurrentCaseAndPredictor.size()) {
        int predicted = (int) targetEncoder.encode(predicateValue);
        double contribution = numerator[predicted] / denominator[predicted];
        topNKeeper.update(new Tuple2<String, Double>(predictor.getName(), contribution));
      }
    }
    // output the top-n predictors to the record
    setContributorToRecord(record, topNKeeper, fieldIndex);
    return record;
  }
  
  /**
   * iterate all nodes, set node probability of each class 
   *  if marginal distributions of all F_i are equal,
   * i.e., all categories of F_i s are equally likely,
   * then P(X=xi0|t(i0))=n(t(i0);yy0)/n(i;yy0)*k
   */
  public void resetNodeProbability( TreeModel treeModel ){
    // Rescales each node's class counts by the root counts so categories weigh equally, then
    // normalises them to probabilities. With root counts 100 and 50 and node counts 20 and 20, pj
    // is 0.4 and 0.8, giving 1/3 and 2/3. A node with all counts zero gives NaN.
    MiningFunction func = treeModel.getFunctionName();
    if (func == MiningFunction.classification) {
      DataVal[] categories = ScoreUtils.getCategories(target);

      Node root = treeModel.getRootNode();
      HashMap<DataVal, Double> rootCountMap = new HashMap<DataVal, Double>();
      TreeClsNodeStats nodeStat = (TreeClsNodeStats) root.getNodeStats();
      for (int i = 0; i < categories.length; i++) {
        DataVal category = categories[i];
        double count = nodeStat.getRecordCount(category);
        rootCountMap.put(category, count);
      }

      // traverse the tree, by using BFS
      Queue<Node> queue = new LinkedList<Node>();
      queue.add(root);
      // allocate spaces for p(j) set, r_j_i/r_j, i from 1 to k
      double pj[] = new double[categories.length];
      while (!queue.isEmpty()) {
        Node node = queue.poll();
        
        nodeStat = (TreeClsNodeStats) node.getNodeStats();
        // calculate sum and pj, set p(y=yi|t(x))=pi
        double sum = 0d;
        double count = 0d;
        for (int i = 0; i < categories.length; i++) {
          DataVal category = categories[i];
          count = nodeStat.getRecordCount(category);
          pj[i] = ( count / rootCountMap.get(category) )*categories.length;
          sum += pj[i];
        }
        
        for (int i = 0; i < categories.length; i++) {
          DataVal category = categories[i];
          double p = pj[i] / sum;
          nodeStat.addProbability(category, p);
        }
        
        if( !node.isLeaf() ){
          // add all children to the queue, traverse the tree
          int n = node.getChildCount();
          for (int i = 0; i < n; i++) {
            Node child = node.getChild(i);
            queue.add(child);
          }
        }
      }
    }
  }

  /**
   * Adds the root prediction of a tree to the running sum. Non-tree models and other storage types
   * leave it unchanged. A null prediction makes the result NaN, and it stays NaN through later
   * additions.
   */
  public double  update(ScoreModel scoreModel, double sumRoot){
    if( scoreModel instanceof TreeModel ){
      Node root = ((TreeModel)scoreModel).getRootNode();
      DataVal dataVal = root.getNodeStats().getPrediction();
      if(null != dataVal){
        if(VariableStorage.Integer == targetStorage){
          sumRoot += 1.0*(((IntVal)dataVal).getVal());
        } else if(VariableStorage.Real == targetStorage){
          sumRoot = sumRoot + 1.0*(((RealVal)dataVal).getVal());
        }
      }else{
        sumRoot = Double.NaN;
      }
    }
    return sumRoot;
  }
  
  //if predict value is a missing value, predictors in this case does not make sense
  //set SPSS/SRF output to missing prediction
  public int SetMissingPredictor(OutputRecord record, int fieldIndex ){
    // Writes the same layout as setContributorToRecord with every field null, and returns the next
    // free index.
    fieldIndex = SPSSSRFMiningModel.MissingPreidictorContributor(record,
              nTop,  fieldIndex);
    if(settings.isOutputTopContributions() || settings.isOutputAll()){
      fieldIndex = SPSSSRFMiningModel.MissingPredictorContribution(record,
                nTop, fieldIndex);
    }
    return fieldIndex;
  }
  
  public static int  MissingPredictorContribution( OutputRecord record, int topN, int fieldIndex ){
    for(int i = 0; i<topN ; i ++)
    {
      record.setField(fieldIndex++, RealVal.makeNull());
    }
    return fieldIndex;
  }
  
  public static int MissingPreidictorContributor( OutputRecord record, int topN, int fieldIndex ){
    for(int i = 0; i < topN; i ++)
    {
      record.setField(fieldIndex++, StringVal.makeNull());
    }
    return fieldIndex;
  }
}
