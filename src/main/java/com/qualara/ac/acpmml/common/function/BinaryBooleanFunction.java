/*
 * Two-argument predicates that return an IntVal of 1 for true and 0 for false. apply checks the
 * argument count and passes both values to the compute of the chosen nested subclass. Equal and
 * NotEqual rely on DataVal.equals, the four ordering classes on the sign of DataVal.compareTo, and
 * Matches on a regular-expression search over two strings.
 */
package com.qualara.ac.acpmml.common.function;

import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.StringVal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BinaryBooleanFunction implements Function
{
  @Override
  public DataVal apply(DataVal[] parms)
  {
    // Any argument count other than two keeps this null IntVal, so a wrong arity gives a missing
    // value rather than false.
    DataVal result = IntVal.makeNull();
    boolean value = false;

    int size = parms.length;

    if (size == 2)
    {
      value = compute(parms[0], parms[1]);

      // A true compute result becomes IntVal(1) and a false one becomes IntVal(0); the null result
      // comes only from a wrong arity.
      result = (value ? (new IntVal(1)) : (new IntVal(0)));
    }

    return result;
  }


  @Override
  public VariableStorage parameterType()
  {
    // Every subclass reports Real as its parameter storage, Matches included, even though Matches
    // can return true only for two STRING values.
    return VariableStorage.Real;
  }


  protected abstract boolean compute(DataVal parm1, DataVal parm2);


  public static class Equal extends BinaryBooleanFunction
  {
    @Override
    protected boolean compute(DataVal parm1, DataVal parm2)
    {
      return parm1.equals(parm2);
    }
    
    
    @Override
    public String name()
    {
      return "equal";
    }
  }
  
  public static class NotEqual extends BinaryBooleanFunction
  {
    @Override
    protected boolean compute(DataVal parm1, DataVal parm2)
    {
      return !(parm1.equals(parm2));
    }
    
    
    @Override
    public String name()
    {
      return "notEqual";
    }
  }
  
  public static class LessThan extends BinaryBooleanFunction
  {
    @Override
    protected boolean compute(DataVal parm1, DataVal parm2)
    {
      return (parm1.compareTo(parm2) < 0);
    }
    
    
    @Override
    public String name()
    {
      return "lessThan";
    }
  }
  
  public static class LessOrEqual extends BinaryBooleanFunction
  {
    @Override
    protected boolean compute(DataVal parm1, DataVal parm2)
    {
      return (parm1.compareTo(parm2) <= 0);
    }
    
    
    @Override
    public String name()
    {
      return "lessOrEqual";
    }
  }
  
  public static class GreaterThan extends BinaryBooleanFunction
  {
    @Override
    protected boolean compute(DataVal parm1, DataVal parm2)
    {
      return (parm1.compareTo(parm2) > 0);
    }
    
    
    @Override
    public String name()
    {
      return "greaterThan";
    }
  }
  
  public static class GreaterOrEqual extends BinaryBooleanFunction
  {
    @Override
    protected boolean compute(DataVal parm1, DataVal parm2)
    {
      return (parm1.compareTo(parm2) >= 0);
    }
    
    
    @Override
    public String name()
    {
      return "greaterOrEqual";
    }
  }
  
  public static class Matches extends BinaryBooleanFunction
  {
    @Override
    protected boolean compute(DataVal parm1, DataVal parm2)
    {
      boolean result = false;

      // When either argument is not a STRING, the result stays false rather than becoming missing.
      if (DataVal.DataType.STRING == parm1.getDataType())
      {
        String input = ((StringVal)parm1).getVal();

        if (DataVal.DataType.STRING == parm2.getDataType())
        {
          String regex = ((StringVal)parm2).getVal();
          // The pattern is compiled on every call, and Pattern.compile throws
          // PatternSyntaxException for an invalid expression.
          Pattern pattern = Pattern.compile(regex);
          Matcher matcher = pattern.matcher(input);

          // find succeeds on a match anywhere in the input, so input "abc" with pattern "b" is
          // true; a whole-string test needs ^ and $ anchors.
          result = matcher.find();
        }
      }

      return result;
    }
    
    
    @Override
    public String name()
    {
      return "matches";
    }
  }
}
