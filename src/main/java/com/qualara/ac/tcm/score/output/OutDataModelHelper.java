package com.qualara.ac.tcm.score.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.IntVal;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to help building the data model of output data
 */
public class OutDataModelHelper {

    DataModel outputDataModel;           // output data model
    List<String> dimFieldNameList;              // list of name of dimension fields
    String metricFieldName;             // name of the metric field
    String valuesFieldName;             // name of the fields for values

    /*
     * Get the copyright string
     */
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * Build the data model for the output data.
     * The value field is added as a list of real values,
     * every other variable gets a field of its own
     * @param settings
     * @param varList
     */
    public void buildOutputDataModel (final TCMScoreSettings settings, final VarList varList) {

        // The element count is read from the value-field variable, and the value list field
        // declares exactly that many elements.
        int numOfPoints = Utility.getListVariableElementCount(varList, settings.getValueFieldIndex());

        // The fields are added inside initializer blocks while the model is being built, in
        // varList order, so field index i in the output model matches variable index i in varList.
        outputDataModel = new DataModel() {

            {
                fields = new Fields(){
                    {

                        for (int index = 0; index < varList.size(); index++) {
                            // create a field for each variable
                            Variable var = varList.getVar(index);
                            // Only the variable whose name equals the configured value field
                            // becomes a list of reals. If no name matches, valuesFieldName stays
                            // null.
                            if (var.getName().equals(settings.getValueField())){
                                Field.Builder fieldBuilder = new Field.Builder ();
                                valuesFieldName = settings.getValueField();
                                fieldBuilder.setName(valuesFieldName);
                                fieldBuilder.setMeasure(Measure.CONTINUOUS);
                                fieldBuilder.setRole(Role.NONE);
                                fieldBuilder.setStorage(Storage.REAL);
                                fieldBuilder.setStructure(Structure.LIST);
                                fieldBuilder.setElementCount(numOfPoints);
                                addField(fieldBuilder.build());
                            } else {
                                // Every other variable keeps its own single field, and is encoded
                                // when the settings say the data is encoded.
                                addField(createField(var, settings.isDataEncoded()));
                            }
                        }
                    }
                };
            }
        };
    }

    /**
     * Get the built output data model
     * @return
     */
    public DataModel getOutputDataModel(){
        return outputDataModel;
    }

    /**
     * Get the list of names of dimension fields
     * @return
     */
    public List<String> getDimFieldNameList(){
        return dimFieldNameList;
    }

    /**
     * Get the name of metric field
     * @return
     */
    public String getMetricFieldName () {
        return metricFieldName;
    }

    /**
     * get the name of the lists for the values
     * @return
     */
     public String getValuesFieldName (){
        return valuesFieldName;
    }


    /*
     * create field based on variable information
     * if isEncode is true, the field will be encoded
     */
    private Field createField (Variable var, boolean isEncode){
        // Without encoding, the field comes straight from the variable's own metadata.
        if (!isEncode){ // if not encode, create field through var list helper directly
            return VarListHelper.createField(var);
        }

        // create encoded field
        Encoder orgEncoder = var.getEncoder();
        // The clone takes the new integer storage and encoder, so the original variable's storage
        // and encoder stay unchanged.
        Variable newVar = var.clone();
        newVar.setStorage(VariableStorage.Integer);
        Encoder newEncoder = new CategoricalEncoder();
        List<String> labels = new ArrayList<String> (orgEncoder.getNumOfCategories());
        // Category i gets integer code i and keeps the original decoded value as its label. For
        // example, with three categories the codes are 0, 1 and 2, each labelled with its original
        // value.
        for (int i=0; i<orgEncoder.getNumOfCategories(); i++){
            newEncoder.encode(new IntVal(i));
            labels.add(((Object) orgEncoder.decode(i)).toString());
        }
        newEncoder.setValueLabels(labels);
        newVar.setEncoder(newEncoder);
        // This changes the caller's variable in place, setting its role to None before the field
        // is created from both variables.
        var.setRole(VariableRole.None);
        return VarListHelper.createField(newVar, var);
    }



}
