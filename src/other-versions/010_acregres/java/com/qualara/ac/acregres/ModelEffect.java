package com.qualara.ac.acregres;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.FromCppClass;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Model effect.<br>
 * C++ class MCModelEffect.
 */
@FromCppClass("MCMATH_NAMESPACE::MCModelEffect")
public class ModelEffect implements ACSerializable, Cloneable {
	public String copyright() {return "Copyright IBM Corp. 2011";}
	
	private static final long serialVersionUID = 2769271630476152361L;
	/**
	 * factors and factorNestLevels are parallel lists, created together and grown together, so
	 * entry i of one belongs to entry i of the other. A null list, not an empty one, means "no
	 * factors"; isIntercept and isCovariateEffect depend on that.
	 */
	private ArrayList<Integer> factors=null;
	private ArrayList<Integer> factorNestLevels=null; //0 if not nested
	/**
	 * covariates and covarMultiplicities are also parallel lists: the multiplicity at index i
	 * belongs to the covariate at index i.
	 */
	private ArrayList<Integer> covariates=null;
	private ArrayList<Integer> covarMultiplicities=null;
	private boolean hasFactorsInParens = false;
	private ArrayList<Integer> varIndicesInSetting = null;
	/**
	 * Add factor to effect. Returns false if such factor is already in effect.<br>
	 * If factor is being added first time then intercept is automatically included into effect.
	 * @param factorInd factor index
	 * @return true if it succeeded
	 */
	public boolean addNewFactor(int factorInd){
		int nLevel=0;
		if(factors==null){
			factors = new ArrayList<Integer>();
			factorNestLevels = new ArrayList<Integer>();
		}else{
			//check if we already have such factor in effect
			if(factors.contains(new Integer(factorInd))) return false;
			// A plain factor takes the nesting level of the last factor added, so crossing keeps
			// the current depth. For example, levels [0,1] followed by addNewFactor give [0,1,1].
			nLevel = (factorNestLevels.get(factorNestLevels.size()-1));
		}
		factors.add(new Integer(factorInd));
		factorNestLevels.add(new Integer(nLevel));
		return true;
	}

	/**
	 * Add nested factor to effect. Deeper nesting can be indicated without multiplying existing nested factor by another one.<br>
	 * Works in contrast with 'addNewFactor' method. Returns false if such factor is already in effect.<br>
	 * If factor is being added first time then intercept is automatically included into effect.
	 * @param factorInd factor index
	 * @return true if it succeeded
	 */
	public boolean addNewFactorNested(int factorInd){
		int nLevel=0;
		if(factors==null){
			factors = new ArrayList<Integer>();
			factorNestLevels = new ArrayList<Integer>();
		}else{
			//check if we already have such factor in effect
			if(factors.contains(new Integer(factorInd))) return false;
			//if factors exist then nested level is automatically increased by 1
			nLevel = (factorNestLevels.get(factorNestLevels.size()-1))+1;  //deeper factors are those, what  have higher level indices
		}
		// nLevel is one above the last factor's level, so [0] followed by a nested add gives
		// [0,1]. The first factor always starts at level 0.
		factors.add(new Integer(factorInd));
		factorNestLevels.add(new Integer(nLevel));
		return true;
	}
	
	/**
	 * Number of factors in effect
	 * @return number of factors in effect
	 */
	public int getNFactors(){
		if(factors==null)return 0;
		return factors.size();
	}
	
	/**
	 * Returns factors for effect
	 * @return  factors for effect
	 */
	public final ArrayList<Integer> getFactors(){
		return factors;
	}

	/**
	 * Returns factors nesting levels in effect
	 * @return factors nesting levels in effect
	 */
	public final ArrayList<Integer> getFactorNestLevels(){
		return factorNestLevels;
	}
	
	/**
	 * Does effect contain such factor and returns it's index in array
	 * @param factorInd factor to search index
	 * @return it's index in array if found or -1
	 */
	public int containsFactor(int factorInd){
		if(factors==null) return -1;
		// indexOf boxes the int and searches by value, so this returns a list position, not the
		// factor itself.
		return factors.indexOf(factorInd);
	}
	
