/*
 * Replaces missing and out-of-range values in scoring records, field by field, using each
 * variable's encoder and continuous statistics. processRawDataValues trims trailing spaces from
 * string categorical inputs, flags invalid values and writes the handled value of every input
 * variable into the cached rawScoreRecord. processDerivedValues does the same for derived
 * variables in wholeScoreRecord and then copies the raw fields over its leading positions, so it
 * needs processRawDataValues to have run first for the same record. Both cached records are
 * reused, so a returned record is overwritten by the next call, and numOfMissingReplacement counts
 * replacements across both calls for one record.
 */
package com.qualara.ac.acpmml.record;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.OutlierTreatmentMethod;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * MissingOutlierHandler 
 *		处理推荐结果缺失值、离群值替换工具类
 */
public class MissingOutlierHandler {
	/**
	 * 原始输入字段
	 */
	protected List<Variable> inputVars;

	/*
	 * 包括有衍生字段，主要用于计算衍生字段中的缺失值和离群值
	 */
	protected List<Variable> derivedVars;
	/**
	 * String类型的分类型变量
	 */
	protected List<Variable> stringCategoryVars;
	/**
	 * 是否进行缺失值替换
	 */
	protected boolean isHandleMissing = false;
	
	/**
	 * 是否进行离群值计算
	 */
	protected boolean isHandleOutlier = false;
	
	/**
	 * 是否进行缺失值计数
	 */
	protected boolean isHandleFactorMissing = false;
	
	/**
	 * 缺失值计数
	 */
	protected int numOfMissingReplacement = 0;
	
	/**
	 * 缓存输入字段的结果
	 */
	protected ScoreRecord rawScoreRecord = null;
	
	/**
	 * 包括输入字段和衍生字段的结果
	 */
	protected ScoreRecord wholeScoreRecord = null;
	
	/**
	 * Whether input values are checked against the valid values of their field.
	 */
	protected boolean isHandleInvalidValue = false;
	
	/**
	 * Set by processRawDataValues when a non-missing input value is not a valid value of its
	 * field; cleared at the start of each call.
	 */
	protected boolean hasInvalidValues = false;
	
	public MissingOutlierHandler(List<Variable> inputVars, List<TransformVar> derivedVars) {
		this(inputVars, derivedVars, false, false, false);
	}

	public MissingOutlierHandler(List<Variable> inputVars, List<TransformVar> derivedVars, boolean isHandleMissing, boolean isHandleOutlier,
			boolean isHandleFactorMissing) {
		super();
		this.inputVars = inputVars;
		this.isHandleOutlier = isHandleOutlier;
		this.isHandleFactorMissing = isHandleFactorMissing;
		// A requested missing-value pass is switched on only if some input variable has a
		// replacement value or defined missing values; the loop stops at the first such variable,
		// so variables after it are not examined or re-encoded.
		if(isHandleMissing)
		{
			this.isHandleMissing = false;
			for (Variable variable : inputVars) {
				Encoder varEncoder = variable.getEncoder();
				// An ordinal real field whose categorical encoder lists no valid values gets a
				// ContinuousEncoder that keeps the old replacement value, so it is then handled as
				// a continuous value.
				if(variable.isOrdinal() && VariableStorage.Real == variable.getStorage() && varEncoder instanceof CategoricalEncoder )
				{
					CategoricalEncoder categoricalEncoder = (CategoricalEncoder)varEncoder;
					if(categoricalEncoder.isValidValuesEmpty())
					{
						Encoder encoder = new ContinuousEncoder();
						encoder.setMissingValueReplacement(categoricalEncoder.getMissingValueReplacement());
						variable.setEncoder(encoder);
					}
				}
				//首先检测缺失值替换值
				DataVal dataVal = variable.getEncoder().getMissingValueReplacement(); 
				if ( dataVal != null ){
					this.isHandleMissing = true;
					break;
				}
				//其次检测定义的缺失值
				List<DataVal> dataVals = variable.getEncoder().getMissingValues();
				if(dataVals != null){
					this.isHandleMissing = true;
					break;
				}
			}
		}
		
		
		//找到String类型的分类型变量，用于剔除字符串末尾的空格
		for (Variable var : inputVars) {
			// Only categorical fields stored as strings are collected; when none exist
			// stringCategoryVars stays null and trimming is skipped entirely.
			if (var.isCategorical() && var.getStorage() == VariableStorage.String) {
				if(stringCategoryVars == null) {
					stringCategoryVars = new ArrayList<Variable>();
				}
				stringCategoryVars.add(var);
			}
		}
		
		// When derivedVars is null this field stays null and processDerivedValues returns its
		// input unchanged.
		if(null != derivedVars)
		{
			this.derivedVars = new ArrayList<Variable>();
			this.derivedVars.addAll(derivedVars);
		}
		
	}

