/*
 * Works out per-target data-preparation rules for each input field from precomputed descriptive
 * statistics. executeBDPAlgorithms loads univariate lists and bivariate matrices from a DEResults
 * into fields, then runs up to four steps in a fixed order: feature selection, missing-value
 * imputing, supervised category merging and equal-frequency binning, each gated by a setting. Each
 * step walks target/input pairs, looks up the pair's statistics by the fields' positions in the
 * scale or categorical index lists, asks BDPAlgorithms for a decision or rule, and records it on
 * the input variable per target. Excluded flags set by earlier steps make later steps skip that
 * pair, and rules get unique output names from a generator shared across all steps.
 */
package com.qualara.ac.descriptives.bdp;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.descriptives.base.DERectMatrix;
import com.qualara.ac.descriptives.base.DEResults;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.base.MirroredSymMatrix;
import com.qualara.ac.descriptives.base.UniqueVarNameGenerator;
import com.qualara.ac.descriptives.settings.BDPSettings;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.statistics.bivariate.CatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MissingCrossTable;
import com.qualara.ac.descriptives.statistics.bivariate.ScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatBivStat;
import com.qualara.ac.descriptives.statistics.univariate.CatUniStat;
import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;
import com.qualara.ac.descriptives.transformationrules.BinningRule;
import com.qualara.ac.descriptives.transformationrules.MissingImputingRule;
import com.qualara.ac.descriptives.transformationrules.SupervisedMergeRule;
import com.qualara.ac.descriptives.transformationrules.TransformRule;
import com.qualara.ac.descriptives.transformationrules.VarTransformRules;
import com.qualara.ac.descriptives.udp.MetadataUtils;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Instances are stateful: the statistics fields stay null until executeBDPAlgorithms fills them,
 * so the private helpers are only usable during that call.
 */
public class BDPBuilder {

	public String copyright(){
		return "Copyright Example Corp. 2011";
	}
	
	private BDPSettings    bdpSettings       = null;	
	private FieldSettings  fieldSettings     = null;
	private DEVarList      varList           = null;	
	/**
	 * Holds the decision logic; built from the same settings, so thresholds used here and there
	 * stay consistent.
	 */
	private BDPAlgorithms  bdpAlgorithms     = null;	
	/**
	 * Shared by every rule added in this builder, so names handed out in one step are taken into
	 * account in later steps and for later targets.
	 */
	private UniqueVarNameGenerator  varNameGenerator = null;		
	
	/* List of statistics */
	private List<ScaOrdStat> scaOrdStatList               = null;
	/**
	 * These lists are indexed by a field's position in the scale or categorical index list from
	 * the field settings, not by its full variable index.
	 */
	private List<ScaUniStat> scaUniStatList               = null;
	private List<CatUniStat>       catUniStatList               = null;
	/**
	 * Indexed by scale-list positions on both axes; the mirrored wrapper lets a lookup work with
	 * either order of target and input.
	 */
	private MirroredSymMatrix<ScaBivStat>    scaBivStatMatrix              = null;
	private DERectMatrix<ScaByCatBivStat> scaByCatBivStatMatrix         = null;
	private MirroredSymMatrix<CatBivStat>    catBivStatMatrix              = null;
	
	/**
	 * Only stores references and creates helpers; no statistics are read until
	 * executeBDPAlgorithms runs.
	 */
	public BDPBuilder( BDPSettings    bdpSettings,
			           FieldSettings  fieldSettings,
			           DEVarList      varList ){		
		
		this.bdpSettings          = bdpSettings;
		this.fieldSettings        = fieldSettings;
		this.varList              = varList;
		this.bdpAlgorithms        = new BDPAlgorithms( bdpSettings );
		this.varNameGenerator     = new UniqueVarNameGenerator( this.varList );
			
	}
	
