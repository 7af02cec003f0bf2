package com.ibm.spss.ml.forecasting

import com.ibm.spss.ml.common.Container

/** The containers a temporal causal model fit wrote (TCMXML). */
class TemporalCausalModel(val containers: Seq[Container])

/** The containers a time series data preparation wrote (TSDPOutput.json). */
class TimeSeriesDataPreparation(val containers: Seq[Container])