	/**
	 * Like the five-argument constructor, and also checks every input value against the valid
	 * values of its field when isHandleInvalidValue is set (see {@link #isHasInvalidValues()}).
	 */
	public MissingOutlierHandler(List<Variable> inputVars, List<TransformVar> derivedVars, boolean isHandleMissing, boolean isHandleOutlier,
			boolean isHandleFactorMissing, boolean isHandleInvalidValue) {
		this(inputVars, derivedVars, isHandleMissing, isHandleOutlier, isHandleFactorMissing);
		this.isHandleInvalidValue = isHandleInvalidValue;
	}

	/**
	 * @return true when the last record passed to processRawDataValues held a value that is not
	 *         valid for its field (checked only when invalid value handling is on)
	 */
	public boolean isHasInvalidValues() {
		return hasInvalidValues;
	}

	/**
	 * 输入场景数据验证离群值处理函数
	 * @param record
	 * @param isEncoded 验证值是否已编码
	 * @return
	 */
	public Record processRawDataValues(Record record,
			boolean isEncoded) {
		// 0. 是否需要处理
		//数据库中的字符串最后是空格，因此在计算之前将填充的空格删除掉
		ScoreRecord _record = null;
		// A ScoreRecord argument is trimmed in place, so the caller's record changes; any other
		// Record is first copied into the reusable rawScoreRecord so it can be written.
		if(stringCategoryVars != null) {
			//非ScoreRecord时复制到可写的ScoreRecord中
			if(record instanceof ScoreRecord) {
				_record = (ScoreRecord)record;
			}
			else {
				if(null == rawScoreRecord)
				{
					rawScoreRecord = new ScoreRecord(record.getNumFields());
				}
				for(int j = 0; j < record.getNumFields(); j ++)
				{
					//数据类型只是值的引用，不会变更原始的Record；
					//如果有字符串类型，那么只是生成一个新的字符串类型值对象，对原始数据没有影响
					DataVal dataVal = record.getField(j);
					rawScoreRecord.setField(j, dataVal);
				}
				_record = rawScoreRecord;
				record = rawScoreRecord;
			}
			
			for (Variable var : stringCategoryVars) {
				int index = var.getValueIndex();
				// A derived field has its position after the raw fields and is not trimmed here.
				if (index < 0 || index >= record.getNumFields()) {
					continue;
				}
				DataVal dataVal = record.getField(index);
				if(dataVal != null) {
					// Non-string values are written back unchanged; only STRING values are
					// replaced by a trimmed copy.
					if(dataVal.getDataType() == DataVal.DataType.STRING) {
						String trimed = PMMLHelper.trimEnd(((StringVal)dataVal).getVal());
						_record.setField(index, new StringVal(trimed));
					}
					else {
						_record.setField(index, dataVal);
					}
				}
			}
		}
		// Invalid values are looked for before any replacement.
		this.hasInvalidValues = false;
		// The check is skipped for encoded input and stops at the first invalid value; callers
		// read the result through isHasInvalidValues.
		if (this.isHandleInvalidValue && null != this.inputVars) {
			for (Variable var : this.inputVars) {
				int index = var.getValueIndex();
				if (index >= 0 && index < record.getNumFields()) {
					DataVal dataVal = record.getField(index);
					if (dataVal != null && !dataVal.isNull() && !isEncoded && var.getEncoder() != null
							&& var.getEncoder().isInvalidValue(dataVal)) {
						this.hasInvalidValues = true;
						break;
					}
				}
			}
		}
		//检测是否需要缺失值或离群值替换
		if(!(this.isHandleMissing || this.isHandleOutlier  || this.isHandleFactorMissing))
		{
			return record;
		}
		if(null == this.inputVars)
		{
			return record;
		}
		//计数
		this.numOfMissingReplacement = 0;
		if(null == rawScoreRecord)
		{
			rawScoreRecord = new ScoreRecord(record.getNumFields());
		}
		for (Variable var : this.inputVars) {
			int index = var.getValueIndex();
			DataVal dataVal = null;
			//字段没有位置时，在记录末尾追加一个位置
			if (index < 0) {
				index = Math.max(record.getNumFields(), rawScoreRecord.getNumFields());
				DataVal[] newValues = Arrays.copyOf(rawScoreRecord.values(), index + 1);
				var.setValueIndex(index);
				rawScoreRecord = new ScoreRecord(newValues);
			}
			//index在输入数据范围内时取值
			else if (index >= 0 && index < record.getNumFields()) {
				dataVal = record.getField(index);
			}
			// An index at or beyond the record's size also leaves the value null, so it is handled
			// as missing.
			dataVal = hanldeMissingAndOutlier(var, dataVal, isEncoded);
			rawScoreRecord.setField(index, dataVal);
		}
		// Positions that belong to no input variable keep whatever rawScoreRecord already held.
		return rawScoreRecord;
	}


