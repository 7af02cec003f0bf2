/*
 * Builds a confusion-matrix pivot table from one of two sources: the confusion matrix of a PMML
 * general regression model, or, when the PMML has no such model, the first StatXML model's
 * "classificationTable" diagnostics matrix. extract fills labels and cells, and generate later
 * reads them, so extract must run first. Each of the n count rows gets one more entry: the ratio
 * of its diagonal cell to its row sum. One extra row then holds each column's
 * diagonal-to-column-sum ratio plus the overall diagonal-to-total ratio, which gives an
 * (n+1)-by-(n+1) grid. generate transposes that grid, passes it with the labels to the
 * ConfusionMatrix.vm template, and wraps the JSON in a LeafJson.
 */
package com.qualara.ac.outputcommon.output;

import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.tree.LeafJson;
import com.qualara.ac.output.base.tree.NodeBase;
import com.qualara.ac.output.common.TableGenerator;
import com.qualara.ac.output.common.exception.OutputMessageException;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.pmml.cluster.ClassLabels;
import com.qualara.ac.output.xmldata.pmml.cluster.Matrix;
import com.qualara.ac.output.xmldata.pmml.common.Array;
import com.qualara.ac.output.xmldata.pmml.generalregression.GeneralRegressionModel;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.PredictiveModelQuality;
import com.qualara.ac.output.xmldata.statxml.ModelDiagnostics;
import com.qualara.ac.output.xmldata.statxml.PMMLModel;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.outputcommon.data.ContainerType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfusionMatrix implements GeneratorBase {
    private List<String> warningMsgKeys=new ArrayList<>();
    private ClassLabels classLabels;
    private Matrix matrix;
    /**
     * Holds the count rows, each ending in its ratio, followed by the ratio row; extract appends
     * here without clearing, so a second call on the same instance adds more rows.
     */
    private ArrayList<ArrayList<Double>> cells=new ArrayList<>();
    /**
     * Stays empty unless a matrix is found, in which case generate returns a leaf with null JSON.
     */
    private List<String> labels=new ArrayList<>();

    @Override
    public Boolean extract(String outputWidgetName, OutputSettingBase outputSettings, InputContainer inputContainer) throws OutputMessageException {
        // A missing PMML container makes extract return false; a PMML without a general regression
        // model falls through to the StatXML path.
        PMML pmml = (PMML) inputContainer.getContainerWhithoutException(ContainerType.PMML);

        if(pmml==null){
            return false;
        }

        GeneralRegressionModel grm=pmml.getGeneralRegressionModel();
        if(grm!=null) {
            ModelExplanation modelExplanation=grm.getModelExplanation();
            if(modelExplanation!=null) {
                PredictiveModelQuality pmq=modelExplanation.getPredictiveModelQuality();
                if(pmq!=null) {
                    com.qualara.ac.output.xmldata.pmml.modelexplanation.ConfusionMatrix cm=pmq.getConfusionMatrix();
                    if(cm!=null) {
                        classLabels=cm.getClassLabels();
                        Array clarr=classLabels.getArray();
                        // One label per class, used by generate for both rows and columns.
                        labels= Arrays.asList(clarr.asStringArray());
                        matrix=cm.getMatrix();
                        if(matrix!=null){
                            List<Array> contents=matrix.getArrayList();

                            double totalSum=0;
                            // For rows [[8,2],[1,9]] this builds [8,2,0.8] and [1,9,0.9]; row
                            // rowIdx's diagonal is read at index rowIdx, so each row must be at
                            // least as long as the number of rows.
                            for(int rowIdx=0;rowIdx<contents.size();rowIdx++){
                                ArrayList<Double> cellRow=new ArrayList<>();
                                double rowSum=0;
                                Array arr=contents.get(rowIdx);
                                double[] curRow=arr.asDoubleArray();
                                for(double x:curRow){
                                    cellRow.add(x);
                                    rowSum+=x;
                                }
                                totalSum+=rowSum;
                                // An all-zero row gets 0 rather than a division by zero.
                                if(rowSum!=0) {
                                    cellRow.add(curRow[rowIdx]/rowSum);
                                }
                                else {
                                    cellRow.add(0d);
                                }
                                cells.add(cellRow);
                            }

                            double diagSum=0;
                            ArrayList<Double> lastRow=new ArrayList<>();
                            // Each column's sum and its diagonal cell are gathered in one pass; in
                            // the example the columns give 8/9 ≈ 0.889 and 9/11 ≈ 0.818.
                            for(int colIdx=0;colIdx<contents.size();colIdx++){
                                double colSum=0;
                                for(int rowIdx=0;rowIdx<contents.size();rowIdx++){
                                    Array arr=contents.get(rowIdx);
                                    double[] curRow=arr.asDoubleArray();
                                    colSum+=curRow[colIdx];
                                    if(rowIdx==colIdx){
                                        diagSum+=curRow[colIdx];
                                    }
                                }

                                if(colSum!=0) {
                                    lastRow.add(contents.get(colIdx).asDoubleArray()[colIdx]/colSum);
                                }
                                else {
                                    lastRow.add(0d);
                                }
                            }

                            // Overall diagonal share, 17/20 = 0.85 in the example; an all-zero
                            // matrix yields 0.
                            if(totalSum!=0) {
                                lastRow.add(diagSum / totalSum);
                            }
                            else {
                                lastRow.add(0d);
                            }
                            cells.add(lastRow);
                        }

                    }
                }
            }
        }else {
            // Reached only when the PMML has no general regression model; a missing StatXML
            // returns false, while a missing model or diagnostics returns true with nothing
            // extracted.
            StatXML statXML=(StatXML) inputContainer.getContainerWhithoutException(ContainerType.STATXML);
            if(statXML==null){
                return false;
            }
            List<PMMLModel> pmmlModels=statXML.getPMMLModelList();
            if(pmmlModels==null || pmmlModels.isEmpty()){
                return true;
            }

            PMMLModel pmmlModel=pmmlModels.get(0);
            if(pmmlModel==null){
                return true;
            }
            ModelDiagnostics modelDiagnostics=pmmlModel.getModelDiagnostics();
            if(modelDiagnostics==null){
                return true;
            }

            List<com.qualara.ac.output.xmldata.statxml.common.Matrix> matrixList=modelDiagnostics.getMatrixList();

            com.qualara.ac.output.xmldata.statxml.common.Matrix matrix;

            // Only the first matrix described as "classificationTable" is used; if none matches,
            // labels stay empty.
            for(com.qualara.ac.output.xmldata.statxml.common.Matrix tempMatrix:matrixList){

                if(tempMatrix.getDescription().equals("classificationTable")){
                    matrix=tempMatrix;

                    labels=matrix.getRowLabels();
                    int rowCount=matrix.getRows();
                    int colCount=matrix.getCols();
                    // values are stored row by row in a flat array
                    Double[] arr=matrix.getArray().asDoubleArray();

                    // Entry (i, j) sits at i*colCount+j, so for the flat array [8,2,1,9] the
                    // diagonal cells are at 0 and 3 and the ratios come out as on the PMML path.
                    int index=0;
                    double totalSum=0;
                    for(int i=0;i<rowCount;i++){
                        ArrayList<Double> cellRow=new ArrayList<>();
                        double rowSum=0;
                        for(int j=0;j<colCount;j++){
                            cellRow.add(arr[index]);
                            rowSum+=arr[index];
                            index++;
                        }
                        totalSum+=rowSum;
                        if(rowSum!=0) {
                            cellRow.add(arr[i*colCount+i]/rowSum);
                        }
                        else {
                            cellRow.add(0d);
                        }
                        cells.add(cellRow);
                    }

                    double diagSum=0;
                    ArrayList<Double> lastRow=new ArrayList<>();
                    // Same column and overall ratios as the PMML path, read through the flat
                    // offsets rowIdx*colCount+colIdx.
                    for(int colIdx=0;colIdx<colCount;colIdx++){
                        double colSum=0;
                        for(int rowIdx=0;rowIdx<rowCount;rowIdx++){
                            colSum+=arr[rowIdx*colCount+colIdx];
                            if(rowIdx==colIdx){
                                diagSum+=arr[rowIdx*colCount+colIdx];
                            }
                        }
                        if(colSum!=0) {
                            lastRow.add(arr[colIdx*colCount+colIdx]/colSum);
                        }
                        else {
                            lastRow.add(0d);
                        }
                    }

                    if(totalSum!=0) {
                        lastRow.add(diagSum / totalSum);
                    }
                    else {
                        lastRow.add(0d);
                    }
                    cells.add(lastRow);

                    break;
                }
            }
        }

        // True is also returned when no confusion matrix was found; generate handles that case
        // through the empty labels.
        return true;
    }

    @Override
    public Boolean validate() {
        return true;
    }

    /**
     * Returns a new grid whose entry [r][c] is input[c][r]; the outer loop uses the list size and
     * the inner loop uses each row's length, so it relies on the square (n+1)-by-(n+1) shape that
     * extract builds. Afterwards each inner list is a column of the original, and the last list
     * holds the row ratios followed by the overall ratio.
     */
    private ArrayList<ArrayList<Double>> transpose(ArrayList<ArrayList<Double>> inputList){
        ArrayList<ArrayList<Double>> retval=new ArrayList<>();

        for(int rowIdx=0;rowIdx<inputList.size();rowIdx++){
            ArrayList<Double> newRow=new ArrayList<>(inputList.size());
            for(int colIdx=0;colIdx<inputList.get(rowIdx).size();colIdx++){
                newRow.add(inputList.get(colIdx).get(rowIdx));
            }
            retval.add(newRow);
        }

        return retval;
    }

    @Override
    public NodeBase generate(TableGenerator generator) {
        Map<String, Object> output = new HashMap<>();
        // Empty labels mean nothing was extracted, so the leaf carries null JSON.
        if(labels.size()==0){
            return new LeafJson("ConfusionMatrix", LeafJson.JSON_TYPE.pivotTable,
                    "ConfusionMatrix", null, null);
        }

        List<String> newLabels=new ArrayList<>();
        // A label ending in a backslash gets one more, so a\ becomes a\\; other backslashes are
        // left as they are.
        for(String label:labels){
            if(label.endsWith("\\")){
                label=label+"\\";
            }
            newLabels.add(label);
        }

        output.put("labels", newLabels);
        output.put("values",transpose(cells));

        String json = generator.Generator("com/qualara/ac/outputcommon/vm/ConfusionMatrix.vm", output);

        // Each warning key is resolved to its text through the generator's processor and attached
        // to the leaf; with no keys the message map is null.
        if(warningMsgKeys.size()>0) {
            Map<String, String> msgMap = new HashMap<>();
            for (String key : warningMsgKeys) {
                msgMap.put(key, generator.getProcessor().process(key));
            }
            return new LeafJson("ConfusionMatrix", LeafJson.JSON_TYPE.pivotTable, "ConfusionMatrix", json, msgMap);
        }
        else {
            return new LeafJson("ConfusionMatrix", LeafJson.JSON_TYPE.pivotTable,
                    "ConfusionMatrix", json, null);
        }
    }
}
