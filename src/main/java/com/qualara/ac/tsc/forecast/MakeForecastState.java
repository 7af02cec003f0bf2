/*
 * Builds forecast states that capture a fitted model's condition at the end of estimation, so
 * forecasting can continue from there. makeState returns an empty state for a type. MakeAMState
 * checks the data against an ARIMA model and computes the noise series. It then picks one of three
 * ARMA state kinds by estimation method and model features, and fills in predictor histories and
 * target differencing coefficients. MakeESState checks and transforms the series for an
 * exponential smoothing model and copies its saved level, trend and seasonal terms. Both builders
 * report failure by resetting the passed CompStatus and returning null.
 */
package com.qualara.ac.tsc.forecast;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.VADouble;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.DSymMat;
import com.qualara.ac.tsc.model.MessageIsolation;
import com.qualara.ac.tsc.model.MissingPattern;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.arima.AMDiffNDelay;
import com.qualara.ac.tsc.model.arima.AMModel;
import com.qualara.ac.tsc.model.arima.AMPolyLag;
import com.qualara.ac.tsc.model.arima.AMTrDiffSeries;
import com.qualara.ac.tsc.model.es.ESModel;
import com.qualara.ac.tsc.model.es.ESSmoothingState;
import com.qualara.ac.tsc.model.es.WIESSmState;
import com.qualara.ac.tsc.outlier.TSOutlierSpecList;
import com.qualara.ac.tsc.spec.AMModelSpec;
import com.qualara.ac.tsc.spec.ESModelSpec;

import java.util.ArrayList;
import java.util.List;

