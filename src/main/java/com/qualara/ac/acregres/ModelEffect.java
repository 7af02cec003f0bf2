/*
 * Describes one term of a model as integer indices: factors, each with a nesting level, and
 * covariates, each with a multiplicity, plus a parenthesis flag and an optional list of variable
 * indices. Each pair of lists stays null until its first element is added, so null rather than
 * empty marks an absent part. Callers build an effect through the add methods, then query its
 * shape (intercept, main, containment, equality), and can serialize, clone or reset it.
 */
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

@FromCppClass("MCMATH_NAMESPACE::MCModelEffect")
public class ModelEffect implements ACSerializable, Cloneable {
    private static final long serialVersionUID = 2769271630476152361L;

    /**
     * factors and factorNestLevels are parallel: entry i of factorNestLevels is the level of
     * factor i. The add methods create both lists together and append to both, so their sizes stay
     * equal.
     */
    private ArrayList<Integer> factors = null;
    private ArrayList<Integer> factorNestLevels = null;
    /**
     * covariates and covarMultiplicities are parallel in the same way. A repeated covariate raises
     * its multiplicity instead of appearing twice.
     */
    private ArrayList<Integer> covariates = null;
    private ArrayList<Integer> covarMultiplicities = null;
    private boolean hasFactorsInParens = false;
    /**
     * Holds the caller's own list, not a copy. equals, isContainedIn and toString ignore it.
     */
    private ArrayList<Integer> varIndicesInSetting = null;

    /* Add a new factor to the list of factors. */
    public boolean addNewFactor(int factorInd) {
        // A new factor takes the level of the most recently added factor, or 0 if it is the first.
        // A factor already present is refused with false and nothing changes. Example:
        // addNewFactor(3) gives level 0, addNewFactorNested(5) gives level 1, then addNewFactor(7)
        // gives level 1 as well.
        int nLevel = 0;
        if (factors == null) {
            factors = new ArrayList<Integer>();
            factorNestLevels = new ArrayList<Integer>();
        } else {
            if (factors.contains(new Integer(factorInd))) {
                return false;
            }
            nLevel = factorNestLevels.get(factorNestLevels.size() - 1);
        }
        factors.add(new Integer(factorInd));
        factorNestLevels.add(new Integer(nLevel));
        return true;
    }

    /* Add a new factor nested one level deeper than the last added factor. */
    public boolean addNewFactorNested(int factorInd) {
        // Works like addNewFactor, except the level is one more than the latest factor's. The
        // first factor still gets 0, since there is nothing to nest under.
        int nLevel = 0;
        if (factors == null) {
            factors = new ArrayList<Integer>();
            factorNestLevels = new ArrayList<Integer>();
        } else {
            if (factors.contains(new Integer(factorInd))) {
                return false;
            }
            nLevel = factorNestLevels.get(factorNestLevels.size() - 1) + 1;
        }
        factors.add(new Integer(factorInd));
        factorNestLevels.add(new Integer(nLevel));
        return true;
    }

    /* Get the number of factors. */
    public int getNFactors() {
        if (factors == null) {
            return 0;
        }
        return factors.size();
    }

    /* Get the factor array. */
    public final ArrayList<Integer> getFactors() {
        // Returns the live list, not a copy, so changes the caller makes alter this effect. It is
        // null when no factor has been added.
        return factors;
    }

    /* Get the array of factor nesting levels. */
    public final ArrayList<Integer> getFactorNestLevels() {
        return factorNestLevels;
    }

    /*
     * Determines whether the effect contains the given factor; returns the
     * factor's position if yes, -1 if no.
     */
    public int containsFactor(int factorInd) {
        if (factors == null) {
            return -1;
        }
        return factors.indexOf(factorInd);
    }

    /**
     * Returns the covariate's multiplicity after the call: 1 for a new covariate, otherwise the
     * old count plus one. Example: adding 4 twice returns 1 and then 2.
     */
    public int addCovariate(int covarInd) {
        if (covariates == null) {
            covariates = new ArrayList<Integer>();
            covarMultiplicities = new ArrayList<Integer>();
            covariates.add(new Integer(covarInd));
            covarMultiplicities.add(new Integer(1));
            return 1;
        }
        int index = covariates.indexOf(covarInd);
        if (index < 0) {
            covariates.add(new Integer(covarInd));
            covarMultiplicities.add(new Integer(1));
            return 1;
        } else {
            covarMultiplicities.set(index, covarMultiplicities.get(index) + 1);
            return covarMultiplicities.get(index);
        }
    }

    /**
     * Adds mult instead of 1 and returns the new total. Example: with 4 already at multiplicity 2,
     * addCovariate(4, 3) returns 5.
     */
    public int addCovariate(int covarInd, int mult) {
        if (covariates == null) {
            covariates = new ArrayList<Integer>();
            covarMultiplicities = new ArrayList<Integer>();
            covariates.add(new Integer(covarInd));
            covarMultiplicities.add(new Integer(mult));
            return mult;
        }
        int index = covariates.indexOf(covarInd);
        if (index < 0) {
            covariates.add(new Integer(covarInd));
            covarMultiplicities.add(new Integer(mult));
            return mult;
        } else {
            covarMultiplicities.set(index, covarMultiplicities.get(index) + mult);
            return covarMultiplicities.get(index);
        }
    }

