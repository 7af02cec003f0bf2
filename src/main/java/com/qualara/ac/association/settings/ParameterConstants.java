package com.qualara.ac.association.settings;

/** This class contains the string constants that are associated with the Parameters that can be
 *  used to specify association mining jobs, along with enumerated parameter values.
 */
public interface ParameterConstants {
	
	/**
	 * Key string for choosing which flag values create items; the accepted values are the two
	 * constants below, and ONLY_TRUE is the registered default.
	 */
	public static final String PARAM_ITEMCREATIONFLAG = "ItemCreationFromFlag";
	public static final String PARAMVALUE_ONLY_TRUE = "ONLY_TRUE";
	public static final String PARAMVALUE_BOTH = "BOTH";
	
	public static final String PARAM_NBINS = "NBins";
	/**
	 * Key string for a list of structs, each pairing ContVarName with a CutPoints list of reals.
	 */
	public static final String PARAM_BINNINGINFO = "BinningInfo";
	public static final String PARAM_CONTINUOUS_VARNAME = "ContVarName";
	public static final String PARAM_CONTVAR_CUTPOINTS = "CutPoints";
	
	public static final String PARAM_MINRULESUPPORT = "MinSupport";
	public static final String PARAM_MINRULECONFIDENCE = "MinConfidence";
	public static final String PARAM_MAXLENGTH = "MaxLength";
	public static final String PARAM_MINANTSUPPORT = "MinAntSupport";
	public static final String PARAM_MAXNUMANT = "MaxNAnt";
	public static final String PARAM_MAXNUMCONS = "MaxNCons";
	public static final String PARAM_MINLIFT = "MinLift";
	public static final String PARAM_HASEMPTYANTECEDENTRULE = "HasRuleWithEmptyAntecedent";
	public static final String PARAM_INPUTFIELDS = "InputFields";
	public static final String PARAM_OUTPUTFIELDS = "OutputFields";
	public static final String PARAM_BOTHFIELDS = "BothFields";
	public static final String PARAM_PAIRSTOEXCLUDE = "PairsToExclude";
	/**
	 * These are member names inside each PairsToExclude struct, not values the parameter takes.
	 */
	public final static String PARAMVALUE_PAIR_0 = "0";
	public final static String PARAMVALUE_PAIR_1 = "1";
	
	/*
	 * Description:
	 * 		If fields in varSet have the same encoding, then itemsets related to them will be pruned.
	 * Implementation:
	 * 		When generating next (k+1)-itemset from two (k) frequent itemsets L1 and L2, field names
	 * 		of (L1[0]...L1[k-2], L1[k-1]) and (L2[0]...L2[k-2], L2[k-1]) are compared. Therefore, when
	 * 		calling method
	 * 			Taxonomy.hasRelationship(Value val1, Value val2)
	 * 		'val1' and 'val2' are Items from L1 and L2, respectively, with LHS and RHS.
	 * */
	public static final String PARAM_SAMEENCODING = "SameEncoding";
	/**
	 * Member name inside each SameEncoding struct; its value is a list of field-name strings.
	 */
	public final static String PARAMVALUE_VARSET = "varSet";
	
	public static final String PARAM_MAXNRULES = "MaxNRules";
	/**
	 * Key string for the rule ranking criterion; it takes one of the five values below, defaulting
	 * to Confidence.
	 */
	public static final String PARAM_RULECRITERION = "RuleCriterion";
	public static final String PARAMVALUE_CRITERION_CONF = "Confidence";
	public static final String PARAMVALUE_CRITERION_RULESUP = "RuleSupport";
	public static final String PARAMVALUE_CRITERION_LIFT = "Lift";
	public static final String PARAMVALUE_CRITERION_ANTSUP = "AntSupport";
	public static final String PARAMVALUE_CRITERION_DEPLOY = "Deployability";
	
	public static final String PARAM_FREQUENCYWEIGHT_FIELD = "FrequencyWeight";
	
	// for geospatial analysis
	public static final String PARAM_MAXNUMOFRULES_MAP = "MaxNRules4Map";
	public static final String PARAM_MAXUNUSUALRULES = "MaxUnusualRules";
	
	/**
	 * Jobs set the key string "Coeff4Unusual", so the constant can be renamed without affecting
	 * them, but the string cannot.
	 */
	public static final String PAARM_COEFF_UNUSUAL = "Coeff4Unusual"; 
	
	public static final String PARAM_EVENT_COORDINATES = "EventCoordinates";
	/**
	 * Despite the PARAMVALUE prefix, these two are member names inside the EventCoordinates
	 * struct.
	 */
	public static final String PARAMVALUE_ABSCISSA_VARNAME = "EventLocX";
	public static final String PARAMVALUE_ORDINATE_VARNAME = "EventLocY";
	public static final String PARAM_EVENT_LOCATIONIDVAR = "EventLocId";
	public static final String PARAM_GEOCONTEXT_IDVARLIST = "GeoContextLocIds";
	
	public static final String PARAM_LIMITNUMOFCATS_NOMINAL = "LimitNumOfCats4Nominal";
	public static final String PARAM_LIMITNUMOFCATS_ORDINAL = "LimitNumOfCats4Ordinal";
	
	/**
	 * JobType takes one of the two values below and defaults to ModelBuilding.
	 */
	public static final String PARAM_JOBTYPE = "JobType";
	public static final String PARAM_JOBTYPE_MODELBUILDING = "ModelBuilding";
	public static final String PARAM_JOBTYPE_GEOINFOCOLLECTION = "GeoInfoCollection";
	
	/**
	 * indicates the HighestSupport rate an item could have when building the tree in 
	 * FP-growth algorithm
	 */
	public static final String PARAM_HIGHESTSUPPORT_ITEM = "HighestSupport4Item";
	
	// **************************************************************************************
	/** Will miners let Reducer do finding potential rules or not when doing mining from HCE? 
	 *  This parameter is not supposed to be set by the user, but will be sent from Admin
	 * */
	public static final String PARAM_MININGRULESINREDUCERS = "MiningRulesInReducer";
	/** Will miners write candidate itemsets to HCE? This parameter is not supposed to be set by the
	 *  user, but will be sent from Admin
	 * */
	public static final String PARAM_USECANDIDATEITEMSETS = "UseCandidateItemSets";
	/** The number of Mappers, specified by the user.
	 * */
	public static final String PARAM_NUMOFMAPPERS = "NumOfMappers";
	/** The number of Reducers, specified by the user .
	 * */
	public static final String PARAM_NUMOFREDUCERS = "NumOfReducers";
	/** The maximum allowed number of Reducers, determined by the admin.
	 * */
	public static final String PARAM_ACTUALNUMOFREDUCERS = "ActualNumOfReducers";
	/**
	 * Limits the capacity of a single Reduce task.
	 * */
	public static final String PARAM_REDUCETASKCAPACITY = "ReduceTaskCapacity";
	// **************************************************************************************
	/** Denotes if the number of the candidates is predictable before running MapReduce jobs.
	 * */
	public static final String PARAM_MANAGEREDUCERS_FLAG = "ManageReducersFlag";
	/** The maximum number of candidates allowed to be generated.
	 * */
	public static final String PARAM_MANAGEREDUCERS_CANDIDATESNUM = "CandidatesNum";
	/**
	 * Registered with a default of 500000 and a range of 10000 to 100000000.
	 */
	public static final String PARAM_MAX_CANDIDATESNUM = "MaxCandidatesNum";
}
