package com.qualara.ac.acmetadata;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.encoder.Encoder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * VarList is the list of variables of the model.
 *
 */
public class VarList implements com.qualara.ac.acbase.ACSerializable, Iterable<Variable>, Cloneable {
	private static final long serialVersionUID = 5726095813022335379L;

	protected ArrayList<Variable> variables = new ArrayList<Variable>();

	/**
	 * Maps each variable name to its position in variables. Every add, insert, set and remove must
	 * keep it in step, since indexOf, contains and getVar(String) read only this map.
	 */
	protected HashMap<String, Integer> nameMap = new HashMap<String, Integer>();

	/**
	 * These counters leave out the frequency weight variable and variables of Unknown or Typeless
	 * measure level.
	 */
	protected int numContVar = 0;
	protected int numCatVar = 0;
	/**
	 * Position of the single frequency weight variable, or -1 when there is none.
	 */
	protected int weightIndex = -1;
	/**
	 * Positions of target variables in ascending order; getTarget and indexOfTarget use the first
	 * entry, which is the lowest index.
	 */
	protected ArrayList<Integer> targetIndexes = new ArrayList<Integer>();
	protected boolean bListwise = false;

	/**
	 * Default constructor of an empty VarList.
	 */
	public VarList() {

	}

	/**
	 * Constructor with a list of variables
	 *
	 * @param vars
	 *            a list of variables
	 */
	public VarList(List<Variable> vars) {

		for (Variable var : vars) {

			addVar(var);
		}
	}

	/**
	 * Add a variable to the list
	 *
	 * @param var
	 *            a variable instance
	 * @return the index of the added variable, or -1 on failure
	 */
	public int addVar(Variable var) {

		// A name already in the list is rejected with -1 and nothing changes.
		if (indexOf(var.getName()) >= 0) {
			return -1;
		}

		int result = variables.size();

		if (var.isFrequencyWeight()) {
			// Only one frequency weight is kept: a new one takes the old one's slot, and the old
			// name is dropped from nameMap.
			if (weightIndex != -1) {
				nameMap.remove(variables.get(weightIndex).getName());

				variables.set(weightIndex, var);
			} else {
				variables.add(var);
				weightIndex = variables.size() - 1;
			}
			result = weightIndex;
		} else {
			switch (var.getMeasureLevel()) {
			case Unknown:
			case Typeless:
				variables.add(var);
				break;
			case Continuous:
				variables.add(var);
				++numContVar;
				break;
			case Nominal:
			case Ordinal:
			case Flag:
				variables.add(var);
				++numCatVar;
				break;
			// Measure levels not listed above are not added, and the method returns -1.
			default:
				result = -1;
				break;
			}
		}

		if (result >= 0){
			nameMap.put(var.getName(), result);

			if(var.isTarget()) {
				addTarget(variables.size() - 1);
			}
		}
		return result;
	}

	/**
	 * Get the variable of the specified variable index.
	 *
	 * @param index
	 *            the variable index
	 * @return the variable instance; if there is no such variable, return null.
	 */
	public Variable getVar(int index) {

		Variable result = null;

		// Out-of-range indexes return null instead of throwing.
		if (index >= 0 && index < size()) {
			result = variables.get(index);
		}

		return result;
	}

	/**
	 * Get the variable of the specified variable name.
	 *
	 * @param name
	 *            the variable name
	 * @return the variable instance; if there is no such variable, return null.
	 */
	public Variable getVar(String name) {

		Variable result = null;
		Integer index = nameMap.get(name);

		if (index != null) {
			result = getVar(index);
		}

		return result;
	}

