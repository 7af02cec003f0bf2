package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.RoundEncoder;
import com.qualara.ac.acmetadata.encoder.RoundingOption;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

/**
 *
 * Helper class to get values from data records
 */
public class DERecordHelper {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	/**
	 * Index of frequency weight
	 */
	private final int frqWgtIndex;
	
	/**
	 * Encoder for frequency weight
	 */
	private final Encoder frqWgtEncoder;
	
	/**
	 * Whether the frequency weight parameter is set
	 */
	private final boolean isHavingFrqWgt;
	
	/**
	 * Get frequency weight value
	 * @param record
	 * @return the rounded frequency weight, 1 if no weight is set, -1 if the value is invalid
	 */
	public double getFrequencyWeight(final Record record) {
		// Without a frequency weight every record counts once.
		double frqWgtValue = 1;
		if (isHavingFrqWgt) {
			final DataVal dataVal = record.getField(frqWgtIndex);
			if (!frqWgtEncoder.isValidValue(dataVal)) {
				// A value the encoder rejects is reported as -1 instead of throwing, so callers
				// can tell it apart from any usable weight.
				frqWgtValue = -1;
			} else {
				final DataVal.DataType type = dataVal.getDataType();
				if (type == DataVal.DataType.INT) {
					frqWgtValue = ((IntVal)dataVal).getVal();
				} else if (type == DataVal.DataType.REAL || type == DataVal.DataType.DATE || 
						type == DataVal.DataType.TIME || type == DataVal.DataType.TIMESTAMP) {
					// Real-stored weights are rounded half up to a whole count. For example, 2.5
					// gives 3 and 2.4 gives 2. Integer weights are used unchanged.
					frqWgtValue = ((RealVal)dataVal).getVal();
					// round
					frqWgtValue = Math.floor(frqWgtValue + 0.5);
				} else {
					throw new ACException("Invalid storage of Data Value", ACMessages.INTERNAL_ERROR);
				}
			}
		}
		return frqWgtValue;
	}
	
	/**
	 * Constructor
	 * @param fstSet
	 * @param varList
	 */
	public DERecordHelper(final FieldSettings fstSet, final DEVarList varList) {
		frqWgtIndex = fstSet.getFrequencyWeightIndex();
		// A negative index from the settings means no frequency weight field is set.
		isHavingFrqWgt = frqWgtIndex >= 0;
		if (isHavingFrqWgt) {
			frqWgtEncoder = varList.getVar(frqWgtIndex).getEncoder();
		} else {
			// Placeholder so the final field is never null. getFrequencyWeight never reads it when
			// no weight is set.
			frqWgtEncoder = new RoundEncoder(RoundingOption.Round);
		}
	}
}
