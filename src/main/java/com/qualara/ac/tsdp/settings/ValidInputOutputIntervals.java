/*
 * Decides which input time interval may be converted to which output interval. It keeps two lookup
 * tables, both built once in the constructor: distribution, where a longer input is spread over
 * shorter outputs, and aggregation, where shorter inputs are combined into a longer output.
 * isValidIntervals accepts equal known intervals and otherwise asks isDistribution and
 * isAggregation, which only look the input up in their table. The aggregation entries for SECOND
 * through QUARTER depend on the increments count and come from the int overload of
 * addValidIntervals. The distribution table is filled only when increments is 1 and stays empty
 * otherwise.
 */
package com.qualara.ac.tsdp.settings;

import com.qualara.ac.actimeseries.datetime.TimeInterval;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Only some combination of input and output intervals can be allowed, for instance, "monthly" can only 
 * be output as "quarterly" or "yearly", and "daily" can only be distributed from longer intervals such as "weekly" or "monthly".
 */
public class ValidInputOutputIntervals {
    public String copyright() { return "Copyright IBM Corp. 2011"; }
    
     /**
      * Maps each input interval to the shorter intervals it may be distributed to; it stays empty
      * unless the constructor got increments of 1.
      */
     private final Map<TimeInterval, Set<TimeInterval>> validDistIntervals = new HashMap<TimeInterval, Set<TimeInterval>>();
     /**
      * Maps each input interval to the longer intervals it may be aggregated to; it always holds
      * at least the CYCLIC_PERIOD entry.
      */
     private final Map<TimeInterval, Set<TimeInterval>> validAggrIntervals = new HashMap<TimeInterval, Set<TimeInterval>>();
     
     public ValidInputOutputIntervals(int increments) {
        // Distribution is only registered for single-step inputs; with any other increments no
        // input has distribution targets, so isDistribution is false for every pair.
        if (increments == 1) {  
            // only long interval can expand to short interval in distribution
            addValidIntervals(validDistIntervals, TimeInterval.MINUTE, TimeInterval.SECOND);
            addValidIntervals(validDistIntervals, TimeInterval.HOUR, TimeInterval.MINUTE);

            addValidIntervals(validDistIntervals, TimeInterval.DAY, TimeInterval.HOUR);
            addValidIntervals(validDistIntervals, TimeInterval.WEEK, TimeInterval.DAY);
            addValidIntervals(validDistIntervals, TimeInterval.MONTH, TimeInterval.DAY);
            addValidIntervals(validDistIntervals, TimeInterval.QUARTER, TimeInterval.MONTH);
            // YEAR is the only input with two distribution targets, so it goes through the array
            // overload.
            addValidIntervals(validDistIntervals, TimeInterval.YEAR, new TimeInterval[] {TimeInterval.MONTH, TimeInterval.QUARTER});

        }
        
        // only short interval can aggregate to long interval
        addValidIntervals(validAggrIntervals, TimeInterval.CYCLIC_PERIOD, TimeInterval.CYCLIC_PERIOD);

        // Each call registers only the targets long enough to hold increments steps of the input;
        // e.g. increments 1 lets SECOND aggregate to MINUTE through YEAR.
        addValidIntervals(validAggrIntervals, TimeInterval.SECOND, increments);
        
        addValidIntervals(validAggrIntervals, TimeInterval.MINUTE, increments);
        
        addValidIntervals(validAggrIntervals, TimeInterval.HOUR, increments);
        
        addValidIntervals(validAggrIntervals, TimeInterval.DAY, increments);
        
        addValidIntervals(validAggrIntervals, TimeInterval.WEEK, increments);
        
        addValidIntervals(validAggrIntervals, TimeInterval.MONTH, increments);
        
        addValidIntervals(validAggrIntervals, TimeInterval.QUARTER, increments);
        
     }
     
     /**
      * UNKNOWN on either side is rejected first, and equal intervals pass without consulting
      * either table. A same-interval pair such as CYCLIC_PERIOD to CYCLIC_PERIOD is therefore
      * valid here whatever aggreLevel is.
      */
     public boolean isValidIntervals(TimeInterval input, TimeInterval output, int aggreLevel) {
         boolean result = false;
         if (output != TimeInterval.UNKNOWN && input != TimeInterval.UNKNOWN) {
             if (input == output) {
                 result = true;
             } else {
                 if (isDistribution(input, output) || isAggregation(input, output, aggreLevel)) {
                     result = true;
                 }
             }
         }
         return result;
     }
     
     public boolean isDistribution(TimeInterval input, TimeInterval output) {
         boolean result = false;
         // An input with no entry yields null and so false; SECOND, for example, is never a
         // distribution key.
         Set<TimeInterval> validOuputs = validDistIntervals.get(input);
         if (validOuputs != null) {
             if (validOuputs.contains(output)) {
                 result = true;
             }
         }
         return result;
     }
     
