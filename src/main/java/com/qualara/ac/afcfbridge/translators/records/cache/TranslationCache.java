package com.qualara.ac.afcfbridge.translators.records.cache;

import com.qualara.datamodel.Field;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.functional.Function1;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, for the input fields the component framework cannot read as they are, the original
 * field and the last original value read, so that output fields of the same name get back their
 * original definition and value. Input positions are registered while the input data model is
 * translated, output positions while the output data model is restored.
 */
public class TranslationCache {
	private final Function1<Field, Field> fieldTranslator;
	private final Function1<Field, Boolean> fieldFilter;
	private final Function1<DataVal, DataVal> valTranslator;
	private final boolean enabled;
	private final Field[] originalFields;
	private final DataVal[] lastValues;
	private final Map<String, Integer> inputPositions = new HashMap<String, Integer>();
	private int[] outputToInput = new int[0];

	/**
	 * @param fieldTranslator
	 *            translates an eligible field
	 * @param fieldFilter
	 *            tells the eligible fields
	 * @param valTranslator
	 *            translates a value of an eligible field
	 * @param inputFieldsNo
	 *            the number of input fields
	 * @param enabled
	 *            false to translate nothing
	 */
	public TranslationCache(Function1<Field, Field> fieldTranslator, Function1<Field, Boolean> fieldFilter,
			Function1<DataVal, DataVal> valTranslator, int inputFieldsNo, boolean enabled) {
		this.fieldTranslator = fieldTranslator;
		this.fieldFilter = fieldFilter;
		this.valTranslator = valTranslator;
		this.enabled = enabled;
		this.originalFields = new Field[inputFieldsNo];
		this.lastValues = new DataVal[inputFieldsNo];
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Function1<Field, Boolean> isTranslationEligible() {
		return fieldFilter;
	}

	public Function1<Field, Field> getFieldTranslator() {
		return fieldTranslator;
	}

	/**
	 * Registers an eligible input field at its input position.
	 */
	public void addCachableField(Field field, int pos) {
		originalFields[pos] = field;
		inputPositions.put(field.getName(), pos);
	}

	public boolean isTranslatableField(int pos) {
		return pos >= 0 && pos < originalFields.length && originalFields[pos] != null;
	}

	/**
	 * Keeps the original value of the input field at pos and returns it translated.
	 */
	public DataVal cachedAndTranslate(int pos, DataVal value) {
		lastValues[pos] = value;
		return valTranslator.apply(value);
	}

	/**
	 * Starts the output positions over for an output data model of outputFieldsNo fields.
	 */
	public void setOutputFieldsNo(int outputFieldsNo) {
		outputToInput = new int[outputFieldsNo];
		java.util.Arrays.fill(outputToInput, -1);
	}

	/**
	 * @return whether an output field of this name stands for a translated input field
	 */
	public boolean isCachedField(String name) {
		return inputPositions.containsKey(name);
	}

	/**
	 * Maps the output field name at output position pos to its input field.
	 */
	public void addCacheMapping(String name, int pos) {
		outputToInput[pos] = inputPositions.get(name);
	}

	public Field getRestoredField(String name) {
		return originalFields[inputPositions.get(name)];
	}

	/**
	 * @return whether the output field at pos takes its value from the cache
	 */
	public boolean isCachedField(int pos) {
		return pos >= 0 && pos < outputToInput.length && outputToInput[pos] >= 0;
	}

	/**
	 * @return the last original value of the input field the output field at pos stands for
	 */
	public DataVal getCachedValue(int pos) {
		return lastValues[outputToInput[pos]];
	}
}