	/**
	 * Add covariate to effect. 
	 * Here covariates are defined without multiplicities. If such covariate has already been added it increases it's multiplicity.
	 * @param covarInd covariate index
	 * @return current covariate multiplicity
	 */
	public int addCovariate(int covarInd){
		if(covariates==null){
			covariates = new ArrayList<Integer> ();
			covarMultiplicities = new ArrayList<Integer>();
			covariates.add(new Integer(covarInd));
			covarMultiplicities.add(new Integer(1));
			return 1;
		}
		// The lookup is by value, so a repeated index raises its multiplicity instead of adding a
		// second entry.
		int index = covariates.indexOf(covarInd);
		if(index >=0){
			covarMultiplicities.set(index, covarMultiplicities.get(index)+1);
			return covarMultiplicities.get(index);
		}else{
			covariates.add(new Integer(covarInd));
			covarMultiplicities.add(new Integer(1));
			return 1;
		}

	}

	/**
	 * Add covariate to effect with multiplicity mult. 
	 * Here covariates are defined with multiplicities. If such covariate has already been added it increases it's multiplicity.
	 * @param covarInd covariate index
	 * @param mult multiplicity for this covariate
	 * @return current covariate multiplicity if the covariate was already there, otherwise 1
	 */
	public int addCovariate(int covarInd, int mult){
		if(covariates==null){
			covariates = new ArrayList<Integer> ();
			covarMultiplicities = new ArrayList<Integer>();
			covariates.add(new Integer(covarInd));
			covarMultiplicities.add(new Integer(mult));
			// A new covariate returns 1 rather than mult, while a repeat returns the updated
			// total. For example, adding (5,3) twice returns 1, then 6.
			return 1;
		}
		int index = covariates.indexOf(covarInd);
		if(index >=0){
			// mult is added as given, so zero or negative values are stored without a check.
			covarMultiplicities.set(index, covarMultiplicities.get(index)+mult);
			return covarMultiplicities.get(index);
		}else{
			covariates.add(new Integer(covarInd));
			covarMultiplicities.add(new Integer(mult));
			return 1;
		}

	}

	/**
	 * Number of covariates in effect
	 * @return number of covariates in effect
	 */
	public int getNCovariates(){
		if(covariates==null) return 0;
		return covariates.size();
	}
	
	/**
	 * Return covariate multiplicity for covariate covarInd
	 * @param covarInd index of covariate to search
	 * @return covariate multiplicity for covariate covarInd or 0 if there're no such covariate
	 */
	public int getCovariateMult(int covarInd){
		if(covariates==null) return 0;
		int index = covariates.indexOf(covarInd);
		if(index >=0) return covarMultiplicities.get(index);
		return 0;
	}
	
	/**
	 * Returns number of elements in internal array for storing covariates' multiplicities
	 * @return number of elements in internal array for storing covariates' multiplicities
	 */
	//covariates are defined here with multiplicities
	public int getNCovariateMult(){
		if(covarMultiplicities==null)return 0;
		else return covarMultiplicities.size();//the element number is the same as in covariates 
	}
	
	
	/**
	 * Returns covariates.
	 * @return covariates array 
	 */
	public final ArrayList<Integer> getCovariates(){
		return covariates;
	}
	
	
	/**
	 * Does not contain factors.
	 * @return Does not contain factors
	 */
	public boolean isCovariateEffect(){
		// Only factors are tested, so an effect with neither factors nor covariates also counts as
		// a covariate effect.
		return factors == null;
	}
	
	/**
	 * Returns internal effect covariate multiplicity storage
	 * @return effect covariate multiplicity storage
	 */
	//covariates are defined here with multiplicities
	public final ArrayList<Integer> getCovMultiplicities(){
		return covarMultiplicities;
	}
	
	
	/**
	 * Does not contain factors and covariates
	 * @return Does not contain factors and covariates
	 */
	public boolean isIntercept(){
		return factors == null && covariates == null;
	}
	
