package com.ibm.spss.ml.datapreparation

import com.ibm.spss.ml.common.Container

/** The containers of a relevance and redundancy analysis (RRAOutput.json, example.json). */
class SmartDataPreprocessingRelevanceRedundancyAnalysisModel(val containers: Seq[Container])
