/*
 * Holds a time series model read from PMML: naming strings, an exponential smoothing block, a
 * mining schema, an explanation and a list of extensions. Seven numeric settings are not set
 * directly by the reader but are pulled out of the extension list. setExtensionList scans the list
 * by extension name and parses each matching value through getDouble. getARIMA and getExtension
 * search the same list on each call. Because of this, values set through the individual setters
 * before setExtensionList can be overwritten, while values set afterwards stay.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.dictionary.Extension;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

import java.util.ArrayList;
import java.util.List;

@Copyright
public class TimeSeriesModel {  
	private String modelName;
	private String functionName;
	private String algorithmName;
	private String bestFit;
	private ExponentialSmoothing exponentialSmoothing;
	/**
	 * Starts as an empty list, so getARIMA and getExtension on a fresh model loop zero times and
	 * return null.
	 */
	private List<Extension> extensionList = new ArrayList<Extension>();
	private MiningSchema miningSchema;
	private ModelExplanation modelExplanation;
	
	/**
	 * These stay null unless a matching extension holds a parseable number or a setter is called,
	 * so callers must check them for null before unboxing.
	 */
	private Double errVariance = null;
	private Double degreesOfFreedom = null;
	private Double periodStartIndex = null;
	private Double periodLength = null;
	private Double positiveParameters = null;
	private Double initLevel = null;
	private Double initTrend = null;

	
	public String getModelName() {
		return modelName;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public String getFunctionName() {
		return functionName;
	}
	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}
	public String getAlgorithmName() {
		return algorithmName;
	}
	public void setAlgorithmName(String algorithmName) {
		this.algorithmName = algorithmName;
	}
	public String getBestFit() {
		return bestFit;
	}
	public void setBestFit(String bestFit) {
		this.bestFit = bestFit;
	}
	/**
	 * Returns the ARIMA of the first extension in list order that carries one. Later extensions
	 * are ignored, and the result is null when no extension has one.
	 */
	public ARIMA getARIMA() {
		for (Extension ex : extensionList) {
			if (ex.getARIMA() != null) {
				return ex.getARIMA();
			}
		}
		return null;
	}
	public ExponentialSmoothing getExponentialSmoothing() {
		return exponentialSmoothing;
	}
	public void setExponentialSmoothing(
			ExponentialSmoothing exponentialSmoothing) {
		this.exponentialSmoothing = exponentialSmoothing;
	}
	/**
	 * Returns the first extension whose name matches exactly (case-sensitive). name must be
	 * non-null, because equals is called on it.
	 */
	public Extension getExtension(String name) {
		for (Extension ex : extensionList) {
			if (name.equals(ex.getName())) {
				return ex;
			}
		}
		
		return null;
	}
	public List<Extension> getExtensionList() {
		return extensionList;
	}
	public void setExtensionList(List<Extension> extensionList) {
		this.extensionList = extensionList;
		
		// A null list skips extraction, so the seven numeric fields keep whatever values they held
		// before.
		if (null != this.extensionList) {
			extractValuesFromExtension();
		}
	}
	public MiningSchema getMiningSchema() {
		return miningSchema;
	}
	public void setMiningSchema(MiningSchema miningSchema) {
		this.miningSchema = miningSchema;
	}
	public ModelExplanation getModelExplanation() {
		return modelExplanation;
	}
	public void setModelExplanation(ModelExplanation modelExplanation) {
		this.modelExplanation = modelExplanation;
	}
	public Double getErrVariance() {
		return errVariance;
	}
	public void setErrVariance(Double errVariance) {
		this.errVariance = errVariance;
	}
	public Double getDegreesOfFreedom() {
		return degreesOfFreedom;
	}
	public void setDegreesOfFreedom(Double degreesOfFreedom) {
		this.degreesOfFreedom = degreesOfFreedom;
	}
	public Double getPeriodStartIndex() {
		return periodStartIndex;
	}
	public void setPeriodStartIndex(Double periodStartIndex) {
		this.periodStartIndex = periodStartIndex;
	}
	public Double getPeriodLength() {
		return periodLength;
	}
	public void setPeriodLength(Double periodLength) {
		this.periodLength = periodLength;
	}
	public Double getPositiveParameters() {
		return positiveParameters;
	}
	public void setPositiveParameters(Double positiveParameters) {
		this.positiveParameters = positiveParameters;
	}
	public Double getInitLevel() {
		return initLevel;
	}
	public void setInitLevel(Double initLevel) {
		this.initLevel = initLevel;
	}
	public Double getInitTrend() {
		return initTrend;
	}
	public void setInitTrend(Double initTrend) {
		this.initTrend = initTrend;
	}
	
	/**
	 * Each name is matched exactly, and an extension with any other name is ignored. If a name
	 * appears twice, the later entry wins. An entry whose value cannot be parsed sets its field to
	 * null, which overwrites an earlier good value.
	 */
	private void extractValuesFromExtension() {
		for (Extension ex : extensionList) {
			if ("errVariance".equals(ex.getName())) {
				setErrVariance(getDouble(ex.getValue()));
			} else if ("degreesOfFreedom".equals(ex.getName())) {
				setDegreesOfFreedom(getDouble(ex.getValue()));
			} else if ("periodStartIndex".equals(ex.getName())) {
				setPeriodStartIndex(getDouble(ex.getValue()));
			} else if ("periodLength".equals(ex.getName())) {
				setPeriodLength(getDouble(ex.getValue()));
			} else if ("positiveParameters".equals(ex.getName())) {
				setPositiveParameters(getDouble(ex.getValue()));
			} else if ("initTrend".equals(ex.getName())) {
				setInitTrend(getDouble(ex.getValue()));
			} else if ("initLevel".equals(ex.getName())) {
				setInitLevel(getDouble(ex.getValue()));
			}
		}
	}
	
	/**
	 * Returns null instead of throwing. A null or empty string skips parsing, and a
	 * NumberFormatException is swallowed. For example, "0.25" gives 0.25 and "abc" gives null.
	 * Double.parseDouble trims surrounding whitespace, so " 3 " gives 3.0, while "  " passes the
	 * length check, fails to parse and gives null.
	 */
	public static Double getDouble(String str) {
		Double result = null;
		if(null != str && str.length() > 0) {
			try
			{
				result = Double.parseDouble(str);
			}
			catch(NumberFormatException e)
			{}
		}
		return result;
	}
}
