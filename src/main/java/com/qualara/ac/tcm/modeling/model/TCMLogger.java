/*
 * Dumps every completed TCM model and then every AR model of a ModelManager at trace level,
 * between marker lines.
 */
package com.qualara.ac.tcm.modeling.model;

import org.apache.log4j.Logger;

/**
 * The log utility for TCM to study the result.
 *
 */
public class TCMLogger
{
	public String copyright()
	{
		return "Copyright Example Vendor 2011";
	}
	
	private static final Logger log = Logger.getLogger(TCMLogger.class);
	
	public static void log(ModelManager modelManager)
	{
		// Checked first so the model maps are not walked at all unless trace logging is enabled.
		if (log.isTraceEnabled())
		{
			log.trace("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
			for (TCMModel m : modelManager.getTCMModel().values())
			{
				log.trace(m);
			}
			
			log.trace("--------------------------------------------------");
		
			for (ARModel m : modelManager.getARModel().values())
			{
				log.trace(m);
			}
			
			log.trace(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		}
		
	}
}