	/**
	 * Entry function to execute BDP algorithms 
	 * @param deResults
	 */
	public void executeBDPAlgorithms( DEResults deResults ){		
		
		// Initialize statistics from de results.
		scaOrdStatList           = deResults.getScaOrdStatList();
		// Reloading on every call replaces statistics left from a previous call, so the builder
		// can be reused with new results.
		scaUniStatList           = deResults.getScaUniStatList();
		catUniStatList           = deResults.getCatUniStatList();
		scaByCatBivStatMatrix    = deResults.getScaByCatBivStatMatrix();

		if( deResults.getCatBivStatMatrix() != null  ){
			
			// Only the two symmetric matrices are wrapped; the scale-by-categorical matrix is
			// rectangular and used as is, with the scale position always first.
			catBivStatMatrix       = new MirroredSymMatrix<CatBivStat> ( deResults.getCatBivStatMatrix() );
		}else{
			catBivStatMatrix       = null;
		}
		
		if( deResults.getScaBivStatMatrix() != null  ){
			
			scaBivStatMatrix       = new MirroredSymMatrix<ScaBivStat> ( deResults.getScaBivStatMatrix() );	
		}else{
			scaBivStatMatrix       = null;
		}		
		
		
		// The steps run in this order because each later step checks the excluded flags set by
		// earlier ones, and binning also skips inputs made constant by imputing or merging.
		if( isRunFeatureSelection() ) {
			executeFeatureSelection();
		}
		
		if(  bdpSettings.isUseMisValHandling() ) {	executeMissingValueImputing(); }
		
		if(  bdpSettings.isUseSupMerg()        ) {	executeSupervisedMerge();      }		

		if(  bdpSettings.isUseEFBinning()      ) {	executeEFBinning();       }			
	}	

	/**
	 * Do feature selection for every target/input pair.
	 */
	private void executeFeatureSelection(){
		
		// Every target is paired with every input; the flag is stored per target, so one input can
		// be kept for one target and excluded for another.
		for( Integer targetIndex: fieldSettings.getTargetIndexList() ){
							
			DEVariable targetVar =  varList.getVar( targetIndex );	
					
			for( Integer inputIndex: fieldSettings.getInputIndexList() ){		
				
				DEVariable inputVar =  varList.getVar( inputIndex );
				
				 final boolean flag;
				 
				 // Pairs where the target or input is neither categorical nor continuous fall
				 // through all branches and keep whatever flag they already had.
				 if(  targetVar.isCategorical() ){					 
					
					 // Cat <- Cat  
					if( inputVar.isCategorical() ){
						
						final CatBivStat     bivStat     =   getCatByCatBivStat( targetIndex, inputIndex );
						flag                             =   bdpAlgorithms.getCatByCatFeatureSelect( bivStat );
						inputVar.setBDPExcludedFlag( targetIndex, flag );
						
					}else if( inputVar.isContinuous() ){	
						// For a categorical target with a continuous input the statistics are
						// fetched with the roles swapped, since the matrix stores the continuous
						// field as the row.
						final ScaByCatBivStat bivStat     =   getCatByScaBivStat( targetIndex, inputIndex );
						flag                              =	 bdpAlgorithms.getCatByScaFeatureSelect( bivStat );
						inputVar.setBDPExcludedFlag( targetIndex, flag );
					}
					
				 }else if( targetVar.isContinuous() ){					 
						
					// Sca <- Cat  
					if( inputVar.isCategorical() ){
						
						final ScaByCatBivStat bivStat     =   getScaByCatBivStat( targetIndex, inputIndex );
						flag                              =   bdpAlgorithms.getScaByCatFeatureSelect( bivStat );
						inputVar.setBDPExcludedFlag( targetIndex, flag );
						
					}else if( inputVar.isContinuous() ){	
						
						final ScaBivStat bivStat          =   getScaByScaBivStat( targetIndex, inputIndex );
						flag                              =	  bdpAlgorithms.getScaByScaFeatureSelect( bivStat );
						inputVar.setBDPExcludedFlag( targetIndex, flag );
					}					 					 
				}				
			}
		}		
	}		
	
