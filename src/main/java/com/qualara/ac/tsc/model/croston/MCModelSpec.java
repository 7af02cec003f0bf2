/*
 * Describes a Croston model by its variant type and parameter constraint, defaulting to regular
 * with kZeroOneStable. Both values are serialized as strings after the base spec fields.
 */
package com.qualara.ac.tsc.model.croston;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.spec.TSModelSpec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MCModelSpec extends TSModelSpec implements Cloneable, ACSerializable {
	private MCSettings.CrostonType crostonType;
	private BFSharedConst.ESParmConstraint parmConstraint;

    public MCModelSpec() {
    	this(MCSettings.CrostonType.regular, BFSharedConst.ESParmConstraint.kZeroOneStable);
    }
    
    public MCModelSpec(MCSettings.CrostonType crostonType, BFSharedConst.ESParmConstraint parmConstraint) {
    	this.crostonType = crostonType;
    	this.parmConstraint = parmConstraint;
	}
    
    /**
     * The count is 2 whatever incVariance is.
     */
    @Override
    public int ParmCount(boolean incVariance) {
    	return 2; //both alpha and beta
    }
    //------------------------------------------------------------------------
    public MCSettings.CrostonType GetCrostonType() { return crostonType; }
	public BFSharedConst.ESParmConstraint GetParmConstraint() { return parmConstraint; }
	
	@Override
	public MCModelSpec clone() {
		// Copies through super.clone and returns null if cloning is refused.
		try {
			return (MCModelSpec)super.clone();
		} catch (CloneNotSupportedException exp) {
			return null;
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		// The type is written as the enum's lower-case name, such as sba, and upper-cased here to
		// SBA because fromString matches only upper-case names. The constraint string is passed on
		// unchanged.
		crostonType = MCSettings.CrostonType.fromString(ACSerializationUtils.readString(dataInput).toUpperCase());
		parmConstraint = BFSharedConst.ESParmConstraint.fromString(ACSerializationUtils.readString(dataInput));
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		ACSerializationUtils.writeString(crostonType.toString(), dataOutput);
		ACSerializationUtils.writeString(parmConstraint.toString(), dataOutput);
	}
}
