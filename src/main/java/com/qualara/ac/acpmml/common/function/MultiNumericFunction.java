/*
 * Numeric functions over a variable number of arguments, each giving a RealVal. apply converts
 * every argument with ScoreUtils.doubleValue into a new double array, passes it to the nested
 * subclass's compute, and turns a missing result into a null RealVal. Avg, Sd, Variance and
 * PdfNormal rest on private helpers. The normal-distribution classes demand exactly three values
 * and return NaN otherwise.
 */
package com.qualara.ac.acpmml.common.function;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;
import java.util.Arrays;

public abstract class MultiNumericFunction implements Function
{
  @Override
  public DataVal apply(DataVal[] parms)
  {
    DataVal result = RealVal.makeNull();
    double value = 0.0;

    int size = parms.length;

    // One argument or none gives a null RealVal, so the empty-array guards in Multiply and Add are
    // never reached through apply.
    if (size > 1)
    {
      double[] dVals = new double[size];

      for (int i = 0; i < size; i++)
      {
        dVals[i] = ScoreUtils.doubleValue(parms[i]);
      }

      value = compute(dVals);


      // A value that MissingValue reports as missing is not wrapped, and the caller gets a null
      // RealVal instead.
      if (!MissingValue.isMissing(value))
      {
        result = new RealVal(value);
      }
    }

    return result;
  }


  @Override
  public VariableStorage parameterType()
  {
    return VariableStorage.Real;
  }


  protected abstract double compute(double[] parms);


  public static class Min extends MultiNumericFunction implements Function
  {
    @Override
    protected double compute(double[] parms)
    {
      return ArrayUtils.min(parms);
    }
    
    
    @Override
    public String name()
    {
      return "min";
    }
  }
  
  public static class Max extends MultiNumericFunction implements Function
  {
    @Override
    protected double compute(double[] parms)
    {
      return ArrayUtils.max(parms);
    }
    
    
    @Override
    public String name()
    {
      return "max";
    }
  }
  
  public static class Sum extends MultiNumericFunction implements Function
  {
    @Override
    protected double compute(double[] parms)
    {
      return ArrayUtils.sum(parms);
    }
    
    
    @Override
    public String name()
    {
      return "sum";
    }
  }
  
  public static class Avg extends MultiNumericFunction implements Function
  {
    @Override
    protected double compute(double[] parms)
    {
      return Avg(parms);
    }
    
    
    @Override
    public String name()
    {
      return "avg";
    }
  }
  
  public static class Median extends MultiNumericFunction implements Function
  {
    @Override
    protected double compute(double[] parms)
    {
      double result;
      int size = parms.length;
      // Sorting in place touches only apply's own array. An even size averages the two middle
      // values, e.g. 3,1,4,2 sorts to 1,2,3,4 and gives 2.5. An odd size takes the middle value,
      // e.g. 5,1,3 gives 3. Missing entries are sorted in like any other value.
      Arrays.sort(parms);

      if (0 == size % 2)
      {
        int index = size / 2;
        int pre = index - 1;

        result = (parms[pre] + parms[index]) / 2.0;
      }
      else
      {
        int index = size / 2;
        result = parms[index];
      }

      return result;
    }
    
    
    @Override
    public String name()
    {
      return "median";
    }
  }
  
  public static class Product extends MultiNumericFunction implements Function
  {
    @Override
    protected double compute(double[] parms)
    {
      double result = 1.0;

      // Every entry is multiplied in as given, with no missing check, unlike Avg, which skips
      // missing values.
      for (double d : parms)
      {
        result *= d;
      }

      return result;
    }
    
    
    @Override
    public String name()
    {
      return "product";
    }
  }
  
  public static class Sd extends MultiNumericFunction implements Function
  {
    @Override
    protected double compute(double[] parms)
    {
      return StandardDeviation(parms);
    }
    
    
    @Override
    public String name()
    {
      return "sd";
    }
  }
  
  
  /**
   * Missing entries are left out of both the sum and the count, e.g. 2, missing, 4 gives 3; with
   * no usable entry the result is NaN.
   */
  private static double Avg(double[] values)
  {
    double sum = 0.0;
    int count = 0;
    
    for (double value : values)
    {
      if (!MissingValue.isMissing(value))
      {
        sum += value;
        count++;
      }
    }
    
    if(count != 0)
    {
      return (sum / count);
    }
    else
    {
      return Double.NaN;
    }
  }
  
