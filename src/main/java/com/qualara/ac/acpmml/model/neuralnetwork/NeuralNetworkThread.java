/*
 * Runs one worker of a multi-threaded neural network scorer. Each pass of run waits while the
 * output manager's finished flag is set, reads the shared input record and does the slice of work
 * its constructor chose. It then sets the flag again and blocks on the shared cyclic barrier, so
 * all workers finish a step before the next one starts. Input workers either encode raw fields
 * into the shared transform map or apply missing-value and outlier handling into the shared score
 * record. Layer workers compute sums for a range of neurons, or partial sums over a range of
 * connections, and write them into the shared neuron output array under the output lock.
 */
package com.qualara.ac.acpmml.model.neuralnetwork;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.record.MissingOutlierHandler;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.ac.acpmml.transformations.Transformations;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/***
 * 
 * using multiple threads to calculate score
 * the thread types: prepare input data,
 * compute outputs of a layer per neuron,
 * compute outputs of a layer per range of input variables
 * When all neurons have finished the output value, 
 * all threads should sync, then can compute values of the next
 * layer based on the output of this layer.
 *  
 *
 */
public class NeuralNetworkThread extends Thread implements Serializable
{
  /**
   * Chooses the branch run takes; a transformation worker does no computation and only sets the
   * finished flag and joins the barrier.
   */
  enum ThreadType{prepareInputData,transformation, computingBasedOnNeuron, computingBasedOnVars}
  
  /**
   * Parallel to neuralInputs: entry p names the record field to read, and entry p of neuralInputs
   * gives the key under which its encoded value is stored.
   */
  private List<Variable> neuralInputsVars = null;
  
  private List<NeuralInput> neuralInputs;
  private ResourceManager resourceManager;
  private OutputManager outputManager;
  /**
   * Half-open range [beginIndex, endIndex): neuron positions for per-neuron workers, list
   * positions for input workers.
   */
  private int beginIndex = 0;
  private int endIndex = 0;
  private List<Variable> inputVars;
  private ThreadType threadType;
  /**
   * Model-level RBF width, used only when both the neuron's width and the layer's width are
   * missing.
   */
  private double width;
  private AlgType algType;
  private NeuralNetworkModel model;
  private List<TransformVar> inputDerivedVars;
  private Transformations transformations;
  
  /**
   * Copied from the resource manager on the first layer pass, together with neurons, softmax and
   * outputIndexs, and kept for every later pass; null means not yet copied.
   */
  private NeuralLayer neuralLayer = null;
  private Neuron[] neurons;
  private boolean softmax;
  private List<Integer> outputIndexs;
  /**
   * Per-neuron partial sums for this worker's connection range; zIndexs holds each neuron's slot
   * in neuronOutputValues.
   */
  private double[] zValues;
  private int[] zIndexs;
  private boolean[] hasMissingValues;
  /**
   * Half-open range of connection positions summed by a per-variable worker.
   */
  private int varBeginIndex = 0;
  private int varEndIndex = 0;
  
  /**
   * Input worker that encodes entries beginIndex to endIndex - 1 of neuralInputsVars into the
   * shared transform map.
   */
  NeuralNetworkThread(ResourceManager resourceManager, OutputManager outputManager,
      int beginIndex, int endIndex, List<Variable> neuralInputsVars,
      List<NeuralInput> neuralInputs)
  {
    this.resourceManager =resourceManager; 
    this.outputManager = outputManager;
    this.beginIndex = beginIndex;
    this.endIndex = endIndex;
    this.neuralInputsVars = neuralInputsVars;
    this.neuralInputs = neuralInputs;
    this.threadType = ThreadType.prepareInputData;
  }

