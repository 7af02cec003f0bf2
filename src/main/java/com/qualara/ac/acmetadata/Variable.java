package com.qualara.ac.acmetadata;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.EncoderType;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.acmetadata.encoder.RoundEncoder;
import com.qualara.ac.acmetadata.encoder.UnknownEncoder;
import com.qualara.ac.acmetadata.score.DateTimeType;
import com.qualara.ac.acmetadata.score.OutlierTreatmentMethod;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.stats.CategoricalStats;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.acmetadata.stats.StatsType;
import com.qualara.ac.acmetadata.stats.VariableStats;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A Variable refers to one column of a dataset.
 */
public class Variable implements ACSerializable, Cloneable {
  /**
   * Set only by the three-argument constructor or readObject. The constructor rejects null and
   * empty names, but the no-argument constructor leaves it null until readObject fills it.
   */
  protected String                   name;
  protected String                   label;
  protected MeasureLevel             mLevel                    = MeasureLevel.Unknown;
  protected VariableStorage          storage                   = VariableStorage.Unknown;
  protected VariableRole             role                      = VariableRole.Unknown;
  protected Encoder                  encoder;
  protected VariableStats            stats;
  protected VariableSummary          summary;
  protected boolean                  bConstant                 = false;

  /**
   * The flag means whether the variable is all missing or not.
   */
  protected boolean                  bAllMissing               = false;

  /**
   * The flag means whether the variable's values are single-precision floats (a PMML DataField
   * of dataType "float"), so that predicates compare them in float. It is not serialized.
   */
  protected boolean                  bFloat                    = false;
  protected OutlierTreatmentMethod   outlierTreatmentMethod    = OutlierTreatmentMethod.asIs;
  protected DateTimeType             dateTimeType              = DateTimeType.Unknown;
  /**
   * A value of -1 means the index has not been set. Any other value is kept exactly as
   * setValueIndex gave it.
   */
  protected int                      valueIndex                = -1;

  // notably used for the score result variables.
  protected ScoreResultDescriptor    scoreResultDescriptor;

  // a string representing extension information which are not part
  // of core AutoConfiguration such as the information specific
  // to particular AutoConfiguration implementation.
  protected String                   extensionInfo             = "";

  /**
   * Constructs a <code>Variable</code> object.
   */
  public Variable() {
  }

  /**
   * Constructs a non-derived variable which is the data element in the dataset.
   * 
   * @param vName
   *          the name of the variable
   * @param vLabel
   *          the label of the variable
   * @param vMLevel
   *          the measure level of the variable
   */
  public Variable(String vName, String vLabel, MeasureLevel vMLevel) {
    // The name is checked for null before isEmpty is called, so a null name fails with
    // NullPointerException. The label and measure level are stored without checks.
    if (null == vName) {
      throw new NullPointerException();
    }
    if (vName.isEmpty()) {
      throw new IllegalArgumentException("vName is empty");
    }
    name = vName;
    label = vLabel;
    mLevel = vMLevel;
  }

  /**
   * Gets the name of the variable.
   * 
   * @return the name of the variable
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the label of the variable.
   * 
   * @return the label of the variable
   */
  public String getLabel() {
    return label;
  }

  /**
   * Sets the label of the variable.
   * 
   * @param vLabel
   *          the label of the variable
   */
  public void setLabel(String vLabel) {
    label = vLabel;
  }

  /**
   * Gets the measure level of the variable.
   * 
   * @return the measure level
   */
  public MeasureLevel getMeasureLevel() {
    return mLevel;
  }

  /**
   * Sets the measure level for categorical variables.
   * 
   * @param vMLevel
   *          the measure level to be set
   * @return the original measure level
   * 
   */
  public MeasureLevel setMeasureLevel(MeasureLevel vMLevel) {
    // This only moves between Nominal, Ordinal and Flag. Calling it on a Continuous or Unknown
    // variable throws, and so does asking for Continuous or Unknown. For example, Nominal to
    // Ordinal returns Nominal and leaves the level at Ordinal.
    if (isCategorical()
        && (MeasureLevel.Nominal == vMLevel || MeasureLevel.Ordinal == vMLevel || MeasureLevel.Flag == vMLevel)) {
      MeasureLevel result = mLevel;
      mLevel = vMLevel;
      return result;
    }

    throw new ACException(ACMessages.METADATA_VAR_WRONG_MEASURE, name);
  }

