/*
 * A ValueMerger for nullable Integer counts: it adds them when both are present, otherwise returns
 * whichever is non-null, or null.
 */
package com.qualara.ac.srf.score.utils;

public class CountValueMerger implements ValueMerger<Integer>
{
  public String copyright()
  {
    return "Copyright Example Ltd. 2011";
  }

  @Override
  public Integer MergedValue(Integer t1, Integer t2)
  {
    if (null != t1 && null != t2)
    {
      // Integer addition wraps on overflow, e.g. Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
      return t1 + t2;
    }
    else if (null != t1)
    {
      return t1;
    }
    else
    {
      return t2;
    }
  }

}
