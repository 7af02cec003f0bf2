/*
 * Holds one cell of the parameter matrix: a parameter name, an optional target category, a
 * coefficient and degrees of freedom, each read and written through plain accessors.
 */
package com.qualara.ac.output.xmldata.pmml.generalregression;

public class PCell
{
    private String parameterName;
    private String targetCategory;
    /**
     * Boxed Double and Integer, so beta and df are null until set, and unboxing a null to a
     * primitive throws.
     */
    private Double beta;

    // Degrees of Freedom
    private Integer df;

    public String getParameterName()
    {
        return parameterName;
    }

    public void setParameterName(String parameterName)
    {
        this.parameterName = parameterName;
    }

    public String getTargetCategory()
    {
        return targetCategory;
    }

    public void setTargetCategory(String targetCategory)
    {
        this.targetCategory = targetCategory;
    }

    public Double getBeta()
    {
        return beta;
    }

    public void setBeta(Double beta)
    {
        this.beta = beta;
    }

    public Integer getDf()
    {
        return df;
    }

    public void setDf(Integer df)
    {
        this.df = df;
    }

}
