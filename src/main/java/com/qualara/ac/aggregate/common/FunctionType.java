/*
 * Lists the functions the aggregation can request, each with a lookup name, an output suffix and
 * the AggregationFunction it maps to. Static helpers resolve names and tell which functions accept
 * string or list fields.
 */
package com.qualara.ac.aggregate.common;

public enum FunctionType {
    KEY("key", "", null), // keeps the field value
    COUNT("count", "", null), // count non-missing and missing
    COUNTNONNULL("countnonnull", "_Count", AggregationFunction.COUNTNONNULL), // count non-missing
    MIN("min", "_Min", AggregationFunction.MIN),
    MAX("max", "_Max", AggregationFunction.MAX),
    SECONDLARGEST("secondlargest", "_2nd", AggregationFunction.SECONDLARGEST),
    THIRDLARGEST("thirdlargest", "_3rd", AggregationFunction.THIRDLARGEST),
    SUM("sum", "_Sum", AggregationFunction.SUM),
    SUM_OF_SQUAREAS("sumOfSquares", "_SumSqrs", AggregationFunction.SUMOFSQUARES),
    MEAN("mean", "_Mean", AggregationFunction.MEAN),
    STDDEV("stddev", "_SDev", AggregationFunction.STDDEV),
    VARIANCE("variance", "_Variance", AggregationFunction.VARIANCE),
    MODE("mode", "_Mode", AggregationFunction.MODE),
    POOL("pool", "_Pool", AggregationFunction.POOL),
    MERGE("merge", "_Merge", AggregationFunction.MERGE),
    PERCENTILE("percentile", "_Percentile", AggregationFunction.PERCENTILE);
    
    private String name;
    private String sufix;
    private AggregationFunction aggFunc;
    
    /**
     * KEY and COUNT have an empty suffix and no AggregationFunction, so code relying on
     * getAggregationFunction receives null for them.
     */
    FunctionType(String _name, String _sufix, AggregationFunction af) {
        this.name = _name;
        this.sufix = _sufix;
        this.aggFunc = af;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getSufix() {
    	return this.sufix;
    }
    
    public AggregationFunction getAggregationFunction() {
    		return aggFunc;
    }
    
    /**
     * Matches the first argument given to the constructor, ignoring case, so "StdDev" finds
     * STDDEV. An unknown name gives null.
     */
    public static FunctionType getFunction(String name) {
        for (FunctionType func : FunctionType.values()) {
            if (func.name.equalsIgnoreCase(name)) {
                return func;
            }
        }
        return null;
    }
    
    /**
     * Only these seven functions accept string fields; all numeric ones such as SUM or MEAN return
     * false.
     */
    public static boolean isApplicableToString(FunctionType ft) {
        return ft == FunctionType.KEY ||
                ft == FunctionType.COUNTNONNULL ||
                ft == FunctionType.MAX ||
                ft == FunctionType.MIN ||
                ft == FunctionType.MODE ||
                ft == FunctionType.POOL ||
                ft == FunctionType.MERGE;
    }
    
	/**
	 * POOL and MERGE are the only functions accepted on list fields.
	 */
	public static boolean isApplicableToList(FunctionType ft) {
		return ft == FunctionType.POOL ||
				ft == FunctionType.MERGE;
	}

}
