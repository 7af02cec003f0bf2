/*
 * Exposes one SplitterJob as the execution shell of a releasable module, and describes the module
 * through constant name, vendor, version and build strings.
 */
package com.qualara.ae.mapreduce.splitfile;

import com.qualara.ae.executionshelldef.AbstractExecutionShellModule;
import com.qualara.ae.executionshelldef.ExecutionShell;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;

public class SplitExecutionEnvModule extends AbstractExecutionShellModule  implements ReleasableModule{
	
	/**
	 * Created once with the module, so every getExecutionShell call returns this same shell
	 * object.
	 */
	private SplitterJob myShell=new SplitterJob();
	@Override
	public ExecutionShell getExecutionShell() { 
		return myShell;
	}

	@Override
	public ModuleDescriptor getModuleDescriptor() {
			
		// Each call builds a new anonymous descriptor, though its values never change.
		return new ModuleDescriptor(){

			@Override
			public String getModuleName() {
				return "mapreducesplitfile";
			}

			@Override
			public String getVendor() {
				return "ExampleVendor";
			}

			@Override
			public String getVersion() {
				return "3.1.2.0";
			}

			@Override
			public String getBuild() {
				return "93";
			}

			@Override
			public String getCopyright() {
				return "(c) Copyright ExampleVendor 2012";
			}
			
		};
	}

	
}
