package com.qualara.ac.descriptives.settings;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Holds the significance level, the confidence-interval flag and, for each association measure, a
 * lower and an upper effect-size cutoff. The defaults apply only until parseParameters runs,
 * because that method overwrites every field.
 */
public class EffectSettings {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	/**
	 * Same default as the "sigLevel" parameter declared in SelectionStrategySupportedParams, whose
	 * range is 0 to 1.
	 */
	protected double sigLevel = 0.05;
	protected boolean isComputeEffectSizeCI = false;
	
	// settings for determining the order of importance of input fields.
	// In the form of coefficient of variation (CV) for scalar input fields
	protected double scaUniLowLevelAssessEffSize = 0.04;
	protected double scaUniUppLevelAssessEffSize = 0.13;
	
	// In the form of Crámer's V statistics for categorical 
	// input fields predict nominal target fields
	protected double catUniLowLevelAssessEffSize = 0.2;
	protected double catUniUppLevelAssessEffSize = 0.6;
	
	// settings for assessing bivariate measures of association between
	// predictors and targets both are scalar or categorical
	// In the form of Pearson's rho square for predict nominal target fields
	protected double scaBivPeasonLowLevelAssessEffSize = 0.04;
	protected double scaBivPeasonUppLevelAssessEffSize = 0.13;
	
	// In the form of Standardizes Student t statistic directly for predict nominal target fields
	protected double scaBivPairedSTTLowLevelAssessEffSize = 0.2;
	protected double scaBivPairedSTTUppLevelAssessEffSize = 0.6;
	
	// In the form of Crámer's V statistics for predict nominal target fields
	protected double catBivLowLevelAssessEffSize = 0.2;
	protected double catBivUppLevelAssessEffSize = 0.6;	
	
	// settings for assessing mixed measures of association between
	// predictors and targets both are scalar or categorical
	// In the form of Kruskal Wallis H statistics for categorical input field for 2 levels
	protected double twoCatLowLevelAssessEffSize = 0.2; 
	protected double twoCatUppLevelAssessEffSize = 0.6;
	
	// In the form of Epsilon squared ("ε"2) index for categorical input field with more than 2 levels
	protected double moreCatLowLevelAssessEffSize = 0.04;
	protected double moreCatUppLevelAssessEffSize = 0.36;
	
	/**
	 * Reads every field from the parameters, so a value set earlier through setComputeEffectSizeCI
	 * is replaced. Nothing here checks that each lower cutoff stays below its upper cutoff.
	 */
	public void parseParameters(Parameters parameters) {
		ParamParser parser = ParamParser.getParser(parameters);
		this.sigLevel = parser.getDouble("sigLevel");
		this.isComputeEffectSizeCI = parser.getBool("computeEffectSizeCI");
		
		// following are the costants for uniMeaOfAssociation
		this.scaUniLowLevelAssessEffSize = parser.getDouble("scaUniLowLevelAssessEffSize");
		this.scaUniUppLevelAssessEffSize = parser.getDouble("scaUniUppLevelAssessEffSize");
		this.catUniLowLevelAssessEffSize = parser.getDouble("catUniLowLevelAssessEffSize");
		this.catUniUppLevelAssessEffSize = parser.getDouble("catUniUppLevelAssessEffSize");

		
		// following are the costants for biMeaOfAssociation
		this.scaBivPeasonLowLevelAssessEffSize = parser.getDouble("scaBivPeasonLowLevelAssessEffSize");
		this.scaBivPeasonUppLevelAssessEffSize = parser.getDouble("scaBivPeasonUppLevelAssessEffSize");
		// Parameters are looked up by these exact key strings, which do not always match the field
		// names. Renaming a field must leave its key string unchanged.
		this.scaBivPairedSTTLowLevelAssessEffSize = parser.getDouble("scaBivPairedSSTLowLevelAssessEffSize");
		this.scaBivPairedSTTUppLevelAssessEffSize = parser.getDouble("scaBivPairedSSTUppLevelAssessEffSize");
		this.catBivLowLevelAssessEffSize = parser.getDouble("catBivLowLevelAssessEffSize");
		this.catBivUppLevelAssessEffSize = parser.getDouble("catBivUppLevelAssessEffSize");
		
		// following are the constants for mixed biMeaOfAssociation
		this.twoCatLowLevelAssessEffSize = parser.getDouble("twoCatLevelAssessEffSize");
		this.twoCatUppLevelAssessEffSize = parser.getDouble("twoCatUppLevelAssessEffSize");
		this.moreCatLowLevelAssessEffSize = parser.getDouble("moreCatLowLevelAssessEffSize");
		this.moreCatUppLevelAssessEffSize = parser.getDouble("moreCatUppLevelAssessEffSize");
	}

