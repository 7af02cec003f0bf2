/*
 * Holds the settings of a regression model: which variable index plays which role (dependent,
 * factor, covariate, frequency or regression weight), the factors' level counts, the model
 * effects, the tolerance and the test, adjustment and covariance options. Each setter that assigns
 * a role also records it in variablesTypeList at that index through setVariableType, so the
 * setters keep that list and the index fields in step. writeObject and readObject walk every field
 * in one fixed order and must be changed together. equals and hashCode use every instance field,
 * while clone gives the copy its own lists but shares their elements.
 */
package com.qualara.ac.acregres;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * JAVA class to hold model settings (based on C++ regres MCRegSettings class)
 */
@FromCppClass("MCMATH_NAMESPACE::MCRegSettings")
public class RegSettings implements ACSerializable, Cloneable {
	private static final long serialVersionUID = -2742300062459353156L;

	/**
	 * Shared default for tolerance, confidence and degreeFreedom, used both at construction and in
	 * reset.
	 */
	private static final double REGR_TOL = 1.0e-12;

	/**
	 * Role of each variable, indexed by variable index; positions skipped over when
	 * setVariableType grows the list are filled with UNSPECIFIED_FIELD_TYPE.
	 */
	private List<VariableType> variablesTypeList = null;

	/**
	 * -1 means no dependent has been set; setDependent ignores negative values, so only reset or
	 * readObject can bring it back to -1.
	 */
	private int dependentVarIndex = -1;
	private boolean isIntercept = true;

	/**
	 * factorsIndexList and factorsCategoriesList are parallel: addFactor appends to both, so entry
	 * i of the second is the level count of the factor at entry i of the first; callers of
	 * setFactors and setFactorSizes must keep the two sizes equal themselves.
	 */
	private List<Integer> factorsIndexList = null;
	private List<Integer> factorsCategoriesList = null;
	private List<Integer> covariatesIndexList = null;

	private int freqWeightVarIndex = -1;
	private int regrWeightVarIndex = -1;
	private double tolerance = REGR_TOL;
	private boolean isTransformEffects = false;

	private ArrayList<ModelEffect> modelEffects = null;

	// Options
	private double confidence = REGR_TOL;
	private double degreeFreedom = REGR_TOL;
	private TestType eTstType = TestType.F_TEST;
	private PAdjustType ePAdjustment = PAdjustType.LSD;
	private PCovMatrixType ePCovMatrixType = PCovMatrixType.MODEL;
	// model type specific parameter
	private RegModelType modelType = RegModelType.GENERAL_LINEAR;
	private DistributionType distributionType = DistributionType.NORMAL;

	/**
	 * Defaults to Long.MAX_VALUE; reset leaves it unchanged, so only setFactorsCombination and
	 * readObject change it.
	 */
	private long factorsCombination = Long.MAX_VALUE;

	// implicit initialization
	{
		// The initializer runs for every new object, so it starts with empty, non-null lists; the
		// list setters and readObject later replace these objects rather than filling them, and
		// readObject may leave variablesTypeList null.
		variablesTypeList = new ArrayList<VariableType>();
		factorsIndexList = new ArrayList<Integer>();
		factorsCategoriesList = new ArrayList<Integer>();
		covariatesIndexList = new ArrayList<Integer>();
		modelEffects = new ArrayList<ModelEffect>();
	}

	/**
	 * Reset settings to default state. This method clears variablesTypeList,
	 * factorsIndexList, factorsCategoriesList, covariatesIndexList and
	 * modelEffects lists.
	 */
	protected void reset() {
		// The lists are cleared in place, so a list handed in through setFactors, setCovariates,
		// setFactorSizes or setModelEffects is emptied for its caller too. modelType,
		// distributionType and factorsCombination are not touched and keep their values.
		variablesTypeList.clear();
		factorsIndexList.clear();
		factorsCategoriesList.clear();
		covariatesIndexList.clear();
		modelEffects.clear();
		dependentVarIndex = -1;
		isIntercept = true;
		freqWeightVarIndex = -1;
		regrWeightVarIndex = -1;
		tolerance = REGR_TOL;
		isTransformEffects = false;
		confidence = REGR_TOL;
		degreeFreedom = REGR_TOL;
		eTstType = TestType.F_TEST;
		ePAdjustment = PAdjustType.LSD;
		ePCovMatrixType = PCovMatrixType.MODEL;
	}

