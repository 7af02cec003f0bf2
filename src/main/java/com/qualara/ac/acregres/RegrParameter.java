package com.qualara.ac.acregres;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class represents a generic parameter in regression models.
 * It is used both for model effects (variables or interaction terms)
 * and effect parameters.
 * Effects have no targetCategory (it is always -1), whereas parameters
 * may have a targetCategory assigned. An instance of this class defined
 * as an effect will have its effectIndex referring to its position in the
 * array of effects of a model.
 */
@FromCppClass("MCMATH_NAMESPACE::MCRegrParameter")
public class RegrParameter implements ACSerializable, Cloneable
{
    private static final long serialVersionUID = 2769271630476136521L;

    private ArrayList<Integer> factors = null;
    /**
     * Parallel array to factors, holding the nesting level of each factor.
     * Whenever factors exist, nesting levels do too.
     * Nesting levels are assigned starting from 0 and in succession.
     */
    private ArrayList<Integer> factorNestLevels = null;
    /**
     * Parallel array containing factor categories, for parameter or
     * model effect
     */
    private ArrayList<Integer> factorCategories = null;
    private ArrayList<Integer> covariates = null;
    /** Parallel array to covariates */
    private ArrayList<Integer> covarMultiplicities = null;
    /**
     * True if the effect has factors in parentheses after covariates.
     */
    private boolean hasFactorsInParens = false;
    /**
     * Index of effect in effect list
     */
    private int effectIndex = -1;
    /** Category of outcome being matched to this parameter. */
    private int targetCategory = -1;

    /**
     * Adds a factor to the effect.
     * If factors have been added already, the new factor gets the nesting
     * level of the last added factor, increased by 1 if @a incrNestingLevel
     * is true. The first factor gets nesting level 0.
     * @param factorInd Factor index.
     * @param category Factor category.
     * @param incrNestingLevel Whether the new factor starts a new nesting level.
     * @return True if factor was added, false if factor already exists either
     * in factors or in covariates and thus it should be ignored.
     */
    public boolean addFactor(int factorInd, int category, boolean incrNestingLevel)
    {
        int nLevel = 0;
        Integer factorIndBig = new Integer(factorInd);
        // All three parallel lists are created together, so they stay either all null or all the
        // same length.
        if (this.factors == null) {
            this.factors = new ArrayList<Integer>();
            this.factorNestLevels = new ArrayList<Integer>();
            this.factorCategories = new ArrayList<Integer>();
        } else {
            // A factor index may appear only once across factors and covariates, which is what
            // lets equals() treat the lists as sets.
            if (this.factors.contains(factorIndBig)) {
                return false;
            }
            if (this.covariates != null && this.covariates.contains(factorIndBig)) {
                return false;
            }
            // Levels are copied from the last factor, so they never decrease. For example, adding
            // factors 3, 5 and 7 with incrNestingLevel false, true, false gives levels 0, 1, 1.
            nLevel = this.factorNestLevels.get(
                    this.factorNestLevels.size() - 1
            ).intValue();
            if (incrNestingLevel) {
                nLevel++;
            }
        }
        this.factors.add(factorIndBig);
        this.factorNestLevels.add(new Integer(nLevel));
        this.factorCategories.add(new Integer(category));
        return true;
    }

    public boolean addFactor(int ind, int cat)
    {
        return addFactor(ind, cat, false);
    }

    /**
     * This involves an already existing factor, its category may only be
     * changed.
     */
    public boolean setFactorCateg(int pos, int cat)
    {
        // Returns false, changing nothing, when there are no factors yet or pos is past the last
        // category.
        boolean result = (factorCategories != null && factorCategories.size() > pos);
        if (result) {
            factorCategories.set(pos, cat);
        }
        return result;
    }

    public int getNFactors()
    {
        if (this.factors == null) {
            return 0;
        }
        return factors.size();
    }

    /**
     * Returns the live list, or null when no factor was added. Changes made through it bypass the
     * duplicate and nesting checks.
     */
    final public ArrayList<Integer> getFactors()
    {
        return factors;
    }

    final public ArrayList<Integer> getFactorNestLevels()
    {
        return factorNestLevels;
    }

    final public ArrayList<Integer> getFactorCategories()
    {
        return factorCategories;
    }

    /**
     * If the covariate already exists, nothing happens and the function
     * returns -1. Otherwise the covariate is added with the given
     * multiplicity, which is returned.
     */
    public int addCovariate(int covarInd, int mult)
    {
        if (this.covariates == null) {
            this.covariates = new ArrayList<Integer>();
            this.covarMultiplicities = new ArrayList<Integer>();
            this.covariates.add(new Integer(covarInd));
            this.covarMultiplicities.add(new Integer(mult));
            return mult;
        }

        // The int is boxed, so indexOf compares by value.
        int index = this.covariates.indexOf(covarInd);
        if (index >= 0) {
            // A duplicate returns -1 and keeps the first multiplicity.
            return -1;
        } else {
            this.covariates.add(new Integer(covarInd));
            this.covarMultiplicities.add(new Integer(mult));
            return mult;
        }
    }

