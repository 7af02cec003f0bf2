/*
 * Reads typed values out of a framework Parameters collection by name, casting each stored
 * parameter value to the concrete value class and unwrapping it into a plain Java type. Instances
 * are made through getParser, which wraps the collection given to it; every getter then looks the
 * name up again on that same collection. Scalar getters assume the parameter exists, while the
 * list getters return null for a missing name and otherwise build a fresh ArrayList. The
 * nested-list getters expect a list whose elements are themselves lists.
 */
package com.qualara.ac.acbase.parameter;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.types.IntParamType;

import java.util.ArrayList;
import java.util.List;

/**
 * This class adapts the different primitive data types specified in the
 * {@code Parameter} to returning the corresponding type of data.
 */
public class ParamParser {

   /**
    * The collection every lookup goes through; set once by the constructor and readable by
    * subclasses.
    */
   protected Parameters params = null;

   /**
    * Static factory; the constructor is protected, so outside callers get instances here while
    * subclasses can still extend the class.
    */
   public static ParamParser getParser(Parameters params) {
      return new ParamParser(params);
   }

   protected ParamParser(Parameters params) {
      this.params = params;
   }

   /**
    * The only check for presence: the other getters are called with names assumed to resolve, and
    * hasParam reports that by a non-null lookup.
    */
   public boolean hasParam(String name) {
      if (params.getParameter(name) != null) {
         return true;
      }
      else {
         return false;
      }
   }
   
   /**
    * The parameter is dereferenced without a null check, so for an optional name call hasParam
    * first; the stored value must be a BoolParamValue or the cast throws ClassCastException.
    */
   public Boolean getBool(String name) {
      Parameter param = params.getParameter(name);
      return ((com.qualara.analyticframework.api.parameters.values.BoolParamValue) param
                  .getValue()).getValue();
   }

   /**
    * The value is stored as a Long and narrowed with intValue, which keeps only the low 32 bits:
    * 4294967297L comes back as 1.
    */
   public Integer getInt(String name) {
      Parameter param = params.getParameter(name);
      Long lVal = ((com.qualara.analyticframework.api.parameters.values.IntParamValue) param
            .getValue()).getValue();
      return lVal.intValue();
   }
   
   /**
    * Same lookup as getInt but returns the full Long with no narrowing.
    */
   public Long getLong(String name) {
      Parameter param = params.getParameter(name);
      Long lVal = ((com.qualara.analyticframework.api.parameters.values.IntParamValue) param
            .getValue()).getValue();
      return lVal;
   }

   /**
    * Accepts either an integer or a real value; an IntParamValue holding 3 returns 3.0, and
    * anything else is cast to RealParamValue.
    */
   public Double getDouble(String name) {
      Parameter param = params.getParameter(name);
      if (param.getValue() instanceof com.qualara.analyticframework.api.parameters.values.IntParamValue) {
         return ((com.qualara.analyticframework.api.parameters.values.IntParamValue) param
               .getValue()).getValue().doubleValue();
      }
      else {
         return ((com.qualara.analyticframework.api.parameters.values.RealParamValue) param
               .getValue()).getValue();
      }
   }

   /**
    * Unlike the other scalar getters this tolerates absence: a missing parameter or a null value
    * both yield null.
    */
   public String getString(String name) {
      String result = null;
      Parameter param = params.getParameter(name);
      if (param != null && param.getValue() != null) {
         result = ((com.qualara.analyticframework.api.parameters.values.StringParamValue) param
               .getValue()).getValue();
      }
      
      return result;
   }

   /**
    * Returns null when the name is not found, but an empty list when the parameter exists with a
    * null value, so callers can tell the two apart.
    */
   public List<String> getStringList(String name) {
      List<String> valueList = null;

      Parameter param = params.getParameter(name);

      if (param != null) {
         valueList = new ArrayList<String>();
         com.qualara.analyticframework.api.parameters.values.ListParamValue listParamVal = (ListParamValue) param
               .getValue();

         if (listParamVal != null) {
            for (com.qualara.analyticframework.api.parameters.ParamValue paramVal : listParamVal) {
               valueList.add(((com.qualara.analyticframework.api.parameters.values.StringParamValue) paramVal).getValue());
            }
         }
      }

      return valueList;
   }

   /**
    * Each element is narrowed with intValue as in getInt; the list value itself is iterated
    * without a null check, unlike getStringList.
    */
   public List<Integer> getIntList(String name) {
      List<Integer> valueList = null;

      Parameter param = params.getParameter(name);

      if (param != null) {
         valueList = new ArrayList<Integer>();
         com.qualara.analyticframework.api.parameters.values.ListParamValue listParamVal = (ListParamValue) param
               .getValue();

         for (com.qualara.analyticframework.api.parameters.ParamValue paramVal : listParamVal) {
            Long lVal = ((com.qualara.analyticframework.api.parameters.values.IntParamValue) paramVal).getValue();
            valueList.add(lVal.intValue());
         }
      }

      return valueList;
   }
   
