package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.stats.VariableStats;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.ac.descriptives.transformationrules.TransformRule;
import com.qualara.ac.descriptives.transformationrules.VarTransformRules;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * A Variable that also keeps the metadata it started with, its link to a source variable when
 * derived, and its own transformation rules.
 */
public class DEVariable extends Variable implements Cloneable
{
    private static final long serialVersionUID = 269389751851806004L;

    public String copyright()
    {
        return "Copyright IBM Corp. 2011";
    }
     
    /**
     * The original* fields are the baseline that isMeasureChanged, isRoleChanged and
     * isStorageChanged compare against.
     */
    private String originalName;     //!< The orignal name of variable, which cannot be changed.
    private MeasureLevel originalMeasure; //!< The original measure of variable.
    private VariableStorage originalStorage;
    private VariableRole originalRole; 
    private boolean isDerivedField = false;
    /**
     * An empty string and -1 mean no referred variable. The setters reject both values, so they
     * cannot be restored through the setters.
     */
    private String referVarName = "";//!< indicate the original vairable name of a derived Variable, such as weighted Var
    private int referVarIndex = -1;//!< indicate the original vairable index of a derived Variable, such as weighted Var
    private boolean isComputeUniStats = false;
    private boolean isZeroInflated = false;
    private VarTransformRules transformRules = new VarTransformRules();      
    /**
     * Transient and not written by writeObject, so exclusion flags do not survive serialization.
     * After a read, every target reports not excluded.
     */
    private transient HashMap<Integer,Boolean> bdpExcludedMap = null;

    public DEVariable()
    {
        super();
    }

    /**
     * Copies the Variable fields. The encoder, stats and score descriptor are cloned so this
     * object does not hold the source's instances. Transformation rules start empty,
     * isDerivedField is false and referVarIndex is -1.
     */
    public DEVariable(Variable var)
    {
        name = var.getName();
        label = var.getLabel();
        mLevel = var.getMeasureLevel();
        storage = var.getStorage();
        role = var.getRole();
        bConstant = var.isConstant();
        outlierTreatmentMethod = var.getOutlierTreatmentMethod();
        dateTimeType = var.getDateTimeType();
        valueIndex = var.getValueIndex();
        
        try
        {
            encoder = (var.getEncoder() == null) ? null : (Encoder)var.getEncoder().clone();
            stats = (var.getStats() == null) ? null : (VariableStats)var.getStats().clone();
            scoreResultDescriptor = (var.getScoreResultDescriptor() == null) ? null : (ScoreResultDescriptor)var.getScoreResultDescriptor().clone();
        } 
        catch (CloneNotSupportedException e)
        {
            // Turns the checked clone failure into an unchecked ACException.
            throw new ACException(e, Messages.CLONE_NOT_SUPPORTED);
        }
           
        // The snapshot is taken from the values just copied, so a fresh copy reports no measure,
        // role or storage change.
        originalName = name; 
        originalMeasure = mLevel;
        originalRole = role;
        originalStorage = storage;
    }
    
