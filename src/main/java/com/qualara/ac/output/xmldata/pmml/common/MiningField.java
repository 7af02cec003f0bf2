/*
 * Describes how one input field is used by a model: its name, usage type, operational type,
 * importance, treatments for outliers and for missing and invalid values, any importance entries,
 * and an extension. ClusteringModel and MiningSchema select fields by comparing the usage type
 * with ==, so a field whose usage type was never set matches none of their filters. Defaults make
 * an unset importance NaN, keep outliers as is and return invalid values as invalid.
 * getDerivedFieldName reaches the name of a derived field reference through the extension.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.Extension;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.ArrayList;
import java.util.List;

@Copyright
public class MiningField {
	public enum FieldUsageType {
		active, predicted, target, supplementary, group, order, frequencyWeight, analysisWeight
	}

	public enum OptypeType {
		categorical, ordinal, continuous
	}

	public enum OutlierTreatmentMethod {
		asIs, asMissingValues, asExtremeValues
	}

	public enum MissingValueTreatmentMethod {
		asIs, asMean, asMode, asMedian, asValue
	}

	public enum InvalidValueTreatmentMethod {
		returnInvalid, asIs, asMissing
	}

	/**
	 * Attribute: name <br/>
	 */
	private String name;

	/**
	 * Stays null until set; such a field is skipped by every usage-type filter in the schema and
	 * clustering model.
	 */
	private FieldUsageType usageType = null;

	private OptypeType optype;

	/**
	 * NaN marks an importance that was never given; MiningSchema.getSortedMiningFieldListPI
	 * returns its list unsorted if any active field still holds NaN.
	 */
	private double importance = Double.NaN;

	/**
	 * Supplied: asIs
	 */
	private OutlierTreatmentMethod outliers = OutlierTreatmentMethod.asIs;

	/**
	 * Supplied: not given
	 */
	private double lowValue;

	/**
	 * Supplied: not given
	 */
	private double highValue;

	/**
	 * Supplied: not given
	 */
	private String missingValueReplacement;

	/**
	 * No default, unlike the outlier and invalid-value treatments, so this reads null until set.
	 */
	private MissingValueTreatmentMethod missingValueTreatment;

	/**
	 * Supplied: returnInvalid
	 */
	private InvalidValueTreatmentMethod invalidValueTreatment = InvalidValueTreatmentMethod.returnInvalid;
	/**
	 * Element: Importance
	 */
	private Importance importanceObj;

	/**
	 * Element: Importance List
	 */
	private List<Importance> importanceList = new ArrayList<Importance>();

	private Extension extension;

	public Importance getImportanceObj() {
		return importanceObj;
	}

	/**
	 * Shares its path with setImportanceList: this one keeps a single object, and the list setter
	 * collects the entries.
	 */
	@Path(xpath = "Extension/Importance")
	public void setImportanceObj(Importance importance) {
		this.importanceObj = importance;
	}

	/**
	 * Appends instead of replacing, so repeated calls accumulate entries and keep duplicates; a
	 * null argument makes addAll throw NullPointerException.
	 */
	@Path(xpath = "Extension/Importance")
	public void setImportanceList(List<Importance> importanceList) {
		this.importanceList.addAll(importanceList);
	}

	/**
	 * Returns the field's own list, so changes made by callers alter this field's entries.
	 */
	public List<Importance> getImportanceList() {
		return importanceList;
	}

	// getter & setter
	public void setName(String name) {
		this.name = name;
	}

	public FieldUsageType getUsageType() {
		return usageType;
	}

	public void setUsageType(FieldUsageType usageType) {
		this.usageType = usageType;
	}

	public OptypeType getOptype() {
		return optype;
	}

	public void setOptype(OptypeType optype) {
		this.optype = optype;
	}

	public double getImportance() {
		return importance;
	}

	public void setImportance(double importance) {
		this.importance = importance;
	}

	public OutlierTreatmentMethod getOutliers() {
		return outliers;
	}

	public void setOutliers(OutlierTreatmentMethod outliers) {
		this.outliers = outliers;
	}

	public double getLowValue() {
		return lowValue;
	}

	public void setLowValue(double lowValue) {
		this.lowValue = lowValue;
	}

	public double getHighValue() {
		return highValue;
	}

	public void setHighValue(double highValue) {
		this.highValue = highValue;
	}

	public String getMissingValueReplacement() {
		return missingValueReplacement;
	}

	public void setMissingValueReplacement(String missingValueReplacement) {
		this.missingValueReplacement = missingValueReplacement;
	}

	public MissingValueTreatmentMethod getMissingValueTreatment() {
		return missingValueTreatment;
	}

	public void setMissingValueTreatment(
			MissingValueTreatmentMethod missingValueTreatment) {
		this.missingValueTreatment = missingValueTreatment;
	}

	public InvalidValueTreatmentMethod getInvalidValueTreatment() {
		return invalidValueTreatment;
	}

	public void setInvalidValueTreatment(
			InvalidValueTreatmentMethod invalidValueTreatment) {
		this.invalidValueTreatment = invalidValueTreatment;
	}

	public String getName() {
		return name;
	}

	public Extension getExtension() {
		return extension;
	}

	public void setExtension(Extension extension) {
		this.extension = extension;
	}

	/**
	 * Returns the derived field reference's name when both the extension and its reference exist,
	 * and null otherwise.
	 */
	public String getDerivedFieldName() {
		String result = null;

		if (extension != null && extension.getDerivedFieldRef() != null) {
			return extension.getDerivedFieldRef().getName();
		}
		return result;
	}
}