	/**
	 * Returns total number of levels of factors for effect
	 * @return  total number of levels of factors for effect 
	 */
	public int getNLevels(){
		if(factorNestLevels==null)return 0;
		// The add methods never lower the level along the list, so the last entry holds the
		// deepest level. For example, levels [0,1,1] give 2.
		return (factorNestLevels.get(factors.size()-1))+1;  //deeper factors are those, which have higher indices
	}

	/**
	 * Determine if this effect is nested to another effect.
	 * @param eff  an effect to test for containing
	 * @return True if 'this' effect "is nested to" 'eff' effect.
	 */
	public boolean isContainedIn(ModelEffect eff){
		// An effect without factors contains nothing, not even an effect identical to this one.
		if(eff.factors == null) return false;  // second effect has no factors
		// check factors
		if(factors != null){
			// Containment is strict: eff must have more factors than this, and every factor here
			// must appear in eff. Nesting levels are not compared, and a null factors list here
			// skips this check.
			if(factors.size()>=eff.factors.size()) return false;
			for(Integer factor: factors){
					if(!eff.factors.contains(factor)) return false;
			}
		}
		// check covariates
		if(covariates == null && eff.covariates == null ) return true;
		if(covariates == null && eff.covariates != null ) return false;
		if(covariates != null && eff.covariates == null ) return false;
		// Past this point both covariate lists are non-null, and they must match exactly in both
		// set and multiplicities.
		if(covariates.size()!=eff.covariates.size()) return false;
		if(!eff.covariates.containsAll(this.covariates)) return false;
		for(int index=0; index< this.covariates.size();index++)
			if(eff.getCovariateMult(this.covariates.get(index)) != this.covarMultiplicities.get(index)) return false; // different multiplicities 
		return true;
	}

	
	/**
	 * Reset to intercept
	 */
	public void reset(){
		// Nulls rather than empty lists return the effect to the intercept state that isIntercept
		// checks.
		factors=null;
		factorNestLevels=null;
		covariates=null;
		covarMultiplicities=null;
		hasFactorsInParens = false;
		varIndicesInSetting = null;
	}
	
	/**
	 * Factors in parens?
	 * @return if there are factors in parens
	 */
	public boolean getFactorsInParens(){
		return hasFactorsInParens;
	}

	/**
	 * Set that a effect has factors in parens
	 */
	public void setFactorsInParens(){
		hasFactorsInParens = true;
	}
	
	/**
	 * Get internal variables' indices for specific ModelEffect
	 * @return internal variables' indices for specific ModelEffect
	 */
	public final ArrayList<Integer> getVarsIndicesForTheEffectInSetting(){
		return varIndicesInSetting;
	}
	/**
	 * Set internal variables' indices for specific ModelEffect
	 * @param varInd internal variables' indices for specific ModelEffect
	 * 
	 */
	public void setVarsIndicesForTheEffectInSetting(ArrayList<Integer> varInd){
		varIndicesInSetting=varInd;
	}
	
