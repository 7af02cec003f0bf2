package com.qualara.ac.stc.base;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.stc.settings.STCSettings;

import org.apache.log4j.Logger;

/**
 * The model manager used by STC Algorithm.
 */
public class STCModelManager {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * Settings and var list come from the constructor and can be swapped later through the
     * setters.
     */
    private STCSettings settings = null;
    private VarList varList = null;

    private static final Logger log = Logger.getLogger(STCModelManager.class);

    /**  MapReduce job type. */
    private MapReduceJob jobType = MapReduceJob.PREPARE;

    /**
     * Both stay null until they are set. This class only holds the references and does not copy or
     * check them.
     */
    private STCInfo sharedInfo = null;
    private STCModel[] models = null;

    /**
     * Constructor.
     *
     * @param settings the settings
     * @param vList the v list
     */
    public STCModelManager(STCSettings settings, VarList vList) {
        super();
        this.settings = settings; // settings by customers.
        this.varList = vList;
    }

    /**
     * Gets the settings.
     *
     * @return the settings
     */
    public STCSettings getSettings() {
        return settings;
    }

    /**
     * Sets the settings.
     *
     * @param settings the new settings
     */
    public void setSettings(STCSettings settings) {
        this.settings = settings;
    }

    /**
     * Gets the var list.
     *
     * @return the var list
     */
    public VarList getVarList() {
        return varList;
    }

    /**
     * Sets the var list.
     *
     * @param varList the new var list
     */
    public void setVarList(VarList varList) {
        this.varList = varList;
    }

    /**
     * Gets the job type.
     *
     * @return the job type
     */
    public MapReduceJob getJobType() {
        // PREPARE until setJobType is called.
        return jobType;
    }

    /**
     * Sets the job type.
     *
     * @param jobType the new job type
     */
    public void setJobType(MapReduceJob jobType) {
        this.jobType = jobType;
    }

    /**
     * Gets the shared info.
     *
     * @return the shared info
     */
    public STCInfo getSharedInfo() {
        return sharedInfo;
    }

    /**
     * Sets the shared info.
     *
     * @param info the new shared info
     */
    public void setSharedInfo(STCInfo info) {
        this.sharedInfo = info;
    }

    /**
     * Gets the models.
     *
     * @return the models
     */
    public STCModel[] getModels() {
        return models;
    }

    /**
     * Sets the models.
     *
     * @param models the new models
     */
    public void setModels(STCModel[] models) {
        this.models = models;
    }
}