  /**
   * Tells whether the variable is continuous.
   * 
   * @return true if the variable is continuous; otherwise false
   */
  public boolean isContinuous() {
    if (MeasureLevel.Continuous == mLevel) {
      return true;
    }
    return false;
  }

  /**
   * Tells whether the variable is categorical.
   * 
   * @return true if the variable is categorical; otherwise false
   */
  public boolean isCategorical() {
    if (MeasureLevel.Nominal == mLevel || MeasureLevel.Ordinal == mLevel || MeasureLevel.Flag == mLevel) {
      return true;
    }
    return false;
  }

  /**
   * Tells whether the variable is nominal.
   * 
   * @return true if the variable is nominal; otherwise false
   */
  public boolean isNominal() {
    if (MeasureLevel.Nominal == mLevel) {
      return true;
    }
    return false;
  }

  /**
   * Tells whether the variable is ordinal.
   * 
   * @return true if the variable is ordinal; otherwise false
   */
  public boolean isOrdinal() {
    if (MeasureLevel.Ordinal == mLevel) {
      return true;
    }
    return false;
  }

  /**
   * Tells whether the variable is flag.
   * 
   * @return true if the variable is flag; otherwise false
   */
  public boolean isFlag() {
    if (MeasureLevel.Flag == mLevel) {
      return true;
    }
    return false;
  }

  /**
   * Gets the variable storage.
   * 
   * @return the storage
   */
  public VariableStorage getStorage() {
    return storage;
  }

  /**
   * Sets the variable storage.
   * 
   * @param vStorage
   *          the variable storage
   */
  public void setStorage(VariableStorage vStorage) {
    // The check uses the current measure level, so set the level before the storage. Only the
    // Continuous plus String pair is refused. Categorical and Unknown levels accept any storage,
    // including String.
    if (isContinuous() && vStorage == VariableStorage.String) {
      throw new ACException(ACMessages.METADATA_VAR_WRONG_STORAGE, name);
    }
    storage = vStorage;
  }

  /**
   * Gets the role of the variable.
   * 
   * @return the role
   */
  public VariableRole getRole() {
    return role;
  }

  /**
   * Sets the role of the variable.
   * 
   * @param vRole
   *          the role of the variable
   */
  public void setRole(VariableRole vRole) {
    role = vRole;
  }

  /**
   * Gets the encoder.
   * 
   * @return the encoder
   */
  public Encoder getEncoder() {
    return encoder;
  }

  /**
   * Sets the encoder.
   * 
   * @param vEncoder
   *          the encoder
   */
  public void setEncoder(Encoder vEncoder) {
    encoder = vEncoder;
  }

  /**
   * Gets the {@link VariableStats}.
   * 
   * @return the stats
   */
  public VariableStats getStats() {
    return stats;
  }

  /**
   * Sets the stats.
   * 
   * @param vStats
   *          the stats
   */
  public void setStats(VariableStats vStats) {
    // vStats must not be null, because its type is read before anything is stored. Stats whose
    // type disagrees with the measure level are refused. An Unknown measure level accepts either
    // stats type.
    if ((isContinuous() && vStats.getStatsType() == StatsType.Categorical)
        || (isCategorical() && vStats.getStatsType() == StatsType.Continuous)) {
      throw new ACException(ACMessages.METADATA_VAR_WRONG_STATISTICS, name);
    }
    stats = vStats;
  }

  /**
   * Gets the summary.
   * 
   * @return the summary
   */
  public VariableSummary getSummary() {
    return summary;
  }

  /**
   * Sets the summary.
   * 
   * @param vSummary
   *          the summary
   */
  public void setSummary(VariableSummary vSummary) {
    summary = vSummary;
  }

  /**
   * Gets the flag that indicates whether the variable is constant.
   * 
   * @return the flag
   */
  public boolean isConstant() {
    return bConstant;
  }