	/**
	 * Do equal-frequency binning for every continuous input.
	 */
	private void executeEFBinning(){
		
		final int numScaVars = fieldSettings.getNumOfScaVars();
		
		for( int i=0; i < numScaVars; i++ ){
			
			Integer fullIndex = fieldSettings.getScaIndexList().get(i);
			DEVariable var                       = varList.getVar( fullIndex );
			VarTransformRules varRules           = var.getTransformRules();
										
			// The loop runs over all scale fields so that i stays aligned with the
			// position-indexed statistics lists; only those that are also inputs are binned.
			if( fieldSettings.getInputIndexList().contains( fullIndex ) ){
				
				// Build the binning rule from the percentiles.
				BinningRule binRule = bdpAlgorithms.handleEFBinning( scaOrdStatList.get( i ).getPercentileList(), getMaxValue(i) );
				
				// Add rules to every target, if input is ! excluded.		
				for( Integer targetIndex: fieldSettings.getTargetIndexList() ){
					
					DEVariable targetVar =  varList.getVar( targetIndex );
					
					if( !var.isExcludedForBDP( targetIndex ) ){
						
						
						// One binning rule is computed per input, but each target gets its own
						// copy, because the name set on the next line differs per target.
						BinningRule newRule = binRule.clone();
						
						// Add name first!!!
						addFieldNameForRule( targetIndex, targetVar, var, newRule );
						
						// The name must be set before the rule is stored, as the comment above
						// notes.
						varRules.addBDPRule( targetIndex, newRule );
						
						// Check if constant exit after rule.
						if( newRule.isConstantAfterRule() ){
							// An input that binning collapses to a single value is excluded for
							// this target only.
							var.setBDPExcludedFlag( targetIndex, true );
						}
					}
				}
			}			
		}
	}	
		
	
	
	/**
	 * Do missing Value Imputing for every target/input pair.
	 */
	private void executeMissingValueImputing(){
		
		
		// Pairs already excluded by feature selection, or whose input rules report zero inflation,
		// are skipped and get no imputing rule.
		for( Integer targetIndex: fieldSettings.getTargetIndexList() ){
			
			
			DEVariable targetVar =  varList.getVar( targetIndex );
			
			for( Integer inputIndex: fieldSettings.getInputIndexList() ){		
				
				
				
				DEVariable inputVar                 = varList.getVar( inputIndex );
				
				VarTransformRules inputRules        = inputVar.getTransformRules();
				
				final MissingImputingRule rule;				
				
				// Skip if excluded or zero-inflated.
				boolean doOtherBDP = ( !inputVar.isExcludedForBDP( targetIndex ) ) && (!inputRules.hasZeroInflation());
				
				// A null rule means no imputing is needed for the pair, either because it was
				// skipped or because the missing-value test failed.
				rule = doOtherBDP ? getMisImputingRule( targetVar, targetIndex, inputVar, inputIndex) : null;				
				
				if( rule != null ){
					
							
					addFieldNameForRule( targetIndex, targetVar, inputVar, rule );
					
					inputRules.addBDPRule( targetIndex, rule );
				
					// Check if constant exit after rule.
					if( isConstant( inputVar, inputIndex ) ){
						// The constant test reads the univariate statistics of the input, not the
						// imputed data, and only then marks the input excluded for this target.
						inputVar.setBDPExcludedFlag( targetIndex, true );
					}											
				}				
			}
		}		
	}


	/**
	 * Get missing value imputing rule.
	 * @param targetVar
	 * @param targetIndex
	 * @param inputVar
	 * @param inputIndex
	 * @return
	 */
	private MissingImputingRule getMisImputingRule(DEVariable targetVar, Integer targetIndex,
				DEVariable inputVar, Integer inputIndex ) {
				
		// Dispatches on the measure levels of target and input to one of four helpers; any level
		// that is neither continuous nor categorical raises an internal error.
		if( targetVar.isContinuous() ){
			
			if( inputVar.isContinuous() ){			
				return  getScaByScaMissingRule( targetIndex, inputIndex );
			}else if( inputVar.isCategorical() ){	
				return  getScaByCatMissingRule( targetIndex, inputIndex );
			}else{
				throw new ACException( "Illegal measure level for input field", ACMessages.INTERNAL_ERROR );
			}			
		}else if( targetVar.isCategorical() ){
			
			if( inputVar.isContinuous() ){	
				return  getCatByScaMissingRule( targetIndex, inputIndex );
			}else if( inputVar.isCategorical() ){	
				return getCatByCatMissingRule( targetIndex, inputIndex );
			}else{
				throw new ACException( "Illegal measure level for input field", ACMessages.INTERNAL_ERROR );
			}
		}else{
			throw new ACException( "Illegal measure level for target field", ACMessages.INTERNAL_ERROR );
		}		
	}

