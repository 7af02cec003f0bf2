/*
 * Holds one regression table: an intercept, an optional target category, a list of numeric
 * predictors, a single categorical predictor and an extension, all set and read through plain
 * accessors with no checks.
 */
package com.qualara.ac.output.xmldata.pmml.generalregression;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.CategoricalPredictor;
import com.qualara.ac.output.xmldata.pmml.common.NumericPredictor;
import com.qualara.ac.output.xmldata.pmml.dictionary.Extension;

import java.util.List;

@Copyright
public class RegressionTable
{
    /**
     * Stored as text, not a number, so callers must parse it themselves; a value that is not
     * numeric is accepted here and fails only where it is parsed.
     */
    private String intercept;
    private String targetCategory;
    /**
     * No initial value, so getNumericPredictorList returns null until it is set, not an empty
     * list.
     */
    private List<NumericPredictor> numericPredictorList;
    private CategoricalPredictor categoricalPredictor;
    private Extension extension;

    public RegressionTable()
    {
    }

    public String getIntercept()
    {
        return intercept;
    }

    public void setIntercept(String intercept)
    {
        this.intercept = intercept;
    }

    public String getTargetCategory()
    {
        return targetCategory;
    }

    public void setTargetCategory(String targetCategory)
    {
        this.targetCategory = targetCategory;
    }

    public List<NumericPredictor> getNumericPredictorList()
    {
        return numericPredictorList;
    }

    public void setNumericPredictorList(
            List<NumericPredictor> numericPredictorList)
    {
        this.numericPredictorList = numericPredictorList;
    }

    public CategoricalPredictor getCategoricalPredictor()
    {
        return categoricalPredictor;
    }

    public void setCategoricalPredictor(
            CategoricalPredictor categoricalPredictor)
    {
        this.categoricalPredictor = categoricalPredictor;
    }

    public Extension getExtension()
    {
        return extension;
    }

    public void setExtension(Extension extension)
    {
        this.extension = extension;
    }

}