    /* Get the number of covariates. */
    public int getNCovariates() {
        if (covariates == null) {
            return 0;
        }
        return covariates.size();
    }

    /* Get the covariate multiplicity for the given covariate. */
    public int getCovariateMult(int covarInd) {
        // 0 is returned both when there are no covariates and when covarInd is not among them.
        if (covariates == null) {
            return 0;
        }
        int index = covariates.indexOf(covarInd);
        if (index < 0) {
            return 0;
        }

        return covarMultiplicities.get(index);
    }

    /* Get the number of covariate multiplicities. */
    public int getNCovariateMult() {
        if (covarMultiplicities == null) {
            return 0;
        }
        return covarMultiplicities.size();
    }

    /* Get the array of covariates for this effect. */
    public final ArrayList<Integer> getCovariates() {
        return covariates;
    }

    /* Determine whether there are no factors in this effect. */
    public boolean isCovariateEffect() {
        // True whenever there are no factors, with or without covariates, so an intercept also
        // counts here.
        if (factors == null) {
            return true;
        }
        return false;
    }

    /* Get the array of covariate multiplicities for this effect. */
    public final ArrayList<Integer> getCovMultiplicities() {
        return covarMultiplicities;
    }

    /* Determine whether there are no factors and no covariates in this effect. */
    public boolean isIntercept() {
        if (factors == null && covariates == null) {
            return true;
        }
        return false;
    }

    /* Get the total nesting depth of the effect. */
    public int getNLevels() {
        if (factorNestLevels == null) {
            return 0;
        }
        // Returns the last factor's level plus one. The add methods never lower a level, so the
        // last one is the deepest. Example: levels 0, 1, 1 give 2.
        return factorNestLevels.get(factors.size() - 1) + 1;
    }

    /* Check this effect if it is contained in other effect */
    public boolean isContainedIn(ModelEffect eff) {
        // Containment needs eff to have factors, and this effect to have strictly fewer factors,
        // all present in eff. Covariates must equal eff's in both set and multiplicities. Nest
        // levels are not compared. An effect with no factors passes the factor test. Example: {A}
        // with covariate X is contained in {A, B} with X, but not in {A, B} alone.
        if (eff.factors == null) {
            return false;
        }
        if (factors != null) {
            if (factors.size() >= eff.factors.size()) {
                return false;
            }
            for (final Integer factor : factors) {
                if (!eff.factors.contains(factor)) {
                    return false;
                }
            }
        }
        if (covariates == null && eff.covariates == null) {
            return true;
        }
        if (covariates == null && eff.covariates != null) {
            return false;
        }
        if (covariates != null && eff.covariates == null) {
            return false;
        }
        // Same size plus containsAll means equal sets, since the add methods never duplicate a
        // covariate. The loop then matches each multiplicity by value, not by position.
        if (covariates.size() != eff.covariates.size()) {
            return false;
        }
        if (!eff.covariates.containsAll(covariates)) {
            return false;
        }
        for (int index = 0; index < covariates.size(); index++) {
            if (eff.getCovariateMult(covariates.get(index)) != covarMultiplicities.get(index)) {
                return false;
            }
        }
        return true;
    }

    /* Determine if effect is a main effect */
    public boolean isMainEffect() {
        // Three shapes count as main: the intercept, a single covariate with multiplicity 1, or a
        // single factor with no covariates. Empty lists count like null here. Two factors or a
        // covariate of multiplicity 2 give false.
        boolean ret = false;

        if ((factors == null || factors.isEmpty()) && (covariates == null || covariates.isEmpty())) {
            ret = true;
        }

        if ((factors == null || factors.isEmpty()) && (covariates != null && covariates.size() == 1 &&
                covarMultiplicities.size() == 1 && covarMultiplicities.get(0) == 1)) {
            ret = true;
        }

        if ((covariates == null || covariates.isEmpty()) && factors != null && factors.size() == 1) {
            ret = true;
        }

        return ret;
    }

    /* Clear array data */
    public void reset() {
        // Returns the effect to a new instance's state. Apart from readObject, this is the only
        // way to clear the parenthesis flag, which setFactorsInParens can only set.
        factors = null;
        factorNestLevels = null;
        covariates = null;
        covarMultiplicities = null;
        hasFactorsInParens = false;
        varIndicesInSetting = null;
    }

    /*
     * Determines whether any of the effect's factors are nested in parentheses.
     */
    public boolean getFactorsInParens() {
        return hasFactorsInParens;
    }

    /*
     * Set flag on whether any of the effect's factors are nested in parentheses.
     */
    public void setFactorsInParens() {
        hasFactorsInParens = true;
    }