	/**
	 * Set a new variable instance to a specified position
	 *
	 * @param index
	 *            the variable index
	 * @param var
	 *            the new variable instance
	 * @return the old variable instance at this index
	 */
	public Variable setVar(int index, Variable var) {

		if (var == null) {
			throw new NullPointerException();
		}
		// An out-of-range index throws here from ArrayList before anything changes.
		Variable result = variables.get(index);

		variables.set(index, var);

		// Counters move only when the measure level differs, and a frequency weight never counts
		// toward them.
		if (result.getMeasureLevel() != var.getMeasureLevel()) {
			if (!result.isFrequencyWeight()) {
				if (result.isContinuous()) {
					--numContVar;
				} else if (result.isCategorical()) {
					--numCatVar;
				}
			}

			if (!var.isFrequencyWeight()) {
				if (var.isContinuous()) {
					++numContVar;
				} else if (var.isCategorical()) {
					++numCatVar;
				}
			}
		}

		if (result.getRole() != var.getRole()) {
			if (result.isFrequencyWeight()) {
				weightIndex = -1;
			} else if (result.isTarget()) {
				changeVarRole(false, index);
			}

			if (var.isFrequencyWeight()) {
				weightIndex = index;
			} else if (var.isTarget()) {
				changeVarRole(true, index);
			}
		}

		// The old name is removed before the new one is put, so replacing a variable with one of
		// the same name keeps its entry.
		nameMap.remove(result.getName());
		nameMap.put(var.getName(), index);

		return result;
	}

	/**
	 * Insert a variable to the list.
	 *
	 * @param index
	 *            the position to insert the variable.
	 * @param var
	 *            the variable instance to be inserted.
	 * @return indicate whether success.
	 */
	public boolean insertVar(int index, Variable var) {

		if (indexOf(var.getName()) >= 0) {
			return false;
		}

		boolean result = true;
		boolean isInserted = true;

		if (var.isFrequencyWeight()) {
			// With a weight already present, the new weight replaces it in place, nothing shifts
			// and index is ignored.
			if (weightIndex != -1) {
				nameMap.remove(variables.get(weightIndex).getName());
				variables.set(weightIndex, var);
				nameMap.put(var.getName(), weightIndex);
				isInserted = false;
			} else {
				variables.add(index, var);
				weightIndex = index;
			}
		} else {
			switch (var.getMeasureLevel()) {
			case Unknown:
			case Typeless:
				variables.add(index, var);
				break;
			case Continuous:
				variables.add(index, var);
				++numContVar;
				break;
			case Nominal:
			case Ordinal:
			case Flag:
				variables.add(index, var);
				++numCatVar;
				break;
			default:
				result = false;
				break;
			}
		}

		if (result && isInserted) {
			// Runs after the add so that insertTarget sees the new variable at index.
			insertTarget(index);
			if (!var.isFrequencyWeight()) {
				// A weight at or past the insertion point moves up one; for example, a weight at 3
				// with an insert at 3 ends at 4.
				if (weightIndex >= index) {
					++weightIndex;
				}
			}

			Set<Entry<String, Integer>> entries = nameMap.entrySet();
			Iterator<Entry<String, Integer>> iter = entries.iterator();

			while (iter.hasNext()) {
				Entry<String, Integer> entry = iter.next();

				// Shifting happens before the new name is put, so only entries that were already
				// present move.
				if (entry.getValue().intValue() >= index) {
					entry.setValue(entry.getValue().intValue() + 1);
				}
			}
			nameMap.put(var.getName(), index);
		}

		return result;
	}

	/**
	 * Remove a variable from the list.
	 *
	 * @param index
	 *            the index of the variable to be removed.
	 * @return the variable instance that has been removed.
	 */
	public Variable removeVar(int index) {

		// An out-of-range index throws IndexOutOfBoundsException here before any state changes.
		// This includes the -1 that removeVar(String) passes for an unknown name.
		Variable result = variables.get(index);
		Variable var = variables.get(index);
		// Weight status is read before the removal. A weight is not counted in numContVar or
		// numCatVar, so neither counter is decremented for it.
		boolean wasWeight = index == weightIndex;
		boolean wasCont = var.isContinuous() && !wasWeight;
		boolean wasCat = var.isCategorical() && !wasWeight;

		variables.remove(index);

		if (wasCont) {
			--numContVar;
		} else if (wasCat) {
			--numCatVar;
		}

		removeTarget(index);

		if (wasWeight) {
			weightIndex = -1;
		} else {
			if (index < weightIndex) {
				--weightIndex;
			}
		}

		// The removed name goes first, so the loop below renumbers only the remaining entries.
		nameMap.remove(var.getName());
		Set<Entry<String, Integer>> entries = nameMap.entrySet();
		Iterator<Entry<String, Integer>> iter = entries.iterator();

		while (iter.hasNext()) {
			Entry<String, Integer> entry = iter.next();

			if (entry.getValue().intValue() > index) {
				entry.setValue(entry.getValue().intValue() - 1);
			}
		}

		return result;
	}