    /**
     * Applies the UDP rules in list order, each to the previous rule's output. With no rules, the
     * input value is returned as is.
     */
    public DataVal getDataVal(DataVal dataVal)
    {
        DataVal result = dataVal;
        for(TransformRule rule : transformRules.getUDPRules())
        {
            result = rule.apply(result);
        }
        return result;
    }
    /**
     * These fields are written first and the Variable fields last, and readObject must follow the
     * same order. originalName, originalMeasure, originalRole and originalStorage must be
     * non-null, or writeUTF or toString throws NullPointerException.
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
    	//write metascale field
        dataOutput.writeUTF(originalName);
        dataOutput.writeUTF(originalMeasure.toString());
        dataOutput.writeUTF(originalRole.toString());
        dataOutput.writeUTF(originalStorage.toString());
        dataOutput.writeBoolean(isDerivedField);
        dataOutput.writeUTF(referVarName);
        dataOutput.writeInt(referVarIndex);
        
        //write statistics flag
        dataOutput.writeBoolean(isComputeUniStats);
        
        //write zero inflated flag
        dataOutput.writeBoolean(isZeroInflated);
        
        //write transformation rules
        ACSerializationUtils.writeObject(VarTransformRules.class, transformRules, dataOutput);
        //write Variable fields
        super.writeObject(dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException
    {
    	//read metascale field
        originalName = dataInput.readUTF();
        // Enums travel as their toString text and are rebuilt with fromString.
        originalMeasure = MeasureLevel.fromString(dataInput.readUTF());        
        originalRole = VariableRole.fromString(dataInput.readUTF());
        originalStorage = VariableStorage.fromString(dataInput.readUTF());
        isDerivedField = dataInput.readBoolean();
        referVarName = dataInput.readUTF();
        referVarIndex = dataInput.readInt();
        
        //read statistics flag
        isComputeUniStats = dataInput.readBoolean();
        
        //read zero inflated flag
        isZeroInflated = dataInput.readBoolean();
        
        //read transformation rules
        transformRules = ACSerializationUtils.readObject(VarTransformRules.class, dataInput);
    	
    	//read Variable fields
        return super.readObject(dataInput);
    }
    
    @Override
    public DEVariable clone()
    {
        DEVariable result = (DEVariable)super.clone();
        // The rules are cloned so the copy's rules can change without touching this variable's
        // rules.
        result.transformRules = transformRules.clone();
        if(bdpExcludedMap != null)
            result.bdpExcludedMap = new HashMap<Integer,Boolean>(bdpExcludedMap);
        return result;
    }

    // ------------------------------------------------------------------------
    // public methods
    // ------------------------------------------------------------------------
    /**
     * Change the name of this variable.
     * <p>
     * Note this method does not check the existence of new variable name.
     * </p>
     *
     * @param name
     *            the new name.
     */
    public void setName(String name)
    {
        // Leaves originalName unchanged, so getOriginalName still returns the name from before the
        // rename.
        this.name = name;
    }

    /**
     * Change the original name of this variable.
     * <p>
     * Note this method does not check the existence of new variable name.
     * </p>
     *
     * @param name
     *            the original name to be set.
     */
    public void setOriginalName(String name)
    {
        originalName = name;
    }

    /**
     * Changes the variable's measurement specification.
     *
     * @param vMLevel
     *            The new measure level.
     * @return The new measure level.
     */
    public MeasureLevel setMeasureLevel(MeasureLevel vMLevel)
    {
        // Only mLevel changes, so isMeasureChanged becomes true whenever the new level differs
        // from originalMeasure.
        mLevel = vMLevel;
        return mLevel;
    }
    
    /**
     * Get the flag indicating whether the measure of current variable is changed from the original one
     * @return the flag indicating whether the measure of current variable is changed
     */
    public boolean isMeasureChanged()
    {
        // Compares by reference, not with equals.
        return mLevel != originalMeasure;
    }
    
    /**
     * Get the flag indicating whether the role of current variable is changed from the original one
     * @return the flag indicating whether the role of current variable is changed
     */
    public boolean isRoleChanged()
    {
        return role != originalRole;
    }
    
    /**
     * Get the flag indicating whether the storage type of current variable is changed from the original one
     * @return the flag indicating whether the storage type of current variable is changed
     */
    public boolean isStorageChanged()
    {
        return storage != originalStorage;
    }
    
    /**
     * Check if current variable is a derived field - a field that is created in preprocessing,
     * rather than a field transformed from an original field. For example, a weighted field
     * from a frequency field is a derived field, a standardized field from a continuous field is not.
     * @return the flag indicating if current variable is a derived field
     */
    public boolean isDerivedField()
    {
        return isDerivedField;
    }
    
