package com.qualara.ac.srf.modelevaluation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Statistic class to record mean and variance of weighted dataset. This class supports map-reduce.
 */
public class WeightedMeanVariance implements Mergeable<WeightedMeanVariance>, ACSerializable, Cloneable
{
	/**
	 * Only weight, mean and variance are serialized, and writeObject writes them in that order.
	 */
	private static final long serialVersionUID = 1L;

	private double weight;
	private double mean;
	private double variance;
	
	/**
	 * Transient, so the merge count is never written by writeObject and never read back; equals
	 * and hashCode ignore it.
	 */
	private transient int numOfMerged = 0;
	
	
	/**
	 * Updates with a weight below this are dropped, so zero or negative weights never change the
	 * statistic.
	 */
	static double epsilon = 1e-14;
	
	/**
	 * Default constructor
	 */
	public WeightedMeanVariance() 
	{
		init();
	}
	
	/**
	 * Constructor using known weight, mean and variance. This might be useful when calculate
	 * mean and variance of source field with known weight, mean and variance.
	 */
	public WeightedMeanVariance(double weight, double mean, double variance) 
	{
		this.weight = weight;
		this.mean = mean;
		this.variance = variance;
	}
	
	/**
	 * Update <code>mean</code> and <code>variance</code> using new coming values.
	 * @param val value of source data
	 * @param frqWgt frequency weight of source data
	 */
	public void update(double val, double frqWgt)
	{
		// Missing values and near-zero weights are skipped before any field changes.
		if (frqWgt < epsilon || MissingValue.isMissing(val))
			return;
		
		//update variance
		double prvWgt = this.weight;
		double curWgt = frqWgt;
		
		this.weight += curWgt;
		
		// Must run before the mean update because it uses the old mean. It is skipped while weight
		// is at most one, where the (weight - 1) divisor would not be positive. Example: weight 1,
		// mean 2, then value 4 at weight 1 gives weight 2, variance 1*1*(4-2)^2/2/1 = 2, then mean
		// 3.
		if (this.weight > 1) 
			this.variance = (prvWgt - 1) * this.variance / (this.weight - 1) + curWgt * prvWgt * Power.pow(val - this.mean, 2) / this.weight / (this.weight - 1);
		
		//update mean
	    this.mean+= curWgt * (val - this.mean) / this.weight;
	}
	
	/* (non-Javadoc)
	 * @see com.qualara.ac.acbase.serialization.ACSerializable#writeObject(java.io.DataOutput)
	 */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException
	{
		// Field order here must match readObject.
		dataOutput.writeDouble(this.weight);
		dataOutput.writeDouble(this.mean);
		dataOutput.writeDouble(this.variance);
	}

	/* (non-Javadoc)
	 * @see com.qualara.ac.acbase.serialization.ACSerializable#readObject(java.io.DataInput)
	 */
	@Override
	public WeightedMeanVariance readObject(DataInput dataInput) throws IOException
	{
		this.weight = dataInput.readDouble();
		this.mean = dataInput.readDouble();
		this.variance = dataInput.readDouble();
		return this;
	}

	/* (non-Javadoc)
	 * @see com.qualara.ac.acmapreduce.Mergeable#merge(java.lang.Object)
	 * Merge other statistic holder to current one. This operation is thread unsafe.
	 */
	@Override
	public void merge(WeightedMeanVariance other)
	{
		// The clone keeps this side's values, because init() below clears them before both sides
		// are combined.
		List<WeightedMeanVariance> otherList = Arrays.asList(this.clone(), other);
		
		/* Clear current statistic */
		this.init();
		
		/* Combine mean */
		for(WeightedMeanVariance stat : otherList)
		{
			// A side with no positive weight contributes nothing to weight, mean or variance.
			if (stat.weight > 0)
			{
				this.weight += stat.weight;
				this.mean += stat.mean * stat.weight;
			}
		}
		
		if (this.weight > 0) this.mean /= this.weight;
		
		/* Combine variance*/
		if (this.weight > 1)
		{
			for(WeightedMeanVariance stat : otherList)
			{
				if (stat.weight > 0)
				{
					double tmp1 = stat.weight / (this.weight -1);
					// Equals stat.weight * (stat.mean^2 - mean^2). Summed over both sides this is
					// the between-group sum of squares, because the weighted side means add up to
					// weight * mean. Example: sides (weight 1, mean 2) and (weight 1, mean 4) give
					// mean 3 and terms -5 + 7 = 2, divided by 1, so variance 2.
					this.variance += tmp1 * (stat.mean - this.mean) * (stat.mean + this.mean);
					if (stat.weight > 1)
					{
						// Within-group part: each side's corrected variance scaled back by its
						// (weight - 1). It is skipped when a side's variance is undefined.
						double tmp2 = (stat.weight - 1) / (this.weight -1);
						this.variance += tmp2 * stat.variance;
					}
				}
			}
		}
		
		this.numOfMerged++;
	}
	
	/**
	 * Retrieve in how many times that <code>merge</code> has been called.
	 */
	public int getNMerged()
	{
		return this.numOfMerged;
	}

	/**
	 * Retrieve current weight.
	 */
	public double getWeight()
	{
		return this.weight;
	}
	
	/**
	 * Retrieve mean. Return missing value if weight is less than one.
	 */
	public double getMean()
	{
		// The mean is kept internally, but it is reported as missing until the accumulated weight
		// reaches one.
		if (this.weight < 1)
			return MissingValue.getMissing();
		return this.mean;
	}
	

	/**
	 * Retrieve corrected variance. Return missing value if weight is not greater than one.
	 */
	public double getVariance()
	{
		if (this.weight <= 1)
			return MissingValue.getMissing();
		
		return this.variance;
	}

	/**
	 * Clear statistic information.
	 */
	private void init()
	{
		this.weight = 0.;
		this.mean = 0.;
		this.variance = 0.;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public WeightedMeanVariance clone() 
	{
		WeightedMeanVariance result = null;
		 
		 try 
		 {
			 // All fields are primitives, so the shallow copy does not share state with this
			 // instance.
			 result = (WeightedMeanVariance)super.clone();
		 } 
		 catch(CloneNotSupportedException e) 
		 {
			 throw new ACException(ACMessages.INTERNAL_ERROR);
		 }
		 
		 return result;
	}
	
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		long temp;

		// Hashing and equality use bit patterns, so NaN equals NaN and 0.0 differs from -0.0.
		temp = Double.doubleToLongBits(this.mean);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(this.variance);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(this.weight);
		result = prime * result + (int) (temp ^ (temp >>> 32));

		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if(this == obj) return true;
		if(obj == null) return false;
		if(getClass() != obj.getClass()) return false;
		
		WeightedMeanVariance other = (WeightedMeanVariance)obj;
		
		if(Double.doubleToLongBits(this.mean) != Double.doubleToLongBits(other.mean)) return false;
		if(Double.doubleToLongBits(this.variance) != Double.doubleToLongBits(other.variance)) return false;
		if(Double.doubleToLongBits(this.weight)   != Double.doubleToLongBits(other.weight)) return false;

		return true;
	}

	@Override
	public String toString() 
	{
		return "VarianceStat [weight=" + weight + ", mean=" + mean
				+ ", variance=" + variance + "]";
	}


}
