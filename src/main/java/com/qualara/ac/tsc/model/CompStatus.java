package com.qualara.ac.tsc.model;

/**
 * The outcome of a computation: a return code, whether it is only a warning, and the index of the
 * predictor it concerns (-1 for none).
 */
public class CompStatus {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	public enum RetCode {
		kRCOK, kRCYTooFew, kRCYTooFewSeasonlity, kRCYDomain, kRCYConstant, kRCXMissing, kRCXDomain,
		kRCInitCompProb, kRCOptCompProb, kRCOptIterCount, kRCExpYTooFew, kRCExpYConstant, kRCExpNoModel,
		kRCFcstBadParms
	}

	private RetCode retCode = RetCode.kRCOK;
	private boolean warning = false;
	private int index = -1;

	public void Reset(RetCode code) {
		Reset(code, false, -1);
	}

	public void Reset(RetCode code, boolean isWarning) {
		Reset(code, isWarning, -1);
	}

	public void Reset(RetCode code, boolean isWarning, int index) {
		this.retCode = code;
		this.warning = isWarning;
		this.index = index;
	}

	public RetCode GetRetCode() {
		return retCode;
	}

	public int GetIndex() {
		return index;
	}

	public boolean IsError() {
		return retCode != RetCode.kRCOK && !warning;
	}

	public boolean IsWarning() {
		return retCode != RetCode.kRCOK && warning;
	}

	public void assign(CompStatus other) {
		Reset(other.retCode, other.warning, other.index);
	}
}
