/*
 * Helpers for nearest-neighbor scoring: rescaling a value into [-1, 1], a majority vote,
 * Laplace-smoothed category probabilities, and the squared distance from a point to a bounding
 * box.
 */
package com.qualara.ac.acpmml.model.nearestneighbor;

import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.math.MissingValue;

import java.util.Collections;
import java.util.List;

public class KNNUtiles {
	/**
	 * rescale a continuous variable
	 */
	public static double reScaleContinuous(Variable var, double dataVal) {
		double translateValue = 0;
		double min = Double.NaN;
		double max = Double.NaN;
		// Without a valid interval, the range runs from the max of the first missing interval to
		// the min of the last one. Example: min 0, max 10 and value 5 give 2*0.5-1 = 0.
		Interval interval = var.getEncoder().getValidInterval();
		if (interval != null){
			min = interval.getMin();
			max = interval.getMax();
		}
		else {
			List<Interval> listInterval = var.getEncoder().getMissingIntervals();
			min = listInterval.get(0).getMax();
			max = listInterval.get(listInterval.size() - 1).getMin();
		}
		translateValue = 2*((dataVal - min) / (max - min)) - 1;
		return translateValue;
	}

	/**
	 * Sorts preList in place, then counts runs of equal values; only a strictly longer run wins,
	 * so ties go to the smallest value, e.g. [1, 2] gives 1. An empty list gives 0.
	 */
	public static double majorVote(List<Double> preList) {
		Collections.sort(preList);
		double preV = 0;
		double voteCount = 0;
		double voteVal = 0;
		double maxVote = 0;
		for (int i = 0; i < preList.size(); i++) {
			double v = preList.get(i);
			if (i == 0) {
				preV = v;
				voteCount = 1;
				voteVal = v;
			} else {
				if (preV == v) {
					voteCount++;
				} else {
					if (voteCount > maxVote) {
						maxVote = voteCount;
						voteVal = preV;
					}
					voteCount = 1;
					preV = v;
				}
			}
		}
		if (voteCount > maxVote)
			voteVal = preV;
		return voteVal;
	}

	/**
	 * Counts each neighbor prediction at its category code, smooths each count as
	 * (count+1)/(categories+k), and stores the largest result in the extra last slot. Example: 3
	 * categories, k 5 and counts [3,2,0] give [0.5, 0.375, 0.125, 0.5].
	 */
	public static double[] calculateProbability(List<Double> preList,
			Variable target, int numberOfNeighbors) {
		int catCount = target.getEncoder().getNumOfCategories();
		double confidence = MissingValue.getMissing();
		double probability[] = new double[catCount + 1];
		for (double p : preList) {
			probability[(int) p]++;
		}
		for (int i = 0; i < (probability.length - 1); i++) {

			// Laplace correction: y=(N*P(Y=y|X=x)+1)/(N+K)
			probability[i] = (probability[i] + 1) / (catCount + numberOfNeighbors);

			if (MissingValue.isMissing(confidence)) {
				confidence = probability[i];
			} else {
				if (probability[i] > confidence) {
					confidence = probability[i];
				}
			}
		}
		probability[catCount] = confidence;
		return probability;
	}

	/**
	 * Squared distance from the point to the box, with no square root taken; only coordinates
	 * outside [min, max] add to it. Example: 5 with the range [0, 3] adds 4.
	 */
	public static double minDistance(double[] inputData, double[] minValue,
			double[] maxValue) {
		double minDistance = 0;
		for (int i = 0; i < inputData.length; i++) {
			if (inputData[i] > maxValue[i]) {
				minDistance += Math.pow((inputData[i] - maxValue[i]), 2);
			}
			if (inputData[i] < minValue[i]) {
				minDistance += Math.pow((minValue[i] - inputData[i]), 2);
			}
		}
		return minDistance;
	}

	

}
