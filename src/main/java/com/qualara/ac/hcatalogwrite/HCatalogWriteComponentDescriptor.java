/*
 * Describes the component to the framework, giving its identity strings and the six parameters it
 * accepts. The name constants are also the keys HCatalogWriteComponent uses to read parameters.
 * The same keys fill the destination map that is passed to HCatalogWriter, so renaming a constant
 * changes both the accepted parameter and the map key.
 */
package com.qualara.ac.hcatalogwrite;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;

public class HCatalogWriteComponentDescriptor implements ComponentDescriptor
{

	public static final String DESTINATION_DB_DATABASE="databaseName";
	public static final String DESTINATION_DB_TABLENAME="tableName";             	
	public static final String OVERWRITE_PARAMETER="overwrite";	
	public static final String DESTINATION_DM_FILE_PARAMETER="dataModelDestination";
	public static final String HCAT_SCHEMA_PARAMETER="hcatSchema";
	public static final String HCAT_WRITE_CTX_PARAMETER="hcatWriteCtxPath";
	
	@Override
	public String getComponentId()
	{
		return "hcatalogwrite";
	}

	@Override
	public String getModuleId()
	{
		return "hcatalogwrite";
	}

	@Override
	public String getDescription()
	{
		return "HCatalog write component";
	}

	@Override
	public String getVendor()
	{
		return "Example Vendor";
	}

	@Override
	public String getCopyright()
	{
		return "(c) Copyright Example Vendor Corp. 2016";
	}

	@Override
	public Parameters getSupportedParameters() {
		Parameters parameters;
		// Overwrite and dataModelDestination carry the extra true argument, and they are the two
		// parameters that init tests for absence. The other four are read without any check.
		parameters = new Parameters(
				new Parameter[] { 
						new ExpectParam(DESTINATION_DB_DATABASE, new ExpectStringParam()),
						new ExpectParam(DESTINATION_DB_TABLENAME, new ExpectStringParam()),
						new ExpectParam(OVERWRITE_PARAMETER, new ExpectBoolParam(), true),
						new ExpectParam(DESTINATION_DM_FILE_PARAMETER, new ExpectStringParam(), true),
						new ExpectParam(HCAT_SCHEMA_PARAMETER, new ExpectStringParam()),
						new ExpectParam(HCAT_WRITE_CTX_PARAMETER, new ExpectStringParam())
						});
		return parameters;
	}

	@Override
	public String getVersion() {
		return "0.0.0";
	}

}
