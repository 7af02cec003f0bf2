package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.Range;
import com.qualara.datamodel.ValidValues;

/**
 * @ClassName: MutableBaseFieldContent
 * @Description: Based on metadata class BaseFieldContent but contains setter
 */
public class MutableBaseFieldContent extends BaseFieldContent {
  @Override
  public String copyright() {
    return "Copyright Sample Vendor 2011";
  }

  /**
   * Constructor
   * @param content The base field content
   */
  public MutableBaseFieldContent( BaseFieldContent content ) {
    // The setters below assign this object's range and values fields directly, and null is
    // accepted.
    super(content);
  }

  /**
   * Set field range
   * @param range The input range
   */
  public void setRange(Range range) {
    this.range = range;
  }
  
  /**
   * Set the field values
   * @param values The field values
   */
  public void setValues(ValidValues values) {
    this.values = values;
  }

}