	/**
	 * Lists every field, so a new setting has to be added here to appear in logged output.
	 */
	@Override
	public String toString() {
		return "EffectSettings [sigLevel=" + sigLevel
				+ ", isComputeEffectSizeCI=" + isComputeEffectSizeCI
				+ ", scaUniLowLevelAssessEffSize="
				+ scaUniLowLevelAssessEffSize
				+ ", scaUniUppLevelAssessEffSize="
				+ scaUniUppLevelAssessEffSize
				+ ", catUniLowLevelAssessEffSize="
				+ catUniLowLevelAssessEffSize
				+ ", catUniUppLevelAssessEffSize="
				+ catUniUppLevelAssessEffSize
				+ ", scaBivPeasonLowLevelAssessEffSize="
				+ scaBivPeasonLowLevelAssessEffSize
				+ ", scaBivPeasonUppLevelAssessEffSize="
				+ scaBivPeasonUppLevelAssessEffSize
				+ ", scaBivPairedSTTLowLevelAssessEffSize="
				+ scaBivPairedSTTLowLevelAssessEffSize
				+ ", scaBivPairedSTTUppLevelAssessEffSize="
				+ scaBivPairedSTTUppLevelAssessEffSize
				+ ", catBivLowLevelAssessEffSize="
				+ catBivLowLevelAssessEffSize
				+ ", catBivUppLevelAssessEffSize="
				+ catBivUppLevelAssessEffSize
				+ ", twoCatLowLevelAssessEffSize="
				+ twoCatLowLevelAssessEffSize + ", twoCatUppLevelAssessEffSize="
				+ twoCatUppLevelAssessEffSize + ", moreCatLowLevelAssessEffSize="
				+ moreCatLowLevelAssessEffSize
				+ ", moreCatUppLevelAssessEffSize="
				+ moreCatUppLevelAssessEffSize + "]";
	}

	public double getSigLevel() {
		return sigLevel;
	}
	
	public double getScaUniLowLevelAssessEffSize() {
		return scaUniLowLevelAssessEffSize;
	}

	public double getScaUniUppLevelAssessEffSize() {
		return scaUniUppLevelAssessEffSize;
	}

	public double getCatUniLowLevelAssessEffSize() {
		return catUniLowLevelAssessEffSize;
	}

	public double getCatUniUppLevelAssessEffSize() {
		return catUniUppLevelAssessEffSize;
	}

	public double getScaBivPeasonLowLevelAssessEffSize() {
		return scaBivPeasonLowLevelAssessEffSize;
	}

	public double getScaBivPeasonUppLevelAssessEffSize() {
		return scaBivPeasonUppLevelAssessEffSize;
	}

	public double getScaBivPairedSTTLowLevelAssessEffSize() {
		return scaBivPairedSTTLowLevelAssessEffSize;
	}

	public double getScaBivPairedSTTUppLevelAssessEffSize() {
		return scaBivPairedSTTUppLevelAssessEffSize;
	}

	public double getCatBivLowLevelAssessEffSize() {
		return catBivLowLevelAssessEffSize;
	}

	public double getCatBivUppLevelAssessEffSize() {
		return catBivUppLevelAssessEffSize;
	}

	public double getTwoCatLowLevelAssessEffSize() {
		return twoCatLowLevelAssessEffSize;
	}

	public double getTwoCatUppLevelAssessEffSize() {
		return twoCatUppLevelAssessEffSize;
	}

	public double getMoreCatLowLevelAssessEffSize() {
		return moreCatLowLevelAssessEffSize;
	}

	public double getMoreCatUppLevelAssessEffSize() {
		return moreCatUppLevelAssessEffSize;
	}
	
	public boolean isComputeEffectSizeCI() {
		return isComputeEffectSizeCI;
	}

	/**
	 * Lets the flag be changed after parsing. A later parseParameters call overwrites it again.
	 */
	public void setComputeEffectSizeCI(boolean isComputeEffectSizeCI) {
		this.isComputeEffectSizeCI = isComputeEffectSizeCI;
	}
}