    /**
     * Set Variable is a derived field - a field that is created in preprocessing,
     * rather than a field transformed from an original field. For example, a weighted field
     * from a frequency field is a derived field, a standardized field from a continuous field is not.
     * @param isDerivedField/TRUE:derived field, FALSE: not a derived field
     */
    public void setDerivedField(boolean isDerivedField)
    {
        this.isDerivedField = isDerivedField;
    }
    
    /**
     * Get the name of the refered original variable, such as WeightedVar
     * @return the variable name of refered original variable
     */
    public String getReferVarName()
    {
        return referVarName;
    }   
    
    /**
     * Set the name of the refered original variable, such as WeightedVar
     * @param referVarName: the name of refered original variable for current variable
     */
    public void setReferVarName(String referVarName)
    {
        // Null and empty names are rejected, because the empty string marks "no referred
        // variable".
        if(referVarName == null || referVarName.isEmpty())
            throw new ACException("Invalid refer name of original variable for "+getName(), ACMessages.INTERNAL_ERROR);
        
        this.referVarName = referVarName;
    }
    
    /**
     * Get the index of the refered original variable
     * @return the index of refered original variable
     */
    public int  getReferVarIndex()
    {
        return referVarIndex;
    }  
    
    /**
     * Set the index of the refered original variable
     * @param referVarIndex: the index of refered original variable for current variable
     */
    public void setReferVarIndex(int referVarIndex)
    {
        // Any negative index is rejected, because -1 marks "no referred variable".
        if(referVarIndex < 0)
            throw new ACException("Invalid refer index to original variable for "+getName(), ACMessages.INTERNAL_ERROR);
        
        this.referVarIndex = referVarIndex;
    }
    
    /**
     * check the compute univariate flag
     * @return a boolean flag indicating whether to compute the stats
     */
    public boolean isComputeUniStats()
    {
        return isComputeUniStats;
    }
    
    /**
     * Set the computing univariate flag
     * @param isComputeUniStats: a boolean flag indicating whether to compute the stats
     */
    public void setComputeUniStats(boolean isComputeUniStats)
    {
        this.isComputeUniStats = isComputeUniStats;
    }

    /**
     * Get the original name of this variable.
     *
     * @return the original name.
     */
    public String getOriginalName()
    {
        return originalName;
    }
    
    /**
     * Get the original measure level of this variable.
     *
     * @return the original measure level.
     */
    public MeasureLevel getOriginalMeasure()
    {
        return originalMeasure;
    }
    
    public VariableStorage getOriginalStorage()
    {
        return originalStorage;
    }
    
    public VariableRole getOriginalRole()
    {
        return originalRole;
    }
    
    public VarTransformRules getTransformRules()
    {
        return this.transformRules;
    }
    
    /**
     * Returns the new name from the last BDP rule for this target. With no rules (null or an empty
     * list), the current name is returned.
     */
    public String getFieldNameAfterBdp(Integer targetIndex)
    {
        String result = name;
        List<TransformRule> bdpRules = transformRules.getBDPRules(targetIndex);
        if(bdpRules != null && bdpRules.size() > 0)
        {
            TransformRule lastRule = bdpRules.get(bdpRules.size() - 1);
            result = lastRule.getNewName();
        }  
        
        return result;
    }
    
    /**
     * Returns false when no flags were set at all, or none was set for this target.
     */
    public boolean isExcludedForBDP(Integer targetIndex)
    {
        boolean result = false;
        if(bdpExcludedMap != null)
        {
            Boolean val = bdpExcludedMap.get(targetIndex);
            if(val != null)
                result = val;
        }  
        
        return result;
    }
    
    public void setBDPExcludedFlag(Integer targetIndex, Boolean excludeFlag)
    {
        // The map is created on the first flag only.
        if(bdpExcludedMap == null)
            bdpExcludedMap = new HashMap<Integer,Boolean>();
        
        bdpExcludedMap.put(targetIndex, excludeFlag);
    }
    
    public boolean isZeroInflated()
    {
        return isZeroInflated;
    }
    
    public void setZeroInflated(boolean isZeroInflated)
    {
        this.isZeroInflated = isZeroInflated;
    }    
}
