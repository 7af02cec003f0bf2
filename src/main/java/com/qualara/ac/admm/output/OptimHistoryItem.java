package com.qualara.ac.admm.output;

/**
 * The OptimHistoryItem class keeps the optimization historical information of one iteration
 */
public class OptimHistoryItem {
    public String copyright () {
        return "Copyright IBM Corp. 2011";
    }
	/** The global variable, i.e. z */
	private double [] globalVar;
	
	/** The objective function value */
	private double objFun;
	
	/** The penalty value */
	private double penFun;
	
	/** The updated block parameter average */
	private double [] paramAverage;
		
	/** The updated block lagrange multiplier average */
	private double [] lagrMultiplierAverage;
	
	/** The lagrange parameter */
	private double lagrParam;
	
	/** 
	 * Constructor to keep the historical item information
	 * 
	 * @param globalVar  The global variable, i.e. z
	 * @param objFun The objective function value
	 * @param penFun  The penalty  value
	 * @param paramAverage  The updated block parameter average
	 * @param lagrMultiplierAverage  The updated block lagrange multiplier average
	 * @param lagrParam  The lagrange parameter
	 */
	public OptimHistoryItem(double[] globalVar, double objFun, double penFun, 
			double[] paramAverage, double[] lagrMultiplierAverage, double lagrParam){
		// The arrays are stored by reference, so later changes made by the caller show in this
		// item. The getters return these same arrays.
		this.globalVar = globalVar;
		this.objFun = objFun;
		this.penFun = penFun;
		this.paramAverage = paramAverage;
		this.lagrMultiplierAverage = lagrMultiplierAverage;
		this.lagrParam = lagrParam;
	}
	
	/** Getters */
	
	public double[] getGlobalVar(){
		return this.globalVar;
	}
	
	public double getObjFun(){
		return this.objFun;
	}
	
	public double getPenFun(){
		return this.penFun;
	}
	
	public double[] getParamAverage(){
		return this.paramAverage;
	}
	
	public double[] getLagrMultiplierAverage(){
		return this.lagrMultiplierAverage;
	}
	
	public double getLagrParam(){
		return this.lagrParam;
	}
}