    public int addCovariate(int covarInd)
    {
        return addCovariate(covarInd, 1);
    }

    public int getNCovariates()
    {
        if (this.covariates == null) {
            return 0;
        }
        return covariates.size();
    }

    public int getCovariateMult(int covarInd)
    {
        if (this.covariates == null) {
            return 0;
        }
        int index = this.covariates.indexOf(covarInd);
        if (index >= 0) {
            return covarMultiplicities.get(index).intValue();
        }
        // Returns 0 when the covariate is absent, including when there are no covariates at all.
        return 0;
    }

    final public ArrayList<Integer> getCovariates()
    {
        return covariates;
    }

    final public ArrayList<Integer> getCovMultiplicities()
    {
        return covarMultiplicities;
    }

    public boolean isIntercept()
    {
        // Only two null lists count as an intercept. Once a factor or covariate has been added,
        // this stays false until reset().
        if (this.factors == null && this.covariates == null) {
            return true;
        }
        return false;
    }

    /**
     * This is the highest nesting level of this effect + 1.
     */
    public int getNLevels()
    {
        if (this.factorNestLevels == null) {
            return 0;
        }
        // The last entry is the highest level because addFactor never lowers it. In the 0, 1, 1
        // example this returns 2.
        return factorNestLevels.get(this.factors.size() - 1).intValue() + 1;
    }

    public void reset()
    {
        // Restores the state of a newly constructed object, so isIntercept() is true again.
        this.factors = null;
        this.factorNestLevels = null;
        this.covariates = null;
        this.covarMultiplicities = null;
        this.hasFactorsInParens = false;
        this.factorCategories = null;
        this.targetCategory = -1;
        this.effectIndex = -1;
    }

    public boolean getFactorsInParens()
    {
        return hasFactorsInParens;
    }

    public void setFactorsInParens()
    {
        this.hasFactorsInParens = true;
    }

    public int getEffectIndex()
    {
        return effectIndex;
    }

    public void setEffectIndex(int effectIndex)
    {
        this.effectIndex = effectIndex;
    }

    public int getTargetCategory()
    {
        return targetCategory;
    }

    public void setTargetCategory(int targetCategory)
    {
        this.targetCategory = targetCategory;
    }

    /**
     * Setup from ModelEffect.
     */
    public boolean setupFromEffect(ModelEffect modelEffect, int effectInd)
    {
        // Intercepts and negative indices are refused, and the object is left unchanged.
        boolean result = !modelEffect.isIntercept() && effectInd >= 0;
        if (result)
        {
            this.effectIndex = effectInd;
            // These lists are stored as ModelEffect returns them, with no copy made in this
            // method.
            this.factors = modelEffect.getFactors();
            this.factorNestLevels = modelEffect.getFactorNestLevels();
            // one category per factor, initialised to 0
            this.factorCategories = null;
            if (this.factors != null) {
                int nFactors = this.factors.size();
                this.factorCategories = new ArrayList<Integer>(nFactors);
                for (int i=0; i<nFactors; i++) {
                    this.factorCategories.add(new Integer(0));
                }
            }
            this.covariates = modelEffect.getCovariates();
            this.covarMultiplicities = modelEffect.getCovMultiplicities();
            this.hasFactorsInParens = modelEffect.getFactorsInParens();
            this.targetCategory = -1;
        }
        return result;
    }

