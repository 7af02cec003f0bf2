package com.qualara.ae.mapreduce.union;

import com.qualara.ae.executionshelldef.AbstractExecutionShellModule;
import com.qualara.ae.executionshelldef.ExecutionShell;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;

/**
 * 
 * This demonstrates how an execution shell component might be extended to MapReduce.
 *
 */
public class UnionMapReduceModule extends AbstractExecutionShellModule implements ReleasableModule  {
	/**
	 * An instance of our ExecutionShell implementation class which is passed to the 
	 * framework when queried.
	 */
	private UnionDirectorExecShell myShell = new UnionDirectorExecShell();

	/**
	 * Always returns the one shell created with this module, so every caller gets that same
	 * instance and shares whatever state it holds.
	 */
	public ExecutionShell getExecutionShell() {
		return myShell;
	}

	/**
	 * Reports details of the module. This implementation is straightforward and is not
	 * externalized or internationalized.
	 */
	public ModuleDescriptor getModuleDescriptor() {
		// Builds a new anonymous descriptor on each call; since every value is a fixed string,
		// repeated calls report identical details.
		return new ModuleDescriptor() {


			public String	getModuleName() {return "mapreduceunion";}

			/**
			 * Return simple vendor ID.
			 */
			public String getVendor() { 
				return "Example Vendor";
			}  

			/**
			 * Return simple version.
			 */
			public String getVersion() {
				return "3.1.2.0";
			}

			/**
			 * Return simple build.
			 */
			public String getBuild () {
				return "93"; 
			}

			/**
			 * Return simple copyright message.
			 */
			public String getCopyright () {
				return "(c) Copyright Example Vendor 2012"; 
			}
		};
	} 
}
