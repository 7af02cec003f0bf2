/*
 * Turns the descriptive statistics in a DEResults into interestingness scores: one entry per scale
 * field, one per categorical field, and matrix cells for scale-scale, categorical-categorical and
 * scale-by-categorical pairs. The constructor takes field counts, the categorical index mapping
 * and three flag matrices from the field settings. executeDIAlgorithms then runs five builders,
 * each handing the matching statistics to InterestAlgorithms. Only pair cells whose flag is true
 * are computed; the rest are never set. A builder whose inputs are null or of the wrong size gives
 * null for its part instead of throwing.
 */
package com.qualara.ac.descriptives.datainterest;

import com.qualara.ac.acbase.Tuple3;
import com.qualara.ac.descriptives.base.DEMatrixFactory;
import com.qualara.ac.descriptives.base.DERectMatrix;
import com.qualara.ac.descriptives.base.DEResults;
import com.qualara.ac.descriptives.base.DESymMatrix;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.settings.DataInterestingnessSettings;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.statistics.bivariate.CatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.ScaByScaScatterPlot;
import com.qualara.ac.descriptives.statistics.univariate.CatUniStat;
import com.qualara.ac.descriptives.statistics.univariate.CountStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DataInterestBuilder {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private static final Logger log = Logger
			.getLogger(DataInterestBuilder.class);

	private DataInterestingnessSettings dIsettings;   //Data interestingness settings

	private DEVarList varList;

	private EffectAlgorithms effectAlgorithms;

	private InterestAlgorithms inteAlgorithms;

	/**
	 * Expected length of the scale statistic lists; a list of any other size makes the scale
	 * univariate result null.
	 */
	private int numScaVars;

	private int numCatVars;

	/**
	 * Maps a categorical position (row or column in the categorical matrices) to that field's
	 * index in varList, e.g. [2, 5] sends position 1 to variable 5.
	 */
	private List<Integer> catIndexList;

	/**
	 * Each flag matrix is iterated as (row, column, flag) triples, and only cells flagged true get
	 * an interest value.
	 */
	private DESymMatrix<Boolean> scaBivFlagMatrix;

	private DESymMatrix<Boolean> catBivFlagMatrix;

	private DERectMatrix<Boolean> scaByCatFlagMatrix;

	private DEMatrixFactory matrixFactory;

	public DataInterestBuilder(DataInterestingnessSettings settings,
			FieldSettings fieldSettings, DEVarList varList) {
	    matrixFactory = new DEMatrixFactory();
		dIsettings = settings;
		this.varList = varList;
		// Must be built before inteAlgorithms, which receives it.
		effectAlgorithms = new EffectAlgorithms(dIsettings.getEffectSettings());
		inteAlgorithms = new InterestAlgorithms(dIsettings, effectAlgorithms);
		numScaVars = fieldSettings.getNumOfScaVars();
		numCatVars = fieldSettings.getNumOfCatVars();
		catIndexList = fieldSettings.getCatIndexList();
		scaBivFlagMatrix = fieldSettings.getScaBivFlagMatrix();
		catBivFlagMatrix = fieldSettings.getCatBivFlagMatrix();
		scaByCatFlagMatrix = fieldSettings.getScaByCatFlagMatrix();
		// Replaces the factory created at the start, so every result matrix comes from the factory
		// the field settings supply.
		matrixFactory = fieldSettings.getMatrixFactory();
	}

	/**
	 * Each part is computed independently from deResults, so a null part of the result does not
	 * stop the others.
	 */
	public DataInterestResult executeDIAlgorithms(DEResults deResults) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("execute data interestingness");
		}
		DataInterestResult result = new DataInterestResult();
		result.scaUniInterestList = getScaUniInterestList(deResults
				.getScaUniStatList(), deResults.getScaCountStatList());
		result.catUniInterestList = getCatUniInterestList(deResults
				.getCatUniStatList(), deResults.getCatCountStatList());
		result.scaBivInterestMatrix = getScaBivInterestMatrix(deResults
				.getScaBivStatMatrix(), deResults.getScaByScaScatterPlotMatrix(),
				    deResults.getScaOrdStatList(), deResults.getScaUniStatList());
		result.catBivInterestMatrix = getCatBivInterestMatrix(deResults
				.getCatBivStatMatrix());
		result.scaByCatInterestMatrix = getScaByCatInterestMatrix(deResults
				.getScaByCatBivStatMatrix());
		return result;
	}

	private List<ScaUniInterest> getScaUniInterestList(
			List<ScaUniStat> scaUniStatList, List<CountStat> scaCountList) {
		List<ScaUniInterest> result = null;
		// Both lists must be non-null and exactly numScaVars long, so index i refers to the same
		// field in each; with 4 scale fields and only 3 counts the whole result is null.
		if (scaUniStatList != null && scaCountList != null
				&& scaUniStatList.size() == numScaVars
				&& scaCountList.size() == numScaVars) {
			result = new ArrayList<ScaUniInterest>(numScaVars);
			for (int i = 0; i < numScaVars; i++) {
				ScaUniInterest uniInterest = inteAlgorithms.calcScaUniInterest(
						scaUniStatList.get(i), scaCountList.get(i));
				result.add(uniInterest);
			}
		}
		return result;
	}

	private List<CatUniInterest> getCatUniInterestList(
			List<CatUniStat> catUniStatList, List<CountStat> catCountList) {
		List<CatUniInterest> result = null;
		// Same size check as for scale fields, against numCatVars.
		if (catUniStatList != null && catCountList != null
				&& catUniStatList.size() == numCatVars
				&& catCountList.size() == numCatVars) {
			result = new ArrayList<CatUniInterest>(numCatVars);
			for (int i = 0; i < numCatVars; i++) {
				CatUniInterest uniInterest = inteAlgorithms
						.calcCatUniInterest(catUniStatList.get(i), catCountList
								.get(i));
				result.add(uniInterest);
			}
		}
		return result;
	}

	private DESymMatrix<ScaBivInterest> getScaBivInterestMatrix(
			DESymMatrix<ScaBivStat> scaBivStats,
			DESymMatrix<ScaByScaScatterPlot> scaBivScatterPlots,
			List<ScaOrdStat> scaOrdStats, List<ScaUniStat> scaUniStats) {
		DESymMatrix<ScaBivInterest> scaBivInts = null;
		// Without a flag matrix nothing is computed, even when statistics exist.
		if (scaBivFlagMatrix != null && scaBivStats != null) {
			scaBivInts = matrixFactory.createSymMatrix();
			// The result matrix takes its size from the statistics matrix, not the flag matrix.
			scaBivInts.init(scaBivStats.getDim());
			for (Tuple3<Integer, Integer, Boolean> tup3 : scaBivFlagMatrix) {
				// A null flag counts as false.
				if ((tup3.third != null) && tup3.third) {
					int i = tup3.first;
					int j = tup3.second;
					// Plots and ordinal and univariate statistics are optional; when a list or
					// matrix is missing, null is passed for that argument alone.
					ScaByScaScatterPlot curPlot = (scaBivScatterPlots != null) ? scaBivScatterPlots
							.get(i, j)
							: null;
					// Scale pair indices address the scale lists directly, unlike categorical
					// pairs, which go through catIndexList.
					ScaOrdStat curOrdStatX = (scaOrdStats != null) ?scaOrdStats.get(i): null;
					ScaOrdStat curOrdStatY = (scaOrdStats != null) ?scaOrdStats.get(j): null; 
					ScaUniStat curUniStatX = (scaUniStats != null) ?scaUniStats.get(i): null;
					ScaUniStat curUniStatY = (scaUniStats != null) ?scaUniStats.get(j): null; 
					ScaBivInterest scaBivInt = inteAlgorithms
							.calcScaBivInterest(scaBivStats.get(i, j),
									curPlot, curOrdStatX , curOrdStatY,
									curUniStatX, curUniStatY);
					scaBivInts.set(i, j, scaBivInt);
				}
			}
		}
		return scaBivInts;
	}

	private DESymMatrix<CatBivInterest> getCatBivInterestMatrix(
			DESymMatrix<CatBivStat> catBivStats) {
		DESymMatrix<CatBivInterest> catBivInts = null;
		if (catBivFlagMatrix != null && catBivStats != null) {
			catBivInts = matrixFactory.createSymMatrix();
			catBivInts.init(catBivStats.getDim());
			for (Tuple3<Integer, Integer, Boolean> tup3 : catBivFlagMatrix) {
				if ((tup3.third != null) && tup3.third){
				    int i = tup3.first;
                    int j = tup3.second;
					CatBivInterest catBivInt = inteAlgorithms
							.calcCatBivInterest(
									catBivStats.get(i, j), 
									varList.getVar(catIndexList.get(i).intValue()),
									varList.getVar(catIndexList.get(j).intValue()));
					catBivInts.set(i, j, catBivInt);
				}
			}
		}
		return catBivInts;
	}

	private DERectMatrix<ScaByCatInterest> getScaByCatInterestMatrix(
			DERectMatrix<ScaByCatBivStat> scaByCatBivStats) {
		DERectMatrix<ScaByCatInterest> scaByCatInts = null;
		if (scaByCatFlagMatrix != null && scaByCatBivStats != null) {
			scaByCatInts = matrixFactory.createRectMatrix();
			// Dimensions come from the statistics matrix, as in the symmetric cases.
			scaByCatInts.init(scaByCatBivStats.getNumRows(), scaByCatBivStats
					.getNumCols());
			for (Tuple3<Integer, Integer, Boolean> tup3 : scaByCatFlagMatrix) {
				if ((tup3.third != null) && tup3.third){
				    int i = tup3.first;
                    int j = tup3.second;
					// Only the column index j is mapped through catIndexList, so columns are
					// categorical positions; that field's ordinal flag is passed to the mixed
					// calculation.
					boolean ordinal = 
						varList.getVar(catIndexList.get(j).intValue()).isOrdinal();
					ScaByCatInterest scaByCatInt = inteAlgorithms
							.calcMixedBivInterest(scaByCatBivStats.get(i, j),
									ordinal);
					scaByCatInts.set(i, j, scaByCatInt);
				}
			}
		}
		return scaByCatInts;
	}
}
