/*
 * Converts a start–end time range into the conventions of a time series. The constructor rejects
 * missing times, floors both ends to the configured interval, and then derives the seasonal period
 * from the settings. Subclasses share the floored bounds, the settings, the time helper and the
 * point count through protected fields.
 */
package com.qualara.ac.actimeseries.datetime;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.math.MissingValue;

import org.apache.log4j.Logger;

public abstract class AbstractDateTimeConvertor implements DateTimeConvertor {
  private static final Logger log = Logger.getLogger(AbstractDateTimeConvertor.class);
  
  protected double start;

  protected double end;

  protected ConvertorSettings settings;

  /**
   * Shared time helper whose current time isInOneDay moves, so calls to it leave it set to the end
   * time.
   */
  protected TimeFuns timeFuns = new TimeFuns();
  
  /**
   * Stays 0 unless a subclass assigns it.
   */
  protected int numOfPoints = 0;

  protected final int period;

  public AbstractDateTimeConvertor(double startTime, double endTime, final ConvertorSettings settings) {
    // Both times must be present; otherwise control falls through to the exception below.
    if (!MissingValue.isMissing(startTime) && !MissingValue.isMissing(endTime)) {
      // The week start day must be set before flooring so that week floors line up with it.
      if (settings.getTimeInterval() == TimeInterval.WEEK) {
        timeFuns.setStartDayOfWeek(settings.getStartDayOfWeek());
      }
      if (log.isDebugEnabled()) {
        log.debug("Original start time: " + timeFuns.time2String(startTime, settings.getTimeInterval()));
        log.debug("Original end time: " + timeFuns.time2String(endTime, settings.getTimeInterval()));
      }
      
      start = timeFuns.floorTime(startTime, settings.getTimeInterval());
      end = timeFuns.floorTime(endTime, settings.getTimeInterval());
      
      if (log.isDebugEnabled()) {
        log.debug("Floored start time: " + timeFuns.time2String(start, settings.getTimeInterval()));
        log.debug("Floored end time: " + timeFuns.time2String(end, settings.getTimeInterval()));
      }
      
      // Settings, start and end must all be assigned before the period is computed, because
      // getPeriodFromSettings reads settings and isInOneDay reads start and end.
      this.settings = settings;

      period = getPeriodFromSettings();

      return;
    }

    throw new ACException(ACMessages.INTERNAL_ERROR);
  }

  @Override
  public int getNumOfPoints() {
    return numOfPoints; 
  }
  
  @Override
  public int getPeriod() {
    return period;
  }

  @Override
  public boolean isValid(double timeVal) {
    // Only the lower bound is checked, so times after end still count as valid.
    if (MissingValue.isMissing(timeVal) || timeVal < start) {
      return false;
    }

    return true;
  }
  
  
  private int getPeriodFromSettings() {
    final TimeInterval interval = settings.getTimeInterval();
    final int increments = settings.getIncrements();
    
    int result = 1;
    switch (interval) {
    case SECOND:
      result = 1;
      // A period above 1 needs the range to cross a day boundary and the step to divide a minute;
      // for example, increments 15 with OPT_1 gives 60 / 15 = 4.
      if (!isInOneDay() && 60 % increments == 0) {
        switch (settings.getPeriodRule()) {
        case OPT_0:
          result = 1;
          break;
        case OPT_1:
          result = 60 / increments;
          break;
        case OPT_2:
          result = (60 * 60) / increments;
          break;
        default:
          // should not happen.
        }
      }

      break;
    case MINUTE:

      result = 1;
      if (!isInOneDay() && 60 % increments == 0) {
        switch (settings.getPeriodRule()) {
        case OPT_0:
          result = 1;
          break;
        case OPT_1:
          result = 60 / increments;
          break;
        case OPT_2:
          // The day length comes from the settings; for example, 8 hours at increments 30 gives
          // 480 / 30 = 16.
          result = (settings.getNumOfHoursPerDay() * 60 )/ increments;
          break;
        default:
          // should not happen.
        }
      }

      break;
    case HOUR:
      result = 1;
      if (!isInOneDay() && 24 % increments == 0) {
        // Hourly data spanning several days repeats once per day of valid points.
        result = settings.getNumOfValidPointsPerDay();
      }

      break;
    case DAY:
      // Only single-day steps take a weekly period.
      if (increments == 1) {
        result = settings.getNumOfDaysPerWeek();
      } else {
        result = 1;
      }

      break;
    case WEEK:
      result = 1;
      break;
    case MONTH:
      // increments divides 12:

      if (12 % increments == 0) {
        // For example, increments 3 gives 12 / 3 = 4 points per year.
        result = 12 / increments;
      } else {
        result = 1;
      }

      break;
    case QUARTER:
      result = 4;

      break;
    case YEAR:
      result = 1;

      break;
    case CYCLIC_PERIOD:
      result = 1;
      final int remainCyclics = settings.getRemainedCyclics();
      if (remainCyclics > 1) {
        // With more than one remaining cyclic level, the period comes from the list entry at index
        // remainCyclics - 1.
        result = settings.getCyclicRangeList().get(remainCyclics - 1).getPeriod();
      }

      break;
    default:
      // Should never happen.
    }

    return result;
  }
  
  /**
   * Compares calendar year, month and day of the floored start and end, so times differing only
   * within the same date count as one day.
   */
  public boolean isInOneDay() {
    timeFuns.setTime(start);
    final int y1 = timeFuns.getYear();
    final int m1 = timeFuns.getMonth();
    final int d1 = timeFuns.getDayOfMonth();
    
    timeFuns.setTime(end);
    final int y2 = timeFuns.getYear();
    final int m2 = timeFuns.getMonth();
    final int d2 = timeFuns.getDayOfMonth();
    
    if (y1 == y2 && m1 == m2 && d1 == d2) {
      return true;
    }
    return false;
  }

  /* (non-Javadoc)
   * @see com.qualara.ac.actimeseries.datetime.DateTimeConvertor#getConvertorSettings()
   */
  @Override
  public ConvertorSettings getConvertorSettings() {
    return settings;
  }

  @Override
  public String toString() {
    return "AbstractDateTimeConvertor [start=" + start + ", end=" + end +
            ", settings=" + settings + ", timeFuns=" + timeFuns + ", numOfPoints=" + numOfPoints +
            ", period=" + period + "]";
  }
  
  
}
