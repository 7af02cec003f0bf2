package com.qualara.ac.acpmml.model.timeseries;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.BasicScoreResult;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.timeseries.es.SeasonalityExpoSmooth;
import com.qualara.ac.acpmml.model.timeseries.es.SeasonalityType;
import com.qualara.ac.acpmml.model.timeseries.es.TrendExpoSmooth;
import com.qualara.ac.acpmml.model.timeseries.es.TrendType;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A PMML TimeSeriesModel scored by its exponential smoothing model: each record asks for the
 * forecast h steps after the end of the fitted series. h is the value of the model's first active
 * field (rounded to a whole number); a model without active fields numbers the records, so the
 * first record gets the forecast for h = 1, the second for h = 2, and so on.
 * <p>
 * With level L (smoothed at the end of the series), trend T, damping phi and smoothing weight
 * alpha, the point forecast is L (no trend), L + h*T (additive), L + T*(phi + ... + phi^h)
 * (damped additive), L*T^h (multiplicative), L*T^(phi + ... + phi^h) (damped multiplicative) or
 * L + (h - 1 + 1/alpha)*T (polynomial exponential, Brown); an additive season adds, a
 * multiplicative season multiplies by, the seasonal component of the forecast's place in the
 * season. The standard error (when the error variance is known and there is no season) is
 * sqrt(variance * (1 + psi_1^2 + ... + psi_(h-1)^2)) with the weights psi_j of the error
 * correction form: alpha (simple), alpha*(1 + j*gamma) (additive trend),
 * alpha*(1 + gamma*(phi + ... + phi^j)) (damped), 2*alpha + (j-1)*alpha^2 (Brown).
 */
public class TimeSeriesModel extends BaseModel {

    private TimeSeries timeSeries;
    private ExponentialSmoothing exponentialSmoothing;
    private BestFitType bestFitType = BestFitType.Unknown;
    private final AtomicInteger recordNumber = new AtomicInteger();

    public TimeSeriesModel(ScoreModel parent) {
        super(parent);
    }

    public TimeSeries getTimeSeries() {
        return timeSeries;
    }

    public void setTimeSeries(TimeSeries timeSeries) {
        this.timeSeries = timeSeries;
    }

    public ExponentialSmoothing getExponentialSmoothing() {
        return exponentialSmoothing;
    }

    public void setExponentialSmoothing(ExponentialSmoothing exponentialSmoothing) {
        this.exponentialSmoothing = exponentialSmoothing;
    }

    public BestFitType getBestFitType() {
        return bestFitType;
    }

    public void setBestFitType(BestFitType bestFitType) {
        this.bestFitType = bestFitType;
    }

    @Override
    public ModelType getType() {
        return ModelType.TimeSeriesModel;
    }

    @Override
    public String getSubType() {
        return bestFitType.toString();
    }

