/*
 * Stores one scoring result, with one slot per result descriptor, and lets scorers fill slots by
 * result type instead of by position. adjustIndexes, run by the constructor and by
 * setResultDescriptors, writes each descriptor's position into the descriptor itself. It also
 * caches where the prediction, the category-free probability, confidence, standard error and tree
 * node id go, plus a map from each probability category to its slot. Each typed setter does
 * nothing when its slot is absent, so a scorer can call all of them whatever outputs were
 * requested. clear fills slot i with a typed null built from variable i of varList, so varList has
 * to line up with the descriptors position by position.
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

/**
 * Record used to store scoring result 
 */
public class OutputRecord extends ScoreRecord implements Record{
	@Override
	public String 	copyright() 	{  return "Copyright Sample Vendor 2011";	}
	protected 	VarList varList;
	protected 	List<ScoreResultDescriptor> descriptors;
	
	/**
	 * Cached slot positions, where -1 means the descriptors hold no such result; where a type
	 * repeats, adjustIndexes leaves the last matching position.
	 */
	protected 	int predictionIndex = -1;
	protected 	int confidenceIndex = -1;
	protected 	int stdDevIndex = -1;
	protected 	int probabilityIndex = -1;
	/**
	 * Maps a probability category to its slot; it stays null when no probability descriptor names
	 * a category.
	 */
	protected 	HashMap<DataVal, Integer> probabilitiesMap;
	protected 	int treeNodeIdIndex = -1;

	public OutputRecord(VarList varList, List<ScoreResultDescriptor> descriptor ){
		super(descriptor!=null?descriptor.size():0);
		this.varList = varList;
		this.descriptors = descriptor;
		
		adjustIndexes();
	}
		
	/**
	 * Get result descriptors
	 */
	public List<ScoreResultDescriptor> getResultDescriptors(){
		return descriptors;
	}
	
	/**
	 * Set result descriptors
	 */
	public void setResultDescriptors(List<ScoreResultDescriptor> descriptors){
		this.descriptors = descriptors;
		// A fresh array sized to the new list, so earlier values are dropped and every slot is
		// Java null until it is set.
		values = new DataVal[descriptors.size()];
		
		adjustIndexes();
	}
	
	/**
	 * Set field value using descriptor
	 */
	public void setField(ScoreResultDescriptor descriptor, DataVal val){
		// Relies on the index that adjustIndexes stored in the descriptor, so the descriptor must
		// belong to the current list.
		setField(descriptor.getIndex(),val);
	}
	
	/**
	 * Get index of field using result type
	 */
	public int indexOf(ScoreResultType type){
		int result = -1;
		
		// The four cached types answer at once, and Probability finds only the category-free slot:
		// for descriptors [PredictedValue, Probability for category A], indexOf(Probability) is -1
		// because that slot lives only in probabilitiesMap. Other types take the first matching
		// descriptor.
		switch (type){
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
		default:
			for (int i=0;i<descriptors.size();i++){
				if (descriptors.get(i).getResultType() == type){
					result = i;
					break;
				}
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * if it contains a specific result type
	 */
	public boolean contains(ScoreResultType type){
		return indexOf(type) != -1;
	}
	
	/**
	 * If it contains probability map 
	 */
	public boolean containsProbablityMap(){
		return probabilitiesMap != null;
	}
	
	/**
	 * Set predication to index
	 */
	public void setPrediction(DataVal prediction){
		if ( predictionIndex != -1 ){
			setField(predictionIndex, prediction);
		}
	}
	
	/**
	 * Set confidence
	 */
	public void setConfidence(double conf){
		if ( confidenceIndex != -1 ){
			setField(confidenceIndex, conf);
		}
	}
	
	/**
	 * Set std dev
	 */
	public void setStdDev(double stdDev){
		if ( stdDevIndex != -1 ){
			setField(stdDevIndex, stdDev);
		}
	}
	
	/**
	 * Set probablity
	 */
	public void setProbability(double probability){
		if ( probabilityIndex != -1 ){
			setField(probabilityIndex, probability);
		}
	}
	
	/**
	 * Set probablity
	 */
	public void setProbability(DataVal category, double probability){
		// Categories with no descriptor are ignored; the lookup depends on the equals and hashCode
		// of DataVal.
		if (probabilitiesMap != null && probabilitiesMap.containsKey(category)){
			setField(probabilitiesMap.get(category).intValue(), probability);
		}
	}
	
	/**
	 * Set tree node ID
	 */
	public void setTreeNodeId(String Id){
		if (treeNodeIdIndex != -1){
			setField(treeNodeIdIndex,Id);
		}
	}
	
	/**
	 * Clear all fields
	 */
	@Override
	public void clear(){		
		int size = values.length;
		for (int i=0;i<size;i++){
			values[i] = ScoreUtils.makeNullVal(varList.getVar(i));
        }     
	}
	
	/**
	 * set a field at specified position to be null dataval
	 */
	@Override
	public void clear(int pos){		
		values[pos] = ScoreUtils.makeNullVal(varList.getVar(pos));
	}

	protected void adjustIndexes(){
		// Reset first so that positions from a previous descriptor list cannot carry over into the
		// new one.
		predictionIndex = -1;
		confidenceIndex = -1;
		stdDevIndex = -1;
		probabilityIndex = -1;
		probabilitiesMap = null;
		treeNodeIdIndex = -1;
		
		for (int i=0;i<descriptors.size();i++){
			ScoreResultDescriptor descriptor = descriptors.get(i);
			// Writes into the shared descriptor object; setField(descriptor, val) reads this value
			// back.
			descriptor.setIndex(i);
			ScoreResultType resultType = descriptor.getResultType();
			
			switch (resultType){
			case PredictedValue:
				predictionIndex = i;
				break;
			case Probability:
				DataVal category = descriptor.getCategory();
				if (category == null){
					probabilityIndex = i;
				}
				else{
					if (probabilitiesMap == null){
						probabilitiesMap = new HashMap<DataVal, Integer>();
					}
					
					probabilitiesMap.put(category, i);
				}
				break;
			case Confidence:
				confidenceIndex = i;
				break;
			case StandardError:
				stdDevIndex = i;
				break;
			case EntityId:
				String tag = descriptor.getTag();
				// An EntityId counts as the tree node id only with this tag; other EntityIds get
				// no cached slot.
				if ( "tree-nodeid".equals(tag) ){
					treeNodeIdIndex = i;
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Print output record info
	 */
	@Override
	public String toString(){
		StringBuffer retStr = new StringBuffer();
		
		for (int i=0;i<descriptors.size();i++){
			ScoreResultDescriptor descriptor = descriptors.get(i);
			ScoreResultType resultType = descriptor.getResultType();			
			// Each line reads as type name, colon, field value; the category and tag of a
			// descriptor are not shown.
			retStr.append(resultType.name());
			retStr.append(":");
			retStr.append(getField(i));
			retStr.append("\n");
		}

		return retStr.toString();
	}
}
