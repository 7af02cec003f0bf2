package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.DateTimeNormalizer;
import com.qualara.ac.stemdp.stemdp.settings.StemdpSettings;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.Arrays;
import java.util.List;

/**
 * @ClassName: DateTimeNormalizerEx
 * @Description: Based on DateTimeNormalizer in AC, normalizes either a single time field or a list of cyclic time fields
 */
public class DateTimeNormalizerEx extends DateTimeNormalizer {
  @Override
  public String copyright() {
    return "Copyright Sample Vendor 2011";
  }

  private double timeValue;
  private int dateTimeIndex = -1;
  private List<Integer> cyclicIndexList;
  private double cycValues[] = null;

  /**
   * Constructor
   * @param settings The STEMDP settings
   * @param varList The field list
   */
  public DateTimeNormalizerEx(StemdpSettings settings, VarList varList) {
    this( settings, varList, settings.getInputConvertorSettings() );
  }

  /**
   * Constructor
   * @param settings The STEMDP settings
   * @param varList The field list
   * @param convertorSettings The convertor settings
   */
  public DateTimeNormalizerEx(StemdpSettings settings, VarList varList, ConvertorSettings convertorSettings ) {
    // The parent gets Real storage at first; setStorage below replaces it once the time field
    // setup is known.
    super( convertorSettings, VariableStorage.Real );
    dateTimeIndex = settings.getRegularTimeField();
    // cycValues is only allocated when a cyclic list is given, and it keeps the list's size.
    cyclicIndexList = settings.getRegularCycFieldList();
    if (cyclicIndexList != null)
      cycValues = new double[cyclicIndexList.size()];
    VariableStorage timeStorge = VariableStorage.Real; 
    // A non-negative time field index selects the single time field path. Otherwise the cyclic
    // fields are used and storage is forced to Integer.
    if( dateTimeIndex >= 0) {
      timeStorge = varList.getVar(settings.getRegularTimeField()).getStorage();
    }
    else {
      timeStorge = VariableStorage.Integer;
    }
    this.setStorage(timeStorge);
  }

  /**
   * Constructor
   * @param convertorSettings The convertor settings
   * @param dateTimeIndex The time field index
   * @param storageForDTField The storage of the time field
   * @param cyclicIndexList The cyclic field index list
   */
  public DateTimeNormalizerEx(ConvertorSettings convertorSettings,  int dateTimeIndex, VariableStorage storageForDTField, List<Integer> cyclicIndexList ) {
    super( convertorSettings, VariableStorage.Real );
    this.dateTimeIndex = dateTimeIndex;
    this.cyclicIndexList = cyclicIndexList;
    if (this.cyclicIndexList != null)
      cycValues = new double[this.cyclicIndexList.size()];
    VariableStorage timeStorge = VariableStorage.Real; 
    if( dateTimeIndex >= 0) {
      timeStorge = storageForDTField;
    }
    else {
      timeStorge = VariableStorage.Integer;
    }
    this.setStorage(timeStorge);
  }
  
  /**
   * Get the normalized date time value
   * @param r The input record
   * @return the normalized date time value
   */
  public double getNormDateTime( Record r ) {
    double result = MissingValue.getMissing();
    // In the single field path the raw value is kept in timeValue, so getTimeValue reflects the
    // last record read.
    if( dateTimeIndex >= 0) {
      timeValue = ACUtils.doubleValue(r.getField(dateTimeIndex));
      result = normStdTime(timeValue);
    }
    else {
      // This path needs a non-null cyclic list. The array is reset to missing and then filled in
      // cyclicIndexList order, so position i holds the field at index i of that list.
      Arrays.fill(cycValues, MissingValue.getMissing());
      int i=0;
      for(Integer cycIndex: cyclicIndexList ) {
        cycValues[i] = ACUtils.doubleValue(r.getField(cycIndex));
        i++;
      }
      result = normNonStdTime( cycValues );
    }
    return result;
  }

  public VariableStorage getStorage() {
    return storage;
  }
  
  public double[] getCycValues() {
    return cycValues;
  }

  public double getTimeValue() {
    return timeValue;
  }
  
}
