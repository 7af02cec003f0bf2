package com.qualara.ac.cme.output;

/**
 * This interface define all the node and attribute that will be in output XML
 */
public interface CMEStatXMLTags {

// all elements
public static final String  ELE_ = "";  
	
// attributes	

	public static final String ATT_ACROSSIMPORTANCE = "acrossVariableImportance";
	public static final String ATT_WITHINIMPORTANCE = "withInImportance";
	
// values
	
	//********************
	//  Elements
	//********************

	//Model quality
	public static final String VAL_PURITY = "Purity" ;
	public static final String VAL_NMI = "NMI" ; // normalized mutual information
	public static final String VAL_RI = "RI"; //RandIndex
	public static final String VAL_FMEASURE = "Fmeasure";   // precison & recall

	//continuous
	public static final String VAL_MEAN = "mean";
	public static final String VAL_VARIANCE = "variance";
	public static final String VAL_QUARTER = "quarter";
	public static final String VAL_MEDIAN = "median";
	/**
	 * This value contains spaces, so it can serve only as a value, never as an XML element or
	 * attribute name.
	 */
	public static final String VAL_THIRDQUARTER = "third quarter";
	public static final String VAL_COUNT = "count"; 
	public static final String  VAL_MIN = "min"; 
	public static final String  VAL_MAX = "max";
	
	//distribution summary
	public static final String VAL_ACROSSIMPORTANCE = "acrossVariableImportance";
	/**
	 * These hold the same strings as ATT_ACROSSIMPORTANCE and ATT_WITHINIMPORTANCE. They are
	 * separate constants, so changing one set leaves the other unchanged.
	 */
	public static final String VAL_WITHINIMPORTANCE = "withInImportance";

	//important categories
	public static final String VAL_IMPORTANCE = "importance";

	//Cluster mean groups
	public static final String VAL_CLUSTREMEANGROUP = "Cluster mean groups";

	//Mode related statistics
	public static final String vAL_MODELRELATEDSTAT = "Mode related statistics";

	
	//*********************
	//  elements attribute
	//*********************
	//		// top influential category
	public static final String VAL_INFLUENTIALCAT = "influentialCategory";
	/**
	 * Attribute names for a top influential category entry.
	 */
	public static final String VAL_CLUSTRERNAME = "clusterName";

	//		//Cluster mean groups
	public static final String VAL_MEANGROUP = "meanGroup";
	/**
	 * Attribute names for a cluster mean group entry, used next to VAL_MEANGROUP.
	 */
	public static final String VAL_TSTATS = "tStatistic";
	public static final String VAL_PVALUE = "pValue";
	public static final String VAL_DF = "df";

	//		//mode related statistics
	public static final String VAL_MODE = "mode";  // mode in cluster group
	/**
	 * Attribute names for the mode related statistics of a cluster group.
	 */
	public static final String VAL_CHISQUARE = "chiSquare";
	public static final String VAL_ADJPVALUE = "adjPValue";
	public static final String VAL_EFFECTSIZE = "effectSize";
	public static final String VAL_LOWORHIGH = "lowOrHigh";
}