	private MissingImputingRule getScaByScaMissingRule( final Integer targetIndex,final Integer inputIndex ){
		
		MissingImputingRule result = null;
		
		final ScaBivStat     bivStat  =   getScaByScaBivStat( targetIndex, inputIndex );
		
		// Each of the four helpers asks isNeedMissImputing first and returns null without calling
		// the algorithm when imputing is not needed.
		if( isNeedMissImputing( bivStat.getMissTable() ) ){	
			
	
			result                       =   	 bdpAlgorithms.getScaByScaMissingRule( bivStat );					
		}
		
		return result;		
	}
	
	private MissingImputingRule getScaByCatMissingRule( final Integer targetIndex,final Integer inputIndex ){
		
		MissingImputingRule result = null;
		
		final ScaByCatBivStat     bivStat  =   getScaByCatBivStat( targetIndex, inputIndex );
		
		if( isNeedMissImputing( bivStat.getMissTable() ) ){			

			result                       =   bdpAlgorithms.getScaByCatMissingRule( bivStat );		
		}
		
		return result;		
	}
	
	private MissingImputingRule getCatByScaMissingRule( final Integer targetIndex,final Integer inputIndex ){
		
		MissingImputingRule result = null;
		
		final ScaByCatBivStat bivStat = getCatByScaBivStat( targetIndex, inputIndex );
		
		// The statistics were fetched with the continuous input as the row, so the missing table
		// is mirrored to put the cases in the same A/B order that the other three helpers use.
		final MissingCrossTable    missTable = bivStat.getMissTable().getMirroredObject();	
		
		if( isNeedMissImputing( missTable ) ){	

			result                       =  bdpAlgorithms.getCatByScaMissingRule( bivStat );				
		}
		
		return result;		
	}
	
	private MissingImputingRule getCatByCatMissingRule( final Integer targetIndex,final Integer inputIndex ){
		
		MissingImputingRule result = null;
		
		final CatBivStat     bivStat  =   getCatByCatBivStat( targetIndex, inputIndex );
		
		if( isNeedMissImputing( bivStat.getMissTable() ) ){	

			// Unlike the other cases, only the cross table is passed on, not the whole bivariate
			// statistic.
			result                       =   bdpAlgorithms.getCatByCatMissingRule( bivStat.getCrossTable() );			
			
		}
		
		return result;
	}	
	