  /**
   * Constructor method
   * @param resourceManager
   * @param outputManager
   * @param inputVars
   */
  NeuralNetworkThread(ResourceManager resourceManager, OutputManager outputManager,
      List<Variable> inputVars)
  {
    // With neuralInputsVars left null, run takes the missing-value and outlier handling path over
    // every variable in inputVars.
    this.resourceManager =resourceManager; 
    this.outputManager = outputManager;
    this.inputVars = inputVars;
    this.threadType = ThreadType.prepareInputData;
  }
  
  /**
   * Per-neuron worker: computes the full sum and the activation for neurons beginIndex to endIndex
   * - 1 of the current layer.
   */
  NeuralNetworkThread(ResourceManager resourceManager, OutputManager outputManager,
      int beginIndex,int endIndex,NeuralNetworkModel model)
  {
    this.resourceManager =resourceManager; 
    this.outputManager = outputManager;
    this.beginIndex = beginIndex;
    this.endIndex = endIndex;
    this.model = model;
    this.width = model.getWidth();
    this.algType = model.getAlgType();
    this.threadType = ThreadType.computingBasedOnNeuron;
  }
  
  /**
   * Per-variable worker: adds the contributions of connections varBeginIndex to varEndIndex - 1 to
   * every neuron of the layer; this branch of run does not read beginIndex or endIndex.
   */
  NeuralNetworkThread(ResourceManager resourceManager, OutputManager outputManager,
      int beginIndex,int endIndex,NeuralNetworkModel model, int varBeginIndex, 
      int varEndIndex)
  {
    this.resourceManager =resourceManager; 
    this.outputManager = outputManager;
    this.beginIndex = beginIndex;
    this.endIndex = endIndex;
    this.model = model;
    this.width = model.getWidth();
    this.algType = model.getAlgType();
    this.varBeginIndex = varBeginIndex;
    this.varEndIndex = varEndIndex;
    this.threadType = ThreadType.computingBasedOnVars;
  }
  
  NeuralNetworkThread(ResourceManager resourceManager, OutputManager outputManager,
      int beginIndex, int endIndex,List<TransformVar> inputDerivedVars, 
      Transformations transformations)
  {
    this.resourceManager =resourceManager; 
    this.outputManager = outputManager;
    this.beginIndex = beginIndex;
    this.endIndex = endIndex;
    this.inputDerivedVars = inputDerivedVars;
    this.transformations = transformations;
    this.threadType = ThreadType.transformation;
  }
  
