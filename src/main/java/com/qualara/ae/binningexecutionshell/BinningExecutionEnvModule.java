/*
 * Exposes the binning execution shell as a loadable module: the constructor builds one shell,
 * getExecutionShell hands back that same instance on each call, and getModuleDescriptor reports
 * fixed identifying strings.
 */
package com.qualara.ae.binningexecutionshell;

import com.qualara.ae.executionshelldef.AbstractExecutionShellModule;
import com.qualara.ae.executionshelldef.ExecutionShell;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;

/**
 * Entry point for the binning execution environment module.
 */
public class BinningExecutionEnvModule extends AbstractExecutionShellModule implements ReleasableModule {

    /**
     * Assigned only in the constructor, so all callers share one shell.
     */
    private BinningExecutionShell shellReference;
		
	public BinningExecutionEnvModule(){
		shellReference = new BinningExecutionShell();
	}

	public ModuleDescriptor getModuleDescriptor() {
		// Each call creates a new anonymous descriptor whose values are constants.
		return new ModuleDescriptor(){
			public String getModuleName() {return "binningexecutionshell";}
			public String getVendor() {return "IBM";}
			public String getVersion() {return "3.1.2.0";}
			public String getBuild() {return "93";}
			public String getCopyright() {return "(c) Copyright IBM Corp. 2012";}
		};
	}

	public ExecutionShell getExecutionShell() {
		return shellReference;
	}

}