	/**
	 * 衍生字段缺失值、离群值处理函数
	 */
	public Record processDerivedValues(final Record record,
			boolean isEncoded) {
		// 0. 是否需要处理
		if(!(this.isHandleMissing || this.isHandleOutlier  || this.isHandleFactorMissing))
		{
			return record;
		}
		if(null == this.derivedVars)
		{
			return record;
		}
		if(null == wholeScoreRecord)
		{
			wholeScoreRecord = new ScoreRecord(record.getNumFields());
		}
		// Uses the same layout as the raw pass, but on wholeScoreRecord.
		for (Variable var : this.derivedVars) {
			int index = var.getValueIndex();
			DataVal dataVal = null;
			//字段没有位置时，在记录末尾追加一个位置
			if (index < 0) {
				index = Math.max(record.getNumFields(), wholeScoreRecord.getNumFields());
				DataVal[] newValues = Arrays.copyOf(wholeScoreRecord.values(), index + 1);
				var.setValueIndex(index);
				wholeScoreRecord = new ScoreRecord(newValues);
			}
			//index在输入数据范围内时取值
			else if (index >= 0 && index < record.getNumFields()) {
				dataVal = record.getField(index);
			}
			dataVal = hanldeMissingAndOutlier(var, dataVal, isEncoded);
			wholeScoreRecord.setField(index, dataVal);
		}
		// Raw fields overwrite the first positions, so input fields in the result come from the
		// raw pass and derived fields from this one.
		return mergeScoreRecord2wholeRecord(wholeScoreRecord, rawScoreRecord);
	}
	
	/**
	 * 将输入变量的Record合并到整条记录中
	 * @param wholeScoreRecord
	 * @param dataFieldRecord
	 * @return
	 */
	private ScoreRecord mergeScoreRecord2wholeRecord(ScoreRecord wholeScoreRecord, ScoreRecord dataFieldRecord)
	{
		// Copies position for position, so wholeScoreRecord must have at least as many fields as
		// the raw record.
		for(int i = 0; i < dataFieldRecord.getNumFields(); i ++)
		{
			wholeScoreRecord.setField(i, dataFieldRecord.getField(i));
		}
		return wholeScoreRecord;
	}
	