	/**
	 * Remove the variable of the name specified.
	 *
	 * @param name
	 *            the name of the variable to be removed.
	 * @return the variable instance that has been removed.
	 */
	public Variable removeVar(String name) {

		return removeVar(indexOf(name));
	}

	/**
	 * Get the size of the variable list
	 *
	 * @return the size of the variable list
	 */
	public int size() {

		return variables.size();
	}

	/**
	 * Get the number of continuous variables
	 *
	 * @return the number of continuous variables
	 */
	public int getNumOfContVars() {

		return numContVar;
	}

	/**
	 * Get the number of categorical variables
	 *
	 * @return the number of categorical variables
	 */
	public int getNumOfCatVars() {

		return numCatVar;
	}

	/**
	 * Get the target variable
	 *
	 * @return the target variable
	 */
	public Variable getTarget() {

		Variable result = null;

		if (!targetIndexes.isEmpty()) {
			result = variables.get(targetIndexes.get(0));
		}

		return result;
	}

	/**
	 * Get the index of the target variable
	 *
	 * @return the index of the target variable
	 */
	public int indexOfTarget() {

		int result = -1;

		if (!targetIndexes.isEmpty()) {
			result = targetIndexes.get(0);
		}

		return result;
	}

	public List<Variable> getTargets() {

		int size = targetIndexes.size();
		List<Variable> result = new ArrayList<Variable>(size);

		for (int i = 0; i < size; ++i) {
			result.add(variables.get(targetIndexes.get(i)));
		}

		return result;
	}

	public List<Integer> indexesOfTargets() {

		// Read-only view of the live list; it reflects later adds and removals.
		return Collections.unmodifiableList(targetIndexes);
	}

	/**
	 * Get the frequency weight variable
	 *
	 * @return the frequency weight variable
	 */
	public Variable getFrequenceWeight() {

		Variable result = null;

		if (weightIndex >= 0) {
			result = variables.get(weightIndex);
		}

		return result;
	}

	/**
	 * Get the index of the frequency weight variable
	 *
	 * @return the index of the frequency weight variable
	 */
	public int indexOfFrequenceWeight() {

		return weightIndex;
	}

	/**
	 * Get all input variables.
	 *
	 * @return a list of input variables.
	 */
	public List<Variable> getInputs() {

		ArrayList<Variable> inputs = new ArrayList<Variable>();

		for (int i = 0; i < size(); ++i) {
			if (variables.get(i).isInput()) {
					inputs.add(variables.get(i));
			}
		}
		return  inputs;
	}

	/**
	 * Get all input variables' index
	 *
	 * @return a list of input variables' index
	 */
	public List<Integer> indexesOfInputs() {

		ArrayList<Integer> inputs = new ArrayList<Integer>();

		for (int i = 0; i < size(); ++i) {
			if (variables.get(i).isInput()) {
				inputs.add(i);
			}
		}
		return inputs;
	}

	/**
	 * Get the variables of the specified role
	 *
	 * @param role
	 *            the specified role
	 * @return a list of the variables of the specified role
	 */
	public List<Variable> getVarsOfRole(VariableRole role) {

		ArrayList<Variable> result = new ArrayList<Variable>();

		for (int i = 0; i < size(); ++i) {
			if (variables.get(i).getRole() == role) {
				result.add(variables.get(i));
			}
		}

		return result;
	}