	/**
	 * Negative indexes are ignored. Example: with an empty list, setVariableType(3, FACTOR_TYPE)
	 * has the list grown to 4 entries with UNSPECIFIED_FIELD_TYPE as filler, then sets entry 3. A
	 * call on an index already in range just overwrites the role, so the last setter to touch an
	 * index decides it.
	 */
	protected void setVariableType(int varInd, VariableType variableType) {
		if (varInd >= 0) {
			if (varInd >= variablesTypeList.size()) {
				ACUtils.resize(variablesTypeList, varInd + 1, VariableType.UNSPECIFIED_FIELD_TYPE);
			}
			variablesTypeList.set(varInd, variableType);
		}
	}

	public RegModelType getModelType() {
		return modelType;
	}

	public void setModelType(RegModelType type) {
		this.modelType = type;
	}

	public int getDependent() {
		return dependentVarIndex;
	}

	/**
	 * If the same index is later added as a factor or covariate, its entry in variablesTypeList
	 * changes to that role while dependentVarIndex still holds the index.
	 */
	public void setDependent(int depVarIndex) {
		if (depVarIndex >= 0) {
			dependentVarIndex = depVarIndex;
			setVariableType(depVarIndex, VariableType.DEPENDENT_TYPE);
		}
	}

	public boolean isIntercept() {
		return isIntercept;
	}

	public void setInterceptUse(boolean isIntercept) {
		this.isIntercept = isIntercept;
	}

	public List<Integer> getFactors() {
		return factorsIndexList;
	}

	/**
	 * Returns the new number of factors, or -1 when varInd is negative or nLevels is below 1, in
	 * which case nothing changes. Example: on empty settings, addFactor(2, 3) then addFactor(5, 4)
	 * return 1 and 2, leaving factors [2, 5] and sizes [3, 4]. Adding the same index twice gives
	 * two entries.
	 */
	public int addFactor(int varInd, int nLevels) {
		int result = -1;
		if ((varInd >= 0) && (nLevels > 0)) {
			setVariableType(varInd, VariableType.FACTOR_TYPE);
			factorsIndexList.add(varInd);
			factorsCategoriesList.add(nLevels);
			result = factorsIndexList.size();
		}
		return result;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes by the caller show here. Null
	 * is ignored. Roles already recorded for indexes of the replaced list stay in
	 * variablesTypeList, and factorsCategoriesList is left as it was.
	 */
	public void setFactors(ArrayList<Integer> factorsIndexList) {
		if (factorsIndexList != null) {
			this.factorsIndexList = factorsIndexList;
			int count = this.factorsIndexList.size();
			for (int i = 0; i < count; i++) {
				setVariableType(this.factorsIndexList.get(i), VariableType.FACTOR_TYPE);
			}
		}
	}

	public List<Integer> getFactorSizes() {
		return factorsCategoriesList;
	}

	/**
	 * Unlike setFactors, stores null as given and records no roles.
	 */
	public void setFactorSizes(ArrayList<Integer> factorsCategoriesList) {
		this.factorsCategoriesList = factorsCategoriesList;
	}

	public List<Integer> getCovariates() {
		return covariatesIndexList;
	}

	/**
	 * Returns the covariate count after the append, or -1 for a negative index.
	 */
	public int addCovariate(int varInd) {
		int result = -1;
		if (varInd >= 0) {
			setVariableType(varInd, VariableType.COVARIATE_TYPE);
			covariatesIndexList.add(varInd);
			result = covariatesIndexList.size();
		}
		return result;
	}

	/**
	 * Works like setFactors: the caller's list is kept as is, null is ignored, and each index is
	 * marked COVARIATE_TYPE.
	 */
	public void setCovariates(ArrayList<Integer> covariatesIndexList) {
		if (covariatesIndexList != null) {
			this.covariatesIndexList = covariatesIndexList;
			int count = this.covariatesIndexList.size();
			for (int i = 0; i < count; i++) {
				setVariableType(this.covariatesIndexList.get(i), VariableType.COVARIATE_TYPE);
			}
		}
	}

	public int getFrequencyWeightVar() {
		return freqWeightVarIndex;
	}

	/**
	 * A negative index is ignored and the previous weight variable stays; setRegrWeightVar follows
	 * the same rule.
	 */
	public void setFrequencyWeightVar(int freqWeightVarIndex) {
		if (freqWeightVarIndex >= 0) {
			this.freqWeightVarIndex = freqWeightVarIndex;
			setVariableType(freqWeightVarIndex, VariableType.FREQ_WEIGHT_TYPE);
		}
	}

	public int getRegrWeightVar() {
		return regrWeightVarIndex;
	}

	public void setRegrWeightVar(int regrWeightVarIndex) {
		if (regrWeightVarIndex >= 0) {
			this.regrWeightVarIndex = regrWeightVarIndex;
			setVariableType(regrWeightVarIndex, VariableType.REG_WEIGHT_TYPE);
		}
	}

	public double getTolerance() {
		return tolerance;
	}

	public void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}

