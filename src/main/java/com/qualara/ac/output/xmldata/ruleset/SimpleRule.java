/*
 * Represents one rule of a rule set: an id, diagnostic counts and scores, a simple or compound
 * predicate, and a list of extensions. Three readers derive values from the extensions:
 * isDisabled, getSearchDirection and getLabelValue. Each one scans the list in order and stops at
 * the first extension whose extender is "qualara.com" and whose name matches exactly. If nothing
 * matches, the reader returns its default: false or "".
 */
package com.qualara.ac.output.xmldata.ruleset;

import com.qualara.ac.output.xmldata.pmml.Extension;
import com.qualara.ac.output.xmldata.pmml.tree.CompoundPredicate;
import com.qualara.ac.output.xmldata.pmml.tree.SimplePredicate;

import java.util.List;

public class SimpleRule {

    /**
     * Read and written through getId and setId despite the upper-case field name.
     */
    private String ID;
    // diagnostics
    private Double nbCorrect;
    private Integer recordCount;
    private String score;
    private Double confidence;
    // predicates
    private CompoundPredicate compoundPredicate;
    private SimplePredicate simplePredicate;
    private List<Extension> extensionList;

    public String getId() {
        return ID;
    }

    public void setId(String id) {
        ID = id;
    }

    public Double getNbCorrect() {
        return nbCorrect;
    }

    public void setNbCorrect(Double nbCorrect) {
        this.nbCorrect = nbCorrect;
    }

    public Integer getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(Integer recordCount) {
        this.recordCount = recordCount;
    }
    /**
     * Converts with intValue, which truncates toward zero, so 12.9 becomes 12. A null argument
     * throws NullPointerException on the intValue call.
     */
    public void setRecordCount(Double recordCount) {
        this.recordCount = recordCount.intValue();
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public List<Extension> getExtensionList() {
        return extensionList;
    }

    public void setExtensionList(List<Extension> extensionList) {
        this.extensionList = extensionList;
    }

    public CompoundPredicate getCompoundPredicate() {
        return compoundPredicate;
    }

    public void setCompoundPredicate(CompoundPredicate compoundPredicate) {
        this.compoundPredicate = compoundPredicate;
    }

    public SimplePredicate getSimplePredicate() {
        return simplePredicate;
    }

    public void setSimplePredicate(SimplePredicate simplePredicate) {
        this.simplePredicate = simplePredicate;
    }

    public Double getConfidence() {
        return confidence;
    }

    public void setConfidence(Double confidence) {
        this.confidence = confidence;
    }
    
    public boolean isDisabled() {
        // The rule counts as enabled when the list is null or empty, or when no extension matches.
        boolean result = false;
        // get extender=spss.com, name=isDisabled and value=true/false
        if ((extensionList != null) && (extensionList.size() > 0)) {
            for (Extension ext : extensionList) {
                // The extender must be "qualara.com" and the name must be "isDisabled". The first
                // such extension decides, even if others follow.
                if ((ext.getExtender() != null) && ("qualara.com".equals(ext.getExtender())) && 
                    (ext.getName().equals("isDisabled")))
                {
                    // The comparison ignores case, so "TRUE" or "True" disables the rule, while
                    // any other text, such as "yes" or "1", leaves it enabled.
                    result = ext.getValue().equalsIgnoreCase("true") ? true : false;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Returns "" when no extension has extender "qualara.com" and name "searchDirection". Otherwise
     * the first match's value is returned as is.
     */
    public String getSearchDirection() {
        String result = "";
        // get extender=spss.com, name=searchDirection
        if ((extensionList != null) && (extensionList.size() > 0)) {
            // Uses the same extender and exact, case-sensitive name test as isDisabled.
            for (Extension ext : extensionList) {
                if ((ext.getExtender() != null) && ("qualara.com".equals(ext.getExtender())) && 
                        (ext.getName().equals("searchDirection"))) 
                {
                    // The value is returned unchanged, with no trimming or case folding.
                    result = ext.getValue();
                    break;
                }
            }
        }
       return result;
    }
    
    /**
     * Returns "" when no "qualara.com" extension is named "label". Only the first match's value is
     * used.
     */
    public String getLabelValue() {
        String result = "";
        // get extender=spss.com, name=label
        if ((extensionList != null) && (extensionList.size() > 0)) {
            // Same scan as getSearchDirection, differing only in the name "label".
            for (Extension ext : extensionList) {
                if ((ext.getExtender() != null) && ("qualara.com".equals(ext.getExtender())) && 
                        (ext.getName().equals("label"))) 
                {
                    result = ext.getValue();
                    break;
                }
            }
        }
        return result;
    }
}
