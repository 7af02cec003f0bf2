/*
 * Holds an array of per-variable group and profile statistics, together with the variable list and
 * settings it was built with. The array stays null until setGroupAndProfileStats supplies it, and
 * the getter returns that same array.
 */
package com.qualara.ac.cme.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cme.settings.Settings;

/**
 * Describe cluster groups and classification rules.
 */
public class GroupAndProfileStats {

    private OneVarGroupAndProfileStats[] groupAndProfileStats = null;
    private Settings settings = null; //inputs
    private VarList varList = null;  //inputs

    /**
     * Package-private, so instances are created only from classes in this package.
     */
    GroupAndProfileStats(VarList varList, Settings settings)
    {
        this.varList = varList;
        this.settings = settings;
    }


    public void collectOutputJob()
    {
    }
    
    public OneVarGroupAndProfileStats[] getGroupAndProfileStats() {
        return groupAndProfileStats;
    }

    public void setGroupAndProfileStats(OneVarGroupAndProfileStats[] groupAndProfileStats) {
        this.groupAndProfileStats = groupAndProfileStats;
    }

}
