package com.qualara.ac.ensembler.model;

import com.qualara.xml.XmlAttr;
import com.qualara.xml.XmlElem;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that supports <DataDictionary> element of the PMML model
 * 
 */
public class DataDictionaryElem extends XmlElem {
	private static final Logger log = LogManager.getLogger(DataDictionaryElem.class);

	public DataDictionaryElem() {
		super("DataDictionary");
	}

	/**
	 * Merges the newDataDictionary dictionary to the current one. It's done by
	 * find and merge <DataFieldElems> with a same name.
	 */
	public void mergeDataDictionaryFields(XmlElem newDataDictionary) {
		if (newDataDictionary != null) {
			// Fields are matched by the name attribute, and new fields without a name are skipped.
			// For a matched field, only categorical or ordinal Values are merged, as decided by
			// the new optype; the existing field's other attributes stay as they are. Unmatched
			// fields are appended as copies, leaving newDataDictionary unchanged.
			for (XmlElem newDataField : newDataDictionary.getChilds("DataField")) {
				String newName = newDataField.getAttr("name");
				String newOpType = newDataField.getAttr("optype");
				boolean fieldWasFound = false;
				if (newName != null) {
					for (XmlElem thisDataField : getChilds("DataField")) {
						if (newName.equals(thisDataField.getAttr("name"))) {
							// Update this DataField
							fieldWasFound = true;
							if ("categorical".equals(newOpType)
									|| "ordinal".equals(newOpType)) {
								mergeDictionaryFieldCategory(thisDataField, newDataField);
							}
							break;
						}
					}
					if (false == fieldWasFound) {
						// Not found field with this name. Add newDataField to
						// the dictionary
						addChilds(newDataField.copy());
					}
				}
			}
		} else {
			if (log.isEnabled(Level.WARN)) {
				log.warn("Null DataDictionary element");
			}
		}
	}

	/**
	 * Merge "Value" of "DataField" element of the two models. Function is
	 * destructive only for mainDataField element.
	 * 
	 * @param mainDataField
	 *            <DataField> element where result is merged.
	 * 
	 * @param newDataField
	 *            Not destructive mergeable <DataField> element.
	 */
	private void mergeDictionaryFieldCategory(XmlElem mainDataField, XmlElem newDataField) {
		// Values are matched by their value attribute, and Values without one are skipped.
		// Existing categories are not added again; new ones are appended after them.
		for (XmlElem newCatValue : newDataField.getChilds("Value")) {
			String value = newCatValue.getAttr("value");
			boolean catFound = false;
			if (value != null) {
				for (XmlElem mainCatValue : mainDataField.getChilds("Value")) {
					if (value.equals(mainCatValue.getAttr("value"))) {
						catFound = true;
						break;
					}
				}
				if (false == catFound) {
					mainDataField.addChilds(newCatValue.copy());
				}
			}
		}
	}

	/**
	 * Fixes DataDictionary element by the changes done by the mergeDataDictionaryFields() method.
	 * 
	 * It updates the "numberOfFields" attribute of the DataDictionary element
	 */
	public void updateDictionaryNumberOfFields() {
		// Counts every direct child, so call it after all merges.
		updateAttr(new XmlAttr("numberOfFields", String.valueOf(childs.size())));
	}
}