  /**
   * Sets the flag that indicates whether the variable is constant.
   * 
   * @param flag
   *          the flag
   */
  public void setConstant(boolean flag) {
    bConstant = flag;
  }

  /**
   * Gets the flag that indicates whether the variable is all missing.
   * 
   * @return the flag
   */
  public boolean isAllMissing() {
    return bAllMissing;
  }

  /**
   * Sets the flag that indicates whether the variable is all missing.
   * 
   * @param bAllMissing
   *          the flag
   */
  public void setAllMissing(boolean bAllMissing) {
    this.bAllMissing = bAllMissing;
  }

  /**
   * Gets the flag that indicates whether the variable holds single-precision float values.
   * 
   * @return the flag
   */
  public boolean isFloat() {
    return bFloat;
  }

  /**
   * Sets the flag that indicates whether the variable holds single-precision float values.
   * 
   * @param bFloat
   *          the flag
   */
  public void setFloat(boolean bFloat) {
    this.bFloat = bFloat;
  }

  /**
   * Gets the flag that indicates whether the variable is string variable.
   * 
   * @return the flag
   */
  public boolean isString() {
    return VariableStorage.isString(storage);
  }

  /**
   * Gets the flag that indicates whether the variable is numeric variable.
   * 
   * @return the flag
   */
  public boolean isNumeric() {
    return VariableStorage.isNumeric(storage);
  }

  /**
   * Gets the flag that indicates whether the variable is date time variable.
   * 
   * @return the flag
   */
  public boolean isDateTime() {
    return VariableStorage.isDateTime(storage);
  }

  /**
   * Gets the flag that indicates whether the variable is target variable. 
   * 
   * @return the flag
   */
  public boolean isTarget() {
    if (VariableRole.Target == role) {
      return true;
    }
    return false;
  }

  /**
   * Gets the flag that indicates whether the variable is frequency weight
   * variable.
   * 
   * @return the flag
   */
  public boolean isFrequencyWeight() {
    if (VariableRole.FrequencyWeight == role) {
      return true;
    }
    return false;
  }

  /**
   * Gets the flag that indicates whether the variable is input variable.
   * 
   * @return the flag
   */
  public boolean isInput() {
    if (VariableRole.Input == role) {
      return true;
    }
    return false;
  }

  /**
   * Gets the flag that indicates whether the variable is derived variable.
   * 
   * @return the flag
   */
  public boolean isDerived() {
    // Always false for this class.
    return false;
  }

  /**
   * Gets the flag that indicates whether the variable is a list variable.
   * 
   * @return the flag
   */
  public boolean isList() {
    // Whether a variable is a list comes only from its encoder type, not from the measure level. A
    // variable with no encoder is never a list.
    if (null != encoder && encoder.getEncoderType() == EncoderType.List) {
      return true;
    }
    return false;
  }

  /**
   * Gets the outlier treatment method of the variable.
   * 
   * @return the outlier treatment method
   */
  public OutlierTreatmentMethod getOutlierTreatmentMethod() {
    return outlierTreatmentMethod;
  }

  /**
   * Sets the outlier treatment method.
   * 
   * @param method
   *          the method to be set
   */
  public void setOutlierTreatmentMethod(OutlierTreatmentMethod method) {
    outlierTreatmentMethod = method;
  }

  /**
   * Gets the date time type of the variable.
   * 
   * @return the date time type
   */
  public DateTimeType getDateTimeType() {
    return dateTimeType;
  }

  /**
   * Sets the date time type.
   * 
   * @param type
   *          the date time type to be set
   */
  public void setDateTimeType(DateTimeType type) {
    dateTimeType = type;
  }

  /**
   * Gets the index of the value in the categorical variable. The value is
   * -1 unless it has been set.
   * 
   * @return the index
   */
  public int getValueIndex() {
    return valueIndex;
  }

  /**
   * Sets the index of the value in the categorical variable.
   * 
   * @param index the index to be set.
   */
  public void setValueIndex(int index) {
    valueIndex = index;
  }

  /**
   * Gets the score result descriptor.
   * 
   * @return the score result descriptor.
   */
  public ScoreResultDescriptor getScoreResultDescriptor() {
    return scoreResultDescriptor;
  }

