package com.ibm.spss.ml.datapreparation

import com.ibm.json.java.JSONObject
import com.ibm.spss.ml.common.Container
import org.apache.spark.sql.DataFrame

/**
 * Descriptives of a data frame: each setter sets one parameter of the descriptives director,
 * fit runs it through AFController and gives the model holding its StatXML and PMML containers.
 */
class Descriptives {
  private val params = new JSONObject

  private def set(name: String, value: Any): this.type = {
    DirectorFit.put(params, name, value)
    this
  }

  def setInputFieldList(fields: Array[String]): this.type = set("inputFieldList", DirectorFit.list(fields))

  def setTargetFieldList(fields: Array[String]): this.type = set("targetFieldList", DirectorFit.list(fields))

  def setRecordIDFieldList(fields: Array[String]): this.type = set("recordIDFieldList", DirectorFit.list(fields))

  def setDegenFieldList(fields: Array[String]): this.type = set("degenerateFieldList", DirectorFit.list(fields))

  /** The bivariate statistics of these pairs, each (field, field). */
  def setSelectedFieldPairs(pairs: List[(String, String)]): this.type = set("selectedFieldPairs", DirectorFit.list(pairs.map {
    case (a, b) =>
      val pair = new JSONObject
      DirectorFit.put(pair, "0", a)
      DirectorFit.put(pair, "1", b)
      pair
  }))

  def setStorageTypeHandling(v: String): this.type = set("storageTypeHandling", v)

  def setFieldRoleHandling(v: String): this.type = set("fieldRoleHandling", v)

  def setMeasureHandling(v: String): this.type = set("measureHandling", v)

  def setNumericDistSummaryMethod(v: String): this.type = set("computeDistSummaryForNumeric", v)

  def setCustomPctlAcc(v: String): this.type = set("customPercentilesAccuracy", v)

  def setCalcBiDataPrepStats(v: Boolean): this.type = set("computeBivStatsForBDP", v)

  def setIdentifyExtremeOutliers(v: Boolean): this.type = set("identifyExtremeOutliers", v)

  def setUseFeatureSelection(v: String): this.type = set("useFeatureSelection", v)

  def setUseEqualFreqBinning(v: Boolean): this.type = set("useEqualFreqBinning", v)

  def setUseMissingValueHandling(v: Boolean): this.type = set("useMissingValueHandling", v)

  def setUseSupervisedMerging(v: Boolean): this.type = set("useSupervisedMerging", v)

  def setZeroInflationDetection(v: Boolean): this.type = set("zeroInflationDetection", v)

  def setZeroInflationHandling(v: Boolean): this.type = set("zeroInflationHandling", v)

  def setTrimBlanks(v: String): this.type = set("trimBlanks", v)

  def setCalcDateDuration(v: Boolean): this.type = set("computeDateDuration", v)

  def setCalcTimeDuration(v: Boolean): this.type = set("computeTimeDuration", v)

  /**
   * The descriptives director has no parameter for binning time fields, so this setting is kept
   * here and not handed on.
   */
  def setUseTimeVarBinning(v: Boolean): this.type = this

  def setOutlierHandlingMethod(v: String): this.type = set("outlierHandlingMethod", v)

  def setOutlierDetectionMethod(v: String): this.type = set("outlierDetectionMethod", v)

  def setDistinctStrValThres(v: Int): this.type = set("diffStrValueThreshold", v)

  def setDistinctNumbericValThres(v: Int): this.type = set("diffNumValueThreshold", v)

  def setFieldRoleMissValThres(v: Double): this.type = set("fieldRoleMissingValueThreshold", v)

  def setCalcUniOutliers(v: Boolean): this.type = set("countUniOutliers", v)

  def setDataInterestingness(v: Boolean): this.type = set("dataInterestingness", v)

  def setOutParams(v: String): this.type = set("exportParameters", v)

  def fit(df: DataFrame): DescriptivesModel = new DescriptivesModel(DirectorFit("descriptives", "descriptives", params, df))
}

object Descriptives {
  def apply(): Descriptives = new Descriptives
}

/** The containers a descriptives fit wrote (StatXML, PMML), the input of later steps. */
class DescriptivesModel(val inputContainers: Seq[Container])