   /**
    * Elements are classified by their declared type rather than by value class, so a mixed list
    * holding 2 and 0.5 becomes [2.0, 0.5].
    */
   public List<Double> getDoubleList(String name) {
      List<Double> valueList = null;

      Parameter param = params.getParameter(name);

      if (param != null) {
         valueList = new ArrayList<Double>();
         com.qualara.analyticframework.api.parameters.values.ListParamValue listParamVal = (ListParamValue) param
               .getValue();

         for (com.qualara.analyticframework.api.parameters.ParamValue paramVal : listParamVal) {
            if (paramVal.getType() instanceof IntParamType) {
               valueList.add((double)((com.qualara.analyticframework.api.parameters.values.IntParamValue) paramVal).getValue().longValue());
            }
            else {
               valueList.add(((com.qualara.analyticframework.api.parameters.values.RealParamValue) paramVal).getValue());
            }
         }
      }

      return valueList;
   }

   /**
    * Each element of the outer list must itself be a ListParamValue whose entries are all string
    * values; the result keeps the outer order and each inner order.
    */
   public List<List<String>> getStringListList(String name) {
      List<List<String>> valueList = null;

      Parameter param = params.getParameter(name);

      if (param != null) {
         valueList = new ArrayList<List<String>>();
         com.qualara.analyticframework.api.parameters.values.ListParamValue listParamVal = (ListParamValue) param
               .getValue();

         if (listParamVal != null) {
            for (com.qualara.analyticframework.api.parameters.ParamValue paramVal : listParamVal) {
               List<String> valueListInner = new ArrayList<String>();
               com.qualara.analyticframework.api.parameters.values.ListParamValue listParamValInner = (ListParamValue) paramVal;
               for (com.qualara.analyticframework.api.parameters.ParamValue paramValInner : listParamValInner) {
                  valueListInner
                     .add(((com.qualara.analyticframework.api.parameters.values.StringParamValue) paramValInner).getValue());
               }

               valueList.add(valueListInner);
            }
         }
      }

      return valueList;
   }

   /**
    * Same nesting as getStringListList, with each inner entry narrowed to int as in getInt.
    */
   public List<List<Integer>> getIntListList(String name) {
      List<List<Integer>> valueList = null;

      Parameter param = params.getParameter(name);

      if (param != null) {
         valueList = new ArrayList<List<Integer>>();
         com.qualara.analyticframework.api.parameters.values.ListParamValue listParamVal = (ListParamValue) param
               .getValue();

         if (listParamVal != null) {
            for (com.qualara.analyticframework.api.parameters.ParamValue paramVal : listParamVal) {
               List<Integer> valueListInner = new ArrayList<Integer>();
               com.qualara.analyticframework.api.parameters.values.ListParamValue listParamValInner = (ListParamValue) paramVal;
               for (com.qualara.analyticframework.api.parameters.ParamValue paramValInner : listParamValInner) {
                  valueListInner
                     .add(((com.qualara.analyticframework.api.parameters.values.IntParamValue) paramValInner).getValue()
                        .intValue());
               }

               valueList.add(valueListInner);
            }
         }
      }

      return valueList;
   }
   
   /**
    * Generic form of the nested getters; the cast to T is unchecked because of erasure, so a wrong
    * T only fails later, when the caller reads an element as that type.
    */
   public <T> List<List<T>> getListListValue(String name) {
      List<List<T>> valueList = null;

      Parameter param = params.getParameter(name);

      if (param != null) {
         valueList = new ArrayList<List<T>>();
         com.qualara.analyticframework.api.parameters.values.ListParamValue listParamVal = (ListParamValue) param
               .getValue();

         if (listParamVal != null) {
            for (com.qualara.analyticframework.api.parameters.ParamValue paramVal : listParamVal) {
               List<T> valueListInner = new ArrayList<T>();
               com.qualara.analyticframework.api.parameters.values.ListParamValue listParamValInner = (ListParamValue) paramVal;
               for (com.qualara.analyticframework.api.parameters.ParamValue paramValInner : listParamValInner) {
                  valueListInner
                     .add((T) ((com.qualara.analyticframework.api.parameters.values.TypedParamValue) paramValInner).getValue());
               }

               valueList.add(valueListInner);
            }
         }
      }

      return valueList;
   }

   /**
    * Each element must be a BoolParamValue; as in getIntList the list value is iterated without a
    * null check.
    */
   public List<Boolean> getBooleanList(String name) {
      List<Boolean> valueList = null;

      Parameter param = params.getParameter(name);

      if (param != null) {
         valueList = new ArrayList<Boolean>();
         com.qualara.analyticframework.api.parameters.values.ListParamValue listParamVal = (ListParamValue) param
               .getValue();

         for (com.qualara.analyticframework.api.parameters.ParamValue paramVal : listParamVal) {
            Boolean lVal = ((com.qualara.analyticframework.api.parameters.values.BoolParamValue) paramVal).getValue();
            valueList.add(lVal);
         }
      }

      return valueList;
   }
}
