/*
 * Holds an extension's extender and name strings, an optional value, a derived field reference, a
 * list of arrays, and optional nested data-preparation and Bayes net objects. It has no logic of
 * its own. MiningBuildTask copies its Bayes net settings when it is set, and PMML reads its data
 * preparation and Bayes net model through it, returning null when no extension is present.
 */
package com.qualara.ac.output.xmldata.pmml;

import com.qualara.ac.output.xmldata.pmml.adp.AutomatedDataPreparation;
import com.qualara.ac.output.xmldata.pmml.bayesnetmodel.BayesNetModel;
import com.qualara.ac.output.xmldata.pmml.bayesnetmodel.BayesNetSettings;
import com.qualara.ac.output.xmldata.pmml.common.Array;

import java.util.List;

public class Extension {
    private String extender;

    private String name;

    /**
     * This field is exposed through getAutomatedDataPreparation and setAutomatedDataPreparation,
     * so its property name differs from the field name adp.
     */
    private AutomatedDataPreparation adp;
	
	private BayesNetModel bayesNetModel;
	
	/**
	 * MiningBuildTask.setExtension reads this field only once, so a later setBayesNetSettings call
	 * is not seen by that task.
	 */
	private BayesNetSettings bayesNetSettings;
	
	private String value;
    private DerivedFieldRef derivedFieldRef;
    private List<Array> arrayList;

    public String getExtender() {
        return extender;
    }

    public void setExtender(String extender) {
        this.extender = extender;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AutomatedDataPreparation getAutomatedDataPreparation() {
        return adp;
    }

    public void setAutomatedDataPreparation(AutomatedDataPreparation adp) {
        this.adp = adp;
    }

	public BayesNetModel getBayesNetModel() {
		return bayesNetModel;
	}

	public void setBayesNetModel(BayesNetModel bayesNetModel) {
		this.bayesNetModel = bayesNetModel;
	}

	public BayesNetSettings getBayesNetSettings() {
		return bayesNetSettings;
	}

	public void setBayesNetSettings(BayesNetSettings bayesNetSettings) {
		this.bayesNetSettings = bayesNetSettings;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

    public DerivedFieldRef getDerivedFieldRef() {
        return derivedFieldRef;
    }

    public void setDerivedFieldRef(DerivedFieldRef derivedFieldRef) {
        this.derivedFieldRef = derivedFieldRef;
    }

    public List<Array> getArrayList() {
        return arrayList;
    }

    public void setArrayList(List<Array> arrayList) {
        this.arrayList = arrayList;
    }
}
