package com.qualara.ac.srf.score.utils;

//this class build a key for a integer value
//build a name for a applied value
public class IntegerToKey
{
  public String copyright()
  {
    return "Copyright Example Ltd. 2011";
  }

  public IntegerToKey(long val)
  {
    this.val = val;
  }

  /**
   * The prefix letter is the digit count mapped onto A, B, C and so on: 7 gives "A7", and 123
   * gives "C123".
   */
  public String getKey()
  {
    int n = getN();
    char prefix = (char) (n + 64);
    return  String.format("%c%d", prefix, val);
  }

  //number of decimal digits of val; 0 for negative values
  private int getN()
  {
    int n = 0;
    long temp = val;
    // Zero gets one digit, because the loop below would count none for it.
    if (0==temp)
    {
      //value is 0
      n = 1;
    }
    else if (0<temp)
    {
      //value is positive
      while(0< temp)
      {
        n++;
        temp = temp / 10;
      }      
    }
    return n;
  }

  long val;
}
