package com.qualara.ac.acpmml.model.neuralnetwork;

import com.qualara.ac.acmetadata.record.ChainedRecord;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.datarecord.Record;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceManager implements Serializable
{
  public Record inputRecord;// 数据输入到这里
  protected Lock lock;// 一个锁，与condition配合使用
  private Condition condition;// 条件判断,用于判断是否已经将数据提取进新的对象

  /**
   * Not serialized. After deserialization it is null until setLock or setCyclicBarrier is called
   * again.
   */
  private transient CyclicBarrier cyclicBarrier;// 同步器
  
  private boolean isEncoded = false;
  
  //Various Transformations will be encoded and set in roughly parallel,
  //so the threads share a concurrent map.
  public ConcurrentHashMap<String, Double> tranformValue = new ConcurrentHashMap<String, Double>();
  
  /**
   * Guards writes to neuronOutputValues and outputScoreRecord made by worker threads.
   */
  public Lock outputLock = new ReentrantLock();
  //用来存放输入到 Neural Network Model的变量的最后编码结果
  //1. if using transformations, after derivedFields calculation 
  //2. if using input vars, after missing value and outliers handling
  public ScoreRecord outputScoreRecord;
  public NeuralLayer neuralLayer;
  /**
   * Indexed by neuron output index. It also holds outputs of earlier layers, which later layers
   * read as inputs.
   */
  public double[] neuronOutputValues;
  /**
   * When true, workers keep missing-coded encoded values instead of treating the input as missing.
   */
  public boolean isHasHandledMissing = false;
  
  public ChainedRecord totalRecord;
  
  public Record getInputRecord()
  {
    return inputRecord;
  }
  
  public boolean isEncoded()
  {
    return isEncoded;
  }

  public void setLock(Lock lock, Condition haveInputData,
      CyclicBarrier cyclicBarrier)
  {
    this.lock = lock;
    this.condition = haveInputData;
    this.cyclicBarrier = cyclicBarrier;

  }

  public Lock getLock()
  {
    return this.lock;
  }

  public Condition getCondLock()
  {
    return this.condition;
  }

  public CyclicBarrier getCyclicBarrier()
  {
    return cyclicBarrier;
  }

  public void setCyclicBarrier(CyclicBarrier cyclicBarrier)
  {
    this.cyclicBarrier = cyclicBarrier;
  }

}