	public boolean isTransformEffects() {
		return isTransformEffects;
	}

	public void setTransformEffects(boolean isTransformEffects) {
		this.isTransformEffects = isTransformEffects;
	}

	/**
	 * Returns the live list, so elements added through it skip the null check in addModelEffect.
	 */
	public List<ModelEffect> getModelEffects() {
		return modelEffects;
	}

	public void addModelEffect(ModelEffect modelEffect) {
		if (modelEffect != null) {
			modelEffects.add(modelEffect);
		}
	}

	/**
	 * Stores the list as given, null included; writeObject, clone, equals and hashCode each handle
	 * a null list.
	 */
	public void setModelEffects(ArrayList<ModelEffect> modelEffects) {
		this.modelEffects = modelEffects;
	}

	public double getConfidenceLevel() {
		return confidence;
	}

	public void setConfidenceLevel(double confidence) {
		this.confidence = confidence;
	}

	public double getDF() {
		return degreeFreedom;
	}

	public void setDF(double degreeFreedom) {
		this.degreeFreedom = degreeFreedom;
	}

	public TestType getTestType() {
		return eTstType;
	}

	public void setTestType(TestType eTstType) {
		this.eTstType = eTstType;
	}

	public PAdjustType getPAdjustment() {
		return ePAdjustment;
	}

	public void setPAdjustment(PAdjustType ePAdjustment) {
		this.ePAdjustment = ePAdjustment;
	}

	public PCovMatrixType getCovbType() {
		return ePCovMatrixType;
	}

	public void setCovbType(PCovMatrixType ePCovMatrixType) {
		this.ePCovMatrixType = ePCovMatrixType;
	}

	/**
	 * The order of writes here is the stream format that readObject reads back; inserting,
	 * removing or reordering a write must be mirrored there. Enum fields are stored as their
	 * toString text and restored with fromString, so that text must stay readable by fromString.
	 */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// variablesTypeList
		ACSerializationUtils.writeObjectExistFlag("eList", (variablesTypeList != null), dataOutput);
		// A presence flag comes before the list so that readObject can restore a null list as null
		// rather than as empty.
		if (variablesTypeList != null) {
			int size = variablesTypeList.size();
			dataOutput.writeInt(size);
			for (VariableType e : variablesTypeList) {
				if (e != null) {
					ACSerializationUtils.writeString(e.toString(), dataOutput);
				}
			}
		}
		// dependentVarIndex
		dataOutput.writeInt(dependentVarIndex);
		// Intercept
		dataOutput.writeBoolean(isIntercept);