	/**
	 * 对单个字段值进行离群值处理和缺失值替换
	 * @param var
	 * @param dataVal
	 */
	public DataVal hanldeMissingAndOutlier(Variable var, DataVal dataVal, boolean isEncoded) {
		//验证值
		DataVal result = dataVal;
		// Starts as missing; only a non-null value that does not encode to a missing value clears
		// it.
		boolean isMissing = true;
		
		//判断是否为缺失值
		if(null == result || result.isNull())
		{
			isMissing = true;
		}
		else
		{
			// 如果已经进行了编码，那么直接判断是否为缺失值即可
			if (isEncoded) {
				// Encoded values are already numeric, so they are tested as doubles directly.
				isMissing = MissingValue.isMissing(ACUtils.doubleValue(result));
			}
			else {
					// An integer for a real-stored field is turned into a RealVal before encoding,
					// and that RealVal is what gets returned if nothing else replaces it.
					if (result.getDataType() == DataVal.DataType.INT
							&& var.getStorage() == VariableStorage.Real) {
						result = new RealVal(ACUtils.doubleValue(result));
					}
					isMissing = MissingValue.isMissing(var.getEncoder().encodeConst(result));
			}
		}
		//如果不是缺失值，那么检测是否为离群值
		if(!isMissing && this.isHandleOutlier && var.isContinuous() && var.getStats() != null)
		{
			ContinuousStats contStats = (ContinuousStats)var.getStats();
			// 取得最值
			double maxValue = contStats.getMax();
			double minValue = contStats.getMin();
			double value = ACUtils.doubleValue(result);
			// 判断验证值是否为离群值
			if (value < minValue || value > maxValue) {
				// 离群值处理-以缺失值形式处理
				if (var.getOutlierTreatmentMethod() == OutlierTreatmentMethod.asMissingValues) {
					result = RealVal.makeNull();
					isMissing = true;
				}
				// 离群值处理-以极值形式处理
				else if(var.getOutlierTreatmentMethod() == OutlierTreatmentMethod.asExtremeValues){
					if (value < minValue) {
						value = minValue;
					}
					else if (value > maxValue) {
						value = maxValue;
					}
					result = MissingOutlierHandler.toDataVal(value, var);
				}
			}
		}
		//检测缺失值
		if(isMissing && this.isHandleMissing)
		{
			// The encoder's replacement object itself is returned, not a copy, and each use adds
			// one to the count.
			DataVal replacementValue = var.getEncoder().getMissingValueReplacement();
			if(replacementValue != null)
			{
				result = replacementValue;
				this.numOfMissingReplacement ++;
			}
			else if(var.isCategorical())
			{
				//分类型变量缺失值计数
				{
					//计算缺失值的数目，只有驱动模型的分类变量需要
					if(this.isHandleFactorMissing)
					{
						this.numOfMissingReplacement ++;
					}
				}
			}
			//连续型没有缺失值替换值，设置为null
			else if(var.isContinuous())
			{
				// A continuous value with no replacement becomes a null real.
				result = RealVal.makeNull();
			}
		}
		return result;
	}

	public boolean isHandleMissing() {
		return isHandleMissing;
	}


	/**
	 * Setters return this so they can be chained; setting the missing flag here skips the
	 * constructor's check for replacement values.
	 */
	public MissingOutlierHandler setHandleMissing(boolean isHandleMissing) {
		this.isHandleMissing = isHandleMissing;
		return this;
	}


	public boolean isHandleOutlier() {
		return isHandleOutlier;
	}


	public MissingOutlierHandler setHandleOutlier(boolean isHandleOutlier) {
		this.isHandleOutlier = isHandleOutlier;
		return this;
	}


	public boolean isHandleFactorMissing() {
		return isHandleFactorMissing;
	}


	public MissingOutlierHandler setHandleFactorMissing(boolean isHandleFactorMissing) {
		this.isHandleFactorMissing = isHandleFactorMissing;
		return this;
	}

	/**
	 * Counts replacements made since the last processRawDataValues call, including those from
	 * processDerivedValues.
	 */
	public int getNumOfMissingReplacement() {
		return numOfMissingReplacement;
	}
	/**
	 * Builds a value of the variable's storage type from a double; integer storage truncates
	 * toward zero (3.9 gives 3), and unlisted storage types give a RealVal.
	 */
	public static DataVal toDataVal(double val, Variable var)
	{
		DataVal result = null;
		switch(var.getStorage())
		{
		case Integer:
			result = new IntVal((long)val);
			break;
		case Date:
			result = new DateVal(val);
			break;
		case Time:
			result = new TimeVal(val);
			break;
		case Timestamp:
			result = new TimestampVal(val);
			break;
		default:
			result = new RealVal(val);
			break;
		}
		return result;
	}
}
