/*
 * Holds one candidate model setup, namely distribution, link function, their parameters and how
 * the scale and negative binomial ancillary parameter are obtained. It serves as a value in
 * candidate lists. Equality and hashing look only at distribution, link and their parameters, so
 * candidates that differ only in how the scale is estimated count as the same. Serialization
 * writes enums as ordinals and nulls as -1.
 */
package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.generalizedlinear.settings.ScaleParaEstType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A combination of a distribution and a link function, with the distribution's parameter
 * (Tweedie power, negative binomial ancillary value), the link's parameter and how the scale and
 * the negative binomial ancillary parameter are obtained.
 */
public class DistLinkFuncComb implements ACSerializable, Cloneable {

	private DistributionType distributionType = DistributionType.NORMAL;
	private LinkFunctionType linkFunctionType = LinkFunctionType.IDENTITY;
	private double distParam = 0.0;
	private double linkParam = 1.0;
	private ScaleParaEstType scaleParaEstType = ScaleParaEstType.MLE;
	private double fixedScaleParam = 1.0;
	/**
	 * The defaults describe a normal model with identity link, a scale found by maximum likelihood
	 * and a fixed ancillary parameter.
	 */
	private ScaleParaEstType negBinomAncParaEst = ScaleParaEstType.FIXED;

	public DistLinkFuncComb() {
	}

	public DistLinkFuncComb(DistributionType distributionType, LinkFunctionType linkFunctionType, double distParam,
			double linkParam, ScaleParaEstType scaleParaEstType, double fixedScaleParam, ScaleParaEstType negBinomAncParaEst) {
		this.distributionType = distributionType;
		this.linkFunctionType = linkFunctionType;
		this.distParam = distParam;
		this.linkParam = linkParam;
		this.scaleParaEstType = scaleParaEstType;
		this.fixedScaleParam = fixedScaleParam;
		this.negBinomAncParaEst = negBinomAncParaEst;
	}

	public DistributionType getDistributionType() {
		return distributionType;
	}

	public LinkFunctionType getLinkFunctionType() {
		return linkFunctionType;
	}

	public double getDistParam() {
		return distParam;
	}

	public double getLinkParam() {
		return linkParam;
	}

	public ScaleParaEstType getScaleParaEstType() {
		return scaleParaEstType;
	}

	public double getFixedScaleParam() {
		return fixedScaleParam;
	}

	public ScaleParaEstType getNegBinomAncParaEst() {
		return negBinomAncParaEst;
	}

	@Override
	public DistLinkFuncComb clone() {
		// Builds a new instance from the fields, which are all enums or primitives.
		return new DistLinkFuncComb(distributionType, linkFunctionType, distParam, linkParam, scaleParaEstType,
				fixedScaleParam, negBinomAncParaEst);
	}

	/**
	 * Two combinations are equal when distribution, link function and their parameters are.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DistLinkFuncComb)) {
			return false;
		}
		DistLinkFuncComb other = (DistLinkFuncComb) obj;
		// Doubles are compared with ==, so 1.5 equals only 1.5, and the scale fields are ignored.
		return distributionType == other.distributionType && linkFunctionType == other.linkFunctionType
				&& distParam == other.distParam && linkParam == other.linkParam;
	}

	@Override
	public int hashCode() {
		// Only distribution and link feed the hash. Equal combinations share both, so this agrees
		// with equals.
		return distributionType.hashCode() * 31 + linkFunctionType.hashCode();
	}

	@Override
	public String toString() {
		return distributionType + " " + distParam + " " + linkFunctionType + " " + linkParam;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(distributionType.ordinal());
		out.writeInt(linkFunctionType.ordinal());
		out.writeDouble(distParam);
		out.writeDouble(linkParam);
		// A null estimation type is written as -1 so that readObject can restore the null.
		out.writeInt(scaleParaEstType == null ? -1 : scaleParaEstType.ordinal());
		out.writeDouble(fixedScaleParam);
		out.writeInt(negBinomAncParaEst == null ? -1 : negBinomAncParaEst.ordinal());
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		distributionType = DistributionType.values()[in.readInt()];
		linkFunctionType = LinkFunctionType.values()[in.readInt()];
		distParam = in.readDouble();
		linkParam = in.readDouble();
		int scale = in.readInt();
		// A negative value becomes null again; any other value indexes the enum by its ordinal.
		scaleParaEstType = scale < 0 ? null : ScaleParaEstType.values()[scale];
		fixedScaleParam = in.readDouble();
		int anc = in.readInt();
		negBinomAncParaEst = anc < 0 ? null : ScaleParaEstType.values()[anc];
		return this;
	}
}
