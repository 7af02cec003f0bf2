/*
 * Holds Croston run settings: variant type, objective function, a relative position and whether
 * alpha and beta are tied. The defaults are regular, sse, -1 and false.
 */
package com.qualara.ac.tsc.model.croston;

import com.qualara.ac.tsc.model.ObjectFunc;
import com.qualara.ac.tsc.settings.Settings;

public class MCSettings extends Settings {
	public enum CrostonType {
		regular, 
		sba, 
		sbj,
		log;
		
		/**
		 * Matching is exact and case-sensitive on upper-case names. Anything else, including
		 * lower-case sba, yields regular, and a null value throws NullPointerException.
		 */
		public static CrostonType fromString(String value) {
			if (value.equals("SBA")) {
				return sba;
			} else if (value.equals("SBJ")) {
				return sbj;
			} else if (value.equals("LOG")) {
				return log;
			}
			return regular;
		}
	}
	
	private CrostonType crostonType = CrostonType.regular;
	private ObjectFunc.ObjectFuncType objectFuncType = ObjectFunc.ObjectFuncType.sse;
	private int relativePos = -1;
    private boolean isAlphaEqualBeta = false;

	public CrostonType getCrostonType() {
		return crostonType;
	}
	public void setCrostonType(CrostonType crostonType) {
		this.crostonType = crostonType;
	}
	public ObjectFunc.ObjectFuncType getObjectFuncType() {
		return objectFuncType;
	}
	public void setObjectFuncType(ObjectFunc.ObjectFuncType objectFuncType) {
		this.objectFuncType = objectFuncType;
	}
	public int getRelativePos() {
		return relativePos;
	}
	public void setRelativePos(int relativePos) {
		this.relativePos = relativePos;
	}
	public boolean isAlphaEqualBeta() {
		return isAlphaEqualBeta;
	}
	public void setAlphaEqualBeta(boolean isAlphaEqualBeta) {
		this.isAlphaEqualBeta = isAlphaEqualBeta;
	}

}
