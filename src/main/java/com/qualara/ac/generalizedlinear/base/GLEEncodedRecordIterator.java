package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.EncoderType;
import com.qualara.ac.acmetadata.record.EncodedRecordIterator;
import com.qualara.ac.acregres.DependentType;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * This extends EncodedRecordIterator, overriding fillOtherFields
 * to fill in other fields, or do certain transformations on existing fields.<br/>
 * The fields GenLin uses include:
 * <ul>
 * <li>each independent and dependent</li>
 * <li>Trials field</li>
 * <li>Offset field</li>
 * </ul>
 */
public class GLEEncodedRecordIterator extends EncodedRecordIterator {

	private DistributionType distType;
	private DependentType dependType;
	private List<Integer> usedFieldIndexes = new ArrayList<Integer>();
	private Integer[] allUsedFieldIndexs=null;
	private List<Encoder> usedFieldEncoders = new ArrayList<Encoder>();
	private VarList varList=null;
	private boolean alreadyEncode=false;
	/**
	 * The constructor.
	 * 
	 * @param recordIterator The original record iterator
	 * @param varList The meta data
	 * @param settings The user's setting
	 */
	public GLEEncodedRecordIterator(RecordIterator recordIterator, VarList varList, GLESettings settings) {
		super(recordIterator, varList);
		// A GLECachedRecordIterator yields records whose values are already encoded, so
		// fillOtherFields copies them as plain doubles instead of encoding them again.
		if (recordIterator instanceof GLECachedRecordIterator) {
			alreadyEncode = true;
		}
		distType = settings.getDistributionType();
		dependType = settings.getDependentType();
		this.varList = varList; 

		// -1 means no trials field. usedFieldIndexes and usedFieldEncoders are read in parallel by
		// position, so both must always be added together.
		int trailIndex = settings.getTrialsField();
		if (trailIndex != -1) {
			usedFieldIndexes.add(trailIndex);
			usedFieldEncoders.add(varList.getVar(trailIndex).getEncoder());
		}

		int offsetIndex = settings.getOffsetField();
		if (offsetIndex != -1) {
			usedFieldIndexes.add(offsetIndex);
			usedFieldEncoders.add(varList.getVar(offsetIndex).getEncoder());
		}
		
		// The array is built after the trials and offset indexes are added, because
		// indexesOfUsedVars appends them each time it is called.
		int allSize = this.indexesOfUsedVars().size();
		allUsedFieldIndexs = new Integer[allSize];
		this.indexesOfUsedVars().toArray(allUsedFieldIndexs);

	}

	/* (non-Javadoc)
	 * @see com.qualara.ac.acmetadata.record.EncodedRecordIterator#indexesOfUsedVars()
	 */
	@Override
	public List<Integer> indexesOfUsedVars() {
		List<Integer> result = super.indexesOfUsedVars();
		// Trials and offset indexes come after the base class's used indexes.
		result.addAll(usedFieldIndexes);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.qualara.ac.acmetadata.record.EncodedRecordIterator#fillOtherFields(com.qualara.datarecord.Record, double[])
	 */
	@Override
	protected void fillOtherFields(Record record, double[] nextRec) {
		if (!alreadyEncode) {
			// The target is set before the other fields. When getTargetValue does not substitute a
			// raw value, it returns whatever nextRec[targetIndex] already holds.
			nextRec[targetIndex] = getTargetValue(record, nextRec);

			for (int i=0; i<usedFieldIndexes.size(); ++i) {
				int index = usedFieldIndexes.get(i);
				Variable var = varList.getVar(index);
				// Categorical numeric or date fields keep their raw value when valid
				if (usedFieldEncoders.get(i).getEncoderType() == EncoderType.Categorical && 
						(var.isNumeric() || var.isDateTime())) {
					DataVal val = record.getField(index);
					if (usedFieldEncoders.get(i).isValidValue(val)) {
						nextRec[index] = ACUtils.doubleValue(val);
					} else {
						nextRec[index] = MissingValue.getMissing();
					}
				} else {
					nextRec[index] = usedFieldEncoders.get(i).encodeConst(record.getField(index));
				}
			}
		} else {			
			// Cached records are already encoded, so every used index, the base class's included,
			// is copied unchanged.
			for (int i=0; i<allUsedFieldIndexs.length; ++i) {
				nextRec[allUsedFieldIndexs[i]] = ACUtils.doubleValue(record.getField(allUsedFieldIndexs[i]));
			}
		}
	}

	private double getTargetValue(Record record, double[] nextRec) {
		// Use the raw target value for a categorical target under events-in-trials, negative binomial or Poisson
		if ((
				(distType == DistributionType.BINOMIAL && dependType != DependentType.SINGLE) ||
				distType == DistributionType.NEG_BINOMIAL || distType == DistributionType.POISSON)
				&& targetEncoder.getEncoderType() == EncoderType.Categorical) 
		{
			DataVal targetVal = record.getField(targetIndex);
			double val = MissingValue.getMissing();
			if (targetEncoder.isValidValue(targetVal)) {
				val = ACUtils.doubleValue(targetVal);
			}
			return val;
		} else {
			return nextRec[targetIndex];
		}
	}
}
