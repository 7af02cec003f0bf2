/*
 * Builds an execution plan from two boolean options read from parameters. init stores
 * matchByPosition and matchCase in fields, and getExecutionPlan passes those fields into a new
 * UnionPlan, so init must run before getExecutionPlan. postAnalyze returns the partial results
 * unchanged.
 */
package com.qualara.ac.uniondirector;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnionDirector implements ExecutionDirector 
{
	private static final Logger log = LogManager.getLogger(UnionDirector.class);	
	/**
	 * Both flags stay false until init runs, because Java defaults boolean fields to false.
	 */
	private boolean matchByPosition;
	private boolean matchCase;
	
	@Override
	public DirectorDescriptor getDescriptor() {
		return new UnionDirectorDescriptor();
	}

	
	@Override
	public void init(final Parameters parameters, final DirectorContext directorContext)
	{		
		if (log.isEnabled(Level.DEBUG))
		{
			log.debug("Init component : " + this.getClass().getName());
		}
			
		matchByPosition = parseMatchByPosition(parameters);
		matchCase = parseMatchCase(parameters);
	}

	
	@Override
	public ExecutionPlan getExecutionPlan() 
	{
		// Calling this before init gives a plan with both flags false.
		return new UnionPlan(matchByPosition, matchCase);	
	}

	
	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults partialResults) {
		return partialResults;
	}
	
	
	/**
	 * Returns false when the parameters are null, when the named parameter is absent, or when
	 * reading its value throws.
	 */
	private boolean parseMatchByPosition(Parameters params)
	{
		if (params == null) {
			return false;
		}
		Parameter p = params.getParameter("matchByPosition");
		if(p != null) {
			try
			{			
				// The cast unboxes a Boolean, so a null or non-Boolean raw value throws and is
				// caught below, giving false.
				return (boolean)p.getValue().getRawValue();				
			}
			catch( Exception e )
			{
				return false;
			}		
		}else {
			return false;
		}
	}
	
	/**
	 * Uses the same fallback rules as parseMatchByPosition, applied to the matchCase parameter.
	 */
	private boolean parseMatchCase(Parameters params)
	{
		if (params == null) {
			return false;
		}
		Parameter p = params.getParameter("matchCase");			
		if(p != null) {	
			try
			{				
				return (boolean)p.getValue().getRawValue();	
			}
			catch( Exception e )
			{
				return false;
			}		
		} else {
			return false;
		}
	}
}
