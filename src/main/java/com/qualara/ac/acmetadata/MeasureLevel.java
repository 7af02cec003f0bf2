/*
 * Lists measurement levels and maps each to a lowercase name with toString and back with
 * fromString, so the two methods must stay in step.
 */
package com.qualara.ac.acmetadata;

public enum MeasureLevel {
	Unknown,
	Typeless,
	Continuous,
	Nominal,
	Ordinal,
	Flag;
	
	@Override
	public String toString(){
		switch(this){
			case Unknown:
				return "unknown";
			case Typeless:
				return "typeless";
			case Continuous:
				return "continuous";
			case Nominal:
				return "nominal";
			case Ordinal:
				return "ordinal";
			case Flag:
				return "flag";
			default:
				return "unknown";
		}
	}
	
	/**
	 * Matching is case-sensitive; any unmatched string yields Unknown.
	 */
	public static MeasureLevel fromString(String theString) {
		MeasureLevel ml = Unknown;
		if(theString.equals("typeless")){
			ml = Typeless;
		}
		else if(theString.equals("continuous")){
			ml = Continuous;
		}
		else if(theString.equals("nominal")){
			ml = Nominal;
		}
		else if(theString.equals("ordinal")){
			ml = Ordinal;
		}
		else if(theString.equals("flag")){
			ml = Flag;
		}
		return ml;
	}
	
}
