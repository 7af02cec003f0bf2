/*
 * Holds training-instance matrices keyed by time index and lets several such results be combined.
 * merge copies entries from another result. writeObject and readObject stream the map as a count
 * followed by key and matrix pairs. getTrainingInst picks the matrices for the last arLag time
 * indices, and getTrainingFields names the columns in the order the reducer fills them.
 */
package com.qualara.ac.stp.mr.traininginst;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.RegParamAttributes;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.math.matrix.DenseRectMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrainingInstRedResult implements ACSerializable, Mergeable<TrainingInstRedResult>{
    private static final long serialVersionUID = 1273747191411423080L;
    
    private Map<Integer, DenseRectMatrix> matrixes = new HashMap<Integer, DenseRectMatrix>();
    /**
     * Counts merge calls on this object only; writeObject does not write it, so a deserialized
     * result starts at zero.
     */
    private transient int nMerged = 0;
    
    public TrainingInstRedResult() {
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(getMatrixes().size());
        Iterator<Map.Entry<Integer, DenseRectMatrix>> iter = getMatrixes().entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<Integer, DenseRectMatrix> cur = iter.next();
            dataOutput.writeInt(cur.getKey());
            cur.getValue().writeObject(dataOutput);
        }
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        int validSize = dataInput.readInt();
        for(int i=0;i<validSize; i++) {
            Integer timeIndex = dataInput.readInt();
            DenseRectMatrix val =  new DenseRectMatrix();
            val.readObject(dataInput);
            // Entries are added without clearing the map, so reading into a non-empty instance
            // keeps its earlier entries.
            getMatrixes().put(timeIndex, val);
        }
        return this;
    }

    @Override
    public void merge(TrainingInstRedResult result) {
        if (result.getMatrixes().size()>0) {
            // A key already present is overwritten by the other result's matrix, and that matrix
            // object is shared rather than copied; nMerged grows even when the other result is
            // empty.
            for (Integer key :result.getMatrixes().keySet()) {
                getMatrixes().put(key, result.getMatrixes().get(key));
            }
        }
        nMerged++;
    }

    public int getNMerged() {
        return nMerged;
    }

    public Map<Integer, DenseRectMatrix> getMatrixes() {
        return matrixes;
    }

    public void setMatrixes(Map<Integer, DenseRectMatrix> matrixes) {
        this.matrixes = matrixes;
    }


    public List<DenseRectMatrix> getTrainingInst(int maxTimeIndex, int arLag) {
        List<DenseRectMatrix> trainingInstList = new ArrayList<DenseRectMatrix>();
        // Covers the arLag indices ending at maxTimeIndex, for example maxTimeIndex 10 and arLag 3
        // give 8, 9 and 10; an index with no matrix adds null, and arLag of zero or less gives an
        // empty list.
        for(int i=maxTimeIndex-arLag+1;i<=maxTimeIndex;i++){
            trainingInstList.add(matrixes.get(i));
        }
        return trainingInstList;
    }

    public List<String> getTrainingFields(List<RegParamAttributes> regParAtt, STPSettings settings, VarList varList) {
        List<String> res = new ArrayList<String>();
        // Order matches the reducer's instance columns: time index field, location fields,
        // parameter labels, then "Z" last.
        res.add(varList.getVar(settings.getTimeIndexField()).getName());
        
        for(int curLoc : settings.getLocationFieldList()) {
            res.add(varList.getVar(curLoc).getName());
        }
        boolean Interc = false;
        int IntercPlace = 0;
        for (RegParamAttributes regPar : regParAtt) {
            if (regPar.getRegrParameter().isIntercept()) {
                Interc = true;
                // The position is the label count so far, so the intercept label lands where the
                // intercept stood among the parameters; if several are intercepts, only the last
                // position is kept and one label is inserted.
                IntercPlace = res.size();
                continue;
            }
            String lab = regPar.getLabel();
            res.add(lab);
        }
        addInterCept(Interc, IntercPlace, res);
        res.add("Z");
        return res;
    }
    // inserts a label for the intercept that differs from all existing labels
    private void addInterCept(boolean Inter, int intPla, List<String> pre) {
        if (Inter) {
            String intLabel = "$_";
            boolean containsInPre = true;
    
            // Prepends '$' and rescans until no label matches, for example "$_" becomes "$$_" when
            // "$_" is already in the list.
            while (containsInPre) {
                containsInPre = false;
                for (String onePre : pre) {
                    if (intLabel.compareTo(onePre) == 0) {
                        containsInPre = true;
                        intLabel = '$' + intLabel;
                        break;
                    }
                }
            }
            // Inserting shifts the labels after intPla one place right, ahead of "Z".
            pre.add(intPla, intLabel);
        }
    }


}
