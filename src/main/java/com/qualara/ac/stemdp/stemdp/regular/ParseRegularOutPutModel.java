package com.qualara.ac.stemdp.stemdp.regular;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.stemdp.stemdp.base.MutableBaseFieldContent;
import com.qualara.ac.stemdp.stemdp.base.MutableField;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Range;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data model of the regular data output: the input fields followed by the time index field
 * (an integer), or a given output model whose fields get the value ranges found in the data.
 */
public class ParseRegularOutPutModel {

	private final DataModel inputDataModel;
	private String timeIndexField;
	private Map<String, ArrayList<DataVal>> ranges;
	private DataModel outputDataModel;

	public ParseRegularOutPutModel(DataModel dataModel, String timeIndexField) {
		this.inputDataModel = dataModel;
		this.timeIndexField = timeIndexField;
	}

	public ParseRegularOutPutModel(DataModel dataModel, Map<String, ArrayList<DataVal>> ranges) {
		this.inputDataModel = dataModel;
		this.ranges = ranges;
	}

	/**
	 * Gives each field named in the ranges its [min, max].
	 */
	public void updateDataModel() {
		List<Field> fields = new ArrayList<Field>();
		for (Field f : inputDataModel.getFields()) {
			ArrayList<DataVal> range = ranges == null ? null : ranges.get(f.getName());
			fields.add(range == null ? f
					: withRange(f, ACUtils.doubleValue(range.get(0)), ACUtils.doubleValue(range.get(1))));
		}
		outputDataModel = new DataModel(new Fields(fields.toArray(new Field[0])));
	}

	/**
	 * @return the output model: the updated one, else the input fields and the time index field
	 */
	public DataModel getOutputDataModel() {
		if (outputDataModel == null) {
			List<Field> fields = new ArrayList<Field>();
			for (Field f : inputDataModel.getFields()) {
				fields.add(f);
			}
			if (timeIndexField != null) {
				fields.add(new Field(timeIndexField, Measure.CONTINUOUS, Storage.INT, Role.INPUT));
			}
			outputDataModel = new DataModel(new Fields(fields.toArray(new Field[0])));
		}
		return outputDataModel;
	}

	/**
	 * @return a copy of the field whose value range is [min, max]
	 */
	public static Field withRange(Field field, Double min, Double max) {
		MutableField copy = new MutableField(field);
		MutableBaseFieldContent content = new MutableBaseFieldContent(field.getBaseFieldContent());
		content.setRange(new Range.Builder().setMinValue(min).setMaxValue(max).build());
		copy.setBaseFieldContent(content);
		return copy;
	}
}
