/*
 * Lists a model's data fields and answers name-based lookups on them: finding a field, its display
 * name, and whether its optype or data type is continuous, ordinal or string.
 */
package com.qualara.ac.output.xmldata.pmml.dictionary;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.NonNegativeInteger;
import com.qualara.ac.output.xmldata.pmml.type.Optype_Type;

import java.util.List;

@Copyright
public class DataDictionary {

    private NonNegativeInteger numberOfFields;

    private List<DataField> dataFieldList;

    public DataDictionary() {
    }

    public void setDataFieldList(List<DataField> dataFieldList) {
        this.dataFieldList = dataFieldList;
    }

    public int getNumberOfFields() {
        // numberOfFields is stored separately from dataFieldList and is not derived from its size.
        return numberOfFields.getValue();
    }
    
    public void setNumberOfFields(int numberOfFields) {
        this.numberOfFields = NonNegativeInteger.parse(numberOfFields);
    }

    /**
     * @return the dataFieldList
     */
    public List<DataField> getDataFieldList() {
        return dataFieldList;
    }

    public DataField getDataField(String name) {
        // Returns the first field whose name equals the argument, or null if none does.
        for (DataField df : dataFieldList) {
            if (name.equals(df.getName())) {
                return df;
            }
        }
        return null;
    }
    
    public String getDataFieldDisplayName(String name) {    	
    	// Null, empty or unknown names give an empty string. A known field gives its display name,
    	// or its own name when the display name is null or empty; for example, field "age" with
    	// display name "" yields "age".
    	if (null == name || name.isEmpty()) {
    		return "";
    	}
    	for (DataField df : dataFieldList) {
    		if (name.equals(df.getName())) {
    			String displayName = df.getDisplayName();
    			if (null != displayName && !displayName.isEmpty())
    				return displayName;
    			else
    				return name;
            }
        }
    	return "";
    }
    
    public boolean isFieldContinuous(String fieldName) {
    	DataField field = getDataField(fieldName);
    	return (field.getOptype() == Optype_Type.continuous) ? true : false;
    }
    
    public boolean isFieldOrdinal(String fieldName) {
    	DataField field = getDataField(fieldName);
    	return (field.getOptype() == Optype_Type.ordinal) ? true : false;
    }    

    public boolean isFieldString(String fieldName) {
    	DataField field = getDataField(fieldName);
    	// An unknown field name gives false.
    	if (field != null) {
    		return field.getDataType().isString();
    	}
    	return false;
    }    
}
