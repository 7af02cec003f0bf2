/*
 * Describes one score result: its result type and rule feature, the target and category it relates
 * to, grouping and tag data, and the output's name, label, storage and measure level. Fields are
 * set through the constructors or setters, then written and read as a binary stream by writeObject
 * and readObject, which must keep exactly the same field order. Enum values are stored as their
 * toString text, and the nullable enum fields are preceded by an exist flag. clone returns a
 * shallow copy.
 */
package com.qualara.ac.acmetadata.score;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ScoreResultDescriptor implements ACSerializable, Cloneable {

	protected ScoreResultType resultType = ScoreResultType.Unknown;
	protected ScoreRuleFeatureType ruleType;
	protected String target;
	protected VariableStorage targetStorage;
    protected DataVal category;

    protected String group;
	protected String tag;
	protected String extendedType;

    /**
     * Starts at -1 and is written and read as a plain int, like predictorNo.
     */
    protected int index = -1;
	/**
	 * No initializer, so it starts at the Java int default of 0.
	 */
	protected int predictorNo;
	
	protected String name;
	protected String label;
	protected VariableStorage storage = VariableStorage.Unknown;
	protected MeasureLevel measureLevel = MeasureLevel.Unknown;
 
	/**
	 * Leaves every field at its declared default: resultType, storage and measureLevel Unknown,
	 * index -1, and all other references null.
	 */
	public ScoreResultDescriptor() {
	}

	public ScoreResultDescriptor(ScoreResultType resultType){
		this(resultType, null, null);
	}
	
	public ScoreResultDescriptor(ScoreResultType resultType, String target, VariableStorage targetStorage){
		this(resultType, target, targetStorage, null);
	}
	
	/**
	 * Target-oriented form: name and label stay null, while storage and measureLevel keep their
	 * Unknown defaults.
	 */
	public ScoreResultDescriptor(ScoreResultType resultType, String target, VariableStorage targetStorage, DataVal category){
		this.resultType = resultType;
		this.target = target;
		this.targetStorage = targetStorage;
		this.category = category;
	}
	
	/**
	 * Output-oriented form: target, targetStorage and category stay null.
	 */
	public ScoreResultDescriptor(ScoreResultType resultType, String name, String label, VariableStorage storage, MeasureLevel mLevel){
		this.resultType = resultType;
		this.name = name;
		this.label = label;
		this.storage = storage;
		this.measureLevel = mLevel;
	}
	
	public ScoreResultType getResultType() {
		return resultType;
	}

	public ScoreRuleFeatureType getRuleFeature() {
		return ruleType;
	}

	public void setRuleFeature(ScoreRuleFeatureType type) {
		this.ruleType = type;
	}
	
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public VariableStorage getTargetStorage() {
		return targetStorage;
	}

	public void setTargetStorage(VariableStorage targetStorage) {
		this.targetStorage = targetStorage;
	}

	public DataVal getCategory() {
		return category;
	}

	public void setCategory(DataVal val) {
		this.category = val;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getExtendedType(){
		return extendedType;
	}
	
	public void setExtendedType(String extendedType){
		this.extendedType = extendedType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public VariableStorage getStorage() {
		return storage;
	}

	public void setStorage(VariableStorage storage) {
		this.storage = storage;
	}
	
	public MeasureLevel getMearureLevel() {
		return measureLevel;
	}

	public void setMearureLevel(MeasureLevel mearureLevel) {
		this.measureLevel = mearureLevel;
	}

	/**
	 * Stream order: resultType, optional ruleType, target, optional targetStorage, category,
	 * group, tag, extendedType, index, predictorNo, name, label, optional storage, optional
	 * measureLevel. Any change here must be mirrored in readObject, or every later field is read
	 * from the wrong bytes.
	 */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// resultType has no exist flag, so it must be non-null here, since toString is called on
		// it directly.
		ACSerializationUtils.writeString(this.resultType.toString(), dataOutput);
		// The flag label passed here is also passed when reading, so the two sides must use the
		// same text.
		ACSerializationUtils.writeObjectExistFlag("ruleType", ((ruleType!=null)), dataOutput);
		if(ruleType != null)
			ACSerializationUtils.writeString(this.ruleType.toString(), dataOutput);
		
		ACSerializationUtils.writeString(this.target, dataOutput);
		ACSerializationUtils.writeObjectExistFlag("targetStorage", ((targetStorage!=null)), dataOutput);
		if(targetStorage != null)
			ACSerializationUtils.writeString(this.targetStorage.toString(), dataOutput);
		ACSerializationUtils.writeDataVal(category, dataOutput);

        ACSerializationUtils.writeString(this.group, dataOutput);
		ACSerializationUtils.writeString(this.tag, dataOutput);
		ACSerializationUtils.writeString(this.extendedType, dataOutput);

        dataOutput.writeInt(index);
		dataOutput.writeInt(predictorNo);
		
		ACSerializationUtils.writeString(this.name, dataOutput);
		ACSerializationUtils.writeString(this.label, dataOutput);
		
		ACSerializationUtils.writeObjectExistFlag("storage", ((storage!=null)), dataOutput);
		if(storage != null)
			ACSerializationUtils.writeString(this.storage.toString(), dataOutput);
		
		// The label "mearureLevel" must stay identical to the one read in readObject.
		ACSerializationUtils.writeObjectExistFlag("mearureLevel", ((measureLevel!=null)), dataOutput);
		if(measureLevel != null)
			ACSerializationUtils.writeString(this.measureLevel.toString(), dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		this.resultType = ScoreResultType.fromString(ACSerializationUtils.readString(dataInput));
		// Cleared before the flag check, so an absent flag leaves null instead of a value from an
		// earlier state of this object.
		this.ruleType = null;
		if(ACSerializationUtils.readObjectExistFlag("ruleType", dataInput)){
			this.ruleType = ScoreRuleFeatureType.fromString(ACSerializationUtils.readString(dataInput));
		}
			
		this.target = ACSerializationUtils.readString(dataInput);
		this.targetStorage = null;
		if(ACSerializationUtils.readObjectExistFlag("targetStorage", dataInput))
			this.targetStorage = VariableStorage.fromString(ACSerializationUtils.readString(dataInput));
		// category is restored through the same DataVal helper that wrote it, including its type.
		this.category = ACSerializationUtils.readDataVal(dataInput);

        this.group = ACSerializationUtils.readString(dataInput);
		this.tag =ACSerializationUtils.readString(dataInput);
		this.extendedType = ACSerializationUtils.readString(dataInput);

        // DataInput.readInt consumes the four bytes written by writeInt for index, then four more
        // for predictorNo.
        this.index = dataInput.readInt();
		predictorNo = dataInput.readInt();
		
		this.name = ACSerializationUtils.readString(dataInput);
		this.label = ACSerializationUtils.readString(dataInput);
		
		// After reading, storage and measureLevel can be null when their flags are absent, unlike
		// the Unknown defaults the constructors leave.
		this.storage = null;
		if(ACSerializationUtils.readObjectExistFlag("storage", dataInput))
			this.storage = VariableStorage.fromString(ACSerializationUtils.readString(dataInput));
		
		this.measureLevel = null;
		if(ACSerializationUtils.readObjectExistFlag("mearureLevel", dataInput))
			this.measureLevel = MeasureLevel.fromString(ACSerializationUtils.readString(dataInput));
		
		// Returns this same instance, filled in place, rather than a new object.
		return this;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies field references, so the copy shares the same category DataVal
		// instance with the original.
		ScoreResultDescriptor result = (ScoreResultDescriptor)super.clone();
		
		return result;
	}

	@Override
	public String toString() {
		// Lists every field in declaration order; null fields print as "null".
		return new StringBuilder().append("ScoreResultDescriptor [")
                                            .append("resultType=").append(resultType).append(", ")
                                            .append("ruleType=").append(ruleType).append(", ")
                                            .append("target=").append(target).append(", ")
                                            .append("targetStorage=").append(targetStorage).append(", ")
                                            .append("category=").append(category).append(", ")
                                            .append("group=").append(group).append(", ")
                                            .append("tag=").append(tag).append(", ")
                                            .append("extendedType=").append(extendedType).append(", ")
                                            .append("index=").append(index).append(", ")
                                            .append("predictorNo=").append(predictorNo).append(", ")
                                            .append("name=").append(name).append(", ")
                                            .append("label=").append(label).append(", ")
                                            .append("storage=").append(storage).append(", ")
                                            .append("measureLevel=").append(measureLevel).append("]").toString();
	}

	public int getPredictorNo() {
		return predictorNo;
	}

	public void setPredictorNo(int predictorNo) {
		this.predictorNo = predictorNo;
	}
}