	private boolean isNeedMissImputing( MissingCrossTable missTable ){
		
		boolean result            = false;
		
		// B-missing cases are counted whether A is missing or valid. Example: AMissBMiss 5,
		// AValidBMiss 10, total 200 gives 15/200 = 0.075, so with a threshold of 0.1 imputing is
		// needed; with AValidBMiss 0 it never is, since the 1e-14 test treats near-zero counts as
		// zero.
		final double BMissCount   = missTable.getAMissBMissCount()+missTable.getAValidBMissCount();
		
		// Needs some B-missing cases with valid A, and a B missing rate below the threshold.
		if(     missTable.getAValidBMissCount() > 1e-14 
			 && BMissCount/missTable.getTotalCount() < bdpSettings.getMissingValueHandlingThreshold() ){	
			
			result         = true; 						
		}
		
		return result;
	}
	
	
	/**
	 * Do supervised merge for every target/input pair.
	 */
	private void executeSupervisedMerge(){
		
		// Supervised merge runs only when enabled and only for nominal or ordinal inputs, for
		// every target.
		for( Integer targetIndex: fieldSettings.getTargetIndexList() ){

			DEVariable targetVar =  varList.getVar( targetIndex );
						
			for( Integer inputIndex: fieldSettings.getInputIndexList() ){
				
				// Only nominal/ordinal inputs are merged.
				DEVariable    inputVar            = varList.getVar( inputIndex );
				
				// Continuous inputs and flag fields that are neither nominal nor ordinal are
				// skipped before any statistics are fetched.
				if( !( inputVar.isNominal() || inputVar.isOrdinal() ) ) continue; 
								
				VarTransformRules inputRules      = inputVar.getTransformRules();	
				
				// The merge is tried only when the category count is strictly above the threshold;
				// for example 12 categories with a threshold of 10 is merged, while exactly 10 is
				// not.
				final int numOfCats = inputVar.getEncoder().getNumOfCategories();
				
				// Skip if excluded or cats <= threshold.
				boolean doOtherBDP = ( !inputVar.isExcludedForBDP( targetIndex ) ) && ( numOfCats > bdpSettings.getSupMergingThreshold() );
							
				SupervisedMergeRule rule = null;
				
				// A target that is neither continuous nor categorical leaves rule null, so nothing
				// is added.
				if( doOtherBDP ){					
					
					if( targetVar.isContinuous() ){
						
						final ScaByCatBivStat     bivStat     =    getScaByCatBivStat( targetIndex, inputIndex );
						rule                                  =    bdpAlgorithms.getScaByCatSupervisedMergeRule( bivStat, inputVar.getMeasureLevel() );
						
					}
					else if( targetVar.isCategorical() ){
						
						final CatBivStat     bivStat     =   getCatByCatBivStat( targetIndex, inputIndex );
						rule                                 =   bdpAlgorithms.getCatByCatSupervisedMergeRule( bivStat,  targetVar.getMeasureLevel(), inputVar.getMeasureLevel() );

					}
					
					if( rule != null ){
						
						// Add name first!!!
						addFieldNameForRule( targetIndex, targetVar, inputVar, rule );
						
						inputRules.addBDPRule( targetIndex, rule );
					
						// Check if constant exit after rule.
						if( rule.isConstantAfterRule() ){
							// If merging leaves a single category, the input is excluded for this
							// target so binning and later use skip it.
							inputVar.setBDPExcludedFlag( targetIndex, true );
						}
					}										
				}				
			}
		}		
	}
	
	
	/**
	 * Add new name for rule object.
	 * @param targetIndex
	 * @param targetVar
	 * @param inputVar
	 * @param rule
	 */
	private void addFieldNameForRule( Integer targetIndex, DEVariable targetVar, DEVariable inputVar, TransformRule rule ){
		
		// Add originalName , newName Create non-existed unique newName.
		final String orgName = inputVar.getFieldNameAfterBdp( targetIndex );			
		// The base name is the input's name after any earlier rules for this target, so chained
		// rules build on each other's names; the suffix depends on the rule type.
		String newName = orgName + DEUtility.getNameSuffix( rule.getType() );	
		final String targetNamePrefix = targetVar.getName()+"_";
		// Example: target "Y" and base "age" give "Y_age" plus the suffix; if the base already
		// starts with "Y_" from an earlier rule, the prefix is not added a second time.
		if( !hasPrefix( orgName, targetNamePrefix ) ){			
			newName = targetNamePrefix + newName;
		}
	
		rule.setOriginalName( orgName );
		
		// The generator turns any clash with an existing name into a unique one, so the final name
		// may differ from the one built above.
		newName = varNameGenerator.getUniqueName( newName );
		rule.setNewName( newName );		
	}

	private boolean hasPrefix( String str, String prefix ){
		// True only when the prefix appears at position 0; an empty prefix also returns true.
		return str.indexOf( prefix ) == 0;
	}
	
