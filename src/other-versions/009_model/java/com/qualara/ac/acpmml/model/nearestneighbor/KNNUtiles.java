package com.qualara.ac.acpmml.model.nearestneighbor;

import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.math.MissingValue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KNNUtiles
{
  
  /**
   * rescale the variable to be within the range [-1,1]  inclusive 
   * @param var
   * @param dataVal		 
   */
  public static double reScaleContinuous(Variable var, double dataVal){
    double translateValue = 0d;
    
    double min = Double.NaN;
    double max = Double.NaN;
    Interval interval = var.getEncoder().getValidInterval();
    if (interval != null) 
    {
      min = interval.getMin();
      max = interval.getMax();
    } 
    else 
    {
      // With no valid interval, the range lies between the missing intervals: from the top of the
      // first to the bottom of the last. The list must not be empty.
      List<Interval> listInterval = var.getEncoder().getMissingIntervals();
      min = listInterval.get(0).getMax();
      max = listInterval.get(listInterval.size() - 1).getMin();
    }
    // Example: min 0 and max 10 map dataVal 5 to 2*0.5-1 = 0, dataVal 0 to -1 and dataVal 10 to 1.
    // Equal min and max give NaN or infinity.
    translateValue = 2 * ((dataVal - min) / ( max - min)) - 1;
    
    return translateValue;
    
  }
  
  /**
   * For classification case, perform major vote
   * @param preList
   * @return
   */
  public static double majorVote(List<Double> preList,int[] targetCount){
    
    // Sorting in place puts equal values next to each other so runs can be counted. It also
    // reorders the caller's list.
    Collections.sort(preList);
    
    double preV = 0;
    double voteCount = 0;
    double voteVal = 0;
    double maxVote = 0;
    for (int i=0; i<preList.size(); i++)
    {
      double v = preList.get(i);
      if (i==0)
      {
        preV = v;
        voteCount=1;
        voteVal = v;      
      }
      else
      {
        //not the first time
        if (preV == v)
        {
          //increase the vote cound
          voteCount++;
        }
        else
        {
          //target value changed
          if (voteCount>maxVote)
          {
            // The strict comparison keeps the smaller value when two earlier runs tie.
            maxVote= voteCount;
            voteVal = preV;
          }
          //reset
          voteCount=1;
          preV = v;
        }
      }
      
    }//for
    
    //compare the last
    if (voteCount>maxVote) 
    {
      voteVal = preV;
    }
    
    //multiple maximum votes, majority vote
    if (voteCount==maxVote)
    {
      int maxValue = -1;
      if (targetCount != null){
        for (Double d : preList){
          double v = d;
          int value = targetCount[((Double)v).intValue()];
          if (value > maxValue && Collections.frequency(preList, d) == maxVote){
            maxValue = value;
            voteVal = v;
          }
        }
      }
    }
    
    return voteVal;
  }
  
  public static double weightMajorVote(List<Double> preList, List<Double> distWeight){
    // TreeMap iterates keys in ascending order, so on equal summed weight the smallest value wins.
    // distWeight must run parallel to preList.
    Map<Double, Double> valueMap = new TreeMap<Double, Double>();
    for (int i=0; i<preList.size(); i++){
      double key = preList.get(i);
      Double count = valueMap.get(key);
      if(count == null){
        valueMap.put(key, distWeight.get(i));
      }else{
        valueMap.put(key, count + distWeight.get(i));
      }
    }
    
    // Stays 0 when the list is empty or no summed weight exceeds 0.
    double voteVal = 0d;
    double voteCount = 0d;
    for(Map.Entry<Double, Double> entry : valueMap.entrySet()){
      double count = entry.getValue();
      if(count > voteCount){
        voteCount = count;
        voteVal = entry.getKey();
      }
    }
   
    return voteVal;
  }
  
  /**
   * Calculate the probability
   * @param numberOfNeighbors number of neighbors
   * @return
   */
  public static double[] calculateProbability(List<Double> preList, Variable target, int numberOfNeighbors){
    
    int catCount = target.getEncoder().getNumOfCategories();
    double confidence = MissingValue.getMissing();
    //the last slot holds the confidence, the largest probability among the categories
    double[] probability = new double[catCount + 1];
    
    //初始化
    for (double p : preList){
      // Each neighbor's prediction must be a category index in [0, catCount).
      probability[(int)p] ++;
    }
    
    /* 
     * M.Probability = (value + 1) / (number of neighbors + number of categories) 
     *   With a small number of cases, this transformation is used to try to avoid 
     *   probability estimates of 0 or 1, both of which might lead to problems for 
     *   some applications, such as computing adjusted profits or costs.
     */
    for(int i = 0; i < probability.length - 1; i ++){
      // Example: 3 categories, 5 neighbors and counts 3,2,0 give 4/8, 3/8 and 1/8. These sum to 1
      // only when preList holds numberOfNeighbors values.
      probability[i] = (probability[i] + 1) / (catCount + numberOfNeighbors);
      if(MissingValue.isMissing(confidence)){
        confidence = probability[i];
      }else{
        if(probability[i] > confidence)
          confidence = probability[i];
      }
    }
    
    probability[catCount] = confidence;
    
    return probability;
  }
  
  /**
   * Get the minimum distance for this neuron
   * @param inputData
   * @param minValue
   * @param maxValue
   * @return
   */
  public static double minDistance(double[] inputData, double[] minValue, double[] maxValue){
    
    // Squared distance from the point to the box [minValue, maxValue]. Dimensions inside the box
    // add nothing, and no square root is taken. Example: input 5 with range [0,3] adds 4.
    double minDistance = 0d;
    for(int i = 0; i < inputData.length; i ++){
      
      if(inputData[i] > maxValue[i])
      {
        minDistance = minDistance + Math.pow(inputData[i] - maxValue[i], 2);
      }
      
      if(inputData[i] < minValue[i])
      {
        minDistance = minDistance + Math.pow(minValue[i] - inputData[i], 2);
      }
    }
    
    return minDistance;
  }

}