     public boolean isAggregation(TimeInterval input, TimeInterval output, int outAggreLevel) {
         boolean result = false;
         Set<TimeInterval> validOuputs = validAggrIntervals.get(input);
         if (validOuputs != null) {
             if (validOuputs.contains(output)) {
                 result = true;
                 // CYCLIC_PERIOD maps only to itself and counts as aggregation only when the
                 // aggregation level is not 0.
                 if (input == TimeInterval.CYCLIC_PERIOD && outAggreLevel==0) {
                     result = false;
                 }
             }
         }
         return result;
     }
     
     public boolean isInitialize() {
         // The aggregation table always has the CYCLIC_PERIOD entry, so this is true exactly when
         // the distribution table was filled, that is when increments was 1.
         if (validAggrIntervals.size()==0 || validDistIntervals.size()==0) {
             return false;
         } else {
             return true;
         }
     }
     
     /**
      * Adds, for one input, every interval from startIndex up to YEAR in timeIntervals; startIndex
      * 7 adds nothing and leaves the input without any entry. Month and year lengths use the upper
      * bounds of 31 and 366 days.
      */
     private void addValidIntervals(Map<TimeInterval, Set<TimeInterval>> map, TimeInterval input, int increments) {
          double DAYS_PER_MONTH = 31;
          double DAYS_PER_YEAR = 366;
          TimeInterval[] timeIntervals = {TimeInterval.MINUTE, TimeInterval.HOUR, TimeInterval.DAY, TimeInterval.WEEK, TimeInterval.MONTH, TimeInterval.QUARTER, TimeInterval.YEAR};
          double[] secondsInInterval = {60, 3600, 24 * 3600, 7*24*3600, 24* 3600 * DAYS_PER_MONTH, 24*3600*DAYS_PER_MONTH*3, 24*3600*DAYS_PER_YEAR};
          
          int startIndex = 0;
          switch(input) {
          case SECOND:
              // The search starts at MINUTE; e.g. increments 60 stops at MINUTE (60 s) while 61
              // stops at HOUR, and beyond a year's seconds nothing is added.
              startIndex = 7;
              // start from the first interval long enough to hold the increments
              for (int i=0; i<secondsInInterval.length; i++) {

                      if (increments <= secondsInInterval[i]) {
                          startIndex = i;
                          break;
                      }
              }
              break;
          case MINUTE:
              startIndex = 7;
              int secondInMinute = 60 * increments;
              // Starts at HOUR: increments 60 (3600 s) still allows HOUR, while 61 starts at DAY.
              for (int i=1; i<secondsInInterval.length; i++) {
                      if (secondInMinute <= secondsInInterval[i]) {
                          startIndex = i;
                          break;
                      }
                  }
                  break;
          case HOUR:
              startIndex = 7;
              // The search starts at DAY: increments 24 gives 86400 s and allows DAY, while 25
              // starts at WEEK.
              int secondInHour = 3600 * increments;
              for (int i=2; i<secondsInInterval.length; i++) {
                      if (secondInHour <= secondsInInterval[i]) {
                          startIndex = i;
                          break;
                      }
                  }
                  break;
              
          case DAY:
              // Thresholds in days: up to 7 starts at WEEK, up to 31 at MONTH, up to 93 at
              // QUARTER, up to 366 allows YEAR only, and beyond that nothing is added.
              if (increments <= 7) {
                  startIndex = 3;
              } else if (increments <= DAYS_PER_MONTH) {
                  startIndex = 4;
              } else if (increments <= 3* DAYS_PER_MONTH) {
                  startIndex = 5;
              } else if (increments <= DAYS_PER_YEAR) {
                  startIndex = 6;
              } else {
                  startIndex = 7;
              }
              break;
          case WEEK:
              // WEEK is only allowed YEAR, whatever increments is; MONTH and QUARTER are skipped.
              startIndex = 6;
              break;
          case MONTH:
              // Up to 3 months allows QUARTER and YEAR, up to 12 allows YEAR only, and more than
              // 12 allows nothing.
              if (increments <=3 ) {
                  startIndex = 5;
              } else if (increments <=12) {
                  startIndex = 6;
              } else {
                  startIndex = 7;
              }
              
              break;
         case QUARTER:
             // QUARTER only aggregates to YEAR, whatever increments is.
             startIndex = 6;
             break;
         }
          for (int i=startIndex; i < timeIntervals.length; i++) {
              addValidIntervals(map, input, timeIntervals[i]);
          }
     }
     
     private void addValidIntervals(Map<TimeInterval, Set<TimeInterval>> map, TimeInterval input, TimeInterval[] outputs) {
         for (TimeInterval output : outputs) {
             addValidIntervals(map, input, output);
         }
     }
     
     private void addValidIntervals(Map<TimeInterval, Set<TimeInterval>> map, TimeInterval input, TimeInterval output) {
         // Creates the target set on first use; repeated additions of the same output collapse in
         // the HashSet.
         Set<TimeInterval> validOuputs = map.get(input);
         if (validOuputs == null) {
             validOuputs = new HashSet<TimeInterval>();
             map.put(input, validOuputs);
         }
         validOuputs.add(output);
     }

}