	/**
	 * Get sca by sca biv stat.
	 * @param targetIndex
	 * @param inputIndex
	 * @return
	 */
	private ScaBivStat getScaByScaBivStat(Integer targetIndex, Integer inputIndex) {
		
		ScaBivStat bivStat = null;
		
		List<Integer> scaIndexList  = fieldSettings.getScaIndexList();
		
		// indexOf returns the position in the scale list, e.g. with scale list [2, 5, 9] a target
		// with full index 5 maps to row 1; -1 means the field has no scale statistics.
		Integer targetScaIndex = scaIndexList.indexOf( targetIndex );
		Integer inputScaIndex  = scaIndexList.indexOf( inputIndex );
		
		if( targetScaIndex != -1  && inputScaIndex != -1 ){
			bivStat = scaBivStatMatrix.get( targetScaIndex,inputScaIndex );
		}
		else{
			String targetName = varList.getVar(targetIndex).getName();
			String inputName  = varList.getVar(inputIndex).getName();
			throw new ACException( "Statistics are not found for pair(" + targetName + "," + inputName + " )", ACMessages.INTERNAL_ERROR );
		}
		
		return bivStat;
	}

	/**
	 * Get cat by cat biv stat.
	 * @param targetIndex
	 * @param inputIndex
	 * @return
	 */
	private CatBivStat getCatByCatBivStat(Integer targetIndex, Integer inputIndex) {

		CatBivStat bivStat = null;
		
		List<Integer> catIndexList  = fieldSettings.getCatIndexList();		
		Integer targetCatIndex = catIndexList.indexOf( targetIndex );
		Integer inputCatIndex  = catIndexList.indexOf( inputIndex );
		
		if( targetCatIndex != -1  && inputCatIndex != -1 ){
			// A pair where either field is missing from the categorical list raises an internal
			// error naming both fields instead of returning null.
			bivStat = catBivStatMatrix.get( targetCatIndex,inputCatIndex );
		}
		else{
			String targetName = varList.getVar(targetIndex).getName();
			String inputName  = varList.getVar(inputIndex).getName();
			throw new ACException( "Statistics are not found for pair(" + targetName + "," + inputName + " )", ACMessages.INTERNAL_ERROR );
		}
		
		return bivStat;
	}
	
	private ScaByCatBivStat getCatByScaBivStat(Integer targetIndex, Integer inputIndex) {
		// Swaps the arguments because the matrix is always keyed as scale row and categorical
		// column, whatever role each field plays.
		return getScaByCatBivStat(inputIndex, targetIndex);
	}
	
	/**
	 * get ScaByCat BiV Stat. 
	 * @param targetIndex   A continues index. 
	 * @param inputIndex    A Categorical index.
	 * @return
	 */
	private ScaByCatBivStat getScaByCatBivStat(Integer targetIndex, Integer inputIndex) {
		
		ScaByCatBivStat bivStat = null;
		
		List<Integer> scaIndexList   = fieldSettings.getScaIndexList();
		List<Integer> catIndexList   = fieldSettings.getCatIndexList();		
	
		Integer scaIndex                        = scaIndexList.indexOf( targetIndex );
		Integer catIndex                        = catIndexList.indexOf( inputIndex );
		
		if( scaIndex != -1  && catIndex != -1 ){
			// The first argument must be a continuous field and the second a categorical one,
			// otherwise one lookup returns -1 and the error below is thrown.
			bivStat = scaByCatBivStatMatrix.get( scaIndex,catIndex );
		}
		else{
			String targetName = varList.getVar(targetIndex).getName();
			String inputName = varList.getVar(inputIndex).getName();
			throw new ACException( "Statistics are not found for pair(" + targetName + "," + inputName + " )", ACMessages.INTERNAL_ERROR );
		}
		
		return bivStat;
	}
	
