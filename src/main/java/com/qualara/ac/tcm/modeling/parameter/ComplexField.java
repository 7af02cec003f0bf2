package com.qualara.ac.tcm.modeling.parameter;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class encapsulates the selected fields
 */
public class ComplexField implements ACSerializable {
    private static final long serialVersionUID = -3945497431816489660L;

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /** Target */
    protected FieldID target = null;
    /** Selected predictors for this target */
    protected List<FieldID> selectedPredictorList = new ArrayList<FieldID>();
    /** Candidate predictors */
    protected List<FieldID> predictorCandidateList = new ArrayList<FieldID>();
    /** The manually preselected predictors */
    protected List<FieldID> preselectedPredictorList = new ArrayList<FieldID>();
    /** The predictor exclude list. These predictors won't be used in selecting new predictor */
    protected List<FieldID> predictorExcludeList = new ArrayList<FieldID>();

    /*
     * For serialization
     */
    public ComplexField() {
    }

    /**
     * Copy constructor
     * @param complexField
     */
    public ComplexField(ComplexField complexField) {
        this.target = new FieldID(complexField.target);
        // The four lists are copied, so adding or removing predictors through one object
        // does not change the other.
        this.selectedPredictorList = copyList(complexField.selectedPredictorList);
        this.predictorCandidateList = copyList(complexField.predictorCandidateList);
        this.preselectedPredictorList = copyList(complexField.preselectedPredictorList);
        this.predictorExcludeList = copyList(complexField.predictorExcludeList);
    }

    private static List<FieldID> copyList(List<FieldID> list) {
        return list == null ? null : new ArrayList<FieldID>(list);
    }

    /**
     * Creates a complex field that uses the given lists directly.
     * 
     * @param target: The target of the model.
     * @param predictorIncludeList: This list will be directly used by the container. Any change of this list will also cause the change on the list in this class, and vice versa. The target is removed from it and inserted again as the first element.
     * @param predictorCandidateList: This list will be directly used by the container. Any change of this list will also cause the change on the list in this class, and vice versa.
     * @param predictorExcludeList: This list will be directly used by the container. Any change of this list will also cause the change on the list in this class, and vice versa.
     */
    public ComplexField(FieldID target, List<FieldID> predictorIncludeList,
            List<FieldID> predictorCandidateList,
            List<FieldID> predictorExcludeList) {
        this.target = target;
        if(null != predictorIncludeList) {
            // The caller's list is used and changed in place, so it must be modifiable. Only the
            // first occurrence of target is removed before target is put at index 0. For example,
            // [a, T, b] becomes [T, a, b] and [a, b] becomes [T, a, b].
            this.preselectedPredictorList = predictorIncludeList;
            // target should always be the first element.
            this.preselectedPredictorList.remove(target);
            this.preselectedPredictorList.add(0, target);
        }
        // A null argument keeps the empty default list for that field.
        if(null != predictorCandidateList) {
            this.predictorCandidateList = predictorCandidateList;
        }
        if(null != predictorExcludeList) {
            this.predictorExcludeList = predictorExcludeList;
        }
    }

    /**
     * Get target of this model
     * @return
     */
    public FieldID getTarget() {
        return this.target;
    }

    /**
     * Add a predictor to the selected predictor list. 
     * @param predictor
     */
    public void addSelectedPredictor(FieldID predictor) {
        this.selectedPredictorList.add(predictor);
    }

    /**
     * Remove a predictor from the selected predictor list and add it to the
     * exclude list.
     * @param predictor
     */
    public void removeSelectedPredictor(FieldID predictor) {
        // Only the first matching entry leaves the selected list. The predictor is added to the
        // exclude list even if it was not selected, and repeated calls add it again, so it can
        // appear there more than once.
        this.selectedPredictorList.remove(predictor);
        this.predictorExcludeList.add(predictor);
    }

    /**
     * Get the number of selected predictors.
     * @return
     */
    public int getNumberOfSelectedPredictor() {
        return this.selectedPredictorList.size();
    }

    /**
     * Check if a variable is a candidate predictor for this target
     */
    public boolean isCandidatePredictor(FieldID predictor) {
        boolean result = false;
        if(predictor != null) {
            // Selected and excluded predictors are never candidates, even when they are in the
            // candidate list, and a null predictor is never a candidate.
            if(this.selectedPredictorList.contains(predictor)
                || this.predictorExcludeList.contains(predictor)) {
                result = false;
            } else {
                result = this.predictorCandidateList.contains(predictor);
            }
        }
        return result;
    }

