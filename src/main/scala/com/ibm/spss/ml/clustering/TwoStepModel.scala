package com.ibm.spss.ml.clustering

import com.ibm.spss.ml.common.Container

/** The containers a two-step cluster fit wrote (PMML, StatXML). */
class TwoStepModel(val inputContainers: Seq[Container])
