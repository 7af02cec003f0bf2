package com.ibm.spss.ml.classificationandregression

import com.ibm.spss.ml.common.Container

/** The containers a generalized linear model fit wrote (PMML, StatXML). */
class GeneralizedLinearModel(val inputContainers: Seq[Container])

/** The containers a linear regression fit wrote (PMML, StatXML). */
class LinearRegressionModel(val inputContainers: Seq[Container])

/** The containers a linear support vector machine fit wrote (PMML, StatXML). */
class LinearSupportVectorMachineModel(val inputContainers: Seq[Container])
