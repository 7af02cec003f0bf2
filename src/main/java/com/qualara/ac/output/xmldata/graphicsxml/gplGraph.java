/*
 * Holds one graph's id, summary, controls, templates and embedded sources, and derives three
 * strings from them. The category comes from the controls' "model" entry. Each of two source
 * references comes from the first embedded source whose name starts with a given prefix. Each
 * lookup falls back to an empty string when the data it needs is absent.
 */
package com.qualara.ac.output.xmldata.graphicsxml;

import java.util.List;

public class gplGraph
{
    private String id;
    private summary summaryData;
    private controls controlData;
    private List<template> templateList;
    private List<embeddedSource> embeddedSourceList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public summary getSummaryData() {
        return summaryData;
    }

    public void setSummaryData(summary summaryData) {
        this.summaryData = summaryData;
    }

    public controls getControlData() {
        return controlData;
    }

    public void setControlData(controls controlData) {
        this.controlData = controlData;
    }

    public List<template> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(List<template> templateList) {
        this.templateList = templateList;
    }

    public List<embeddedSource> getEmbeddedSourceList() {
        return embeddedSourceList;
    }

    public void setEmbeddedSourceList(List<embeddedSource> embeddedSourceList) {
        this.embeddedSourceList = embeddedSourceList;
    }

    public String getGraphCategory()
    {
        String result = "";
        // With no controls set the category is the empty string; otherwise
        // controls.getCategoryName applies the same fallback itself.
        if(controlData != null)
        {
            result = controlData.getCategoryName();
        }
        return result;
    }

    public String getModelPerformanceSourceID()
    {
        String result = "";
        if(embeddedSourceList != null && embeddedSourceList.size() > 0)
        {
            for(embeddedSource source:embeddedSourceList)
            {
                // The prefix match is case-sensitive: a source named "model1" or "mod" matches,
                // and the first match in list order wins.
                if(source.getName().startsWith("mod"))
                {
                    result = source.getRef();
                    break;
                }
            }
        }
        return result;
    }

    public String getVarImportanceSourceID()
    {
        String result = "";
        if(embeddedSourceList != null && embeddedSourceList.size() > 0)
        {
            for(embeddedSource source:embeddedSourceList)
            {
                // This is the same scan with the prefix "var": a name like "variables" matches,
                // while "Var" does not.
                if(source.getName().startsWith("var"))
                {
                    result = source.getRef();
                    break;
                }
            }
        }
        return result;
    }
}