	/**
	 *  Returns true if specified effect equals to this one
	 *  @param eff effect to test
	 *  @return  if specified effect equals to this one
	 */
	public boolean equals(ModelEffect eff){
		// check covariates
		if(covariates == null && eff.covariates != null) return false;
		if(covariates != null && eff.covariates == null) return false;
		if((covariates != null) && (eff.covariates != null)){
			// Order is ignored: equal sizes plus containsAll, then each multiplicity is matched
			// through eff's lookup by value.
			if(covariates.size()!=eff.covariates.size()) return false;
			if(!eff.covariates.containsAll(this.covariates)) return false;
			for(int index=0; index< this.covariates.size();index++)
				if(eff.getCovariateMult(this.covariates.get(index)) != this.covarMultiplicities.get(index)) return false; // different multiplicities 
		}
		// check factors
		if(factors == null && eff.factors == null) return true;
		if(factors != null && eff.factors == null) return false; // second effect has no factors
		if(factors == null && eff.factors != null) return false; // this effect has no factors
		// Past this point both factor lists are non-null.
		if(factors.size()!=eff.factors.size()) return false; // different factors count
		if(!eff.factors.containsAll(this.factors)) return false;//different factors here in effects
		for(int index=0; index< this.factors.size(); index++){
			// Each nesting level is compared by finding the same factor in eff, so the factors may
			// be stored in a different order. intValue() compares values, not Integer references.
			int factor = this.factors.get(index);
			int effIndex = eff.factors.indexOf(factor);
			if(eff.factorNestLevels.get(effIndex).intValue() != this.factorNestLevels.get(index).intValue()) return false; // different nesting levels 
		}
		return true;                                      // equals here
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException{
		// This write order is the stream format. readObject reads the same six fields in the same
		// order, so the two methods must change together.
		ACSerializationUtils.writeIntList(this.factors, dataOutput);
		ACSerializationUtils.writeIntList(this.factorNestLevels, dataOutput);
		ACSerializationUtils.writeIntList(this.covariates, dataOutput);
		ACSerializationUtils.writeIntList(this.covarMultiplicities, dataOutput);
		dataOutput.writeBoolean(this.hasFactorsInParens);
		ACSerializationUtils.writeIntList(this.varIndicesInSetting, dataOutput);
	}

	
	public Object readObject(DataInput dataInput) throws IOException{
		this.factors = ACSerializationUtils.readIntArrayList(dataInput);
		this.factorNestLevels = ACSerializationUtils.readIntArrayList(dataInput);
		this.covariates = ACSerializationUtils.readIntArrayList(dataInput);
		this.covarMultiplicities = ACSerializationUtils.readIntArrayList(dataInput);
		this.hasFactorsInParens = dataInput.readBoolean();	
		this.varIndicesInSetting = ACSerializationUtils.readIntArrayList(dataInput);
		return this; 
	};
	
	public String toString(){
		String result = new String("ModelEffect: ");
		if(factors==null && covariates==null) result+= "Intercept\n";
		if(factors!=null){
			result+= "Factors and nesting levels: \n";
			for(int i=0; i<factors.size();i++) result+=" factor = "+factors.get(i) +", nesting level = " + factorNestLevels.get(i)+"\n";
		}
		if(covariates!=null){
			result+= "Covariates and multiplicities: \n";
			for(int j=0; j<covariates.size();j++) result+=" covariate = "+covariates.get(j) +", multiplicity = " + covarMultiplicities.get(j)+"\n";
		}
		return result;
	}


	/**
	 * Clones the object; the internal lists are copied.
	 * @return a clone of the object with its own lists
	 */
	public ModelEffect clone()
	{
		try {
			ModelEffect newObj = (ModelEffect)super.clone();
			// The lists are copied so that add methods on the clone leave this object's lists
			// untouched. The Integer elements are immutable and can be shared.
			newObj.covariates = this.covariates != null ? ((ArrayList<Integer>)this.covariates.clone()) : null;
			newObj.covarMultiplicities = this.covarMultiplicities != null ? ( (ArrayList<Integer>)this.covarMultiplicities.clone()) : null;
			newObj.factorNestLevels = this.factorNestLevels != null ? (( ArrayList<Integer>)this.factorNestLevels.clone()) : null;
			newObj.factors = this.factors != null ? (( ArrayList<Integer>)this.factors.clone()) : null;
			newObj.varIndicesInSetting = this.varIndicesInSetting  != null ? (( ArrayList<Integer>)this.varIndicesInSetting.clone()) : null;
			return newObj;

		} catch (CloneNotSupportedException e) {
			// This class implements Cloneable, so super.clone does not throw here. The checked
			// exception is wrapped because clone declares none.
			throw new ACException (e, ACMessages.INTERNAL_ERROR, new Object[0]);
		}
	}
}