	/**
	 * Get the index of the variables of the specified role
	 *
	 * @param role
	 *            the specified role
	 * @return a list of the index of the variables of the specified role
	 */
	public List<Integer> indexesOfVars(VariableRole role) {

		ArrayList<Integer> result = new ArrayList<Integer>();

		for (int i = 0; i < size(); ++i) {
			if (variables.get(i).getRole() == role) {
				result.add(i);
			}
		}

		return result;
	}



	/**
	 * Get the index of the variable of the specified role.
	 *
	 * @param role
	 *            the specified variable's role
	 * @return the variable index
	 */
	public int indexOfVar(VariableRole role) {

		int result = -1;

		for (int i = 0; i < size(); ++i) {
			if (variables.get(i).getRole() == role) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Get the index of the variable of the specified name
	 *
	 * @param name
	 *            the name of the variable
	 * @return the index of the variable
	 */
	public int indexOf(String name) {

		int result = -1;
		Integer index = nameMap.get(name);

		if (index != null) {
			result = index;
		}

		return result;
	}

	/**
	 * Check if a variable of the specified name is in the list
	 *
	 * @param name
	 *            the variable name to be checked
	 * @return true if the variable is here, or otherwise false
	 */
	public boolean contains(String name) {

		if (indexOf(name) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fill the given lists with the names of the input and target variables
	 *
	 * @param inpNames
	 *            input variables's name list
	 * @param outNames
	 *            output variables's name list
	 */
	public void getVarNames(List<String> inpNames, List<String> outNames) {

		inpNames.clear();
		outNames.clear();

		for (int i = 0; i < size(); ++i) {
			Variable var = variables.get(i);
			// Input is tested first, so a variable never lands in both lists.
			if (var.isInput()) {
				inpNames.add(var.getName());
			} else if(var.isTarget()){
				outNames.add(var.getName());
			}
		}
	}

	/**
	 * Get the number of the input variables
	 *
	 * @return the number of input variables
	 */
	public int getNumOfInputVars() {

		int result = 0;
		for (int i = 0; i < size(); ++i) {
			if (variables.get(i).isInput()) {
				++result;
			}
		}
		return result;
	}

	/**
	 * Get the number of categories of each input variable
	 *
	 * @return the number of categories of each input variable, 0 if it has no encoder
	 */
	public List<Integer> getNumOfInputCategories() {

		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < size(); ++i) {
			// One entry per input in list order; 0 marks an input with no encoder.
			if (variables.get(i).isInput()) {
				Encoder encoder = variables.get(i).getEncoder();
				if (encoder != null) {
					result.add(encoder.getNumOfCategories());
				} else {
					result.add(0);
				}
			}
		}
		return result;
	}

	/**
	 * Get the number of categories of the target variable
	 *
	 * @return the number of categories of the target variable
	 */
	public int getNumOfTargetCategories() {

		int result = 0;
		if (!targetIndexes.isEmpty() && variables.get(targetIndexes.get(0)) != null) {
			Encoder encoder = variables.get(targetIndexes.get(0)).getEncoder();
			if (encoder != null) {
				result = encoder.getNumOfCategories();
			}
		}
		return result;
	}

	/**
	 * Get the role of the specified variable
	 *
	 * @param index
	 *            the index of the variable
	 * @return the role of the variable
	 */
	public VariableRole getRoleOfVar(int index) {

		VariableRole result = VariableRole.Unknown;

		if (index >= 0 && index < size() && variables.get(index) != null) {
			result = variables.get(index).getRole();
		}

		return result;
	}

	/**
	 * Set the role of the specified variable
	 *
	 * @param index
	 *            the index of the variable
	 * @param role
	 *            the new role of the variable
	 * @return true for success
	 * @throws ACException
	 *             when a non-numeric variable gets a weight role, a second
	 *             frequency weight is set, or a target variable gets another role
	 */
	public boolean setRoleOfVar(int index, VariableRole role) {

		boolean result = false;

		// An out-of-range index or an unchanged role returns false without throwing.
		if (index >= 0 && index < size()) {
			Variable var = getVar(index);

			if (var.getRole() != role) {
				// Weight roles require a numeric variable.
				if (!var.isNumeric()) {
					if (role == VariableRole.FrequencyWeight) {
						throw new ACException(
								ACMessages.METADATA_FREQUENCY_WEIGHT_NOT_NUMERIC);
					} else if (role == VariableRole.RegressionWeight) {
						throw new ACException(
								ACMessages.METADATA_REGRESSION_WEIGHT_NOT_NUMERIC);
					} else if (role == VariableRole.AnalysisWeight) {
						throw new ACException(
								ACMessages.METADATA_ANALYSIS_WEIGHT_NOT_NUMERIC);
					}
				}

				if (role == VariableRole.FrequencyWeight) {
					if (weightIndex != -1) {
						throw new ACException(
								ACMessages.METADATA_VAR_WRONG_ROLE,
								var.getName());
					} else {
						weightIndex = index;
					}
				}

				if (role == VariableRole.Target) {
					changeVarRole(true, index);
				} else {
					// A variable that is a target cannot be given another role through this
					// method.
					if(var.isTarget()){
						throw new ACException(
								ACMessages.METADATA_VAR_WRONG_ROLE,
								var.getName());
					}
				}

				var.setRole(role);

				result = true;
			}
		}

		return result;
	}

	/**
	 * Set the listwise deletion
	 *
	 * @param flag
	 *            indicate whether to use listwise deletion
	 */
	public void setListwiseDeletion(boolean flag) {

		bListwise = flag;
	}

	/**
	 * Check if the listwise deletion is set to true
	 *
	 * @return true if the listwise deletion is set to true
	 */
	public boolean isListwiseDeletion() {

		return bListwise;
	}

	/**
	 * Get an unmodifiable List of all variables
	 *
	 * @return an unmodifiable List of all variables
	 */
	public List<Variable> asList() {
		// Read-only view of the live list, not a copy.
		return Collections.unmodifiableList(variables);
	}

	/**
	 * Appends without sorting, so targetIndexes stays ascending only when index is the last
	 * position in variables, as in addVar.
	 */
	protected boolean addTarget(int index) {

		boolean result = false;

		if (index >= 0 && index < variables.size()) {

			targetIndexes.add(index);
			result = true;
		}

		return result;
	}

	/**
	 * Called after the new variable already sits at index. Every target at or past index moves up
	 * one, and the new index is added in sorted position if that variable is a target. For
	 * example, targets [2, 5] and a target inserted at 3 give [2, 3, 6].
	 */
	protected boolean insertTarget(int index) {

		boolean result = false;

		if (index >= 0 && index < variables.size()) {

			boolean isTarget = variables.get(index).isTarget();

			if (!targetIndexes.isEmpty()) {
				int indexVal = -1;
				int indexInserted = -1;
				// shift target indexes at or after the insertion point, keeping the list sorted
				for (int i = 0; i < targetIndexes.size(); ++i) {
					indexVal = targetIndexes.get(i);
					if (indexVal >= index) {
						if (indexInserted == -1) {
							indexInserted = i;
						}
						targetIndexes.set(i, indexVal + 1);
					}
				}
				if (isTarget) {
					if (indexInserted != -1) {
						targetIndexes.add(indexInserted, index);
					} else {
						targetIndexes.add(index);
					}
				}
			} else {
				if (isTarget) {
					targetIndexes.add(index);
				}
			}

			result = true;
		}

		return result;
	}

	/**
	 * Drops index from targetIndexes if present and moves every later target down one, matching a
	 * removal from variables. For example, targets [1, 4] after removing index 2 become [1, 3].
	 * Returns true whenever the list was non-empty, even if index was not a target.
	 */
	protected boolean removeTarget(int index) {

		boolean result = false;

		if (!targetIndexes.isEmpty()) {
			int n = targetIndexes.indexOf(index);
			if (n != -1) {
				targetIndexes.remove(n);
			}

			if (!targetIndexes.isEmpty()) {
				int indexVal = -1;
				for (int i = 0; i < targetIndexes.size(); ++i) {
					indexVal = targetIndexes.get(i);
					if (indexVal > index) {
						targetIndexes.set(i, indexVal - 1);
					}
				}
			}
			result = true;
		}

		return result;
	}

	/**
	 * Adds or drops an index in targetIndexes while keeping it in ascending order; the role stored
	 * on the Variable itself is not changed here. Adding an index already present, or dropping one
	 * that is absent, changes nothing. Returns false only for an out-of-range index.
	 */
	protected boolean changeVarRole(boolean is2Target, int index) {

		boolean result = false;

		if (!variables.isEmpty() && index >= 0 && index < variables.size()) {
			boolean bfind = false;
			int n = targetIndexes.indexOf(index);
			if(n != -1){
				bfind = true;
			}
			if (is2Target && !bfind){
				// Finds the first entry not below index, so the new one goes in front of it; for
				// example, targets [1, 6] with index 4 become [1, 4, 6].
				int indexInserted = -1;
				int indexVal = -1;
				for (int i = 0; i < targetIndexes.size(); ++i) {
					indexVal = targetIndexes.get(i);
					if (indexVal >= index) {
						indexInserted = i;
						break;
					}
				}
				if(indexInserted != -1){
					targetIndexes.add(indexInserted, index);
				} else {
					targetIndexes.add(index);
				}
			} else if (!is2Target && bfind){
				targetIndexes.remove(n);
			}
			result = true;
		}

		return result;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {

		ACSerializationUtils.writeObjectList(Variable.class, variables,
				dataOutput);
		ACSerializationUtils
				.writeHashMapByString2Integer(nameMap, dataOutput);
		dataOutput.writeInt(numContVar);
		dataOutput.writeInt(numCatVar);
		dataOutput.writeInt(weightIndex);
		ACSerializationUtils.writeIntList(targetIndexes, dataOutput);
		dataOutput.writeBoolean(bListwise);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {

		// Reads in the same order that writeObject writes, replaces every field and returns this.
		variables = ACSerializationUtils.readObjectArrayList(Variable.class,
				dataInput);
		nameMap = ACSerializationUtils.readHashMapByString2Integer(dataInput);
		numContVar = dataInput.readInt();
		numCatVar = dataInput.readInt();
		weightIndex = dataInput.readInt();
		targetIndexes = ACSerializationUtils.readIntArrayList(dataInput);
		bListwise = dataInput.readBoolean();

		return this;
	}

	@Override
	public Iterator<Variable> iterator() {

		// Iterates in index order.
		return variables.iterator();
	}

	@SuppressWarnings("unchecked")
	@Override
	public VarList clone() {
		try {
			// super.clone copies fields shallowly, so the collections are replaced below and each
			// Variable is cloned, keeping the copy independent of this list.
			VarList result = (VarList) super.clone();

			result.variables = (ArrayList<Variable>) variables.clone();
			for (int i = 0; i < variables.size(); ++i) {
				result.variables.set(i, variables.get(i).clone());
			}
			result.nameMap = (HashMap<String, Integer>) nameMap.clone();
			result.targetIndexes = (ArrayList<Integer>) targetIndexes.clone();
			return result;
		} catch (CloneNotSupportedException e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder().append("VarList {variables=")
				.append(variables).append(", nameMap=").append(nameMap)
				.append(", numContVar=").append(numContVar)
				.append(", numCatVar=").append(numCatVar)
				.append(", weightIndex=").append(weightIndex)
				.append(", targetIndexes=").append(targetIndexes)
				.append(", bListwise=").append(bListwise).append("}")
				.toString();
	}
}
