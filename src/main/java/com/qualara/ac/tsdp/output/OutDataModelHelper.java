package com.qualara.ac.tsdp.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the data model of the series that the TSDP reducers write: the dimension fields, the
 * metric field (which metric field of the input a series comes from) and the values field (a list
 * of reals, one per output time point). With encoded series IDs the dimensions and the metric are
 * integer codes whose labels hold the original values.
 */
public class OutDataModelHelper {

	/** The name of the metric field of the output. */
	public static final String METRIC_FIELD_NAME = "metric"; //$NON-NLS-1$

	/** The name of the values field of the output. */
	public static final String VALUES_FIELD_NAME = "values"; //$NON-NLS-1$

	private DataModel outputDataModel;

	public void buildOutputDataModel(final TSDPSettings settings, final VarList varList, DataModel inDataModel) {
		final List<Field> fieldList = new ArrayList<Field>();
		for (Integer index : settings.getDimFieldIndexList()) {
			fieldList.add(createField(varList.getVar(index), settings.isEncodeSeriesID()));
		}
		Variable metricVar = new Variable(METRIC_FIELD_NAME, null, MeasureLevel.Nominal);
		metricVar.setStorage(VariableStorage.String);
		Encoder metricEncoder = new CategoricalEncoder();
		for (String name : settings.getMetricFieldNameList()) {
			metricEncoder.encode(new StringVal(name));
		}
		metricVar.setEncoder(metricEncoder);
		fieldList.add(createField(metricVar, settings.isEncodeSeriesID()));
		Field.Builder valuesBuilder = new Field.Builder();
		valuesBuilder.setName(VALUES_FIELD_NAME);
		valuesBuilder.setMeasure(Measure.CONTINUOUS);
		valuesBuilder.setRole(Role.NONE);
		valuesBuilder.setStorage(Storage.REAL);
		valuesBuilder.setStructure(Structure.LIST);
		valuesBuilder.setElementCount(settings.getOutputConvertor().getNumOfPoints());
		fieldList.add(valuesBuilder.build());
		outputDataModel = new DataModel() {
			{
				fields = new Fields() {
					{
						for (Field field : fieldList) {
							addField(field);
						}
					}
				};
			}
		};
	}

	public DataModel getOutputDataModel() {
		return outputDataModel;
	}

	/*
	 * A dimension field: the input field itself, or with encoding an integer field whose code i is
	 * labelled with category i of the input field.
	 */
	private Field createField(Variable var, boolean isEncode) {
		if (!isEncode) {
			return VarListHelper.createField(var);
		}
		Encoder orgEncoder = var.getEncoder();
		Variable newVar = var.clone();
		newVar.setStorage(VariableStorage.Integer);
		Encoder newEncoder = new CategoricalEncoder();
		List<String> labels = new ArrayList<String>(orgEncoder.getNumOfCategories());
		for (int i = 0; i < orgEncoder.getNumOfCategories(); i++) {
			newEncoder.encode(new IntVal(i));
			labels.add(((Object) orgEncoder.decode(i)).toString());
		}
		newEncoder.setValueLabels(labels);
		newVar.setEncoder(newEncoder);
		return VarListHelper.createField(newVar, var);
	}
}
