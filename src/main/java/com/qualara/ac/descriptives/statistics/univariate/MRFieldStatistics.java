/*
 * Collects the statistics of one field over a map-reduce pass, as scale, categorical or both,
 * according to the StatType passed to init. init creates only the requested collectors and leaves
 * the rest null, and every later step skips null collectors. update sorts each value as valid,
 * missing or invalid (list elements one by one, a null list as missing). It counts it, then feeds
 * the parsed number to the scale collectors and the encoded category to the categorical ones.
 * merge combines another instance's collectors and remaps category codes through the two encoders.
 * The post-operation hooks delegate to the collectors, and getDerivedStatistics packages the
 * results into a FieldStatistics. writeObject and readObject share one fixed field order; the
 * transient fields are not written.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVariable;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.ac.descriptives.settings.OrdStatSettings;
import com.qualara.ac.descriptives.settings.StatCalcSettings;
import com.qualara.ac.descriptives.settings.UDPSettings;
import com.qualara.ac.descriptives.statistics.MRUnivariateStatistics;
import com.qualara.ac.descriptives.statistics.MapPostOperation;
import com.qualara.ac.descriptives.statistics.ReducePostOperation;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * A field could be a subfield of a complex array field. The sub field could be 
 * of categorical or scale statistics.
 */
public class MRFieldStatistics implements MRUnivariateStatistics, MapPostOperation, ReducePostOperation, ACSerializable {

	private static final long serialVersionUID = 5177473924067736404L;

	/**
	 * Chooses which group of collectors init creates.
	 */
	public enum StatType {
		SCA,
		CAT,
		BOTH
	}
	
	/**
	 * Each collector below stays null unless init's type and settings request it.
	 */
	private DEVariable var;
	private CountStat scaCountStat;
	private MRApprOrdStatEx scaApprOrdStat;
	private MRScaUniStat scaUniStat;
	private CountStat catCountStat;
	private MRCatUniStat catUniStat;
	/**
	 * Built only when zero-inflation handling is on, as a second ordinal collector that treats
	 * zero as missing.
	 */
	transient private MRApprOrdStatEx scaApprOrdStatWithoutZero;
	
	/**
	 * When true, categorical values are encoded with encodeConst instead of encode.
	 */
	private transient boolean useConstEncoding = false;
	
	/**
	 * Must be called before update or merge; the collectors are null until then.
	 */
	public void init(DEVariable var, StatCalcSettings statCalcSettings, UDPSettings udpSettings, StatType type) {
		this.var = var;
		if (type == StatType.CAT || type == StatType.BOTH) {
			// init the catCountStat
			var.getEncoder().setMaxNumOfCategories(statCalcSettings.getMaxNOfDistinctStrings());
			catCountStat = new CountStat();
			if (statCalcSettings.isComputeDistSummaryForString()) {
				catUniStat = new MRCatUniStat(var.getEncoder().getNumOfCategories()); 
			}
		}

		if (type == StatType.SCA || type == StatType.BOTH) {
			scaCountStat = new CountStat();
			if (statCalcSettings.isComputeSummaryStats()) {
				scaUniStat = new MRScaUniStat();
			}
			OrdStatSettings ordSettings = statCalcSettings.getOrdStatSettings();
			if (ordSettings.isComputeOrdStat()) {
				scaApprOrdStat = new MRApprOrdStatEx(ordSettings);
				if (udpSettings.isZeroInflationHandling()) {
					scaApprOrdStatWithoutZero = new MRApprOrdStatEx(ordSettings);
					scaApprOrdStatWithoutZero.setTreatZeroAsMissing();
				}
			}
		}
	}
	
	/**
	 * Each element of a list field is handled with the list encoder's sub-encoder and the record's
	 * full weight.
	 */
	public void update(DataVal dataVal, double weight) {
		DataVal.DataType dtType = dataVal.getDataType();
		
		if (dtType == DataVal.DataType.LIST) { // process each value in the list field
			ListEncoder listEncoder = (ListEncoder)var.getEncoder();
			for (DataVal val : (ListVal)dataVal) {
				updateNonListVal(listEncoder.getSubEncoder(), val, weight);
			}
		} else if (dtType == DataVal.DataType.NULL_LIST) { // a null list counts as missing
			if (scaCountStat != null)
				scaCountStat.updateMissingCount(weight);
			if (catCountStat != null)
				catCountStat.updateMissingCount(weight);
		} else {
			updateNonListVal(var.getEncoder(), dataVal, weight);
		}
	}
	
