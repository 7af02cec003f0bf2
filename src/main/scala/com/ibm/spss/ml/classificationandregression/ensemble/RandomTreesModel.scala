package com.ibm.spss.ml.classificationandregression.ensemble

import com.ibm.spss.ml.common.Container

/** The containers a random trees fit wrote (PMML, StatXML). */
class RandomTreesModel(val inputContainers: Seq[Container])
