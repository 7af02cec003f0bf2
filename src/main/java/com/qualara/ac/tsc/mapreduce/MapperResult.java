/*
 * Gathers what one mapper produces: per-field statistics, series data, predictor statistics, score
 * arrays, messages and codes. It can write itself to a stream, read itself back, and fold a second
 * result into itself. writeObject and readObject handle the fields in one fixed order, so they
 * must change together. merge combines another result field by field into this instance's own
 * objects.
 */
package com.qualara.ac.tsc.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.model.data.TimeSeriesData;
import com.qualara.ac.tsc.model.data.TimeSeriesDataList;
import com.qualara.ac.tsc.output.OutputStats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MapperResult implements ACSerializable, Mergeable<MapperResult>{
	public String copyright(){ return "Copyright IBM Corp. 2011"; }
	/**
	 * Starts at 0 and is the first value in the serialized form, ahead of every object field.
	 */
	private int key = 0;
	private StatsManager mapModels = new StatsManager();
	private TimeSeriesDataList mapSeriesDataList = new TimeSeriesDataList();
	private StatsManager mapPredictorModels = new StatsManager();
	/**
	 * Score arrays keyed by field; nothing else in this class reads them, and merge lets the other
	 * result's array replace one under the same FieldID.
	 */
	private Map<FieldID, double[]> scoreResults = new HashMap<FieldID, double[]>();
	/**
	 * messages and codes start null and may stay null; writeObject and merge both allow for that.
	 */
	private ACLocMessages messages;
	private ACCodes codes;
	public MapperResult(){
		
	}
	/**
	 * Wraps the single stats object in a one-element array so both overloads reach StatsManager
	 * through the same array-taking call.
	 */
	public void addStats(FieldID fid, OutputStats model){
		OutputStats[] models = {model};
		mapModels.addStats(fid, models);
	}
	public void addStats(FieldID fid, OutputStats[] model){
		mapModels.addStats(fid, model);
	}
	/**
	 * Predictor statistics are kept in a separate StatsManager from the main models, so the two
	 * never mix on merge or serialization.
	 */
	public void addPredictorStats(FieldID fid, OutputStats model){
		OutputStats[] models = {model};
		mapPredictorModels.addStats(fid, models);
	}
	public StatsManager getMapModels(){
		return mapModels;
	}
	public void setMapModels(StatsManager mapModels){
		this.mapModels = mapModels;
	}
	public TimeSeriesDataList getMapSeriesDataList(){
		return mapSeriesDataList;
	}
	public void setMapSeriesDataList(TimeSeriesDataList mapSeriesDataList){
		this.mapSeriesDataList = mapSeriesDataList;
	}
	public void addSeries(FieldID field, TimeSeriesData data){
		mapSeriesDataList.addSeries(field, data);
	}
	public int getKey(){
		return key;
	}
	public void setKey(int key){
		this.key = key;
	}
	public StatsManager getMapPredictorModels(){
		return mapPredictorModels;
	}
	public Map<FieldID, double[]> getScoreResults(){
		return scoreResults;
	}
	public ACLocMessages getMessages(){
		return messages;
	}
	public void setMessages(ACLocMessages messages){
		this.messages = messages;
	}
	public ACCodes getCodes(){
		return codes;
	}
	public void setCodes(ACCodes codes){
		this.codes = codes;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The order here (key, models, series, predictor models, scores, messages, codes) is
		// exactly what readObject expects; inserting or moving one field without the matching
		// change there misreads every later field.
		dataOutput.writeInt(key);
		ACSerializationUtils.writeObject(StatsManager.class, mapModels, dataOutput);
		ACSerializationUtils.writeObject(TimeSeriesDataList.class, mapSeriesDataList, dataOutput);
		ACSerializationUtils.writeObject(StatsManager.class, mapPredictorModels, dataOutput);
		TSUtils.writeMapFieldID2DArray(scoreResults, dataOutput);
		ACSerializationUtils.writeObject(ACLocMessages.class, messages, dataOutput);
		ACSerializationUtils.writeObject(ACCodes.class, codes, dataOutput);
	}
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Replaces every field with what is read and returns this same instance rather than a new
		// one.
		key = dataInput.readInt();
		mapModels = ACSerializationUtils.readObject(StatsManager.class, dataInput);
		mapSeriesDataList = ACSerializationUtils.readObject(TimeSeriesDataList.class, dataInput);
		mapPredictorModels = ACSerializationUtils.readObject(StatsManager.class, dataInput);
		scoreResults = TSUtils.readMapFieldID2DArray(dataInput);
		messages = ACSerializationUtils.readObject(ACLocMessages.class, dataInput);
		codes = ACSerializationUtils.readObject(ACCodes.class, dataInput);
		return this;
	}
	@Override
	public void merge(MapperResult result) {
		// Merges into the objects this result already holds, so any reference obtained earlier
		// from a getter sees the merged content.
		mapModels.merge(result.mapModels);
		mapSeriesDataList.merge(result.mapSeriesDataList);
		mapPredictorModels.merge(result.mapPredictorModels);
		// putAll overwrites on a duplicate FieldID, so the incoming result's array wins.
		scoreResults.putAll(result.scoreResults);
		// If this side has no messages but the other does, a fresh ACLocMessages is created and
		// merged into, so this result does not hold the other's object; if both are null it stays
		// null.
		if (messages != null) {
			if (result.messages != null) {
				messages.merge(result.messages);
			}
		} else if (result.messages != null) {
			messages = new ACLocMessages();
			messages.merge(result.messages);
		}
		// Same rule as for messages: merge into the existing codes, create an empty one first when
		// only the other side has codes, or leave null when neither does.
		if (codes != null) {
			if (result.codes != null) {
				codes.merge(result.codes);
			}
		} else if (result.codes != null) {
			codes = new ACCodes();
			codes.merge(result.codes);
		}
	}
	/**
	 * Returns 0 whatever has been merged.
	 */
	public int getNMerged() {
		return 0;
	}

}
