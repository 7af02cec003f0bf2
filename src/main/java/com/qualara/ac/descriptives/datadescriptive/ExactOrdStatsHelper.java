package com.qualara.ac.descriptives.datadescriptive;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.descriptives.base.DEResults;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.datasummary.DataSummaryRedResult;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.OrdStatSettings;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

public class ExactOrdStatsHelper {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Based on OrdStatSettings and DEResults it computes if another run is
	 * necessary or not in order to compute the exact order statistics.
	 * 
	 * @param ordSettings
	 *            the OrdStatSettings
	 * @param deResulsts
	 *            the DEResults of the current run.
	 * @return true if another run is necessary to compute the exact order
	 *         statistics, false otherwise.
	 */
	public static boolean computeExactOrderStats( OrdStatSettings ordSettings, DEResults deResulsts )
	{
		boolean result = false;
		// The match is case-sensitive, and a null accuracy level throws NullPointerException here.
		if ( ordSettings.getAccurayLevel().equals( "exact" ) )
		{
			// Another run is needed only when "exact" was requested and this run left at least one
			// order statistic inexact.
			if ( !deResulsts.isAllOrderStatsExact() )
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * It adds the necessary parameters to execute DataDescriptive for the exact
	 * order statistics of the scale fields.
	 * 
	 * @param fieldSettings
	 *            the FieldSettings
	 * @param varList
	 *            the list of variables used for the computation
	 * @return the prepared MutableParameters
	 */
	public static MutableParameters prepareParameters( FieldSettings fieldSettings, DEVarList varList )
	{
		MutableParameters result = new MutableParameters();

		// mergeParamsWithInput only copies names not yet set. Setting targets, ID fields, pair
		// lists and flags here, even to empty or null, keeps the first run's values from being
		// carried into this one.
		result.setParameter( Parameter.makeStringParam( "customPercentilesAccuracy", "exact" ) );
		result.setParameter( Parameter.makeBoolParam( "computeAllTargetInputPairs", false ) );
		result.setParameter( Parameter.makeBoolParam( "computeBivStatsForBDP", false ) );

		result.setParameter( Parameter.makeBoolParam( "computeCustomerPairs", false ) );
		result.setParameter( Parameter.makeBoolParam( "identifyExtremeOutliers", false ) );
		// Names follow getScaIndexList order, and each index is looked up in varList. Capacity
		// comes from getNumOfScaVars.
		List<String> scaFieldNames = new ArrayList<String>( fieldSettings.getNumOfScaVars() );
		for( Integer scaIndex : fieldSettings.getScaIndexList() )
		{
			scaFieldNames.add( varList.getVar( scaIndex ).getName() );
		}
		result.setParameter( DEUtility.createStringListParam( "inputFieldList", scaFieldNames ) );
		result.setParameter( Parameter.makeStringParam( "targetField", "" ) );

		result.setParameter( DEUtility.createStringListParam( "targetFieldList", null ) );
		result.setParameter( DEUtility.createStringListParam( "degenerateFieldList", null ) );
		result.setParameter( DEUtility.createStringListParam( "simpleListFieldList", null ) );

		result.setParameter( Parameter.makeStringParam( "recordIDField", "" ) );
		result.setParameter( DEUtility.createStringListParam( "recordIDFieldList", null ) );

		result.setParameter( DEUtility.createFieldPairListParam( "customerPairs", null ) );
		result.setParameter( DEUtility.createFieldPairListParam( "selectedFieldPairs", null ) );

		return result;
	}

	/**
	 * Shared data for the follow-up run. It carries a cloned variable list whose variables have
	 * all roles set to None, plus the current run's scale order statistics.
	 */
	public static DataSummaryRedResult prepareSharedData( final DEResults deResults )
	{
		DataSummaryRedResult result = new DataSummaryRedResult()
		{

			private static final long serialVersionUID = 9086140009829583552L;

			{
				// copy of the variables with all roles cleared
				newVarList = deResults.getVarList().clone();
				for( Variable var : newVarList )
				{
					var.setRole( VariableRole.None );
				}

				scaOrdStatList = deResults.getScaOrdStatList();
			}
		};

		return result;
	}

	/**
	 * Values already in destParams win. Input parameters only fill names that are still unset.
	 */
	public static void mergeParamsWithInput( MutableParameters destParams, Parameters inputParams )
	{
		for( Parameter inputParam : inputParams )
		{
			if( destParams.getParameter( inputParam.getName() ) == null )
			{
				destParams.setParameter( inputParam );
			}
		}

	}

}
