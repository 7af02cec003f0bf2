/*
 * Plugs a sort director execution shell into the module framework. The module creates one shell
 * when it is constructed and hands out that same instance on each request, while its descriptor
 * returns fixed identifying strings.
 */
package com.qualara.ae.mapreduce.sort;

import com.qualara.ae.executionshelldef.AbstractExecutionShellModule;
import com.qualara.ae.executionshelldef.ExecutionShell;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;

public class SortMapReduceModule extends
		AbstractExecutionShellModule implements ReleasableModule {
	
	/**
	 * Built once per module instance, so every getExecutionShell call returns this same object.
	 */
	private SortDirectorExecShell myShell = new SortDirectorExecShell();

	/**
	 * @return The executor shell associated with this module.
	 */
	@Override
	public ExecutionShell getExecutionShell() {
		return myShell;
	}

	@Override
	public ModuleDescriptor getModuleDescriptor() {
		// A new anonymous descriptor is created on each call, but each of its getters returns a
		// constant literal.
		return new ModuleDescriptor() {
			@Override
			public String getModuleName() {
				return "mapreducesort"; //$NON-NLS-1$
			}
			
			@Override
			public String getVendor() {
				return "ExampleCorp"; //$NON-NLS-1$
			}

		
			@Override
			public String getVersion() {
				return "3.1.2.0"; //$NON-NLS-1$
			}
			
			@Override
			public String getBuild() {
				return "93"; //$NON-NLS-1$
			}

			@Override
			public String getCopyright() {
				return "(c) Copyright ExampleCorp 2012"; //$NON-NLS-1$
			}
			
		};		
	}
	
}
