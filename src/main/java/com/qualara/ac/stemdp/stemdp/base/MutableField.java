package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.Field;

/**
 * @ClassName: MutableField
 * @Description: Based on Metadata Field class but contains setter
 */
public class MutableField extends Field {
  @Override
  public String copyright() {
    return "Copyright Sample Vendor 2011";
  }

  /**
   * Constructor
   * @param field The Metadata.Field instance
   */
  public MutableField(Field field) {
    super(field);
  }

  /**
   * Set the base field content
   * @param bfc BaseFieldContent instance
   */
  public void setBaseFieldContent( BaseFieldContent bfc ) {
    // bfc is stored as given, null included.
    baseFieldContent = bfc;
  }

  /**
   * Set the field name
   * @param name The new field name
   */
  public void setName( String name ) {
    // A null name or label is ignored and the current value is kept.
    if( name != null ) this.name = name;
  }

  /**
   * Set the display label
   * @param displayLabel
   */
  public void setDisplayLabel( String displayLabel ) {
    if( displayLabel != null ) this.displayLabel = displayLabel;
  }
  
}