		// factorsIndexList, factorsCategoriesList
		// covariatesIndexList
		ACSerializationUtils.writeIntList(factorsIndexList, dataOutput);
		ACSerializationUtils.writeIntList(factorsCategoriesList, dataOutput);
		ACSerializationUtils.writeIntList(covariatesIndexList, dataOutput);
		// W indexes
		dataOutput.writeInt(freqWeightVarIndex);
		dataOutput.writeInt(regrWeightVarIndex);

		// tolerance, isTransformEffects
		dataOutput.writeDouble(tolerance);
		dataOutput.writeBoolean(isTransformEffects);
		// List<ModelEffect> modelEffects
		int numofME = 0;
		if (modelEffects != null) {
			numofME = modelEffects.size();
		}
		dataOutput.writeInt(numofME);
		if (modelEffects != null) {
			for (ModelEffect modeleffect : modelEffects) {
				// Each ModelEffect writes its own fields; readObject reads them back in the same
				// order through a fresh ModelEffect.
				modeleffect.writeObject(dataOutput);
			}
		}
		// confidence, degreeFreedom, eTstType, ePAdjustment
		dataOutput.writeDouble(confidence);
		dataOutput.writeDouble(degreeFreedom);
		ACSerializationUtils.writeString(eTstType.toString(), dataOutput);
		ACSerializationUtils.writeString(ePAdjustment.toString(), dataOutput);
		ACSerializationUtils.writeString(ePCovMatrixType.toString(), dataOutput);
		ACSerializationUtils.writeString(modelType.toString(), dataOutput);
		ACSerializationUtils.writeString(distributionType.toString(), dataOutput);

