/*
 * Holds the switches and limits that steer summary, distribution, bivariate and outlier
 * statistics, and keeps the ordinal and percentile options in an OrdStatSettings it owns.
 * parseParameters overwrites the defaults from a Parameters object and passes the same object on
 * to that OrdStatSettings. Callers then read the results through the getters.
 */
package com.qualara.ac.descriptives.settings;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.parameters.Parameters;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class StatCalcSettings {
	
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	private static final Logger log = Logger
			.getLogger(StatCalcSettings.class);
	
	protected boolean isDiscoveryStorageType = false;
	protected boolean isComputeSummaryStats = true;
	
	protected boolean isComputeDistSummaryForString = true;
	protected int maxNOfDistinctStrings = 500;
	
	/**
	 * Created eagerly, so getOrdStatSettings returns its defaults even before parseParameters
	 * runs.
	 */
	protected OrdStatSettings ordStatSettings = new OrdStatSettings();
	
	// model builder
	protected boolean isComputeBivStatsForBDP = true;
	protected boolean isComputeAllTargetInputPairs = false;
	
	// used for advanced settings
	protected boolean isComputeCustomerPairs = false;
	
	protected boolean isIdentifyExtremeOutliers = true;
	protected int numOfExtremeOutliers = 10;
	protected int numOfBinsForScatterPlot = 20;
	
	protected double thresholdForOutlierDetectByCats = 3.0;
	
	public void parseParameters(Parameters parameters) {
		// Fields are assigned one by one, so a failure part-way leaves the earlier fields updated
		// and the later ones at their previous values.
		try {
			ParamParser parser = ParamParser.getParser(parameters);
			this.isComputeSummaryStats = parser.getBool("computeSummaryStats");
			
			this.isComputeDistSummaryForString = parser.getBool("computeDistSummaryForString");
			// Read from the key maxNOfDistinctValues, not from a key named after the field.
			this.maxNOfDistinctStrings = parser.getInt("maxNOfDistinctValues");
			
			// Parsed from the same raw parameters, and its failures reach the catch blocks below
			// like any other.
			ordStatSettings.parseParameters(parameters);
			
			// bivariate settings
			this.isComputeBivStatsForBDP = parser.getBool("computeBivStatsForBDP");
			
			// advanced settings
			this.isComputeAllTargetInputPairs = parser.getBool("computeAllTargetInputPairs");
			this.isComputeCustomerPairs = parser.getBool("computeCustomerPairs");
			
			this.isIdentifyExtremeOutliers = parser.getBool("identifyExtremeOutliers");
			this.numOfExtremeOutliers = parser.getInt("numOfExtremeOutliers");
			this.numOfBinsForScatterPlot = parser.getInt("numOfBinsForScatterPlot");
			
			this.thresholdForOutlierDetectByCats = parser.getDouble("thresholdForOutliersDetectByCats");
		} catch (ACException aex) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Parsing parameters failed" + aex);
			}
			// An ACException is logged and rethrown unchanged, keeping its original message.
			throw aex;
		} catch (Exception dex) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Parsing parameters failed"
						+ dex);
			}
			// Any other exception is wrapped in an ACException carrying SETTINGS_ERROR, so
			// failures caught here surface as ACException.
			throw new ACException(dex,
					ACMessages.SETTINGS_ERROR);
		}
	}

	public boolean isDiscoveryStorageType() {
		return isDiscoveryStorageType;
	}

	public boolean isComputeSummaryStats() {
		return isComputeSummaryStats;
	}

	public boolean isComputeDistSummaryForString() {
		return isComputeDistSummaryForString;
	}

	public int getMaxNOfDistinctStrings() {
		return maxNOfDistinctStrings;
	}

	public OrdStatSettings getOrdStatSettings() {
		return ordStatSettings;
	}

	public boolean isComputeBivStatsForBDP() {
		return isComputeBivStatsForBDP;
	}

	public boolean isComputeAllTargetInputPairs() {
		return isComputeAllTargetInputPairs;
	}
	
	public boolean isComputeCustomerPairs() {
		return isComputeCustomerPairs;
	}
	
	/**
	 * True when any of the three pair flags is on; for example, setting only computeCustomerPairs
	 * still enables bivariate statistics.
	 */
	public boolean isComputeBivStats() {
		return isComputeBivStatsForBDP
				|| isComputeAllTargetInputPairs || isComputeCustomerPairs;
	}

	public boolean isIdentifyExtremeOutliers() {
		return isIdentifyExtremeOutliers;
	}

	public int getNumOfExtremeOutliers() {
		return numOfExtremeOutliers;
	}

	public int getNumOfBinsForScatterPlot() {
		return numOfBinsForScatterPlot;
	}

	public double getThresholdForOutlierDetectByCats() {
		return thresholdForOutlierDetectByCats;
	}
}
