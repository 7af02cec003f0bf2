package com.qualara.ac.acpmml.common;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.datarecord.DataVal;

/**
* Defines output content that is not just the predicted value<br>
* 予測された値のみでないOutput内容を定義します。<br>
*/
public class OutputField extends TransformVar {

   /** 
    * サブクラスのバージョン管理用フィールドです<br>
    */
   private static final long serialVersionUID = 5479545044668870469L;

   /** 
    * 出力フィールドのResultFeature値。<br>
    */
   protected ResultFeature resultFeature = ResultFeature.consequent;

   /** 
    * このOutputFieldに関連付けられたフィールドの名前<br>
    */
   protected String targetField = "";

   /** 
    * OutputFieldの出力値が最終結果であるかを表す。<br>
    */
   protected boolean isFinalResult = true;

   /**
    * The category a probability field is about (PMML value attribute), null for the probability
    * of the predicted category.
    */
   protected DataVal value = null;
   
   /**
    * OutputFieldを構築する。<br>
    *
    * @param vName OutputFieldの名前
    * @param displayName 出力変数表示名前
    * @param vMLevel 出力変数の測定水準
    */
   public OutputField(String vName, String displayName, MeasureLevel vMLevel) {
     // Storage is left unset here. The feature stays consequent, targetField stays "" and
     // isFinalResult stays true.
     super(vName, displayName, vMLevel);
   }

   /**
    * OutputFieldを構築する。<br>
    *
    * @param name OutputFieldの名前
    * @param mLevel 出力変数の測定水準
    * @param storage 出力変数の型
    * @param feature 出力フィールドのResultFeature値
    */
   public OutputField(String name, MeasureLevel mLevel, VariableStorage storage, ResultFeature feature) {
       // targetField defaults to "".
       this(name, mLevel, storage, feature, "");
   }

   /**
    * OutputFieldを構築する。<br>
    *
    * @param name OutputFieldの名前
    * @param mLevel 出力変数の測定水準
    * @param storage 出力変数の型
    * @param feature 出力フィールドのResultFeature値
    * @param targetField このOutputFieldに関連付けられたフィールドの名前
    */
   public OutputField(String name, MeasureLevel mLevel, VariableStorage storage, ResultFeature feature, String targetField) {
       // The name doubles as the display name.
       super(name, name, mLevel);
       this.setStorage(storage);
       this.setResultFeature(feature);
       this.setTargetField(targetField);
   }

   /**
    * 出力変数表示名前を返します<br>
    *
    * @return 出力変数表示名前
    */
   String getDisplayName() {
       // The display name lives in the inherited label field, so changing either changes both.
       // Access is package-private.
       return this.label;
   }

   /**
    * 出力変数表示名前を設定します<br>
    *
    * @param displayName
    *            出力変数表示名前
    */
   void setDisplayName(String displayName) {
       this.label = displayName;
   }

   /**
   * Returns ResultFeature値。
   *
   * @return ResultFeature値
   */
   public ResultFeature getResultFeature() {
      return resultFeature;
   }

   /**
    * ResultFeature値を設定します
    *
    * @param resultFeature ResultFeature値
    */
   public void setResultFeature(ResultFeature resultFeature) {
       // No null check. Output uses this value as a HashMap key, so a null feature is filed under
       // the null key.
       this.resultFeature = resultFeature;
   }

   /**
    * このOutputFieldに関連付けられたフィールドの名前を返します
    * 
    * @return このOutputFieldに関連付けられたフィールドの名前
    */
   public String getTargetField() {
       return targetField;
   }

   /**
    * このOutputFieldに関連付けられたフィールドの名前を設定します
    * 
    * @param targetField このOutputFieldに関連付けられたフィールドの名前
    */
   public void setTargetField(String targetField) {
       this.targetField = targetField;
   }

   /**
    * OutputFieldの出力値が最終結果であるかを返します
    * 
    * @return true:最終結果の場合　false: 中間結果の場合
    */
   public boolean isFinalResult() {
       return this.isFinalResult;
   }

   /**
    * @return the category of a probability field, or null
    */
   public DataVal getValue() {
       return this.value;
   }

   /**
    * @param value the category of a probability field
    */
   public void setValue(DataVal value) {
       this.value = value;
   }

   /**
    * OutputFieldの出力値が最終結果であるかを設定します
    * 
    * @param isFinalResult
    *            true:最終結果の場合　false: 中間結果の場合
    */
   public void setFinalResult(boolean isFinalResult) {
       // Defaults to true, meaning a final result; false marks an intermediate result.
       this.isFinalResult = isFinalResult;
   }
}
