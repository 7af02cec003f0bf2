package com.qualara.ac.descriptives.datainterest;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * @apiviz.exclude
 */
public class EffSizeConfInter implements ACSerializable{

	private static final long serialVersionUID = 8898354920601564461L;

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Constants are written by name, so reordering them leaves stored data readable, but renaming
	 * one does not.
	 */
	public static enum EffectStrength {
        /** Effect strength is unknown or missing. */
        UNKNOWN,

        /** Effect strength is weak. */
        WEAK,

        /** Effect strength is moderate. */
        MODERATE,

        /** Effect strength is strong. */
        STRONG
    };

    /**
     * The defaults mark a result that was never computed: missing values and UNKNOWN strength.
     */
    double effectSize = MissingValue.getMissing();

    EffectStrength effectStrength = EffectStrength.UNKNOWN;

    double lowConf = MissingValue.getMissing();

    double uppConf = MissingValue.getMissing();

    double perctConf = MissingValue.getMissing();

    /**
     * Construct an object holding the results for the effect
     * size and confidence interval.
     */
    public EffSizeConfInter() {
    }

    /**
     * Construct an object holding the results for the effect
     * size and confidence interval.
     * 
     * @param effSize
     *            the computed effect size
     * @param effStrength
     *            the computed strength or magnitude of the effect size
     * @param lowConf
     *            the computed lower confidence interval
     * @param uppConf
     *            the computed upper confidence interval
     * @param perctConf
     *            the computed cofidence level percentage (0..100)
     */
    public EffSizeConfInter(double effSize, EffectStrength effStrength,
            double lowConf, double uppConf, double perctConf) {
        this.effectSize = effSize;
        this.effectStrength = effStrength;
        this.lowConf = lowConf;
        this.uppConf = uppConf;
        this.perctConf = perctConf;
    }
 
   /**
    * The write order must match readObject exactly: effect size, strength name, lower bound, upper
    * bound, percentage. A null strength throws NullPointerException here.
    */
   @Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(effectSize);
		dataOutput.writeUTF(effectStrength.name());
		dataOutput.writeDouble(lowConf);
		dataOutput.writeDouble(uppConf);
		dataOutput.writeDouble(perctConf);
	}

	@Override
	public EffSizeConfInter readObject(DataInput dataInput)
			throws IOException {
		effectSize = dataInput.readDouble();
		// valueOf throws IllegalArgumentException for a name that no constant matches.
		effectStrength = EffectStrength.valueOf(dataInput.readUTF());
		lowConf = dataInput.readDouble();
		uppConf = dataInput.readDouble();
		perctConf = dataInput.readDouble();
		// Reads into this instance and returns it, so the caller must supply an existing object.
		return this;
	}

	/**
	 * Doubles are hashed by their bit patterns, just as equals compares them. A field added to one
	 * of these methods must be added to the other.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(effectSize);
		// Folds the 64-bit pattern into an int by XOR-ing its high and low halves.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((effectStrength == null) ? 0 : effectStrength.hashCode());
		temp = Double.doubleToLongBits(lowConf);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(perctConf);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(uppConf);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj == null){
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		EffSizeConfInter other = (EffSizeConfInter) obj;
		// Comparing bits makes two NaNs with the same pattern equal and keeps 0.0 and -0.0 apart,
		// unlike ==.
		if (Double.doubleToLongBits(effectSize) != Double.doubleToLongBits(other.effectSize)){
			return false;
		}
		if (effectStrength != other.effectStrength){
			return false;
		}
		if (Double.doubleToLongBits(lowConf) != Double.doubleToLongBits(other.lowConf)){
			return false;
		}
		if (Double.doubleToLongBits(perctConf) != Double.doubleToLongBits(other.perctConf)){
			return false;
		}
		if (Double.doubleToLongBits(uppConf) != Double.doubleToLongBits(other.uppConf)){
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "EffSizeConfInter [effectSize=" + effectSize
				+ ", effectStrength=" + effectStrength + ", lowConf=" + lowConf
				+ ", uppConf=" + uppConf + ", perctConf=" + perctConf + "]";
	}

	/**
     * Returns the effect size measure that is related to
     * the appropriate test statistic (eg. F for ANOVA, X2 for Chisq)
     * 
     * @return the computed effect size measure.
     */
    public double getEffectSize() {
        return effectSize;
    }

    /**
     * Returns the strength or magnitude of the effect size.
     * 
     * @return the computed effect strength.
     */
    public EffectStrength getEffectStrength() {
        return effectStrength;
    }

    /**
     * Returns the confidence interval lower bound for the effect size.
     * 
     * @return the computed lower confidence interval.
     */
    public double getLowConf() {
        return lowConf;
    }

    /**
     * Returns the confidence interval upper bound for the effect size.
     * 
     * @return the computed upper confidence interval.
     */
    public double getUppConf() {
        return uppConf;
    }

    /**
     * Returns the cofidence level percentage (0..100).
     * 
     * @return the computed confidence percentage.
     */
    public double getPerctConf() {
        return perctConf;
    }


}
