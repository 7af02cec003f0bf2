package com.ibm.spss.ml.frequentpatternmining

import com.ibm.spss.ml.common.Container

/** The containers an event-based time series pattern search wrote (PatternXML, StatXML). */
class EventBasedTimeSeriesPatternFindingModel(val containers: Seq[Container])