  /**
   * Sets the score result descriptor.
   * 
   * @param descriptor the score result descriptor to be set.
   */
  public void setScoreResultDescriptor(ScoreResultDescriptor descriptor) {
    scoreResultDescriptor = descriptor;
  }

  /**
   * Gets the extension information.
   * 
   * @return extension information
   */
  public String getExtensionInfo() {
    return extensionInfo;
  }

  /**
   * Sets the extension information.
   * 
   * @param extensionInfo
   *          the extension information to be set
   */
  public void setExtensionInfo(String extensionInfo) {
    this.extensionInfo = extensionInfo;
  }

  /**
   * Converts string value to DataVal according to the storage.
   * 
   * @param val
   *          the string value to convert
   * @return the DataVal
   */
  public DataVal toDataVal(String val) {
    return VarListHelper.toDataVal(val, storage);
  }

  /**
   * Gets the DataVal for null value.
   * 
   * @return the null DataVal
   */
  public DataVal makeNull() {
    return VarListHelper.makeNullVal(storage);
  }
  
  /* (non-Javadoc)
   * @see com.qualara.ac.acbase.serialization.ACSerializable#writeObject(java.io.
   * DataOutput)
   */
  public void writeObject(DataOutput dataOutput) throws IOException {
    /*
     * The order of the attributes must match the order read in readObject.
     */
    ACSerializationUtils.writeString(name, dataOutput);
    ACSerializationUtils.writeString(label, dataOutput);
    // Enums are written as their toString tokens and rebuilt with fromString. Renaming a token
    // means streams already written no longer map back to the same constant.
    ACSerializationUtils.writeString(mLevel.toString(), dataOutput);
    ACSerializationUtils.writeString(storage.toString(), dataOutput);
    ACSerializationUtils.writeString(role.toString(), dataOutput);

    // Each optional object is written as a presence flag, then a type token, then its body.
    // readObject needs the type token before the body to choose which concrete class to create.
    ACSerializationUtils.writeObjectExistFlag("Encoder", encoder != null, dataOutput);
    if (null != encoder) {
      EncoderType et = encoder.getEncoderType();
      ACSerializationUtils.writeString(et.toString(), dataOutput);
      encoder.writeObject(dataOutput);
    }

    ACSerializationUtils.writeObjectExistFlag("VariableStats", stats != null, dataOutput);
    if (null != stats) {
      StatsType st = stats.getStatsType();
      ACSerializationUtils.writeString(st.toString(), dataOutput);
      stats.writeObject(dataOutput);
    }

    // The summary has only one concrete class, so no type token follows its flag.
    ACSerializationUtils.writeObjectExistFlag("VariableSummary", summary != null, dataOutput);
    if (null != summary) {
      summary.writeObject(dataOutput);
    }

    // These values are written without tags, so their order here and in readObject must match
    // exactly.
    dataOutput.writeBoolean(bConstant);
    dataOutput.writeBoolean(bAllMissing);
    ACSerializationUtils.writeString(outlierTreatmentMethod.toString(), dataOutput);
    ACSerializationUtils.writeString(dateTimeType.toString(), dataOutput);
    dataOutput.writeInt(valueIndex);

    ACSerializationUtils.writeObject(ScoreResultDescriptor.class, scoreResultDescriptor, dataOutput);

    // Written last, so new fields must be added in the same position in both writeObject and
    // readObject.
    ACSerializationUtils.writeString(extensionInfo, dataOutput);
  }

