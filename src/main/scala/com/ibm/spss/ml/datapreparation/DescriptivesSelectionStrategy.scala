package com.ibm.spss.ml.datapreparation

import com.ibm.json.java.JSONObject
import com.ibm.spss.ml.common.Container
import org.apache.spark.sql.DataFrame

/**
 * The field pairs worth bivariate descriptives: fit runs the descriptives selection strategy
 * director through AFController and gives the model holding its FIELD_PAIR container.
 */
class DescriptivesSelectionStrategy {
  private val params = new JSONObject

  def setInputFieldList(fields: Array[String]): this.type = {
    DirectorFit.put(params, "inputFieldList", DirectorFit.list(fields))
    this
  }

  def setTargetFieldList(fields: Array[String]): this.type = {
    DirectorFit.put(params, "targetFieldList", DirectorFit.list(fields))
    this
  }

  /** At most this many pairs in all. */
  def setMaxPairs(n: Int): this.type = {
    DirectorFit.put(params, "maxNumOfAllPairs", n)
    this
  }

  def fit(df: DataFrame): DescriptivesSelectionStrategyModel =
    new DescriptivesSelectionStrategyModel(DirectorFit("descriptives", "selectionStrategy", params, df))
}

object DescriptivesSelectionStrategy {
  def apply(): DescriptivesSelectionStrategy = new DescriptivesSelectionStrategy
}

/** The containers the selection strategy wrote (FIELD_PAIR). */
class DescriptivesSelectionStrategyModel(val containers: Seq[Container])
