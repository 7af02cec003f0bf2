package com.qualara.ac.acmath.optimizer;

/**
 * Settings of the optimizers of this package. They are held in a
 * {@link com.qualara.ac.acmath.optimizer.common.OptimSettings} (same defaults), which
 * {@link #toCommon()} hands to the optimizers, so a setter called here is seen by an optimizer
 * built from this object. The Hessian method is reported in this package's
 * {@link HessianCompMethod}.
 */
public class OptimSettings {

    /** the settings themselves */
    private final com.qualara.ac.acmath.optimizer.common.OptimSettings settings;

    /**
     * Creates settings with the defaults.
     */
    public OptimSettings() {
        settings = new com.qualara.ac.acmath.optimizer.common.OptimSettings();
    }

    /**
     * Creates an independent copy of optSet.
     */
    public OptimSettings(OptimSettings optSet) {
        settings = new com.qualara.ac.acmath.optimizer.common.OptimSettings(optSet.settings);
    }

    /**
     * @return the settings object the optimizers read (shared, not a copy)
     */
    public com.qualara.ac.acmath.optimizer.common.OptimSettings toCommon() {
        return settings;
    }

    public HessianCompMethod getHessianMethod() {
        return HessianCompMethod.fromCommon(settings.getHessianMethod());
    }

    public double getCompTol() {
        return settings.getCompTol();
    }

    public void setCompTol(double val) {
        settings.setCompTol(val);
    }

    public boolean getHessianAbsChange() {
        return settings.getHessianAbsChange();
    }

    public void setHessianAbsChange(boolean val) {
        settings.setHessianAbsChange(val);
    }

    public double getHessianConverCrit() {
        return settings.getHessianConverCrit();
    }

    public void setHessianConverCrit(double val) {
        settings.setHessianConverCrit(val);
    }

    public int getMaxIter() {
        return settings.getMaxIter();
    }

    public void setMaxIter(int val) {
        settings.setMaxIter(val);
    }

    public boolean getMinimizeObjFun() {
        return settings.getMinimizeObjFun();
    }

    public void setMinimizeObjFun(boolean val) {
        settings.setMinimizeObjFun(val);
    }

    public boolean getObjFunAbsChange() {
        return settings.getObjFunAbsChange();
    }

    public void setObjFunAbsChange(boolean val) {
        settings.setObjFunAbsChange(val);
    }

    public double getObjFunConverCrit() {
        return settings.getObjFunConverCrit();
    }

    public void setObjFunConverCrit(double val) {
        settings.setObjFunConverCrit(val);
    }

    public boolean getParamAbsChange() {
        return settings.getParamAbsChange();
    }

    public void setParamAbsChange(boolean val) {
        settings.setParamAbsChange(val);
    }

    public double getParamConverCrit() {
        return settings.getParamConverCrit();
    }

    public void setParamConverCrit(double val) {
        settings.setParamConverCrit(val);
    }

    public void setAllSHValues(boolean val) {
        settings.setAllSHValues(val);
    }

    public void setMaxStephalvings(int val) {
        settings.setMaxStephalvings(val);
    }

    public void setNFisherIter(int val) {
        settings.setNFisherIter(val);
    }

    public void setStartIterForCS(int val) {
        settings.setStartIterForCS(val);
    }
}