  /* (non-Javadoc)
   * @see com.qualara.ac.acbase.serialization.ACSerializable#readObject(java.io.
   * DataInput)
   */
  public Object readObject(DataInput dataInput) throws IOException {
    name = ACSerializationUtils.readString(dataInput);
    label = ACSerializationUtils.readString(dataInput);
    mLevel = MeasureLevel.fromString(ACSerializationUtils.readString(dataInput));
    storage = VariableStorage.fromString(ACSerializationUtils.readString(dataInput));
    role = VariableRole.fromString(ACSerializationUtils.readString(dataInput));

    // Reset before reading so that an absent flag leaves null, not a value left from an earlier
    // use of this instance.
    encoder = null;
    if (ACSerializationUtils.readObjectExistFlag("Encoder", dataInput)) {
      String type = ACSerializationUtils.readString(dataInput);
      EncoderType et = EncoderType.fromString(type);
      switch (et) {
        case Unknown:
          encoder = (Encoder) new UnknownEncoder().readObject(dataInput);
          break;
        case Continuous:
          encoder = (Encoder) new ContinuousEncoder().readObject(dataInput);
          break;
        case Binning:
          encoder = (Encoder) new BinningEncoder().readObject(dataInput);
          break;
        case Categorical:
          encoder = (Encoder) new CategoricalEncoder().readObject(dataInput);
          break;
        case Rounding:
          encoder = (Encoder) new RoundEncoder().readObject(dataInput);
          break;
        case List:
          encoder = (Encoder) new ListEncoder().readObject(dataInput);
          break;
        default:
          break;
      }
    }

    // Reset for the same reason as the encoder.
    stats = null;
    if (ACSerializationUtils.readObjectExistFlag("VariableStats", dataInput)) {
      String type = ACSerializationUtils.readString(dataInput);
      StatsType st = StatsType.fromString(type);
      switch (st) {
        case Continuous:
          stats = (VariableStats) new ContinuousStats().readObject(dataInput);
          break;
        case Categorical:
          stats = (VariableStats) new CategoricalStats().readObject(dataInput);
          break;
        default:
          break;
      }
    }

    // Reset for the same reason as the encoder.
    summary = null;
    if (ACSerializationUtils.readObjectExistFlag("VariableSummary", dataInput)) {
      summary = (VariableSummary) new VariableSummary().readObject(dataInput);
    }

    bConstant = dataInput.readBoolean();
    bAllMissing = dataInput.readBoolean();
    outlierTreatmentMethod = OutlierTreatmentMethod.fromString(ACSerializationUtils.readString(dataInput));
    dateTimeType = DateTimeType.fromString(ACSerializationUtils.readString(dataInput));
    valueIndex = dataInput.readInt();

    scoreResultDescriptor = ACSerializationUtils.readObject(ScoreResultDescriptor.class, dataInput);

    extensionInfo = ACSerializationUtils.readString(dataInput);

    // Returning this lets callers create, read and cast in one expression, as the encoder and
    // stats branches above do.
    return this;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  public Variable clone() {
    try {
      // super.clone copies fields shallowly. Strings and enum values can be shared, but the
      // mutable members are cloned below so the copy and the original never share them. A null
      // member stays null.
      Variable result = (Variable) super.clone();
      result.encoder = null != encoder ? (Encoder) encoder.clone() : null;
      result.stats = null != stats ? (VariableStats) stats.clone() : null;
      result.summary = null != summary ? summary.clone() : null;
      result.scoreResultDescriptor = null != scoreResultDescriptor
          ? (ScoreResultDescriptor) scoreResultDescriptor.clone() : null;
      return result;
    }
    catch (CloneNotSupportedException e) {
      // Not reached in practice, because this class implements Cloneable and super.clone therefore
      // does not throw.
      throw new ACException(e, ACMessages.INTERNAL_ERROR);
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    sb.append("Variable {");
    sb.append("name=").append(name);
    sb.append(", label=").append(label);
    sb.append(", mLevel=").append(mLevel);
    sb.append(", storage=").append(storage);
    sb.append(", role=").append(role);
    sb.append(", encoder=").append(encoder);
    sb.append(", stats=").append(stats);
    sb.append(", bConstant=").append(bConstant);
    sb.append(", bAllMissing=").append(bAllMissing);
    // The label printed here differs from the field name. Summary and extensionInfo are not
    // printed.
    sb.append(", outlierHandleMethod=").append(outlierTreatmentMethod);
    sb.append(", dateTimeType=").append(dateTimeType);
    sb.append(", valueIndex=").append(valueIndex);
    sb.append(", scoreResultDescriptor=").append(scoreResultDescriptor);
    sb.append("}");

    return sb.toString();
  }

}
