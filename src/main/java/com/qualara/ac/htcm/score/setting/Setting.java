/*
 * Plain holder for scoring options, filled by ParameterParser.parse and read by later steps. Every
 * array and list field starts null and stays null until its setter runs; parse sets only
 * targetList and, when fieldType is the exclude value, isExcluded. Getters return and setters
 * store the passed references directly, so the caller and the Setting share the same arrays and
 * lists.
 */
package com.qualara.ac.htcm.score.setting;

import java.util.List;

public class Setting {
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private String[] frontier = null;

    private boolean[] toSegment = null;

    private boolean[] toAggregate = null;

    private String[] leafLevel = null;

    /**
     * Each inner list holds one target's series IDs; it stays null if no fieldSetting was parsed,
     * and ParameterParser leaves out empty inner lists.
     */
    private List<List<String>> targetList = null;
    
    /**
     * Only parse ever sets this to true and nothing there resets it to false, so reusing a Setting
     * across parses keeps an earlier true.
     */
    private boolean isExcluded = false;
    
    private List<String> dimFieldList = null;

    
    /**
     * @return the frontier
     */
    public String[] getFrontier() {
        return frontier;
    }

    /**
     * @param frontier
     *            the frontier to set
     */
    public void setFrontier(String[] frontier) {
        this.frontier = frontier;
    }

    /**
     * @return the toSegment
     */
    public boolean[] getToSegment() {
        return toSegment;
    }

    /**
     * @param toSegment
     *            the toSegment to set
     */
    public void setToSegment(boolean[] toSegment) {
        this.toSegment = toSegment;
    }

    /**
     * @return the toAggregate
     */
    public boolean[] getToAggregate() {
        return toAggregate;
    }

    /**
     * @param toAggregate
     *            the toAggregate to set
     */
    public void setToAggregate(boolean[] toAggregate) {
        this.toAggregate = toAggregate;
    }

    /**
     * @return the leafLevel
     */
    public String[] getLeafLevel() {
        return leafLevel;
    }

    /**
     * @param leafLevel
     *            the leafLevel to set
     */
    public void setLeafLevel(String[] leafLevel) {
    	 this.leafLevel = leafLevel;
    }

  

	public List<List<String>> getTargetList() {
		return targetList;
	}

	public void setTargetList(List<List<String>> targetList) {
		this.targetList = targetList;
	}

	public boolean isExcluded() {
		return isExcluded;
	}

	public void setExcluded(boolean isExcluded) {
		this.isExcluded = isExcluded;
	}

	public List<String> getDimFieldList() {
		return dimFieldList;
	}

	public void setDimFieldList(List<String> dimFieldList) {
		this.dimFieldList = dimFieldList;
	}

	
   
}