    @Override
    public boolean finishSetup() {
        // Only exponential smoothing models carry what a forecast needs.
        if (bestFitType != BestFitType.ExponentialSmoothing || exponentialSmoothing == null) {
            throw new ACException(Messages.MODEL_NOT_SUPPORTED, "TimeSeriesModel bestFit=" + bestFitType);
        }
        return super.finishSetup();
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> result = super.getPossibleResultDescriptors();
        if (result == null) {
            result = new ArrayList<ScoreResultDescriptor>();
            Variable target = getTarget();
            if (settings.isOutputPrediction() || settings.isOutputAll()) {
                result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(), target
                        .getStorage()));
            }
            if (settings.isOutputStandardDeviation() || settings.isOutputAll()) {
                result.add(new ScoreResultDescriptor(ScoreResultType.StandardError, target.getName(), target
                        .getStorage()));
            }
        }
        return result;
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        Record record = super.score(inputRecord, isEncoded);
        double horizon;
        List<Variable> predictors = getPredictors();
        if (predictors != null && !predictors.isEmpty()) {
            Variable field = predictors.get(0);
            int index = field.getValueIndex();
            horizon = index >= 0 && index < record.getNumFields() ? ScoreUtils.doubleValue(record.getField(index))
                    : MissingValue.getMissing();
        } else {
            horizon = recordNumber.incrementAndGet();
        }
        BasicScoreResult bsr = new BasicScoreResult();
        String targetName = getTarget().getName();
        if (!MissingValue.isMissing(horizon) && Math.round(horizon) >= 1) {
            int h = (int) Math.round(horizon);
            double forecast = forecast(h);
            if (!MissingValue.isMissing(forecast)) {
                bsr.setPredictedValueOfTarget(targetName, new RealVal(forecast));
                bsr.setStandardError(targetName, standardError(h));
            }
        }
        return getScoreRecord(record, bsr);
    }

    /**
     * The point forecast h steps after the end of the series, missing when the model lacks a
     * part it needs.
     */
    public double forecast(int h) {
        ExponentialSmoothing es = exponentialSmoothing;
        double level = es.getSmoothedValueOfLevel();
        if (MissingValue.isMissing(level)) {
            return MissingValue.getMissing();
        }
        double value = level;
        TrendExpoSmooth trend = es.getTrendExPoSmooth();
        if (trend != null) {
            double t = trend.getSmoothedValue();
            if (MissingValue.isMissing(t)) {
                return MissingValue.getMissing();
            }
            double phi = trend.getPhi();
            switch (trend.getTrend()) {
            case Additive:
                value = level + h * t;
                break;
            case DampedAdditive:
                value = level + t * dampedSum(phi, h);
                break;
            case Multiplicative:
                value = level * Math.pow(t, h);
                break;
            case DampedMultiplicative:
                value = level * Math.pow(t, dampedSum(phi, h));
                break;
            case PolynomialExponential:
                value = level + (h - 1 + 1.0 / es.getAlphaOfLevel()) * t;
                break;
            default:
                return MissingValue.getMissing();
            }
        }
        SeasonalityExpoSmooth season = es.getSeasonalityExpoSmooth();
        if (season != null) {
            double s = season.getComponent(h);
            if (MissingValue.isMissing(s)) {
                return MissingValue.getMissing();
            }
            if (season.getType() == SeasonalityType.Multiplicative) {
                value *= s;
            } else {
                value += s;
            }
        }
        return value;
    }

    /**
     * The standard error of the forecast h steps ahead; missing without an error variance, with a
     * season, or for a trend without a linear error correction form.
     */
    public double standardError(int h) {
        ExponentialSmoothing es = exponentialSmoothing;
        double variance = es.getErrVariance();
        double alpha = es.getAlphaOfLevel();
        if (MissingValue.isMissing(variance) || MissingValue.isMissing(alpha) || es.getSeasonalityExpoSmooth() != null) {
            return MissingValue.getMissing();
        }
        TrendExpoSmooth trend = es.getTrendExPoSmooth();
        TrendType type = trend != null ? trend.getTrend() : null;
        double gamma = trend != null ? trend.getGamma() : 0.0;
        double sum = 1.0;
        for (int j = 1; j < h; j++) {
            double psi;
            if (type == null) {
                psi = alpha;
            } else if (type == TrendType.Additive) {
                psi = alpha * (1 + j * gamma);
            } else if (type == TrendType.DampedAdditive) {
                psi = alpha * (1 + gamma * dampedSum(trend.getPhi(), j));
            } else if (type == TrendType.PolynomialExponential) {
                psi = 2 * alpha + (j - 1) * alpha * alpha;
            } else {
                return MissingValue.getMissing();
            }
            if (MissingValue.isMissing(psi)) {
                return MissingValue.getMissing();
            }
            sum += psi * psi;
        }
        return Math.sqrt(variance * sum);
    }

    /** phi + phi^2 + ... + phi^h */
    private static double dampedSum(double phi, int h) {
        double sum = 0.0;
        double power = 1.0;
        for (int i = 1; i <= h; i++) {
            power *= phi;
            sum += power;
        }
        return sum;
    }
}