@FromCppClass("MakeForecastState")
public class MakeForecastState {
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }
    /**
     * Creates an empty forecast state of the given type
     *
     * @param type
     * @return result, or null for an unknown type
     */
    public static ForecastState makeState(BFSharedConst.ForecastStateType type) {
        // Null stays as the result for any type that has no case below.
        ForecastState result = null;

        switch (type) {
            case ES:
                result = new ESForecastState();
                break;
            case ARMACLS:
                result = new ARMACLSForecastState();
                break;
            // ARMA and ARMAML share the ML state class, which is also the class MakeAMState builds
            // on its general ML path.
            case ARMA:
            case ARMAML:
                result = new ARMAMLForecastState();
                break;
            case ARMAMLSP:
                result = new ARMAMLSpForecastState();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Makes the ARIMA model state. This function may modify the useSpan
     * parameter.
     *
     * @param model - AMModel
     * @param ySeries - TSDataSeries
     * @param xSeriesArray - TSDataSeriesArray
     * @param useSpan - TSSpan
     * @param stStatus - CompStatus
     * @return The method returns the made state if everything is successful,
     * otherwise it returns null.
     */
    public static ARMAForecastState MakeAMState( AMModel model,
                                     TSDataSeries ySeries,
                                     TSDataSeriesArray xSeriesArray,
                                     TSSpan useSpan,
                                     CompStatus stStatus) {
        ARMAForecastState pForecastState = null;
        // Zeroes the third span field, the lead time (the slot SetXHistories later reads with
        // LeadTime()), so the caller's span is changed in place before inspection.
        useSpan.SetSpan(useSpan.Begin(), useSpan.Length(), 0);
        TSSpan estSpan= new TSSpan();
        // Single-element arrays act as output parameters; -1 stays if inspection reports no bad
        // predictor, and it is passed into the status on failure.
        int []iFirstBadX = new int[1];
        iFirstBadX[0] = -1;
        CompStatus.RetCode dataCode = model.InspectSeries(ySeries, xSeriesArray,
                useSpan, estSpan, iFirstBadX);
        VADouble fullParmVector = new VADouble();
        // Parameters are read before the data check but used only after it passes.
        model.GetParmAll(fullParmVector, true);
        if (dataCode != CompStatus.RetCode.kRCOK) {
            stStatus.Reset(dataCode, false, iFirstBadX[0]);
            return null;
        }
        // Admissibility is checked only once the data are OK, so a data error takes precedence
        // over kRCFcstBadParms.
        if (!model.ParmsAdmissible(fullParmVector.toArray())) {
            stStatus.Reset(CompStatus.RetCode.kRCFcstBadParms);
            return null;
        }

        VADouble fullParmSEVector = new VADouble();
        model.GetParmSEAll(fullParmSEVector, true);

        // Builds the transformed and differenced target and predictors over estSpan, the span
        // filled in by inspection; the undifferenced transformed target is kept for the Z history
        // below.
        AMTrDiffSeries trDiff =
                new AMTrDiffSeries(model, ySeries, xSeriesArray, estSpan);

        TSDataSeriesArray trdiffXSeries = trDiff.GetTrDiffXSeriesArray();
        TSDataSeries trdiffYSeries = trDiff.GetTrDiffYSeries();
        TSDataSeries trYSeries = trDiff.GetTrYSeries();

        TSDataSeries actualN = new TSDataSeries(estSpan);
        TSDataSeries mu = new TSDataSeries(estSpan);
        TSDataSeries workSeries = new TSDataSeries(estSpan);

        // actualN, mu and workSeries are allocated over estSpan beforehand and filled by
        // ComputeNoise.
        model.ComputeNoise(trdiffYSeries, trdiffXSeries, estSpan,
                actualN, mu, workSeries);
        TSSpan noiseSpan = estSpan.clone();
        boolean []embeddedM = new boolean[1];
        embeddedM[0] = false;
        // Trims trailing missing noise values from a copy of estSpan and sets embeddedM if missing
        // values remain inside; estSpan itself is kept to measure the trimmed gap.
        MissingPattern.TSInitEndMissing(actualN, noiseSpan, embeddedM);

        // Example: estSpan ends at 100 and the last two noise values are missing, so noiseSpan
        // ends at 98 and periodDeficit is 2; stateSpan keeps the same begin, is two periods
        // shorter and carries 2 as its lead time.
        int periodDeficit = estSpan.End() - noiseSpan.End();
        TSSpan stateSpan = new TSSpan(estSpan.Begin(),
                estSpan.Length() - periodDeficit, periodDeficit);

        AMModelSpec paModelSpec = MessageIsolation.MakeAMModelSpec(model);
        // Compute state
        int []np = new int[1];
        np[0] = 0;
        int []nq = new int[1];
        nq[0] = 0;
        paModelSpec.GetARMADegrees(np, nq);
        // maxPQ of 0 means the model has no AR or MA terms, which routes it to the CLS state
        // below.
        int maxPQ = (np[0] > nq[0]) ? np[0] : nq[0];
        BFSharedConst.AMEstimationMethod estMethod = paModelSpec.GetEstimationMethod();
        int seasonLength = paModelSpec.GetSeasonLength();
        int secondSeasonLength = paModelSpec.GetSecondSeasonLength();
        int []yNonSeasonalDiff = new int[1];
        yNonSeasonalDiff[0] = 0;
        int []ySeasonalDiff = new int[1];
        ySeasonalDiff[0] = 0;
        int []ySecondSeasonalDiff = new int[1];
        ySecondSeasonalDiff[0] = 0;
        paModelSpec.GetYDiff(yNonSeasonalDiff, ySeasonalDiff, ySecondSeasonalDiff);
        // total number of periods consumed by differencing the target
        int yDiffDeg = yNonSeasonalDiff[0] + ySeasonalDiff[0] * seasonLength +
                ySecondSeasonalDiff[0] * secondSeasonLength;
        TSOutlierSpecList outlierList = paModelSpec.GetOutliers();
        // A single variance-change outlier is enough to rule out the MLSp state.
        boolean hasVCOutliers = (outlierList.GetOutlierSpecCount(BFSharedConst.OutlierType.kOVariance) > 0);
        double[] finalActualZ = null;
        double[] finalPredZ = null;
        // Example: one nonseasonal and one seasonal difference with season length 12 give yDiffDeg
        // 13, so 13 predicted Z values and 13 + periodDeficit actual values are kept; with no
        // differencing both arrays stay null.
        if (yDiffDeg > 0) {
            // the estimation region
            TSSpan fitSpan = new TSSpan(stateSpan.Begin(), stateSpan.Length(), 0);
            TSDataSeries predZ = new TSDataSeries();
            TSDataSeries varZ = new TSDataSeries();
            CompStatus fcstStatus = stStatus;
            // Forecasts over stateSpan with zero lead, so predZ holds in-sample predictions;
            // fcstStatus is the caller's own status object, not a copy.
            model.Forecast(ySeries, xSeriesArray, fitSpan, predZ, varZ, fcstStatus);
            // A forecast error returns null with its cause left in stStatus.
            if (fcstStatus.IsError())
                return null;

            // capture actualZ and predZ

            finalPredZ = new double[yDiffDeg];
            int endPred = stateSpan.End();

            for (int i = 0; i < yDiffDeg; i++) {
                // Keeps the last yDiffDeg predictions before stateSpan.End(), e.g. indices 85 to
                // 97 when End() is 98 and yDiffDeg is 13.
                finalPredZ[i] = predZ.get(endPred - yDiffDeg + i);
            }

            finalActualZ = new double[yDiffDeg + periodDeficit];
            for (int i = 0; i < yDiffDeg + periodDeficit; i++) {
                // Runs periodDeficit entries past the predicted slice, so actual transformed
                // values in the trailing periods with missing noise are also kept.
                finalActualZ[i] = trYSeries.get(endPred - yDiffDeg + i);
            }
        }

        // CLS or CML estimation, or a model without AR or MA terms, gets the conditional state
        // built from the final noise values; other methods get one of the two ML forms.
        if (estMethod == BFSharedConst.AMEstimationMethod.kCLS ||
                estMethod == BFSharedConst.AMEstimationMethod.kCML || maxPQ == 0) {
            VADouble finalImputedN = new VADouble();
            VADouble finalPredN = new VADouble();
            model.FinalStateCLS(actualN, noiseSpan, finalImputedN, finalPredN);
            // OK for PQ == 0
            pForecastState = new ARMACLSForecastState(stateSpan, paModelSpec,
                fullParmVector.toArray(),fullParmSEVector.toArray(),
                finalActualZ, finalPredZ, finalImputedN.toArray(), finalPredN.toArray());
        }
        else {
            // The MLSp state needs no missing values inside the noise span, some target
            // differencing and no variance-change outliers; any other case builds the general ML
            // state with its Omega matrix.
            if (!embeddedM[0] && yDiffDeg != 0 &&  !hasVCOutliers)
            {
                VADouble finalActualN = new VADouble();
                VADouble finalPredN = new VADouble();
                List<VADouble> finalThetas = new ArrayList<VADouble>();
                VADouble finalNu = new VADouble();
                int[] finalIterCount = new int[1];
                finalIterCount[0] = 0;

                model.FinalStateMLSp(actualN, noiseSpan, finalActualN,
                        finalPredN, finalThetas, finalNu, finalIterCount);
                pForecastState = new ARMAMLSpForecastState(stateSpan, paModelSpec,
                    fullParmVector.toArray(), fullParmSEVector.toArray(), finalActualZ, finalPredZ, finalActualN.toArray(),
                     finalPredN.toArray(), TSUtils.toArrayArray(finalThetas), finalNu.toArray(), finalIterCount[0]);

            }
            else {
                DSymMat finalOmega = new DSymMat();
                VADouble finalStateV = new VADouble();
                model.FinalStateML(actualN, noiseSpan, finalOmega, finalStateV);
                pForecastState = new ARMAMLForecastState(stateSpan, paModelSpec,
                    fullParmVector.toArray(), fullParmSEVector.toArray(), finalActualZ,
                    finalPredZ, finalOmega, finalStateV.toArray());
            }
        }
        // Capture predictor data
        SetXHistories(model, paModelSpec, xSeriesArray, trdiffXSeries, stateSpan, pForecastState);

        //set target diff coeff
        AMDiffNDelay diffDelay = model.getYDiff();
        // Coefficients are copied only when the model has both a differencing/delay part and a
        // difference polynomial; otherwise setTargetDiffCoeffs is not called.
        if (null != diffDelay) {
            AMPolyLag diffPoly = diffDelay.GetDiffPoly();
            if (null != diffPoly) {
                pForecastState.setTargetDiffCoeffs(diffPoly.GetCoeffs());
            }
        }

        return pForecastState;
    }

    /**
     * Stores, for each predictor, its recent raw values and trailing transfer-function
     * accumulations, all aligned to the end of stateSpan, writing into the state by predictor
     * index.
     */
    private static void SetXHistories(
            AMModel model,
            AMModelSpec modelSpec,
            TSDataSeriesArray xSeriesArray,
            TSDataSeriesArray trdiffXSeries,
            TSSpan stateSpan,
            ARMAForecastState forecastState

            ) {
        int xCount = model.XSeriesCount();
        // The lead time set by MakeAMState is the count of trailing periods with missing noise.
        int periodDeficit = stateSpan.LeadTime();
        TSSpan tfSpan = new TSSpan(stateSpan.Begin(), stateSpan.Length(), 0);
        int endTF = stateSpan.End();
        // Shared across predictors and resized only when its span differs from tfSpan, so each
        // AccumulateOneTF call reuses it.
        TSDataSeries oneTFInput = new TSDataSeries();

        for (int xIndex = 0; xIndex < xCount; xIndex++) {
            int []numeratorDegree = new int[1];
            numeratorDegree[0] = 0;
            int []denominatorDegree = new int[1];
            denominatorDegree[0] = 0;
            int []diffNDelayDegree = new int[1];
            diffNDelayDegree[0] = 0;
            modelSpec.GetXDegrees(xIndex, numeratorDegree, denominatorDegree, diffNDelayDegree);

            // With a denominator degree of 0 these arrays stay empty and no accumulation is run
            // for that predictor.
            double[] finalTFInput = new double[denominatorDegree[0]];
            double[] dOmaValues = new double[denominatorDegree[0]];
            double[] dDeltaValues = new double[denominatorDegree[0]];

            if (denominatorDegree[0] > 0) {
                if (!(oneTFInput.HasSpan(tfSpan))) {
                    oneTFInput.SetLength(tfSpan);
                }

                // create container series for the values to be accumulated
                TSDataSeries omaV = new TSDataSeries();
                omaV.SetLength(tfSpan);

                TSDataSeries deltaV = new TSDataSeries();
                deltaV.SetLength(tfSpan);

                // Fills the TF input and the numerator and delay filter outputs over tfSpan from
                // the differenced predictor series.
                model.AccumulateOneTF(trdiffXSeries, xIndex, tfSpan, oneTFInput, omaV, deltaV);

                for (int i = 0; i < denominatorDegree[0]; i++) {
                    // Keeps the last denominatorDegree values before endTF; with endTF 100 and
                    // degree 2 these are indices 98 and 99.
                    finalTFInput[i] = oneTFInput.get(endTF - denominatorDegree[0] + i);
                    dOmaValues[i] = omaV.get(endTF - denominatorDegree[0] + i);
                    dDeltaValues[i] = deltaV.get(endTF - denominatorDegree[0] + i);
                }
            }

            int xNumDeg = numeratorDegree[0] + diffNDelayDegree[0];
            // Example: numerator degree 2 and diff/delay degree 1 give xNumDeg 3; with
            // periodDeficit 2 the history holds 5 raw values read from endTF-3 through endTF+1,
            // reaching into the deficit periods.
            int xHistLen = xNumDeg + periodDeficit;

            double[] finalX = new double[xHistLen];
            if (xHistLen > 0) {
                for (int i = 0; i < xHistLen; i++) {
                    finalX[i] = xSeriesArray.get(xIndex).get(endTF - xNumDeg + i);
                }
            }

            forecastState.SetXHistory(xIndex, finalX, finalTFInput, dOmaValues, dDeltaValues, model.GetOneTFDiffCoffs(xIndex));
        }
    }

    /**
     * Make ES model state.
     *
     * @param model - ESModel
     * @param ySeries - TSDataSeries
     * @param useSpan - TSSpan
     * @param stStatus - CompStatus
     * @return State if everything is successful, otherwise return null
     */
    public static ESForecastState MakeESState(ESModel model,
                                    TSDataSeries ySeries,
                                    TSSpan useSpan, CompStatus stStatus) {
        ESForecastState pForecastState= null;

        VADouble fullParmVector = new VADouble();
        model.GetParmAll(fullParmVector, true);
        // ES models take no predictors, so inspection gets an empty predictor array.
        TSDataSeriesArray empty = new TSDataSeriesArray();
        TSSpan effSpan = new TSSpan();
        int []iFirstBadX = new int[1];
        // Here the bad-index default is 0, not the -1 used in MakeAMState.
        iFirstBadX[0] = 0;
        CompStatus.RetCode dataCode
                = model.InspectSeries(ySeries, empty, useSpan, effSpan, iFirstBadX);

        TSDataSeries trYSeries = new TSDataSeries();
        // Transformation runs only after a clean inspection, and its own return code then replaces
        // the inspection code.
        if (dataCode == CompStatus.RetCode.kRCOK) {
            dataCode = model.TransformSeries(ySeries, trYSeries, effSpan);
        }


        // Failures are checked in order: data or transform code, then inadmissible parameters,
        // then smoothing setup; each one leaves the result null.
        if (dataCode != CompStatus.RetCode.kRCOK)

            stStatus.Reset(dataCode, false, iFirstBadX[0]);

        else if (!model.ParmsAdmissible(fullParmVector.get()))

            stStatus.Reset(CompStatus.RetCode.kRCFcstBadParms);

        else {
            long estPerLength = useSpan.Length();
            // Passes one less than the length of useSpan, while smoothing itself runs over effSpan
            // from inspection.
            boolean success = model.SetSmState(trYSeries, effSpan,
                    estPerLength - 1);
            if (success) {
                WIESSmState wiSmState;
                ESSmoothingState smState = model.GetSavedSmState();
                double level = smState.Level();
                double trend = smState.Trend();
                int phase = smState.Phase();
                int cycleLength = smState.CycleLength();
                // Seasonal terms are copied index by index into plain arrays; a cycle length of 0
                // yields an empty array.
                double[] season = new double[cycleLength];
                for (int i = 0; i < cycleLength; i++) {
                    season[i] = smState.Season(i);
                }
                int secondPhase = smState.SecondPhase();
                int secondCycleLength = smState.SecondCycleLength();
                double[] secondSeason = new double[secondCycleLength];
                for (int i = 0; i < secondCycleLength; i++) {
                    secondSeason[i] = smState.SecondSeason(i);
                }

                wiSmState = new WIESSmState(level, trend, phase,
                        season, secondPhase, secondSeason);

                // The spec is rebuilt from the model's type, season lengths and constraint, and
                // the Y transform spec is set on it before the state stores it.
                ESModelSpec pModelSpec = ESModelSpec.MakeESModelSpec(model.GetESModelType(),
                        model.SeasonLength(), model.SecondSeasonLength(),
                        model.GetParmConstraint());

                VADouble fullParmSEVector = new VADouble();
                model.GetParmSEAll(fullParmSEVector, true);
                pModelSpec.SetYTransformSpec(model.GetYTransformSpec());
                pForecastState = new ESForecastState(effSpan, pModelSpec,
                                fullParmVector.get(), fullParmSEVector.get(),
                                wiSmState);
            }
            else
                stStatus.Reset(CompStatus.RetCode.kRCInitCompProb);
        }

        return pForecastState;
    }
}
