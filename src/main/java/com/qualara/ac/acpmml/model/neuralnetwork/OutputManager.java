/*
 * Holds a worker's coordination state: a volatile finished flag read and written across threads,
 * and the list of neuron output slots the workers have written.
 */
package com.qualara.ac.acpmml.model.neuralnetwork;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OutputManager implements Serializable
{
  /**
   * Starts true, so a new worker waits until the flag is first cleared.
   */
  private volatile boolean hasFinishedOutput = true;// 判断计算过程是否完成，已经从Thread收集到输出的的结果
  private List<Integer> outputIndexs = new ArrayList<Integer> ();

  public boolean isHasFinishedOutput()
  {
    return hasFinishedOutput;
  }

  public void setHasFinishedOutput(boolean hasFinishedOutput)
  {
    this.hasFinishedOutput = hasFinishedOutput;
  }

  public List<Integer> getOutputIndexs()
  {
    return outputIndexs;
  }

  public void setOutputIndexs(List<Integer> outputIndexs)
  {
    this.outputIndexs = outputIndexs;
  }
  
  
}
