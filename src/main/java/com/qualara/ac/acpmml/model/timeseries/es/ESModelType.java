package com.qualara.ac.acpmml.model.timeseries.es;

/**
 * The kind of an exponential smoothing model, by its trend and seasonality: simple (neither),
 * Holt (additive trend), Brown (polynomial exponential trend), damped (damped additive trend),
 * multiplicative trend, seasonal and multiplicative seasonal (season only), and the Winters-type
 * combinations of a trend with an additive or multiplicative season.
 */
public enum ESModelType {
    kESSimple, kESHolt, kESBrown, kESDamped, kESMTrend, kESSeasonal, kESMSeason, kESAWinters, kESMWinters,
    kESDampedASeason, kESDampedMSeason, kESMTrendASeason, kESMTrendMSeason;
}
