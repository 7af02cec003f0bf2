/*
 * Names the three forms a MapInstruction can take; the constant names are written out and read
 * back as the type tag of its serialized form.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

/**
 * Instruction type 
 * 
 */
public enum InstructionType {
	ENTRY_NAME_LIST,
	TARGET_LIST,
	BOTH_ENTRY_TARGET_LIST;
	
	public static String[] allStringValues(){
		InstructionType[] values = InstructionType.values();
		String[] result = new String[values.length];
		int i = 0;
		for(InstructionType v : values){
			result[i] = v.toString();
			i++;
		}
		return result;
	}
	
	/**
	 * Matches against each constant's toString. Any other string throws ACException with
	 * SETTINGS_ERROR, and a null value throws NullPointerException.
	 */
	public static InstructionType fromString(String value){
		if(value.equals(ENTRY_NAME_LIST.toString())){
			return ENTRY_NAME_LIST;
		}else if(value.equals(TARGET_LIST.toString())){
			return TARGET_LIST;
		}else if(value.equals(BOTH_ENTRY_TARGET_LIST.toString())){
			return BOTH_ENTRY_TARGET_LIST;
		}else{
			throw new ACException(ACMessages.SETTINGS_ERROR, new Object[0]);
		}
	}
}