		// factorsCombination
		dataOutput.writeLong(factorsCombination);
	}

	/**
	 * Overwrites every field of this object in place and returns this, so any current state is
	 * lost. Lists are replaced with new objects, which drops the link to any list a caller handed
	 * in through a setter.
	 */
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		variablesTypeList = null;
		if (ACSerializationUtils.readObjectExistFlag("eList", dataInput)) {
			int size = dataInput.readInt();
			// The stored count presizes the list; each entry is read as text and turned back into
			// a VariableType.
			variablesTypeList = new ArrayList<VariableType>(size);
			for (int i = 0; i < size; i++) {
				variablesTypeList.add(VariableType.fromString(ACSerializationUtils.readString(dataInput)));
			}
		}
		// dependentVarIndex
		dependentVarIndex = dataInput.readInt();
		// Intercept
		isIntercept = dataInput.readBoolean();

		// factorsIndexList, factorsCategoriesList
		// covariatesIndexList
		factorsIndexList = ACSerializationUtils.readIntArrayList(dataInput);
		factorsCategoriesList = ACSerializationUtils.readIntArrayList(dataInput);
		covariatesIndexList = ACSerializationUtils.readIntArrayList(dataInput);
		// W indexes
		freqWeightVarIndex = dataInput.readInt();
		regrWeightVarIndex = dataInput.readInt();

		// tolerance, isTransformEffects
		tolerance = dataInput.readDouble();
		isTransformEffects = dataInput.readBoolean();
		// List<ModelEffect> modelEffects
		int numofME = dataInput.readInt();
		// A count of 0 or below gives an empty list, and the loop below then does not run.
		if (numofME > 0) {
			modelEffects = new ArrayList<ModelEffect>(numofME);
		} else {
			modelEffects = new ArrayList<ModelEffect>();
		}
		for (int i = 0; i < numofME; i++) {
			ModelEffect newME = null;
			newME = (ModelEffect) new ModelEffect().readObject(dataInput);
			modelEffects.add(newME);
		}
		// confidence, degreeFreedom, eTstType, ePAdjustment
		confidence = dataInput.readDouble();
		degreeFreedom = dataInput.readDouble();
		eTstType = TestType.fromString(ACSerializationUtils.readString(dataInput));
		ePAdjustment = PAdjustType.fromString(ACSerializationUtils.readString(dataInput));
		ePCovMatrixType = PCovMatrixType.fromString(ACSerializationUtils.readString(dataInput));
		modelType = RegModelType.fromString(ACSerializationUtils.readString(dataInput));
		distributionType = DistributionType.fromString(ACSerializationUtils.readString(dataInput));
		// factorsCombination
		factorsCombination = dataInput.readLong();
		return this;
	}

	/**
	 * super.clone copies every scalar and enum field and, at first, the list references; each list
	 * is then replaced by its own ArrayList copy, so adding to or removing from the copy's lists
	 * leaves this object alone. The ModelEffect elements themselves are shared. The casts require
	 * each list to be an ArrayList.
	 */
	@Override
	public RegSettings clone() {
		try {
			RegSettings newObj = (RegSettings) super.clone();
			newObj.variablesTypeList = null;
			if (this.variablesTypeList != null) {
				newObj.variablesTypeList = (List<VariableType>) ((ArrayList<VariableType>) this.variablesTypeList)
						.clone();
			}
			newObj.factorsIndexList = null;
			if (this.factorsIndexList != null) {
				newObj.factorsIndexList = (List<Integer>) ((ArrayList<Integer>) this.factorsIndexList).clone();
			}
			newObj.factorsCategoriesList = null;
			if (this.factorsCategoriesList != null) {
				newObj.factorsCategoriesList = (List<Integer>) ((ArrayList<Integer>) this.factorsCategoriesList)
						.clone();
			}
			if (this.covariatesIndexList != null) {
				newObj.covariatesIndexList = (List<Integer>) ((ArrayList<Integer>) this.covariatesIndexList).clone();
			}

			newObj.modelEffects = null;
			if (this.modelEffects != null) {
				newObj.modelEffects = (ArrayList<ModelEffect>) this.modelEffects.clone();
			}
			return newObj;
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone is not expected to throw; if it does,
			// the checked exception is wrapped in an ACException with an internal-error message.
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
	}

	@Override
	public String toString() {
		return "RegSettings [variablesTypeList=" + variablesTypeList + ", dependentVarIndex=" + dependentVarIndex
				+ ", isIntercept=" + isIntercept + ", factorsIndexList=" + factorsIndexList
				+ ", factorsCategoriesList=" + factorsCategoriesList + ", covariatesIndexList=" + covariatesIndexList
				+ ", freqWeightVarIndex=" + freqWeightVarIndex + ", regrWeightVarIndex=" + regrWeightVarIndex
				+ ", tolerance=" + tolerance + ", isTransformEffects=" + isTransformEffects + ", modelEffects="
				+ modelEffects + ", confidence=" + confidence + ", degreeFreedom=" + degreeFreedom + ", eTstType="
				+ eTstType + ", ePAdjustment=" + ePAdjustment + ", ePCovMatrixType=" + ePCovMatrixType + ", modelType="
				+ modelType + ", distributionType=" + distributionType + ", factorsCombination=" + factorsCombination
				+ "]";
	}

	/**
	 * Compares the lists element by element, in order, with ModelEffect.equals. Two null lists are
	 * equal, a null and a non-null list are not, and lists of different sizes are rejected before
	 * any element is looked at.
	 */
	private boolean isEqualsModelEffects(RegSettings other) {
		if (this.modelEffects != null) {
			if (other.modelEffects == null || this.modelEffects.size() != other.modelEffects.size()) {
				return false;
			}
			for (int i = 0; i < this.modelEffects.size(); i++) {
				if (!this.modelEffects.get(i).equals(other.modelEffects.get(i))) {
					return false;
				}
			}
			return true;
		} else {
			if (other.modelEffects != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Folds every field into a multiply-by-31 chain; doubles are hashed from their bit patterns
	 * and booleans as 1231 or 1237, as Double and Boolean do. Every field used by equals is used
	 * here, so equal settings give equal hashes as long as ModelEffect's own equals and hashCode
	 * agree.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(confidence);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((covariatesIndexList == null) ? 0 : covariatesIndexList.hashCode());
		temp = Double.doubleToLongBits(degreeFreedom);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + dependentVarIndex;
		result = prime * result + ((distributionType == null) ? 0 : distributionType.hashCode());
		result = prime * result + ((ePAdjustment == null) ? 0 : ePAdjustment.hashCode());
		result = prime * result + ((ePCovMatrixType == null) ? 0 : ePCovMatrixType.hashCode());
		result = prime * result + ((eTstType == null) ? 0 : eTstType.hashCode());
		result = prime * result + ((factorsCategoriesList == null) ? 0 : factorsCategoriesList.hashCode());
		result = prime * result + (int) (factorsCombination ^ (factorsCombination >>> 32));
		result = prime * result + ((factorsIndexList == null) ? 0 : factorsIndexList.hashCode());
		result = prime * result + freqWeightVarIndex;
		result = prime * result + (isIntercept ? 1231 : 1237);
		result = prime * result + (isTransformEffects ? 1231 : 1237);
		result = prime * result + ((modelEffects == null) ? 0 : modelEffects.hashCode());
		result = prime * result + ((modelType == null) ? 0 : modelType.hashCode());
		result = prime * result + regrWeightVarIndex;
		temp = Double.doubleToLongBits(tolerance);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((variablesTypeList == null) ? 0 : variablesTypeList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RegSettings other = (RegSettings) obj;
		// Doubles are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ, unlike
		// with ==.
		if (Double.doubleToLongBits(confidence) != Double.doubleToLongBits(other.confidence)) {
			return false;
		}
		if (covariatesIndexList == null) {
			if (other.covariatesIndexList != null) {
				return false;
			}
		} else if (!covariatesIndexList.equals(other.covariatesIndexList)) {
			return false;
		}
		if (Double.doubleToLongBits(degreeFreedom) != Double.doubleToLongBits(other.degreeFreedom)) {
			return false;
		}
		if (dependentVarIndex != other.dependentVarIndex) {
			return false;
		}
		// Enum fields are compared by identity, which for enum constants gives the same result as
		// equals.
		if (distributionType != other.distributionType) {
			return false;
		}
		if (ePAdjustment != other.ePAdjustment) {
			return false;
		}
		if (ePCovMatrixType != other.ePCovMatrixType) {
			return false;
		}
		if (eTstType != other.eTstType) {
			return false;
		}
		if (factorsCategoriesList == null) {
			if (other.factorsCategoriesList != null) {
				return false;
			}
		} else if (!factorsCategoriesList.equals(other.factorsCategoriesList)) {
			return false;
		}
		if (factorsCombination != other.factorsCombination) {
			return false;
		}
		if (factorsIndexList == null) {
			if (other.factorsIndexList != null) {
				return false;
			}
		} else if (!factorsIndexList.equals(other.factorsIndexList)) {
			return false;
		}
		if (freqWeightVarIndex != other.freqWeightVarIndex) {
			return false;
		}
		if (isIntercept != other.isIntercept) {
			return false;
		}
		if (isTransformEffects != other.isTransformEffects) {
			return false;
		}
		// Both the helper and List.equals compare elements in order, so this keeps equals
		// consistent with hashCode's use of modelEffects.hashCode.
		if (!isEqualsModelEffects(other)) {
			return false;
		}
		if (modelType != other.modelType) {
			return false;
		}
		if (regrWeightVarIndex != other.regrWeightVarIndex) {
			return false;
		}
		if (Double.doubleToLongBits(tolerance) != Double.doubleToLongBits(other.tolerance)) {
			return false;
		}
		if (variablesTypeList == null) {
			if (other.variablesTypeList != null) {
				return false;
			}
		} else if (!variablesTypeList.equals(other.variablesTypeList)) {
			return false;
		}
		return true;
	}

	/**
	 * @param distributionType the distributionType to set
	 */
	public void setDistributionType(DistributionType distributionType) {
		this.distributionType = distributionType;
	}

	/**
	 * @return the distributionType
	 */
	public DistributionType getDistributionType() {
		return distributionType;
	}

	/**
	 * @return the factorsCombination
	 */
	public long getFactorsCombination() {
		return factorsCombination;
	}

	/**
	 * @param factorsCombination the factorsCombination to set
	 */
	public void setFactorsCombination(long factorsCombination) {
		this.factorsCombination = factorsCombination;
	}
}
