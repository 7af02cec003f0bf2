package com.ibm.spss.ml.classificationandregression.tree

import com.ibm.spss.ml.common.Container

/** The containers a CHAID tree fit wrote (PMML, StatXML). */
class CHAIDModel(val inputContainers: Seq[Container])
