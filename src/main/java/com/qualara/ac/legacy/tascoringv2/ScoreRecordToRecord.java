/*
 * Presents one input record followed by the values of one text-analytics score record as a single
 * flat record. Positions below the input's field count read from the input record. Higher
 * positions index both the score strings and the score field model at the same offset.
 */
package com.qualara.ac.legacy.tascoringv2;

import com.ibm.spss.textanalytics.scoring.ModelerScoreField;
import com.ibm.spss.textanalytics.scoring.ModelerScoreRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Adapter class implementation
 *
 */
public class ScoreRecordToRecord  implements Record {
	private ArrayList<String> scoreFields = null;
	private List<ModelerScoreField> scoreModel;
	private Record inputRec;
	public ScoreRecordToRecord(Record inputRec, ModelerScoreRecord scorerRec, List<ModelerScoreField> scoreModel) {
		this.inputRec = inputRec;
		scoreFields = scorerRec.getFields();
		this.scoreModel = scoreModel;
	}

	@Override
	public DataVal getField(int pos) {
		// Example: with 3 input fields and 2 score strings, position 4 gives offset 1, which
		// selects the second score value.
		if (pos < inputRec.getNumFields()) {
			return inputRec.getField(pos);
		} else{
			// Score values arrive as strings; INT and BOOL ones, which the data model declares INT,
			// are exposed as integers.
			int i = pos - inputRec.getNumFields();
			ModelerScoreField.Storage storage = scoreModel.get(i).getStorage();
			if (storage == ModelerScoreField.Storage.INT || storage == ModelerScoreField.Storage.BOOL) {
				// Long.parseLong throws NumberFormatException for a non-numeric string, so INT and
				// BOOL score values have to arrive as whole-number text.
				return new IntVal(Long.parseLong(scoreFields.get(i)));
			}
			return new StringVal(scoreFields.get(i));
		}
	}

	@Override
	public int getNumFields() {
		return inputRec.getNumFields() + scoreFields.size();
	}
	
}
