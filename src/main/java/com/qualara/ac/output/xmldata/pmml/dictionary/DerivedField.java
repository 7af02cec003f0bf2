/*
 * Describes a field computed from other fields. It holds the transformation parts it may carry,
 * such as value maps, an Apply expression, discretizations, a field reference and continuous or
 * discrete normalization, along with a transformation type and a list of extensions.
 * getSourceFieldName and getClassOfField each scan the extensions in order. They return the first
 * non-null SourceField's value or the first non-null ClassOfField.
 */
package com.qualara.ac.output.xmldata.pmml.dictionary;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.Field;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

@Copyright
public class DerivedField extends Field {
	
    private List<MapValues> mapValues;
    private Apply apply;
    private List<Discretize> discretizeList;
    private TransformationType transType;
    private FieldRef fieldRef;
    /**
     * Both normalizations are null until set, and either may be absent.
     */
    private NormContinuous normContinuous = null;
    private NormDiscrete normDiscrete = null;
    private List<Extension> extensionList;

    public NormContinuous getNormContinuous() {
        return normContinuous;
    }

    public void setNormContinuous(NormContinuous normContinuous) {
        this.normContinuous = normContinuous;
    }

    public NormDiscrete getNormDiscrete() {
        return normDiscrete;
    }
    
    public void setNormDiscrete(NormDiscrete normDisc) {
    	this.normDiscrete = normDisc;
    }

    /**
     * @return the mapValues
     */
    public List<MapValues> getMapValues() {
        return mapValues;
    }

    /**
     * @param mapValues
     */
    public void setMapValues(List<MapValues> mapValues) {
        this.mapValues = mapValues;
    }

    /**
     * @return the apply
     */
    public Apply getApply() {
        return apply;
    }

    /**
     * @param apply
     */
    public void setApply(Apply apply) {
        this.apply = apply;
    }

    public void setDiscretizeList(List<Discretize> discretizeList) {
        this.discretizeList = discretizeList;
    }

    /**
     * @return the discretizeList
     */
    public List<Discretize> getDiscretizeList() {
        return discretizeList;
    }

	public TransformationType getTransType() {
		return transType;
	}

	@Path(xpath="Extension/TransformationType/@value")
	public void setTransType(TransformationType transType) {
		this.transType = transType;
	}

	public FieldRef getFieldRef() {
		return fieldRef;
	}

	public void setFieldRef(FieldRef fieldRef) {
		this.fieldRef = fieldRef;
	}
	
	/**
     * @return the extensionList
     */
    public List<Extension> getExtensionList() {
        return extensionList;
    }
    
    /**
     * @param extensionList
     */
    public void setExtensionList(List<Extension> extensionList) {
        // Replacing the list changes what getSourceFieldName and getClassOfField return.
        this.extensionList = extensionList;
    }

    /**
     * get source field name
     * possible multiple return value, we only return the first one now.
     * @return String 
     */
    public String getSourceFieldName() {
    	String field = null;
    	// Returns null for a null or empty list, or when no extension has a SourceField. Once an
    	// earlier SourceField is found, later ones are never reached, and its value is returned
    	// even if that value is itself null.
    	if (extensionList != null && extensionList.size() > 0) {
    		for (Extension ext : extensionList) {
    			if (ext.getSourceField() != null) {
    				return ext.getSourceField().getValue();
    			}
    		}
    	}
    	return field;
    }
    
    /**
     * get class of field
     * @return ClassOfField 
     */    
    public ClassOfField getClassOfField() {
    	// Same first-match scan as getSourceFieldName, but returns the ClassOfField object itself,
    	// or null.
    	if (extensionList != null && extensionList.size() > 0) {
    		for (Extension ext : extensionList) {
    			if (ext.getClassOfField() != null) {
    				return ext.getClassOfField();
    			}
    		}    		
    	}
    	return null;
    }
}