	/**
	 * Test if variable is constant.
	 * @param var
	 * @param fullIndex
	 * @return
	 */
	private boolean isConstant( DEVariable var, Integer fullIndex ){
		
		// Returns false when the statistics list is null or the entry is null, so missing
		// statistics never mark a field as constant.
		boolean result    = false;
		
		if( var.isContinuous() ){
			
			final List<Integer> scaIndexList   = fieldSettings.getScaIndexList();
			
			final Integer scaIndex             = scaIndexList.indexOf( fullIndex );
			
			if( scaIndex == -1){			
				throw new ACException( "Statistics are not found for field :" + var.getName(), ACMessages.INTERNAL_ERROR );				
			}	
			
			if( scaOrdStatList != null ){
				
				final ScaOrdStat ordStat  = scaOrdStatList.get( scaIndex );
				
				// A continuous field counts as constant when its ordinal bin list holds only one
				// value.
				if( ordStat != null &&  MetadataUtils.isOnlyOneValueInData( ordStat.getBinList() ) ){
					result = true;
				}				
			}			
			
		}else if( var.isCategorical() ){
						
			final List<Integer> catIndexList    = fieldSettings.getCatIndexList();
			
			final Integer catIndex              = catIndexList.indexOf( fullIndex );
			
			if( catIndex == -1 ){			
				throw new ACException( "Statistics are not found for field :" + var.getName(), ACMessages.INTERNAL_ERROR );				
			}
			
			if( catUniStatList != null ){
				
				final CatUniStat uniStat = catUniStatList.get( catIndex );
				
				// A categorical field counts as constant when its category distribution holds only
				// one value.
				if( uniStat != null && MetadataUtils.isOnlyOneValueInData( uniStat.getDistributions() ) ){
					result = true;
				}
				
			}						
		}
		else{
			throw new ACException( " Invalid measure level: " + var.getMeasureLevel() 
					+ " for field " + var.getName(), ACMessages.INTERNAL_ERROR ); 
		}
		
		return result;
	}
	
	private boolean isRunFeatureSelection(){
		
		boolean result = false;
		
		// Only "auto" and "numOfFields" can turn feature selection on; any other value leaves it
		// off.
		String useFeatureSelection =  bdpSettings.getUseFeatureSelection();
		
		if( useFeatureSelection.equals( "auto" ) ){
			// Each categorical input adds its category count and each continuous input adds one;
			// for example one input with 4 categories and three continuous inputs give 7, which
			// with a threshold of 5 turns selection on.
			int totalNumCats = 0;
			for( Integer fullIndex: fieldSettings.getInputIndexList() ){
				
				DEVariable var = varList.getVar( fullIndex );
				
				if( var.isCategorical() ){
					totalNumCats += var.getEncoder().getNumOfCategories();
				}
				else if( var.isContinuous() ){
					totalNumCats ++;
				}
				else{
					throw new ACException( " Invalid measure level: " + var.getMeasureLevel() 
							          + " for field " + var.getName(), ACMessages.INTERNAL_ERROR ); 
				}				
			}			
			if( totalNumCats > bdpSettings.getFeaSelectionThreshold() ){
				result = true;
			}			
		}
		else if( useFeatureSelection.equals( "numOfFields" ) ){			
			// Here only the number of input fields is compared, ignoring how many categories they
			// have.
			if( fieldSettings.getInputIndexList().size() > bdpSettings.getFeaSelectionThreshold() ){
				result = true;
			}
		}
		
		return result;		
	}
	
	
	private double getMaxValue( int scaIndex ){
		
		// Starts as the missing-value marker, which is returned when neither statistics source can
		// supply a maximum.
		double result = MissingValue.getMissing();
		if( scaUniStatList != null && scaUniStatList.get( scaIndex ) != null ){
			 // The univariate maximum is preferred; the ordinal statistics are only consulted when
			 // it is unavailable.
			 result = scaUniStatList.get( scaIndex ).getMax();
		}
		else if( scaOrdStatList != null && scaOrdStatList.get( scaIndex ) != null ) {			
			
			final ScaBinList binList = scaOrdStatList.get( scaIndex ).getBinList();
			if( binList.size() > 0 ){
				// Falls back to the upper bound of the last bin; an empty bin list leaves the
				// missing-value marker.
				result =  binList.get( binList.size()-1 ).getUpper();
			}			
		}		
		return result;
	}	
}
