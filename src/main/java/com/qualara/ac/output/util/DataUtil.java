/*
 * Static list helpers for numeric output: percentages of a total, lists filled with a default or
 * with indexes, the indexes of the highest frequency, and string forms of numbers.
 */
package com.qualara.ac.output.util;

import java.util.ArrayList;
import java.util.List;

public class DataUtil {
    public static List<Double> toPercentileList(List<? extends Number> valueList, Number total) {
        List<Double> percentileList = new ArrayList<>(valueList.size());
        double doubleTotal;
        // A null total means the values' own sum, so [1, 3] with no total gives 4 and then [25.0,
        // 75.0].
        if (total == null) {
            doubleTotal = 0;
            for (Number n: valueList) {
                doubleTotal += n.doubleValue();
            }
        } else {
            doubleTotal = total.doubleValue();
        }
        
        for (int i=0; i<valueList.size(); i++) {
            // When the total is zero no entries are added, so the result is empty rather than a
            // list of zeros.
            if (doubleTotal != 0) {
                percentileList.add(100 * valueList.get(i).doubleValue() / doubleTotal);
            }
        }
        
        return percentileList;
    }
    
    public static <T> List<T> makeDefaultList(T defaultValue, int size) {
        List<T> list = new ArrayList<T>(size);
        for (int i=0; i<size; i++) {
            list.add(defaultValue); 
        }
        return list;
    }
    
    public static List<Integer> getModeIndexes(List<Long> frequencies) {
        // Because the mode starts at 0, zero frequencies are collected until a larger one appears.
        // For example, [0, 2, 2] yields [1, 2], while an all-zero list yields every index. Ties
        // keep all their indexes in order.
        long modeFreq = 0;
        List<Integer> modeIndexes = new ArrayList<Integer>();
        for (int i=0; i<frequencies.size(); i++) {
            Long freq = frequencies.get(i);
            if (freq > modeFreq) {
                modeIndexes.clear();
                modeFreq = freq;
                modeIndexes.add(i);
            } else if (freq == modeFreq) {
                modeIndexes.add(i);
            }
        }
        return modeIndexes;
    }
    
    public static List<Integer> makeIndexList(int size) {
        List<Integer> list = new ArrayList<Integer>(size);
        for (int i=0; i<size; i++) {
            list.add(i);
        }
        return list;
    }
    
    public static List<String> toStringList(List<? extends Number> numberList) {
        List<String> strList = new ArrayList<String>(numberList.size());
        for (int i=0; i<numberList.size(); i++) {
            strList.add(numberList.get(i).toString());
        }
        return strList;
    }
}