  /**
   * 如果没有数据，就一直挂者，等待有数据再开始，否则，一直在下面循环
   */
  public void run()
  {
    // Loops for the life of the thread, one record or one layer step per pass.
    while(true)
    {
      resourceManager.getLock().lock();
      try
      {
        //如果输入数据没有更新，则等待
        while(outputManager.isHasFinishedOutput()== true)
        {
          // Waits until another thread clears the finished flag and signals the condition; the
          // flag is rechecked after each wake-up, so a wake-up with the flag still set does not
          // start a pass.
          resourceManager.getCondLock().await();
        }
      }
      catch (InterruptedException e)
      {
      }
      finally
      {
        resourceManager.getLock().unlock();
      }
      Record record = resourceManager.getInputRecord();//input data
    
      
      if (threadType == ThreadType.computingBasedOnVars){
        
        if (this.neuralLayer == null){
          this.neuralLayer = this.resourceManager.neuralLayer;
          this.neurons = this.neuralLayer.getNeuronArray();
          this.softmax = this.neuralLayer.isSoftmax();
          this.outputIndexs = outputManager.getOutputIndexs();
          // Sized once from the neuron count of the layer seen on the first pass.
          this.zIndexs = new int[this.neurons.length];
          this.zValues = new double[this.neurons.length];
          for (int p=0; p <  this.neurons.length; p ++){
            zIndexs[p] = this.neurons[p].getOutputIndex();
          }
        }
        
        // Sums restart from zero each pass because they are added into the shared array rather
        // than stored in it.
        Arrays.fill(this.zValues, 0.0);
        //--Begin: Calculate == 核心计算过程--
        /* Start Calculation */
        Neuron neuron0 = neurons[0];
        // Connections and variables come from the first neuron only, so every neuron in the layer
        // must list its inputs in the same order for weights[i] to match connection i.
        int[] indexs = neuron0.getConnectIndexs();
        Variable[] variables = neuron0.getVariables();
        boolean hasMissingValue = false;
        for (int i = this.varBeginIndex; i < this.varEndIndex; i ++){
          
          Variable var = variables[i];
          double value = 0d;
          // A non-null variable means connection i reads a record field; null means it reads an
          // earlier neuron's output from neuronOutputValues.
          if (var != null) {
            DataVal dataVal = record.getField(indexs[i]);
            // A null field from a derived variable adds zero and summing goes on; from a raw
            // variable it marks the pass as missing and stops summing.
            if (dataVal == null || dataVal.isNull()){
              value = 0d;
              if (!var.isDerived()){
                hasMissingValue = true;
                break;
              }              
            }else{
              if(var.isContinuous()){
                Encoder encoder = var.getEncoder();
                value = encoder.encodeConst(dataVal);
              }else{
                // Non-continuous values are used as stored; a field that is neither REAL nor INT
                // leaves value at zero.
                if (dataVal.getDataType() == DataVal.DataType.REAL)
                {
                  value = ((RealVal)dataVal).getVal();
                }else if (dataVal.getDataType() == DataVal.DataType.INT){
                  value = ((IntVal)dataVal).getVal();
                }                
              }
              
              // A value that is missing after encoding is handled the same way, unless the
              // resource manager says missing values were already handled.
              if (!this.resourceManager.isHasHandledMissing && MissingValue.isMissing(value)){
                value = 0d;
                if (!var.isDerived()){
                  hasMissingValue = true;
                  break;
                }
              }
            }
          }else{
            value = this.resourceManager.neuronOutputValues[indexs[i]];
          }
          for (int p = 0; p < neurons.length; p++) {
            Neuron neuron = neurons[p];
            double[] weights = neuron.getWeights();
            // MLP adds value times weight; value 2 with weight 0.25 adds 0.5.
            if (algType == AlgType.MLP) {
              zValues[p] += value * weights[i];
            } else if (algType == AlgType.RBF) {
              if (neuralLayer.getLayerType() == LayerType.hidden) {
                double width = 0;
                width = neuron.getWidth();
                // Width falls back from the neuron to the layer to the model; if all three are
                // missing, scoring fails with an attribute-not-found error.
                if (MissingValue.isMissing(width)) {
                  // neuron一级，没有就取网络的
                  width = neuralLayer.getWidth();

                  if (MissingValue.isMissing(width))
                    // 网络一级，没有就取来源的
                    width = this.width;

                  if (MissingValue.isMissing(width)) {
                    throw new ACException(
                        Messages.ATTRIBUTE_NOT_FOUND_ERROR, "Neuron",
                        "width");
                  }
                }
                // RBF hidden neurons add the squared distance divided by width squared: value 3,
                // weight 1 and width 2 add 4 / 4 = 1.
                double ratio = Math.pow(value - weights[i], 2)
                    / Math.pow(width, 2);
                zValues[p] += ratio;

              } else
                zValues[p] += value * weights[i];
            }
          }
        }
        
        for (int p=0;p < this.zValues.length; p ++){
          if (!hasMissingValue){
            //--Begin: 写回结果--
            resourceManager.outputLock.lock();
            // Partial sums are added onto what the slot already holds, so each per-variable worker
            // adds its share to the slot's prior value; no bias or activation is applied here.
            resourceManager.neuronOutputValues[this.zIndexs[p]] += this.zValues[p];
            resourceManager.outputLock.unlock();
          }else{
            resourceManager.outputLock.lock();
            // One missing raw input in this worker's range sets every neuron of the layer to
            // missing.
            resourceManager.neuronOutputValues[this.zIndexs[p]] = MissingValue.getMissing();
            resourceManager.outputLock.unlock();
          }
          // Adds each written slot to the index list shared through the output manager.
          this.outputIndexs.add(this.zIndexs[p]);
        }
        
      }else if (threadType == ThreadType.computingBasedOnNeuron)
      {
        
        if (this.neuralLayer == null)
        {
          //仅在Thread第一次执行这段代码
          this.neuralLayer = this.resourceManager.neuralLayer;
          this.neurons = this.neuralLayer.getNeuronArray();
          this.softmax = this.neuralLayer.isSoftmax();
          this.outputIndexs = outputManager.getOutputIndexs();
        }
        
        for (int p = beginIndex; p < endIndex; p++) 
        {
          Neuron neuron = this.neurons[p];
          // z starts from the bias, for RBF as well; for MLP, bias 0.5 with inputs 2 and 4 and
          // weights 0.25 and 0.5 gives 0.5 + 0.5 + 2 = 3.
          double z = neuron.getBias();
          int[] indexs = neuron.getConnectIndexs();
          Variable[] variables = neuron.getVariables();
          double[] weights = neuron.getWeights();
          //--Begin: Calculate == 核心计算过程--
          /* Start Calculation */
          boolean hasMissingValue = false;
          for (int i = 0; i < indexs.length; i++) 
          {
            double value = 0d;
            Variable var = variables[i];
            if (var != null) 
            {
              DataVal dataVal = record.getField(indexs[i]);
              if (dataVal == null || dataVal.isNull()){
                value = 0d;
                if (!var.isDerived()){
                  hasMissingValue = true;
                  break;
                }              
              }else{
                if(var.isContinuous())
                {
                  Encoder encoder = var.getEncoder();
                  value = encoder.encodeConst(dataVal);
                }else
                {
                  if (dataVal.getDataType() == DataVal.DataType.REAL)
                  {
                    value = ((RealVal)dataVal).getVal();
                  }else if (dataVal.getDataType() == DataVal.DataType.INT)
                  {
                    value = ((IntVal)dataVal).getVal();
                  }                
                }
                
                if (!this.resourceManager.isHasHandledMissing && MissingValue.isMissing(value)){
                  value = 0d;
                  if (!var.isDerived()){
                    hasMissingValue = true;
                    break;
                  }
                }
              }
              
            }

            else // var is null
            {
              // Reads an earlier neuron's output, which must already be in neuronOutputValues
              // before this layer step starts.
              value = resourceManager.neuronOutputValues[indexs[i]];
            }

            if (algType == AlgType.MLP) {
              z += value * weights[i];
            } else if (algType == AlgType.RBF) {
              if (this.neuralLayer.getLayerType() == LayerType.hidden) {
                double width = 0d;
                width = neuron.getWidth();
                if (MissingValue.isMissing(width))
                {
                  //neuron一级，没有就取网络的
                  width = this.neuralLayer.getWidth();
                  
                  if (MissingValue.isMissing(width))
                    //网络一级，没有就取来源的
                    width = this.width;
                  
                  if (MissingValue.isMissing(width))
                  {
                    throw new ACException(
                        Messages.ATTRIBUTE_NOT_FOUND_ERROR, "Neuron",
                        "width");
                  }
                }
                double ratio = Math.pow(value - weights[i], 2)
                    / Math.pow(width, 2);
                z += ratio;

              } else
                z += value * weights[i];
            }
            
          }
          //Activation
          if (!hasMissingValue)
          {
            // One-element holder starting at the lowest finite double, passed to the model's
            // activation together with the softmax flag.
            double[] maxVal = new double[1];
            maxVal[0] = -Double.MAX_VALUE;
            double output = model.activation(z,this.neuralLayer, neuron, softmax,maxVal);
  
            //--Begin: 写回结果--
            resourceManager.outputLock.lock();
            resourceManager.neuronOutputValues[neuron.getOutputIndex()] = output;
            resourceManager.outputLock.unlock();
          }else
          {
            // A missing raw input skips activation and stores the missing marker in the neuron's
            // slot.
            resourceManager.outputLock.lock();
            resourceManager.neuronOutputValues[neuron.getOutputIndex()] = MissingValue.getMissing();
            resourceManager.outputLock.unlock();
          }
          this.outputIndexs.add(neuron.getOutputIndex());
        }
      }
      else if( threadType != ThreadType.transformation)//NNThread.ThreadType.prepareInputData
      {
        //根据scoreRecord，编码好，存放在tranformValue里
        if (this.neuralInputsVars != null)
        {
          for (int p = beginIndex; p < endIndex; p++) 
          {
            Variable variable = this.neuralInputsVars.get(p);
            int index = variable.getValueIndex();
            // Stays -1 when the encoder is not continuous and the field is neither REAL nor INT.
            double value = -1;
            DataVal dataVal = record.getField(index);
            // A null or empty field stores nothing, so a value put under that id on an earlier
            // pass stays in the map.
            if (dataVal != null && !dataVal.isNull())
            {
              Encoder encoder = variable.getEncoder();
              if(encoder instanceof ContinuousEncoder)
              {
                value = encoder.encodeConst(dataVal);
              }else
              {
                
                if (dataVal.getDataType() == DataVal.DataType.REAL)
                {
                  value = ((RealVal)dataVal).getVal();
                }else if (dataVal.getDataType() == DataVal.DataType.INT)
                {
                  value = ((IntVal)dataVal).getVal();
                }     
              }
              // The key comes from neuralInputs at the same position, so the two lists must line
              // up.
              String id = this.neuralInputs.get(p).getId();
              resourceManager.tranformValue.put(id, value);
            }
            
          }
          
          
        }else{
          //考虑了输入转换问题后，选择的是输入变量，先进行缺失值和异常值替换，再编码写到scoreRecord，
          //这里仅是某个神经元原始输入来源考虑异常值替换，不考虑任何转换
          MissingOutlierHandler missingOutlierHandler = new MissingOutlierHandler(
              inputVars, this.inputDerivedVars, true, true, true,false);
          
          // Variables without a field index get new positions after the record's last field; with
          // 5 fields, two such variables get 5 and 6.
          int nextIndex = record.getNumFields();
          for(Variable var: this.inputVars) {
            
            int index = var.getValueIndex();
            DataVal dataVal = null;
            if (index< 0)
            {
              // The new index is stored back into the variable, so later passes take another
              // branch; the score record is grown under the output lock because other workers
              // write to it.
              index = nextIndex++;
              resourceManager.outputLock.lock();
              resourceManager.outputScoreRecord.resize(index+1);
              resourceManager.outputLock.unlock();
              var.setValueIndex(index);
            }
            else if(index >= 0 && index < record.getNumFields()){
              dataVal = record.getField(index);
            }
            else {
              resourceManager.outputLock.lock();
              resourceManager.outputScoreRecord.resize(index+1);
              resourceManager.outputLock.unlock();
            }
            //先缺失值和异常值替换，然后再编码写到scoreRecord
            dataVal = missingOutlierHandler.hanldeMissingAndOutlier(
                var, dataVal,false);  
            
            // The result the handler returns, from a null input for new or out-of-range indexes,
            // is written at the variable's index in the shared score record.
            resourceManager.outputLock.lock();
            resourceManager.outputScoreRecord.setField(index, dataVal);
            resourceManager.outputLock.unlock();
          }
        
        }  
      }//end else
      
      
      // Marks this worker done before the barrier, so its next pass waits at the top until the
      // flag is cleared again.
      outputManager.setHasFinishedOutput(true);
      try
      {
        // Blocks until every party of the barrier arrives, which keeps layer steps in order.
        resourceManager.getCyclicBarrier().await();
      }
      catch (Exception e)
      {
      }
    }//while
  }
}
