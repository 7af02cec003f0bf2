package com.ibm.spss.ml.forecasting.traditional

import com.ibm.spss.ml.common.Container

/** The containers a time series forecasting fit wrote (PMML and StatXML, one entry per series). */
class TimeSeriesForecastingModel(val containers: Seq[Container])

/** The containers a Croston forecasting fit wrote (PMML, one entry per series). */
class TimeSeriesForecastingCrostonModel(val containers: Seq[Container])
