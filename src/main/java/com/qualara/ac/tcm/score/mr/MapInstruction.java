/*
 * Holds the entry names, the map of selected targets, or both, for one mapper, and writes and
 * reads them in a tagged binary form. The instructType chosen by the constructor decides which
 * parts writeObject emits. readObject restores them in the same order, so the two methods must
 * stay in step. containerName is not part of the serialized form, so an instance filled by
 * readObject has it null.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Instruction object which instruct how to build TCM/ AR computer. eg. This instruction would instruct os to build a forecaster with entry "vehicle1"
 * 
 * 
 */
public class MapInstruction implements ACSerializable {
	public String copyright(){
		return "Copyright IBM Corp. 2011";
		}
    private static final Logger log = Logger.getLogger(MapInstruction.class);
	private static final long serialVersionUID = 1L;

	private String containerName;//mapper would read container for reestimator
	private List<String> entriesName = null;
	private Map<String, List<String>> selectedTargets = null;
	
	/**
	 * Defaults to ENTRY_NAME_LIST; only the two map-taking constructors change it.
	 */
	InstructionType instructType = InstructionType.ENTRY_NAME_LIST;

	/**
	 * Constructor
	 */
	public MapInstruction(){
		entriesName = new ArrayList<String>();
	}
	
	/**
	 * Constructor
	 * 
	 * @param containerName
	 * 		name of container
	 */
	public MapInstruction(String containerName) {
		this.containerName = containerName;
		
		if(log.isEnabledFor(Level.DEBUG))
		    log.debug("----MapInstruction"+this.containerName);
	}
	
	/**
	 * Constructor for an instruction carrying selected targets only.
	 *
	 * @param selectedTargets
	 */
	public MapInstruction(Map<String, List<String>> selectedTargets){
		// Starts an empty name list so addEntryName works, although only the target map is
		// serialized for TARGET_LIST.
		entriesName = new ArrayList<String>();
		this.selectedTargets = selectedTargets;
		this.instructType = InstructionType.TARGET_LIST;
	}
	

	public MapInstruction(List<String> entryNameList, Map<String, List<String>> selectedTargets){
		// Keeps the caller's list itself rather than a copy, so later addEntryName calls also
		// change the caller's list.
		entriesName = entryNameList;
		this.selectedTargets = selectedTargets;
		this.instructType = InstructionType.BOTH_ENTRY_TARGET_LIST;
	}

	public void addEntryName(String entryName){
		entriesName.add(entryName);
	}
	
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		
		// The type name goes first so readObject can choose the layout. ENTRY_NAME_LIST writes a
		// count and then each name. TARGET_LIST writes a key count, then each key followed by its
		// string list. The combined type writes the names and then the target map.
		dataOutput.writeUTF(instructType.toString());
		if(instructType.toString().equals(InstructionType.ENTRY_NAME_LIST.name())){
			dataOutput.writeInt(entriesName.size());
			for(String name:entriesName)
				dataOutput.writeUTF(name);
		}else if(instructType.toString().equals(InstructionType.TARGET_LIST.name())){
			Set<String> keySet = selectedTargets.keySet();
			dataOutput.writeInt(keySet.size());

			List<String> values;
			for(String key:keySet){
				dataOutput.writeUTF(key);
				
				values = selectedTargets.get(key);
				ACSerializationUtils.writeStringList(values, dataOutput);
			}
		}else{
			dataOutput.writeInt(entriesName.size());
			for(String name:entriesName)
				dataOutput.writeUTF(name);
			
			
			Set<String> keySet = selectedTargets.keySet();
			dataOutput.writeInt(keySet.size());

			List<String> values;
			for(String key:keySet){
				dataOutput.writeUTF(key);
				
				values = selectedTargets.get(key);
				ACSerializationUtils.writeStringList(values, dataOutput);
			}
		}
	}
	
	@Override
	public MapInstruction readObject(DataInput dataInput) throws IOException {
		// Each branch reads fields in exactly the order writeObject wrote them; reading out of
		// order would misparse every value that follows.
		instructType = InstructionType.fromString(dataInput.readUTF());
		if(instructType.toString().equals(InstructionType.ENTRY_NAME_LIST.name())){
			this.entriesName = new ArrayList<String>(0);
			int size = dataInput.readInt();

			for (int i = 0; i < size; i++) {
				this.entriesName.add(dataInput.readUTF());
			}
		}else if(instructType.toString().equals(InstructionType.TARGET_LIST.name())){
			// Replaces any existing map with a fresh HashMap, so key iteration order may differ
			// from the written order.
			selectedTargets = new HashMap<String, List<String>>();
			int size = dataInput.readInt();

			for (int i = 0; i < size; i++) {
				String key = dataInput.readUTF();
				ArrayList<String> values = ACSerializationUtils.readStringArrayList(dataInput);
				selectedTargets.put(key, values);
			}
		}else{
			this.entriesName = new ArrayList<String>(0);
			int size = dataInput.readInt();

			for (int i = 0; i < size; i++) {
				this.entriesName.add(dataInput.readUTF());
			}
			
			selectedTargets = new HashMap<String, List<String>>();
			size = dataInput.readInt();

			for (int i = 0; i < size; i++) {
				String key = dataInput.readUTF();
				ArrayList<String> values = ACSerializationUtils.readStringArrayList(dataInput);
				selectedTargets.put(key, values);
			}
		}
		// Returns the same instance it filled in, not a new object.
		return this;
	}

	public String getContainerName(){
		return this.containerName;
	}
	
	public List<String> getEntryList(){
		return this.entriesName;
	}
	
	public Map<String, List<String>> getTargets(){
	    return this.selectedTargets;
	}
}