	private void updateNonListVal(Encoder encoder, DataVal dataVal, double weight) {
		DataVal.DataType dtType = dataVal.getDataType();
		
		// Nested lists are rejected.
		if (dtType == DataVal.DataType.LIST || dtType == DataVal.DataType.NULL_LIST) {
			throw new ACException(Messages.METADATA_VAR_NOT_SUPPORT_COMPLEX_LIST_FIELD, new Object[] {var.getName()});
		}

		if (ACUtils.containsCtrlChar(dataVal)) {
			throw new ACException(ACMessages.RECORD_UNSUPPORTED_CTRL_CHARS, new Object[] {var.getName()});
		}
		
		// A record with weight below 1 (for example 0.5 or 0) counts as missing with weight 1 and
		// feeds no statistic.
		if (weight >= 1) {
			double encVal = MissingValue.getMissing();
			if (encoder.isValidValue(dataVal)) {
				if (scaCountStat != null) {
					// A value the encoder accepts can still fail numeric parsing, and it then
					// counts as missing on the scale side only.
					encVal = DEUtility.parseNumericValue(dataVal);
	
					if (MissingValue.isMissing(encVal)) {
						scaCountStat.updateMissingCount(weight);
					} else {
						scaCountStat.updateValidCount(weight);
						updateStat(scaUniStat, encVal, weight);
						updateStat(scaApprOrdStat, encVal, weight);
					}
				}
	
				if (catCountStat != null) {
					if (useConstEncoding) {
						encVal = encoder.encodeConst(dataVal);
					} else {
						encVal = encoder.encode(dataVal);
					}
					// The categorical side counts the value as valid before checking its code, so
					// a value with a missing code is counted but not added to the distribution.
					catCountStat.updateValidCount(weight);
						
					if (!MissingValue.isMissing(encVal)) {
						updateStat(catUniStat, encVal, weight);
					}
				}
			} else if (encoder.isMissingValue(dataVal)) {
				if (scaCountStat != null) {
					scaCountStat.updateMissingCount(weight);
				}
				if (catCountStat != null) {
					catCountStat.updateMissingCount(weight);
				}
			} else {
				if (scaCountStat != null) {
					scaCountStat.updateInvalidCount(weight);
				}
				if (catCountStat != null) {
					catCountStat.updateInvalidCount(weight);
				}
			}
		} else {
			if (scaCountStat != null) {
				scaCountStat.updateMissingCount(1);
			}
			if (catCountStat != null) {
				catCountStat.updateMissingCount(1);
			}
		}
	}

	/**
	 * Values arrive as DataVal through update(DataVal, double); this scalar form is unsupported.
	 */
	@Override
	public void update(double value, double weight) {
		throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
	}

	private void updateStat(MRUnivariateStatistics uniStat, double value, double weight) {
		if (uniStat != null) {
			uniStat.update(value, weight);
		}
	}
	
	@Override
	public void merge(MRUnivariateStatistics other) {
		// The cast throws if other is not an MRFieldStatistics.
		MRFieldStatistics otherStat = (MRFieldStatistics)other;
		
		mergeStat(scaCountStat, otherStat.scaCountStat);
		mergeStat(scaUniStat, otherStat.scaUniStat);
		mergeStat(scaApprOrdStat, otherStat.scaApprOrdStat);
		mergeStat(scaApprOrdStatWithoutZero, otherStat.scaApprOrdStat);
	
		// merge the cat stat
		mergeStat(catCountStat, otherStat.catCountStat);
		mergeCatUniStat(catUniStat, var, otherStat.catUniStat, otherStat.var);
	}
	
	/**
	 * Skipped when either side is null, for example when the two instances were initialised with
	 * different types.
	 */
	private void mergeStat(MRUnivariateStatistics uniStat, MRUnivariateStatistics mapStat) {
		if (uniStat != null && mapStat != null) {
			uniStat.merge(mapStat);
		}
	}
	
	/**
	 * Category codes belong to each instance's own encoder. Each code j of the other side is
	 * decoded and re-encoded with this side's encoder, and its weight is added at the new code.
	 * For example, if the other side's code 2 decodes to a value this side encodes as 0, that
	 * weight goes to 0. Nothing is merged unless both stats and both variables are present.
	 */
	private void mergeCatUniStat(MRCatUniStat redStat, DEVariable redVar, MRCatUniStat mapStat, DEVariable mapVar) {
		if (redStat != null && mapStat != null && redVar != null && mapVar != null) {

			Encoder redEncoder = redVar.getEncoder();
			Encoder mapEncoder = mapVar.getEncoder();
			for (int j = 0; j < mapEncoder.getNumOfCategories(); j++) {
				double newEncVal = redEncoder.encode(mapEncoder.decode(j));
				double newWeight = mapStat.getDistributions()[j];

				// update with the new value
				redStat.update(newEncVal, newWeight);
			}
		}
	}

	@Override
	public void merge(List<? extends MRUnivariateStatistics> mapResults) {
		// Results must be merged one at a time through merge(MRUnivariateStatistics).
		throw new UnsupportedOperationException();
	}

