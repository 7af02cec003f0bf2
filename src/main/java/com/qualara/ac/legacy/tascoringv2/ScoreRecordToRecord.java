package com.qualara.ac.legacy.tascoringv2;

import com.ibm.spss.textanalytics.scoring.ModelerScoreRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;

/**
 * 
 * Adapter class implementation
 *
 */
public class ScoreRecordToRecord  implements Record {
	private ArrayList<String> scoreFields = null;
	private Record inputRec;
	public ScoreRecordToRecord(Record inputRec, ModelerScoreRecord scorerRec) {
		this.inputRec = inputRec;
		scoreFields = scorerRec.getFields();
	}

	/**
	 * Positions below the input record's field count read the input record; higher positions index
	 * the score fields. With 3 input fields, position 4 returns score field 1.
	 */
	@Override
	public DataVal getField(int pos) {
		if (pos < inputRec.getNumFields()) {
			return inputRec.getField(pos);
		} else{
			// Score values are always exposed as strings, whatever storage the data model declares
			// for them.
			return new StringVal(scoreFields.get(pos - inputRec.getNumFields()));
		}
	}

	/**
	 * Width matches the data model: input fields first, then score fields.
	 */
	@Override
	public int getNumFields() {
		return inputRec.getNumFields() + scoreFields.size();
	}
	
}
