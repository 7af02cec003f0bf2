/*
 * Holds one scoring result per ScoreResultDescriptor, in descriptor order. adjustIndexes gives
 * each descriptor its position and caches where the prediction, confidence, standard error,
 * overall probability, tree node id and each per-category probability sit, and the typed setters
 * write only when that position exists, so result types the descriptors do not list are silently
 * skipped.
 */
package com.qualara.ac.acpmml.record;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.HashMap;
import java.util.List;

public class OutputRecord extends ScoreRecord implements Record {
	

	protected VarList varList;
	protected List<ScoreResultDescriptor> descriptors;

	protected int predictionIndex = -1;
	protected int confidenceIndex = -1;
	protected int stdDevIndex = -1;
	protected int probabilityIndex = -1;
	protected HashMap<DataVal, Integer> probabilitiesMap;
	protected int treeNodeIdIndex = -1;

	/**
	 * Class Outputrecord constructor
	 * 
	 * @param varList
	 *            - Define a list of input variables to this Record
	 * @param descriptor
	 *            - Defines the descriptors of result fields
	 */
	public OutputRecord(VarList varList,
			List<ScoreResultDescriptor> descriptor) {
		// A null descriptor list gives an empty record with every cached position left at -1.
		super(descriptor != null ? descriptor.size() : 0);
		this.varList = varList;
		this.descriptors = descriptor;
		if (descriptor != null) {
			adjustIndexes();
		}
	}

	public List<ScoreResultDescriptor> getResultDescriptors() {
		return descriptors;
	}

	/**
	 * Allocates a fresh values array, so all previously set results are dropped.
	 */
	public void setResultDescriptors(List<ScoreResultDescriptor> descriptors) {
		this.descriptors = descriptors;
		this.values = new DataVal[descriptors.size()];

		adjustIndexes();
	}

	public void  setField(ScoreResultDescriptor descriptor, DataVal val) {
		// Relies on the index assigned by adjustIndexes.
		setField(descriptor.getIndex(), val);
	}

	public int indexOf(ScoreResultType type) {
		int result = -1;
		// The four cached types answer from their cached position; a Probability that only has
		// per-category fields therefore gives -1. Every other type is found by a linear scan that
		// returns the first match.
		switch (type) {
		case PredictedValue:
			result = predictionIndex;
			break;
		case Probability:
			result = probabilityIndex;
			break;
		case Confidence:
			result = confidenceIndex;
			break;

		case StandardError:
			result = stdDevIndex;
			break;

		default: {
			for (int i = 0; i < descriptors.size(); i++) {
				if (descriptors.get(i).getResultType() == type) {
					result = i;
					return result;
				}
			}
		}
			;
		}
		return result;
	}

	public boolean contains(ScoreResultType type) {
		return indexOf(type) != -1;
	}

	public boolean containsProbablityMap() {
		return this.probabilitiesMap != null;
	}

	public void setPrediction(DataVal prediction) {
		
		if (this.predictionIndex != -1) {
			setField(predictionIndex, prediction);
		}
	}

	public DataVal getPrediction() {
		if (this.predictionIndex != -1) {
			return getField(predictionIndex);
		}
		return null;
	}

	public void setConfidence(double conf) {
		if (this.confidenceIndex != -1) {
			setField(this.confidenceIndex, conf);
		}
	}

	public double getConfidence() {
		if (this.confidenceIndex != -1) {
			return ScoreUtils.doubleValue(getField(confidenceIndex));
		}
		// NaN signals that no confidence field exists.
		return Double.NaN;
	}

	public void setStdDev(double stdDev) {
		if (this.stdDevIndex != -1) {
			setField(this.stdDevIndex, stdDev);
		}
	}

	public void setProbability(double probability) {
		if (this.probabilityIndex != -1) {
			setField(this.probabilityIndex, probability);
		}

	}

	public void setProbability(DataVal category, double probability) {
		// Only categories listed in the descriptors are written; matching uses the DataVal keys'
		// equality.
		if (this.probabilitiesMap != null && this.probabilitiesMap.containsKey(category)) {
			setField(this.probabilitiesMap.get(category), probability);
		}
	}

	public void setTreeNodeId(String id) {
		if (this.treeNodeIdIndex != -1) {
			setField(this.treeNodeIdIndex, id);
		}
	}

	public void setTreeNodeId(int id) {
		if (this.treeNodeIdIndex != -1) {
			setField(this.treeNodeIdIndex, id);
		}
	}

	public void clear() {
		int size = values.length;
		for (int i = 0; i < size; i++) {
			// Each position gets the null value ScoreUtils builds for the variable at the same
			// position in varList.
			values[i] = ScoreUtils.makeNullVal(varList.getVar(i));
		}
	}

	public void clear(int pos) {
		values[pos] = ScoreUtils.makeNullVal(varList.getVar(pos));
	}

	protected void adjustIndexes() {
		// Everything is reset first so a new descriptor list leaves no stale positions; if a type
		// appears twice, the last one wins.
		predictionIndex = -1;
		confidenceIndex = -1;
		stdDevIndex = -1;
		probabilityIndex = -1;
		probabilitiesMap = null;
		treeNodeIdIndex = -1;
		for (int i = 0; i < descriptors.size(); i++) {
			ScoreResultDescriptor descriptor = descriptors.get(i);
			descriptor.setIndex(i);
			ScoreResultType resultType = descriptor.getResultType();
			switch (resultType) {

			case EntityId: {
				String tag = descriptor.getTag();
				// Only an EntityId tagged "tree-nodeid" is taken as the tree node field.
				if ("tree-nodeid".equals(tag)) {
					treeNodeIdIndex = i;
				}
				break;
			}

			case Confidence: {
				confidenceIndex = i;
				break;
			}
			case PredictedValue: {
				predictionIndex = i;
				break;
			}
			case Probability: {
				DataVal category = descriptor.getCategory();
				if (category == null) {
					probabilityIndex = i;
					break;
				}
				if (probabilitiesMap == null) {
					probabilitiesMap = new HashMap<DataVal, Integer>();
				}
				probabilitiesMap.put(category, i);
				break;
			}

			case StandardError: {
				stdDevIndex = i;
				break;
			}
			default:
				break;
			}
		}

	}
	@Override
	public String toString() {
		// Writes one "TYPE:value" line per descriptor.
		StringBuffer retStr = new StringBuffer();
		for(int i = 0; i < descriptors.size(); i++)
		{
			ScoreResultDescriptor descriptor = descriptors.get(i);
			ScoreResultType resultType = descriptor.getResultType();
			retStr.append(resultType.name());
			retStr.append(":");
			retStr.append(getField(i));
			retStr.append("\n");
		}
		return retStr.toString();
	}
}