	/**
	 * Runs the reduce-side hook of each collector that implements ReducePostOperation.
	 */
	@Override
	public void doReducePostOp() {
		doReducePostOp(scaCountStat);
		doReducePostOp(scaUniStat);
		doReducePostOp(scaApprOrdStat);
		doReducePostOp(scaApprOrdStatWithoutZero);
		doReducePostOp(catCountStat);
		doReducePostOp(catUniStat);
	}

	private void doReducePostOp(MRUnivariateStatistics uniStat) {
		if (uniStat != null && uniStat instanceof ReducePostOperation) {
			((ReducePostOperation)uniStat).doReducePostOp();
		}
	}

	/**
	 * Runs the map-side hook of each listed collector that implements MapPostOperation.
	 */
	@Override
	public void doMapPostOp() {
		doMapPostOp(scaCountStat);
		doMapPostOp(scaUniStat);
		doMapPostOp(scaApprOrdStat);
		doMapPostOp(catCountStat);
		doMapPostOp(catUniStat);
	}

	private void doMapPostOp(MRUnivariateStatistics uniStat) {
		if (uniStat != null && uniStat instanceof MapPostOperation) {
			((MapPostOperation)uniStat).doMapPostOp();
		}
	}
	
	/**
	 * The result keeps a reference to this instance; derived forms are built for the uni, ordinal
	 * and categorical collectors, while the count collectors are passed as they are.
	 */
	@Override
	public FieldStatistics getDerivedStatistics() {
		FieldStatistics result = new FieldStatistics();
		result.setMrFieldStat(this);
		result.setVar(var);
		result.setScaCountStat(scaCountStat);
		result.setScaUniStat(scaUniStat == null ? null : scaUniStat.getDerivedStatistics());
		result.setScaOrdStat(scaApprOrdStat == null ? null : scaApprOrdStat.getDerivedStatistics());
		result.setCatCountStat(catCountStat);
		result.setCatUniStat(catUniStat == null ? null : catUniStat.getDerivedStatistics());
		
		return result;
	}
	
	/**
	 * The write order must match readObject.
	 */
	@Override
	public void writeObject(DataOutput output) throws IOException {
		DESerializationUtils.writeObject(DEVariable.class, var, output);
		DESerializationUtils.writeObject(CountStat.class, scaCountStat, output);
		DESerializationUtils.writeObject(MRScaUniStat.class, scaUniStat, output);
		DESerializationUtils.writeObject(MRApprOrdStatEx.class, scaApprOrdStat, output);
		DESerializationUtils.writeObject(CountStat.class, catCountStat, output);
		DESerializationUtils.writeObject(MRCatUniStat.class, catUniStat, output);
	}

	@Override
	public Object readObject(DataInput input) throws IOException {
		var = DESerializationUtils.readObject(DEVariable.class, input);
		scaCountStat = DESerializationUtils.readObject(CountStat.class, input);
		scaUniStat = DESerializationUtils.readObject(MRScaUniStat.class, input);
		scaApprOrdStat = DESerializationUtils.readObject(MRApprOrdStatEx.class, input);
		catCountStat = DESerializationUtils.readObject(CountStat.class, input);
		catUniStat = DESerializationUtils.readObject(MRCatUniStat.class, input);
		return this;
	}
	
	public DEVariable getVar() {
		return var;
	}

	public CountStat getScaCountStat() {
		return scaCountStat;
	}

	public MRApprOrdStatEx getScaApprOrdStat() {
		return scaApprOrdStat;
	} 

	public void setScaApprOrdStat(MRApprOrdStatEx scaApprOrdStat) {
		this.scaApprOrdStat = scaApprOrdStat;
	}

	public MRScaUniStat getScaUniStat() {
		return scaUniStat;
	}

	public CountStat getCatCountStat() {
		return catCountStat;
	}

	public MRCatUniStat getCatUniStat() {
		return catUniStat;
	}

	/**
	 * Returns the zero-excluding collector only if it exists and reports a valid statistic after
	 * zero-inflation handling; otherwise null.
	 */
	public MRApprOrdStatEx getScaApprOrdStatWithoutZero() {
		if (scaApprOrdStatWithoutZero != null && scaApprOrdStatWithoutZero.isValidStatAfterZeroInf()) {
			return scaApprOrdStatWithoutZero;
		}
		return null;
	}

	@Override
	public String toString() {
		return "MRFieldStatistics [var=" + var + ", scaCountStat=" + scaCountStat
				+ ", scaApprOrdStat=" + scaApprOrdStat + ", scaUniStat="
				+ scaUniStat + ", catCountStat=" + catCountStat
				+ ", catUniStat=" + catUniStat + "]";
	}
}