    /*
     * Gets the array of variable indices that correspond to the factors and
     * covariates in this ModelEffect.
     */
    public final ArrayList<Integer> getVarsIndicesForTheEffectInSetting() {
        return varIndicesInSetting;
    }

    /*
     * Sets the array of variable indices that correspond to the factors and
     * covariates in this ModelEffect.
     */
    public void setVarsIndicesForTheEffectInSetting(final ArrayList<Integer> varInd) {
        // Later changes the caller makes to varInd show through here, because the list itself is
        // kept.
        varIndicesInSetting = varInd;
    }

    /* Determine whether two effects are equal to each other. */
    public boolean equals(ModelEffect eff) {
        // This overloads rather than overrides Object.equals, so hash-based collections and calls
        // through an Object reference do not use it. Covariates and factors each compare as sets,
        // whatever their order. Example: A at level 0 then B at level 1 equals B at level 1 then A
        // at level 0. The parenthesis flag and variable indices are not compared.
        if (covariates == null && eff.covariates != null) {
            return false;
        }
        if (covariates != null && eff.covariates == null) {
            return false;
        }
        if (covariates != null && eff.covariates != null) {
            if (covariates.size() != eff.covariates.size()) {
                return false;
            }
            if (!eff.covariates.containsAll(covariates)) {
                return false;
            }
            for (int index = 0; index < covariates.size(); index++) {
                if (eff.getCovariateMult(covariates.get(index)) != covarMultiplicities.get(index)) {
                    return false;
                }
            }
        }
        if (factors == null && eff.factors == null) {
            return true;
        }
        if (factors != null && eff.factors == null) {
            return false;
        }
        if (factors == null && eff.factors != null) {
            return false;
        }
        if (factors.size() != eff.factors.size()) {
            return false;
        }
        if (!eff.factors.containsAll(factors)) {
            return false;
        }
        for (int index = 0; index < factors.size(); index++) {
            int factor = factors.get(index);
            // The factor's position is looked up in eff because the two lists may hold factors in
            // different orders. The containsAll check above ensures it is found.
            int effIndex = eff.factors.indexOf(factor);
            if (eff.factorNestLevels.get(effIndex).intValue() != factorNestLevels.get(index).intValue()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // readObject reads the fields back in exactly this order, since the stream carries no
        // field names.
        ACSerializationUtils.writeIntList(factors, dataOutput);
        ACSerializationUtils.writeIntList(factorNestLevels, dataOutput);
        ACSerializationUtils.writeIntList(covariates, dataOutput);
        ACSerializationUtils.writeIntList(covarMultiplicities, dataOutput);
        dataOutput.writeBoolean(hasFactorsInParens);
        ACSerializationUtils.writeIntList(varIndicesInSetting, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        factors = ACSerializationUtils.readIntArrayList(dataInput);
        factorNestLevels = ACSerializationUtils.readIntArrayList(dataInput);
        covariates = ACSerializationUtils.readIntArrayList(dataInput);
        covarMultiplicities = ACSerializationUtils.readIntArrayList(dataInput);
        hasFactorsInParens = dataInput.readBoolean();
        varIndicesInSetting = ACSerializationUtils.readIntArrayList(dataInput);
        return this;
    }

    @Override
    public String toString() {
        String result = new String("ModelEffect: ");
        // An effect with neither part prints as Intercept. Otherwise there is one line per factor
        // and per covariate.
        if (factors == null && covariates == null) {
            result += "Intercept\n";
        }
        if (factors != null) {
            result += "Factors and nesting levels: \n";
            for (int i = 0; i < factors.size(); i++) {
                result += " " + "factor = " + factors.get(i) + ", nesting level = " + factorNestLevels.get(i) + "\n";
            }
        }
        if (covariates != null) {
            result += "Covariates and multiplicities: \n";
            for (int i = 0; i < covariates.size(); i++) {

                result += " " + "covariate = " + covariates.get(i) + ", multiplicity = " + covarMultiplicities.get(i) + "\n";
            }
        }
        return result;
    }

    @Override
    public ModelEffect clone() {
        try {
            // super.clone copies only the list references, so each list is cloned to give the copy
            // its own. The Integer elements themselves cannot change.
            ModelEffect newObj = (ModelEffect) super.clone();
            newObj.covariates = covariates != null ? (ArrayList<Integer>) covariates.clone() : null;
            newObj.covarMultiplicities = covarMultiplicities != null ? (ArrayList<Integer>) covarMultiplicities.clone() : null;
            newObj.factorNestLevels = factorNestLevels != null ? (ArrayList<Integer>) factorNestLevels.clone() : null;
            newObj.factors = factors != null ? (ArrayList<Integer>) factors.clone() : null;
            newObj.varIndicesInSetting = varIndicesInSetting != null ? (ArrayList<Integer>) varIndicesInSetting.clone() : null;
            return newObj;
        } catch (CloneNotSupportedException e) {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }
}
