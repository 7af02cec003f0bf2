/*
 * Combines the scores of a segmentation's base models into one output record. finishSetup must run
 * before scoring. It builds the scorer list from the segmentation's multiple-model method and the
 * settings, finishes setup of every segment model, and creates the encoded record that score uses.
 * score runs the inherited transformations, encodes the result, and passes it to each scorer,
 * while any ReferenceModelScorer gets the raw input. It then packs the scorers' fields, one after
 * another, into the shared output record. When there is no target, the output record and data
 * model are taken from the first segment's model.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.output.NameItem;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

public class  SegmentationMiningModel extends MiningModel{
  
  /**
   * Optional; a ReferenceModelScorer is added for it only if the settings also ask for
   * reference-model output.
   */
  private BaseModel referenceModel = null;
  
  protected Segmentation segmentation = null;
   
  /**
   * Filled by createScorers during finishSetup; the list order fixes both the descriptor order and
   * the field order of the combined output record.
   */
  private List<MultiModelScorer> scorers = new ArrayList<MultiModelScorer>();

  /**
   * @return the model of the first segment
   */
  public  BaseModel getBaseModel(){
      // Needs a segmentation with at least one segment; with no segmentation an internal-error
      // exception is thrown.
      if (getSegmentation() != null) {
        return getSegmentation().getSegments().get(0).getModelElement();
      }
      throw new ACException(ACMessages.INTERNAL_ERROR);
  }

  protected List<ScoreResultDescriptor> baseModelDescriptors; 
  
  /**
   * Copies the variable list, all three transformation dictionaries and the targets from the given
   * model, under an empty name; segmentation and reference model must be set afterwards through
   * their setters.
   */
  public SegmentationMiningModel(MiningModel model){
      super("", model.getFunctionName(), model.getAlgorithmName(), model.getScorable(), model.getParent());
      this.varList = model.getVarList();
      this.transDict = model.getTransformations();
      this.parsingTransDict = model.getParsingTransformations();
      this.localTransDict = model.getLocalTransformations();
      this.target  = model.getTarget();
      this.targets = model.getTargets();
  }
  
  public boolean getScorable(){
    return this.isScorable;
  }
  
  public void setScorable(boolean isScorable){
    this.isScorable = isScorable;
  }
  
  public Segmentation getSegmentation() {
    return segmentation;
  }

  public void setSegmentation(Segmentation segmentation) {
    this.segmentation = segmentation;
  }

  @Override
  public String toString() {
    return "RandomForestModel [segmentation=" + segmentation + ", isScorable="
        + isScorable + "]";
  }
  
  @Override
  protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
    // Concatenates each scorer's descriptors in list order and skips null lists; the result is
    // empty until createScorers has run.
    List<ScoreResultDescriptor> descriptors = new ArrayList<ScoreResultDescriptor>();
    for (MultiModelScorer scorer : scorers) {
      List<ScoreResultDescriptor> d = scorer.getPossibleResultDescriptors();
      if(d != null)
        descriptors.addAll(d);
    }
    return descriptors;
  }
  
  public MultipleModelMethod getMultipleModelMethod(){
    return getSegmentation().getMultipleModelMethod();
  }

  /**
   * The scorer for the multiple-model method is always added first. For example, average with
   * base-model output enabled and no reference model yields two scorers: the averaging one, then
   * BaseModelsScorer. modelChain never gets a BaseModelsScorer.
   */
  private void createScorers(){
    scorers.add(createScorer(getMultipleModelMethod()));
    if(settings.isOutputBaseModels() && getMultipleModelMethod() != MultipleModelMethod.modelChain){
      scorers.add(new BaseModelsScorer(this));
    }
    if(settings.isOutputReferenceModel()&&referenceModel!=null) {
        scorers.add(new ReferenceModelScorer(this));
    }
  }
  
  /**
   * selectAll and selectFirst share one scorer. average falls back to regression when there is no
   * target. For most other methods, the categorical or continuous type of the target picks the
   * classification or regression variant. Methods not handled here throw an invalid-value
   * exception.
   */
  private MultiModelScorer createScorer(MultipleModelMethod multipleModelMethod){
    switch (multipleModelMethod) {
      case selectAll:
      case selectFirst:
        return new SelectFirstMultiModelScorer(this);
      case average: 
        if(target != null){
          if(target.isCategorical()){
            return new AverageClassificationScorer(this);
          }
          else{
            return new AverageRegressionScorer(this);
          }
        }
        else{
          return new AverageRegressionScorer(this);
        }
      case majorityVote:
        return new MajorityVoteClassificationScorer(this);
      case weightedMajorityVote:
        return new WeightedMajorityVoteClassificationScorer(this);
      case weightedAverage:
        if(target.isCategorical()){
          return new WeightedAverageClassificationScorer(this);
        }
        else{
          return new WeightedAverageRegressionScorer(this);
        }
      case median:
        if(target.isCategorical()){
          return new MedianClassificationScorer(this);
        }
        else{
          return new MedianRegressionScorer(this);
        }
      case max:
        if(target.isCategorical()){
          return new MaxClassificationScorer(this);
        }
        else{
          return new MaxRegressionScorer(this);
        }
      case sum:
        if(target.isContinuous()){
          return new SumRegressionScorer(this);
        }
      case modelChain:
        return new ModelChainScorer(this);
      case weightedMedian:
        if(target.isCategorical()){
          return new WeightedMedianClassificationScorer(this);
        }
        else{
          return new WeightedMedianRegressionScorer(this);
        }
      default:
        throw new ACException(Messages.INVALID_VALUE_FOR_ATT_MULTIPLEMODELMETHOD);
    }
  }
  /**
   *  Scores the transformed record with every scorer (the reference model scorer
   *  gets the raw input record) and concatenates their outputs.
   *  With a single scorer its output is returned directly.
   */      
  @Override
  public Record score(Record inputRecord, boolean isEncoded) {
    // Fetched first so the lazily built record, with its descriptors, exists before any scorer
    // fields are copied into it.
    OutputRecord outputRecord = getOutputRecord();
    Record transformedRecord = super.score(inputRecord, isEncoded);
    // The segment predicates read the encoded record.
    encodedRecord.encode(transformedRecord, isEncoded);
    // Next free field in outputRecord; if the first scorer returns 2 fields and the second 3, they
    // fill fields 0-1 and 2-4.
    int index = 0;
    for (MultiModelScorer scorer : scorers) {
      Record record = null; 
      if(scorer instanceof ReferenceModelScorer)
        record = inputRecord;
      else
        record = transformedRecord;
      Record baseOutput = scorer.score(record, isEncoded);
      // With exactly one scorer, its record is returned as is and outputRecord is left untouched.
      if(scorers.size() == 1)
        return baseOutput;
      
      int size = baseOutput.getNumFields();
      for(int i = 0; i < size; i ++)
      {
        outputRecord.setField(index+i, baseOutput.getField(i));
      }
      index += size;
    }
    return outputRecord;
  }
  
  @Override
  public boolean finishSetup() {  
    // Scorers are created before the inherited setup and index matching run.
    createScorers();
    super.finishSetup();
    matchIndexes();
    
    Segmentation segmentation = getSegmentation();
    if(segmentation != null){
      
      List<Segment> segments = segmentation.getSegments();
      for (Segment segment : segments) {
        BaseModel baseModel = segment.getModelElement();
        baseModel.finishSetup();
      }
    }
    // Missing and outlier handling is switched off for this model's encoded record, which is
    // rebuilt here from the possible predictors.
    missingOutlierHandler.setHandleMissing(false).setHandleOutlier(false);
    encodedRecord = new EncodedRecord( getPossiblePredictors(), missingOutlierHandler );
    
    return true;
  }
  
  @Override
  public String getSubType(){
    // Reports the first segment model's type, unless there is no segmentation or the method is
    // modelChain; then it reports MiningModel.
    if(getSegmentation() != null && getSegmentation().getMultipleModelMethod() != MultipleModelMethod.modelChain){
      BaseModel baseModel = getSegmentation().getSegments().get(0).getModelElement();
      return baseModel.getType().toString();
    }
    return ModelType.MiningModel.toString();
  }
  
  @Override
  public MiningModelType getMiningModelType() {
    return MiningModelType.segementation;
  }
  
  @Override
  public String getModelId() {
    Segmentation seg = getSegmentation();
    // Same rule as getSubType: the first segment's model id, except for modelChain or no
    // segmentation.
    if(seg != null && seg.getMultipleModelMethod() != MultipleModelMethod.modelChain) {
      List<Segment> segmentList = seg.getSegments();
      Segment segment = segmentList.get(0);
      BaseModel baseModel = segment.getModelElement();
      return NameItem.NameModel.getModelId(baseModel);
    }else{
      return super.getModelId();
    }
    
  }
  
  @Override
  public boolean preScore(VarList inputVarList){
    // Stored before the inherited check. The result is false as soon as the parent or any segment
    // model rejects the variable list, and the remaining segments are then not checked.
    this.inputVarList = inputVarList;
    if(super.preScore(inputVarList)){
      Segmentation seg = this.getSegmentation();
      if(null != seg){
        List<Segment> segList = seg.getSegments();
        for(Segment segment : segList){
          BaseModel model = segment.getModelElement();
          if(!model.preScore(inputVarList)){
            return false;
          }
        }
      }
      return true;
    }
    return false;
  }
  
  @Override
  public DataModel getOutputDataModel(DataModel inputDataModel){
    // if target exist, fill in the output information
    if(null != target){
      return super.getOutputDataModel(inputDataModel);
    }
    // without a target, selectAll has no single output data model
    else if(getSegmentation().getMultipleModelMethod() == MultipleModelMethod.selectAll){
       return null;
    }else {
      BaseModel baseModel = this.getSegmentation().getSegments().get(0).getModelElement();
      return baseModel.getOutputDataModel(inputDataModel);
    }
  }
  
  @Override
  public OutputRecord getOutputRecord(){
    // Built once and cached: desiredDescriptors are taken from the current scorers, so later calls
    // return the same record even if the scorers change.
    if(null == outputRecord){
      desiredDescriptors = getPossibleResultDescriptors();
      
      if(getTarget() != null){
        outputRecord = super.getOutputRecord();
      }
      else{
        BaseModel baseModel = this.getSegmentation().getSegments().get(0).getModelElement();
        outputRecord = baseModel.getOutputRecord();
      }
      return outputRecord;
    }
    return outputRecord;
  }
  
  @Override
  public EncodedRecord getEncodedRecord(){
    return encodedRecord;
  }
  
  @Override
  public void setEncodedRecord(EncodedRecord encodedRecord){
    this.encodedRecord = encodedRecord;
  }
  
  public BaseModel getReferenceModel() {
    return referenceModel;
  }

  public void setReferenceModel(BaseModel referenceModel) {
    this.referenceModel = referenceModel;
  }

}
