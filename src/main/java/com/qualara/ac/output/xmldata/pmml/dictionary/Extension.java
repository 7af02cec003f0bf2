/*
 * Carries one extension entry: an extender, name and value, plus optional typed payloads (an
 * Array, SourceField, ClassOfField, PredictivePower, Action and ARIMA model), each null until set.
 * DerivedField scans a list of these for the first entry with a SourceField or ClassOfField.
 */
package com.qualara.ac.output.xmldata.pmml.dictionary;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.Array;
import com.qualara.ac.output.xmldata.pmml.timeseries.ARIMA;

@Copyright
public class Extension {
    /**
     * Nothing ties the typed payloads to name or value, so an entry may carry any mix of them.
     */
    private String extender;
    private String name;
    private Array array;
    private String value;
    /**
     * DerivedField.getSourceFieldName returns this field's getValue from the first extension where
     * it is set.
     */
    private SourceField sourceField;
    /**
     * DerivedField.getClassOfField returns the first non-null one of these across its extension
     * list.
     */
    private ClassOfField classOfField;
    private PredictivePower predictivePower;
    /**
     * Action is also the element type of StepSummary's action list.
     */
    private Action action;
    private ARIMA arima;
    
    /**
     * @return extender
     */
    public String getExtender() {
        return extender;
    }

    /**
     * @param extender
     */
    public void setExtender(String extender) {
        this.extender = extender;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return array
     */
    public Array getArray() {
        return array;
    }

    /**
     * @param array
     */
    public void setArray(Array array) {
        this.array = array;
    }
    
    /**
     * @return value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }
    
	public ARIMA getARIMA() {
		return arima;
	}

	public void setARIMA(ARIMA arima) {
		this.arima = arima;
	}    

    public SourceField getSourceField() {
		return sourceField;
	}

	public void setSourceField(SourceField sourceField) {
		this.sourceField = sourceField;
	}

	public ClassOfField getClassOfField() {
		return classOfField;
	}

	public void setClassOfField(ClassOfField classOfField) {
		this.classOfField = classOfField;
	}
	
	public PredictivePower getPredictivePower() {
		return predictivePower;
	}

	public void setPredictivePower(PredictivePower predictivePower) {
		this.predictivePower = predictivePower;
	}	
	
    /**
	 * @return the action
	 */
	public Action getAction() {
		return action;
	}

	/**
	 * @param action the action to set
	 */
	public void setAction(Action action) {
		this.action = action;
	}
}
