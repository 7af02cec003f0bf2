/*
 * Two-argument date and time functions that return an IntVal, or a StringVal when formatting.
 * apply requires exactly two arguments, returning a null IntVal otherwise, and passes them to the
 * nested subclass's compute. Date arguments are turned into TimeFuns through
 * UnaryTimeFunction.fromDateTime. The difference classes subtract the two getTime values, divide
 * by a fixed span in seconds and truncate toward zero with longValue. The since-year classes take
 * a year number as the second argument, and FormatDatetime takes a pattern string.
 */
package com.qualara.ac.acpmml.common.function;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acpmml.record.DateTimeVal;
import com.qualara.ac.actimeseries.datetime.TimeFuns;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.StringVal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class BinaryTimeFunction implements Function
{
  @Override
  public DataVal apply(DataVal[] parms)
  {
    DataVal result = IntVal.makeNull();

    int size = parms.length;

    if (size == 2)
    {
      result = compute(parms[0], parms[1]);
    }

    return result;
  }


  @Override
  public VariableStorage parameterType()
  {
    // Unknown storage fits arguments that differ from class to class: dates, year numbers and
    // pattern strings.
    return VariableStorage.Unknown;
  }


  protected abstract DataVal compute(DataVal parm1, DataVal parm2);


  public static class DateDaysSinceYear extends BinaryTimeFunction implements Function
  {
    @Override
    protected DataVal compute(DataVal parm1, DataVal parm2)
    {
      // A UTC calendar keeps local offsets and daylight saving from shifting the day count. Only
      // year, month and day are set, so both instants keep the clock's current time of day, and
      // that time cancels in the subtraction because the same calendar is reused.
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      TimeFuns time1 = UnaryTimeFunction.fromDateTime(parm1);

      calendar.set(time1.getYear(), time1.getMonth(), time1.getDayOfMonth());

      long me = calendar.getTimeInMillis();

      // The year arrives as a double and the cast truncates it, e.g. 1960.7 becomes 1960.
      int sinceYear = (int)ACUtils.doubleValue(parm2);
      // Calendar months are zero-based, so this is 1 January of sinceYear.
      calendar.set(sinceYear, 0, 1);

      long base = calendar.getTimeInMillis();
      // Milliseconds are divided by the length of a day using long division, e.g. 5,184,000,000 ms
      // gives 60; partial days are dropped.
      long value = (me - base) / (24 * 60 * 60 * 1000);

      return (new IntVal(value));
    }
    
    
    @Override
    public String name()
    {
      return "dateDaysSinceYear";
    }
  }

  public static class DateSecondsSinceYear extends BinaryTimeFunction implements Function
  {
    @Override
    protected DataVal compute(DataVal parm1, DataVal parm2)
    {
      TimeFuns time = UnaryTimeFunction.fromDateTime(parm1);
      double time1 = time.getTime();

      int sinceYear = (int)ACUtils.doubleValue(parm2);
      // The difference from the seconds value that DateTimeVal.dateTimeSecondsSince gives for 0
      // and sinceYear is truncated to whole seconds by longValue.
      double time2 = DateTimeVal.dateTimeSecondsSince(0L, sinceYear);

      Double value = time1 - time2;

      return (new IntVal(value.longValue()));
    }
    
    
    @Override
    public String name()
    {
      return "dateSecondsSinceYear";
    }
  }

  public static class FormatDatetime extends BinaryTimeFunction implements Function
  {
    @Override
    protected DataVal compute(DataVal parm1, DataVal parm2)
    {
      String result = null;

      // This calendar uses the default time zone, unlike the UTC one in DateDaysSinceYear, so the
      // SimpleDateFormat below reads back the same local fields that are set here.
      Calendar calendar = Calendar.getInstance();
      TimeFuns time1 = UnaryTimeFunction.fromDateTime(parm1);
      // Date and time of day come from parm1; clear drops the clock's milliseconds.
      calendar.clear();
      calendar.set(time1.getYear(), time1.getMonth(), time1.getDayOfMonth(),
          time1.getHourOfDay(), time1.getMinute(), time1.getSecond());
      
      Date date = calendar.getTime();

      // A non-STRING pattern leaves result null, and that null is still wrapped in a StringVal;
      // SimpleDateFormat throws IllegalArgumentException for an invalid pattern.
      if (DataVal.DataType.STRING == parm2.getDataType())
      {
        String pattern = ((StringVal)parm2).getVal();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        result = sdf.format(date);
      }

      return (new StringVal(result));
    }
    
    
    @Override
    public String name()
    {
      return "formatDatetime";
    }
  }

  public static class DateYearsDifference extends BinaryTimeFunction implements Function
  {
    @Override
    protected DataVal compute(DataVal parm1, DataVal parm2)
    {
      TimeFuns time1 = UnaryTimeFunction.fromDateTime(parm1);
      TimeFuns time2 = UnaryTimeFunction.fromDateTime(parm2);

      // A year is taken as 365.25 days, or 31,557,600 seconds, so 47,336,400 seconds (1.5 years)
      // gives 1; the result is negative when parm1 is earlier.
      Double value = (time1.getTime() - time2.getTime())/ (365.25 * 24 * 60 * 60);

      return (new IntVal(value.longValue()));
    }
    
    
    @Override
    public String name()
    {
      return "date_years_difference";
    }
  }

  public static class DateMonthsDifference extends BinaryTimeFunction implements Function
  {
    @Override
    protected DataVal compute(DataVal parm1, DataVal parm2)
    {
      TimeFuns time1 = UnaryTimeFunction.fromDateTime(parm1);
      TimeFuns time2 = UnaryTimeFunction.fromDateTime(parm2);

      // A month is 365.25 / 12 = 30.4375 days, or 2,629,800 seconds, so 5,000,000 seconds gives 1.
      Double value = (time1.getTime() - time2.getTime())/ (30.4375 * 24 * 60 * 60);

      return (new IntVal(value.longValue()));
    }
    
    
    @Override
    public String name()
    {
      return "date_months_difference";
    }
  }

  public static class DateDaysDifference extends BinaryTimeFunction implements Function
  {
    @Override
    protected DataVal compute(DataVal parm1, DataVal parm2)
    {
      TimeFuns time1 = UnaryTimeFunction.fromDateTime(parm1);
      TimeFuns time2 = UnaryTimeFunction.fromDateTime(parm2);

      // longValue truncates toward zero, so a difference of -129,600 seconds (-1.5 days) gives -1,
      // not -2.
      Double value = (time1.getTime() - time2.getTime())/ 86400.0;

      return (new IntVal(value.longValue()));
    }
    
    
    @Override
    public String name()
    {
      return "date_days_difference";
    }
  }

  public static class TimeHoursDifference extends BinaryTimeFunction implements Function
  {
    @Override
    protected DataVal compute(DataVal parm1, DataVal parm2)
    {
      TimeFuns time1 = UnaryTimeFunction.fromDateTime(parm1);
      TimeFuns time2 = UnaryTimeFunction.fromDateTime(parm2);

      Double value = (time1.getTime() - time2.getTime())/ 3600.0;

      return (new IntVal(value.longValue()));
    }
    
    
    @Override
    public String name()
    {
      return "time_hours_difference";
    }
  }

  public static class TimeMinutesDifference extends BinaryTimeFunction implements Function
  {
    @Override
    protected DataVal compute(DataVal parm1, DataVal parm2)
    {
      TimeFuns time1 = UnaryTimeFunction.fromDateTime(parm1);
      TimeFuns time2 = UnaryTimeFunction.fromDateTime(parm2);

      Double value = (time1.getTime() - time2.getTime())/ 60.0;

      return (new IntVal(value.longValue()));
    }
    
    
    @Override
    public String name()
    {
      return "time_minutes_difference";
    }
  }

  public static class TimeSecondsDifference extends BinaryTimeFunction implements Function
  {
    @Override
    protected DataVal compute(DataVal parm1, DataVal parm2)
    {
      TimeFuns time1 = UnaryTimeFunction.fromDateTime(parm1);
      TimeFuns time2 = UnaryTimeFunction.fromDateTime(parm2);

      // The raw getTime difference is the answer, and longValue drops any fraction.
      Double value = (time1.getTime() - time2.getTime());

      return (new IntVal(value.longValue()));
    }
    
    
    @Override
    public String name()
    {
      return "time_seconds_difference";
    }
  }
}