    /**
     * Two RegrParameters are considered equal if they have the same target
     * category, covariates and factors, in any order. If there is a mismatch
     * in a factor category, nesting level or covariate multiplicity,
     * then return false.
     */
    @Override
    public boolean equals(Object obj)
    {
        // effectIndex and hasFactorsInParens are not compared, so parameters at different effect
        // positions can be equal.
        if (!(obj instanceof RegrParameter)) {
            return false;
        }
        RegrParameter eff = (RegrParameter)obj;
        if (this.targetCategory != eff.targetCategory)
        {
            return false;
        }
        if (this.covariates == null && eff.covariates != null) {
            return false;
        }
        if (this.covariates != null && eff.covariates == null) {
            return false;
        }
        if (this.covariates != null && eff.covariates != null) {
            if (this.covariates.size() != eff.covariates.size()) {
                return false;
            }
            // The sizes are equal and neither list holds a duplicate, so containsAll here means
            // both hold the same covariates in any order.
            if (!eff.covariates.containsAll(this.covariates)) {
                return false;
            }
            for (int index=0; index<this.covariates.size(); index++) {
                // Multiplicities are matched by covariate value, not by position, because the two
                // lists may be ordered differently.
                if (eff.getCovariateMult(this.covariates.get(index).intValue()) !=
                        this.covarMultiplicities.get(index).intValue()) {
                    return false;
                }
            }
        }
        if (this.factors == null && eff.factors == null) {
            return true;
        }
        if (this.factors != null && eff.factors == null) {
            return false;
        }
        if (this.factors == null && eff.factors != null) {
            return false;
        }
        if (this.factors.size() != eff.factors.size()) {
            return false;
        }
        // now check if factors in eff exactly match in number
        // and values from this effect
        if (!eff.factors.containsAll(this.factors)) {
            return false;
        }
        for (int index=0; index<this.factors.size(); index++) {
            int factor = this.factors.get(index).intValue();
            // This is never -1, because containsAll above has already found every factor of this
            // object in eff.
            int effIndex = eff.factors.indexOf(factor);
            if (eff.factorCategories.get(effIndex).intValue() !=
                    this.factorCategories.get(index).intValue()  ||
                eff.factorNestLevels.get(effIndex).intValue() !=
                    this.factorNestLevels.get(index).intValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Consistent with equals: the list order does not matter, and
     * effectIndex and hasFactorsInParens are not used.
     */
    @Override
    public int hashCode()
    {
        int covarHash = 0;
        if (this.covariates != null) {
            for (int i=0; i<this.covariates.size(); i++) {
                covarHash += this.covariates.get(i).intValue() * 31 +
                        this.covarMultiplicities.get(i).intValue();
            }
        }
        int factorHash = 0;
        if (this.factors != null) {
            for (int i=0; i<this.factors.size(); i++) {
                factorHash += (this.factors.get(i).intValue() * 31 +
                        this.factorCategories.get(i).intValue()) * 31 +
                        this.factorNestLevels.get(i).intValue();
            }
        }
        return (this.targetCategory * 31 + covarHash) * 31 + factorHash;
    }

    //================ serialization ======================
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        // The field order here must match readObject exactly. Reordering either method breaks
        // reading of data already written.
        ACSerializationUtils.writeIntList(this.factors, dataOutput);
        ACSerializationUtils.writeIntList(this.factorNestLevels, dataOutput);
        ACSerializationUtils.writeIntList(this.covariates, dataOutput);
        ACSerializationUtils.writeIntList(this.covarMultiplicities, dataOutput);
        dataOutput.writeBoolean(this.hasFactorsInParens);
        ACSerializationUtils.writeIntList(this.factorCategories, dataOutput);
        dataOutput.writeInt(this.targetCategory);
        dataOutput.writeInt(this.effectIndex);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException
    {
        // Reads back in the order writeObject wrote, overwriting every field of this object.
        this.factors = ACSerializationUtils.readIntArrayList(dataInput);
        this.factorNestLevels = ACSerializationUtils.readIntArrayList(dataInput);
        this.covariates = ACSerializationUtils.readIntArrayList(dataInput);
        this.covarMultiplicities = ACSerializationUtils.readIntArrayList(dataInput);
        this.hasFactorsInParens = dataInput.readBoolean();
        this.factorCategories = ACSerializationUtils.readIntArrayList(dataInput);
        this.targetCategory = dataInput.readInt();
        this.effectIndex = dataInput.readInt();
        return this;
    }
    // =========== end of serialization ==========================

    @Override
    public String toString()
    {
        // The label says ModelEffect even when the object is a parameter.
        String result = new String("ModelEffect: ");
        if (this.factors == null && this.covariates == null) {
            result += "Intercept\n";
        }
        if (this.factors != null) {
            result += "Factors and nesting levels: \n";
            for (int i=0; i<this.factors.size(); i++) {
                result += " factor = " + this.factors.get(i) + ", category = " +
                        this.factorCategories.get(i) + ", nesting level = " + this.factorNestLevels.get(i) + "\n";
            }
        }
        if (this.covariates != null) {
            result += "Covariates and multiplicities: \n";
            for (int j=0; j<this.covariates.size(); j++) {
                result += " covariate = " + this.covariates.get(j) + ", multiplicity = " + this.covarMultiplicities.get(j) + "\n";
            }
        }
        if (this.hasFactorsInParens) {
            result += "Has factors in () after covariates.\n";
        }
        // The default of -1 means no target category, so it is left out of the text.
        if (this.targetCategory > -1) {
            result += "Target category = " + this.targetCategory + "\n";
        }
        if (this.effectIndex > -1) {
            result += "Effect index = " + this.effectIndex + "\n";
        }
        return result;
    }

    /**
     * Duplicates the object, giving the copy its own copies of the
     * factor and covariate lists.
     */
    @Override
    public RegrParameter clone()
    {
        try {
            // super.clone() copies the int and boolean fields. The lists are then cloned so that
            // adding to the copy does not change this object. A shallow list copy is enough
            // because Integer values cannot be changed.
            RegrParameter newObj = (RegrParameter)super.clone();
            newObj.covariates = (this.covariates != null)? (ArrayList<Integer>)this.covariates.clone(): null;
            newObj.covarMultiplicities = (this.covarMultiplicities != null)? (ArrayList<Integer>)this.covarMultiplicities.clone(): null;
            newObj.factorCategories = (this.factorCategories != null)? (ArrayList<Integer>)this.factorCategories.clone(): null;
            newObj.factorNestLevels = (this.factorNestLevels != null)? (ArrayList<Integer>)this.factorNestLevels.clone(): null;
            newObj.factors = (this.factors != null)? (ArrayList<Integer>)this.factors.clone(): null;
            return newObj;
        } catch (CloneNotSupportedException e) {
            // This is not expected to happen, since the class implements Cloneable.
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }
}