  private static double StandardDeviation(double[] values)
  {
    double mean = Avg(values);
    // Without a usable mean there is nothing to measure deviations from, so NaN is returned before
    // the loop.
    if(MissingValue.isMissing(mean))
    {
      return Double.NaN;
    }
    
    double scale = 0.0;
    int count = 0;
    double abs = 0.0;
    double work = 0.0;
    double ssq = 0.0;
    double sd = 0.0;

    // sum of squared deviations kept relative to the largest deviation seen so far
    for (double value : values)
    {
      if (!MissingValue.isMissing(value))
      {
        count++;
        abs = Math.abs(value - mean);
        
        // A zero deviation is still counted but adds nothing, and skipping it avoids 0 / 0 in the
        // division below while scale is still zero.
        if(abs != 0.0)
        {
          if(scale < abs)
          {
            // A new largest deviation rescales the running sum by (old / new) squared and adds 1
            // for itself, which keeps the terms near 1 so large values don't overflow. For 1, 3, 5
            // with mean 3: the first deviation of 2 sets ssq to 1 and scale to 2, the 0 is
            // skipped, and the second 2 adds 1 for ssq = 2.
            work = scale / abs;
            ssq = (1.0 + ssq * work * work);
            scale = abs;
          }
          else
          {
            work = abs / scale;
            ssq += work * work;
          }
        }
      }
    }
    
    // Dividing by count - 1 gives the sample deviation; continuing 1, 3, 5, ssq becomes 2 / 2 = 1
    // and sd = 2 × 1 = 2. Fewer than two usable values give NaN.
    if (count > 1.0)
    {
      ssq /= (double)(count - 1);
      sd = scale * Math.sqrt(ssq);
    }
    else
    {
      sd = Double.NaN;
    }

    return sd;
  }
  
  private static double PdfNormal(double x, double mean, double stddev)
  {
    // A non-positive standard deviation has no density, so NaN is returned.
    if (stddev <= 0.0)
    {
      return Double.NaN;
    }

    double z = (x - mean) / stddev;
    double result = 1.0 / Math.sqrt(2 * Math.PI);

    // At z = 0 the exp factor is 1 and is skipped, e.g. x equal to the mean with stddev 2 gives
    // 0.3989 / 2 ≈ 0.1995. Beyond |z| of 37.61 the density is set to 0 without calling exp.
    if (z != 0.0)
    {
      double maxStdZ = 37.61;
      if ((Math.abs(z) <= maxStdZ))
      {
        result *= Math.exp(-0.5 * z * z);
      }
      else
      {
        result = 0.0;
      }
    }

    result /= stddev;

    return result;
  }
  
  
  public static class Variance extends MultiNumericFunction implements Function
  {
    @Override
    protected double compute(double[] parms)
    {
      double result = StandardDeviation(parms);

      if (!MissingValue.isMissing(result))
      {
        // The variance is the square of the sample deviation, e.g. 1, 3, 5 gives 2 squared = 4; a
        // missing deviation passes through unchanged.
        return Math.pow(result, 2.0);
      }

      return result;
    }
    
    
    @Override
    public String name()
    {
      return "variance";
    }
  }
  
  public static class CdfNormal extends MultiNumericFunction implements Function 
  {
    @Override
    protected double compute(double[] parms)
    {
      // Only exactly three non-missing values are passed on to cdfNorm, in argument order; any
      // other count or any missing value gives NaN.
      if (parms.length != 3)
      {
        return Double.NaN;
      }
      for (double parm : parms)
      {
        if (MissingValue.isMissing(parm))
        {
          return Double.NaN;
        }
      }

      return DistributionFunctions.cdfNorm(parms[0], parms[1], parms[2]);
    }
    
    
    @Override
    public String name()
    {
      return "cdf.normal";
    }
  }
  
  public static class IdfNormal extends MultiNumericFunction implements Function
  {
    @Override
    protected double compute(double[] parms)
    {
      if(parms.length != 3)
      {
        return Double.NaN;
      }
      for(double parm : parms)
      {
        if(MissingValue.isMissing(parm))
        {
          return Double.NaN;
        }
      }

      return DistributionFunctions.idfNorm(parms[0], parms[1], parms[2]);
    }
    
    
    @Override
    public String name()
    {
      return "idf.normal";
    }
  }
  
  public static class PdfNormal extends MultiNumericFunction implements Function
  {
    @Override
    protected double compute(double[] parms)
    {
      if (parms.length != 3)
      {
        return Double.NaN;
      }
      for (double parm : parms)
      {
        if (MissingValue.isMissing(parm))
        {
          return Double.NaN;
        }
      }

      // The three values become x, mean and stddev, in that order, for the private PdfNormal
      // helper.
      return PdfNormal(parms[0], parms[1], parms[2]);
    }
    
    
    @Override
    public String name()
    {
      return "pdf.normal";
    }
  }
  
  public static class Multiply extends MultiNumericFunction implements Function
  {
    @Override
    protected double compute(double[] parms)
    {
      if (parms.length <= 0)
      {
        return MissingValue.getMissing();
      }
      double result = 1.0;

      for (double p : parms)
      {
        result *= p;
      }

      return result;
    }
    
    
    @Override
    public String name()
    {
      return "*";
    }
  }
  
  public static class Add extends MultiNumericFunction implements Function
  {
    @Override
    protected double compute(double[] parms)
    {
      if (parms.length <= 0)
      {
        return MissingValue.getMissing();
      }
      double sum = 0.0;

      for (double p : parms)
      {
        sum += p;
      }

      return sum;
    }
    
    
    @Override
    public String name()
    {
      return "+";
    }
  }

}