    /**
     * Get predictor candidate list
     * @return
     */
    public List<FieldID> getPredictorCandidateList() {
        // The live list is returned, so changes made by the caller alter this object.
        return this.predictorCandidateList;
    }

    /**
     * Check whether there are more candidate predictors.
     * @param number of all the variables.
     * @param max allowed predictor number.
     * @return true means there are more candidate predictors
     */
    public boolean hasMoreCandidatePredictor(int totalVarNumber,
            int maxNumberOfPredictor) {
        // All three bounds must hold: fewer selected than all variables, fewer selected than the
        // maximum, and a non-empty candidate list. For example, with 10 variables, a maximum of 5,
        // 3 selected and 2 candidates, the result is true unless the scan below finds every
        // candidate already selected.
        int candidateCount = this.predictorCandidateList.size();
        int selectedCount = this.selectedPredictorList.size();
        // Don't have better way to know whether all the predictor candidates are selected. 
        // Simply use selectedCount < totalVarNumber
        boolean hasMore = (selectedCount < totalVarNumber)
                && (selectedCount < maxNumberOfPredictor) && candidateCount > 0;
        // The scan runs only when there are no more candidates than selected predictors. A
        // wildcard candidate is never treated as selected, so a single wildcard keeps the result
        // true.
        if(hasMore && candidateCount <= selectedCount) {
            // Check whether all the candidate variables are selected
            boolean allVarSelected = true;
            for(FieldID f : this.predictorCandidateList) {
                if(f.hasWildcard() || !this.selectedPredictorList.contains(f)) {
                    allVarSelected = false;
                    break;
                }
            }
            hasMore = !allVarSelected;
        }
        return hasMore;
    }

    /**
     * Get predictor include list. These predictors need to be selected before
     * the model building.
     * @return
     */
    public List<FieldID> getPreselectedPredictorList() {
        return this.preselectedPredictorList;
    }

    /**
     * Return predictor list for this target
     * @return the selectedPredictorList
     */
    public List<FieldID> getSelectedPredictorList() {
        // The live list is returned, so callers that add or remove entries change this object.
        return this.selectedPredictorList;
    }

    /**
     * Clear the preselected predictor list so we won't enforce to use any of
     * the preselected predictors.
     */
    public void clearPredictorIncludeList() {
        // After this the getter returns null instead of a list, so callers must check for null,
        // and writeObject passes null for this list.
        this.preselectedPredictorList = null;
    }

    // / Serialization ///////////////////////////////////////////
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The field order here must match readObject exactly, since the values are read back by
        // position.
        ACSerializationUtils.writeObject(FieldID.class, this.target, dataOutput);
        ACSerializationUtils.writeObjectList(FieldID.class,
                this.selectedPredictorList, dataOutput);
        ACSerializationUtils.writeObjectList(FieldID.class,
                this.predictorCandidateList, dataOutput);
        ACSerializationUtils.writeObjectList(FieldID.class,
                this.preselectedPredictorList, dataOutput);
        ACSerializationUtils.writeObjectList(FieldID.class,
                this.predictorExcludeList, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // Reads in the same order writeObject wrote. Every field is replaced by a freshly read
        // value, and this object is returned rather than a new one.
        this.target = ACSerializationUtils.readObject(FieldID.class,
                dataInput);
        this.selectedPredictorList = ACSerializationUtils.readObjectArrayList(
                FieldID.class, dataInput);
        this.predictorCandidateList = ACSerializationUtils.readObjectArrayList(
                FieldID.class, dataInput);
        this.preselectedPredictorList = ACSerializationUtils.readObjectArrayList(
                FieldID.class, dataInput);
        this.predictorExcludeList = ACSerializationUtils.readObjectArrayList(
                FieldID.class, dataInput);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ComplexField [targetIndex=" + this.target + ",\n" + "predictorCandidate=");
        sb.append(this.predictorCandidateList);
        sb.append(",\nselectedPredictorList=" + this.selectedPredictorList + "]");
        return sb.toString();
    }
}
