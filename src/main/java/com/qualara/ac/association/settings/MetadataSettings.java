package com.qualara.ac.association.settings;

import com.qualara.ac.acbase.IIPair;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

/**
 * Which fields the items come from and how: the fields in the input (antecedent), output
 * (consequent) and both roles, fields that share one encoding, pairs of fields whose items are
 * never combined, how flags and continuous fields become items, the frequency weight and the
 * location fields of geospatial analysis. Fields are given by their index in the VarList; -1
 * stands for none.
 */
public class MetadataSettings {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	/** Which values of a flag field become items. */
	public enum FlagItemCreationType {
		ONLY_TRUE, BOTH
	}

	/** How a continuous field is cut into items: equal-width bins or the cut points given. */
	public enum BinningOption {
		EQ_WIDTH, CUSTOM
	}

	private ArrayList<Integer> inputFields = new ArrayList<Integer>();
	private ArrayList<Integer> outputFields = new ArrayList<Integer>();
	private ArrayList<Integer> bothFields = new ArrayList<Integer>();
	private ArrayList<ArrayList<Integer>> sameEncoding = new ArrayList<ArrayList<Integer>>();
	private ArrayList<IIPair> fieldPairsToExclude = new ArrayList<IIPair>();
	private FlagItemCreationType itemCreationType = FlagItemCreationType.ONLY_TRUE;
	private Map<Integer, ArrayList<Double>> binningInfo = null;
	private int nBins = 5;
	private int freqWeightIndex = -1;
	private IIPair eventCoordinates = null;
	private int eventLocationIdVar = -1;
	private ArrayList<Integer> geoContextIdVars = new ArrayList<Integer>();

	/**
	 * The fields whose values become items, in ascending order: the input, output and both
	 * fields together.
	 */
	public int[] getVariables4Items() {
		TreeSet<Integer> all = new TreeSet<Integer>(inputFields);
		all.addAll(outputFields);
		all.addAll(bothFields);
		int[] result = new int[all.size()];
		int i = 0;
		for (Integer var : all) {
			result[i++] = var;
		}
		return result;
	}

	public ArrayList<Integer> getInputFields() {
		return inputFields;
	}

	public void setInputFields(ArrayList<Integer> inputFields) {
		this.inputFields = inputFields;
	}

	public ArrayList<Integer> getOutputFields() {
		return outputFields;
	}

	public void setOutputFields(ArrayList<Integer> outputFields) {
		this.outputFields = outputFields;
	}

	public ArrayList<Integer> getBothFields() {
		return bothFields;
	}

	public void setBothFields(ArrayList<Integer> bothFields) {
		this.bothFields = bothFields;
	}

	public ArrayList<ArrayList<Integer>> getSameEncoding() {
		return sameEncoding;
	}

	public void setSameEncoding(ArrayList<ArrayList<Integer>> sameEncoding) {
		this.sameEncoding = sameEncoding;
	}

	public ArrayList<IIPair> getFieldPairsToExclude() {
		return fieldPairsToExclude;
	}

	public void setFieldPairsToExclude(ArrayList<IIPair> fieldPairsToExclude) {
		this.fieldPairsToExclude = fieldPairsToExclude;
	}

	public FlagItemCreationType getItemCreationType() {
		return itemCreationType;
	}

	public void setItemCreationType(FlagItemCreationType itemCreationType) {
		this.itemCreationType = itemCreationType;
	}

	public Map<Integer, ArrayList<Double>> getBinningInfo() {
		return binningInfo;
	}

	public void setBinningInfo(Map<Integer, ArrayList<Double>> binningInfo) {
		this.binningInfo = binningInfo;
	}

	public int getNBins() {
		return nBins;
	}

	public void setNBins(int nBins) {
		this.nBins = nBins;
	}

	public int getFreqWeightIndex() {
		return freqWeightIndex;
	}

	public void setFreqWeightIndex(int freqWeightIndex) {
		this.freqWeightIndex = freqWeightIndex;
	}

	public IIPair getEventCoordinates() {
		return eventCoordinates;
	}

	public void setEventCoordinates(IIPair eventCoordinates) {
		this.eventCoordinates = eventCoordinates;
	}

	public int getEventLocationIdVar() {
		return eventLocationIdVar;
	}

	public void setEventLocationIdVar(int eventLocationIdVar) {
		this.eventLocationIdVar = eventLocationIdVar;
	}

	public ArrayList<Integer> getGeoContextIdVars() {
		return geoContextIdVars;
	}

	public void setGeoContextIdVars(ArrayList<Integer> geoContextIdVars) {
		this.geoContextIdVars = geoContextIdVars;
	}
}
