/*
 * Turns the first template data set into point rows with a selection number and optional hover and
 * tooltip flags. processData first lets handleInteractions update the shared selection and hover
 * state, then processFields declares the columns and processRows fills each row in that same
 * order. A point's selection number is its slot in selectingLocations plus one; on the first load
 * with data that list is built from the incoming third column, and afterwards it is read as kept.
 */
package com.qualara.ac.output.vis.view.stp;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vis.engine.internal.nativeImpl.BasicFactory;
import com.ibm.vis.interaction.SceneItem;
import com.qualara.output.spec.generated.TemplateFieldSpec;
import com.qualara.output.vis.common.dataprovider.OutPutDataProviderField;
import com.qualara.output.vis.common.view.ViewInteractivityResult;

import java.util.ArrayList;
import java.util.List;

public class BaseLocation extends GeoBackground {

	/**
	 * Selected points as JSON objects with "x" and "y"; slot order fixes each point's selection
	 * number.
	 */
	protected JSONArray selectingLocations = BasicFactory.createJSONArray();
	/**
	 * Stays true until processRows sees a non-empty value array, so an empty first data set does
	 * not use up the initial load.
	 */
	protected boolean bFirstLoad = true;

	protected boolean mouseHover = false;
	/**
	 * Starts at (0, 0), so until a hover is recorded a row at exactly (0, 0) counts as hovered.
	 */
	protected Location hoverLocation = new Location(0, 0);

	protected boolean bDifferTooltip = false;

	@Override
	public void processData(String sourceID, Object param) {

		TemplateFieldSpec[] dataFields = this.templateDataArray[0].fields;
		JSONArray dataValues = (JSONArray) this.templateDataArray[0].values;

		// Runs before the rows are built so a subclass's selection or hover change shows in this
		// same pass.
		handleInteractions(param);

		processFields(dataFields);
		processRows(dataValues);
	}

	/**
	 * Column order must match what processRows appends: x, y, selection, then hover when
	 * mouseHover is on, then tooltip when bDifferTooltip is on. At least three template fields are
	 * needed for the labels.
	 */
	public void processFields(TemplateFieldSpec[] dataFields) {
		List<OutPutDataProviderField> tempFields = new ArrayList<OutPutDataProviderField>();
		OutPutDataProviderField fX = new OutPutDataProviderField("fX");
		fX.setLabel(dataFields[0].name);
		tempFields.add(fX);

		OutPutDataProviderField fY = new OutPutDataProviderField("fY");
		fY.setLabel(dataFields[1].name);
		tempFields.add(fY);

		OutPutDataProviderField fSelected = new OutPutDataProviderField("fSelected");
		fSelected.setLabel(dataFields[2].name);
		tempFields.add(fSelected);

		if (mouseHover) {
			OutPutDataProviderField fMouseHover = new OutPutDataProviderField("mouseHover");
			tempFields.add(fMouseHover);
		}

		if (bDifferTooltip) {
			OutPutDataProviderField fTooltip = new OutPutDataProviderField("fTooltip");
			tempFields.add(fTooltip);
		}

		this.fields = tempFields;
	}

	/**
	 * dataValues is column-major: column 0 holds x, column 1 y, column 2 the initial selection
	 * number; the row count is the length of column 0.
	 */
	public void processRows(JSONArray dataValues) {

		List<List<Number>> tmpRows = new ArrayList<List<Number>>();
		List<Integer> selectingLocationsValues = new ArrayList<Integer>();
		int valueSize = BasicFactory.getJSONArraySize(dataValues);
		if (valueSize > 0) {

			int rowSize = BasicFactory.getJSONArraySize((JSONArray) BasicFactory.getArrayItem(dataValues, 0));

			JSONArray locations = BasicFactory.createJSONArray();

			for (int i = 0; i < rowSize; i++) {
				List<Number> tmpRow = new ArrayList<Number>();
				double x = parseObjectAsDouble(getObjectFrom2DArray(dataValues, 0, i));
				double y = parseObjectAsDouble(getObjectFrom2DArray(dataValues, 1, i));
				tmpRow.add(x);
				tmpRow.add(y);

				if (!bFirstLoad) {
					boolean bSelected = false;
					int valueIndex = 0;
					// Exact double equality; the first matching slot wins, so a match in slot 2
					// gives selection number 3.
					for (int index = 0; index < BasicFactory.getJSONArraySize(this.selectingLocations); index++) {
						JSONObject location = (JSONObject) BasicFactory.getArrayItem(this.selectingLocations, index);
						if (x == parseObjectAsDouble(BasicFactory.getItem(location, "x")) && y == parseObjectAsDouble(BasicFactory.getItem(location, "y"))) {
							valueIndex = index + 1;
							bSelected = true;
							break;
						}
					}

					if (bSelected) {
						if (valueIndex > 0)
							tmpRow.add(parseObjectAsInt(valueIndex));
						else
							tmpRow.add(1);
						addHoverDataField(tmpRow, x, y, true);
						if (bDifferTooltip)
							tmpRow.add(1);
					} else {
						tmpRow.add(0);
						addHoverDataField(tmpRow, x, y, false);
						if (bDifferTooltip)
							tmpRow.add(0);
					}
				} else {
					// Above zero means selected; zero or less means not selected.
					int value = parseObjectAsInt(getObjectFrom2DArray(dataValues, 2, i));
					tmpRow.add(parseObjectAsInt(value));

					if (value > 0) {
						JSONObject selectedLocation = BasicFactory.createJSONObject();
						BasicFactory.put(selectedLocation, "x", x);
						BasicFactory.put(selectedLocation, "y", y);
						BasicFactory.add(locations, selectedLocation);
						selectingLocationsValues.add(value);
					}

					addHoverDataField(tmpRow, x, y, value > 0 ? true : false);
					if (bDifferTooltip)
						tmpRow.add(value > 0 ? 1 : 0);
				}
				tmpRows.add(tmpRow);
			}

			// Rebuilds the selection from column 2. Example: column 2 [0, 2, 1] collects the
			// second and third points with values [2, 1]; two placeholders are added, then the
			// third point is set into slot 0 and the second into slot 1. A value whose slot is not
			// below the list size is skipped.
			if (bFirstLoad) {
				for (int index = 0; index < selectingLocationsValues.size(); index++) {
					BasicFactory.addAt(this.selectingLocations, BasicFactory.createJSONArray(), index);
				}
				for (int index = 0; index < selectingLocationsValues.size(); index++) {
					int locationsValue = selectingLocationsValues.get(index);
					if (locationsValue - 1 < BasicFactory.getJSONArraySize(this.selectingLocations))
						BasicFactory.setAt(this.selectingLocations, BasicFactory.getArrayItem(locations, index), locationsValue - 1);
				}
				bFirstLoad = false;
			}
		}
		this.rows = tmpRows;
	}

	protected void setMouseHover(boolean bHover) {
		this.mouseHover = bHover;
	}

	/**
	 * Appends nothing when mouseHover is off; otherwise 1 for the hovered point, 2 for a selected
	 * point not hovered, 0 for the rest.
	 */
	protected void addHoverDataField(List<Number> row, double x, double y, boolean bSelected) {
		if (this.mouseHover) {
			if (bSelected) {
				if (this.hoverLocation.getX() == x && this.hoverLocation.getY() == y) {
					row.add(1);
				} else {
					row.add(2);
				}
			} else {
				if (this.hoverLocation.getX() == x && this.hoverLocation.getY() == y) {
					row.add(1);
				} else {
					row.add(0);
				}
			}
		}
	}

	@Override
	public ViewInteractivityResult getEventRawData(String event, SceneItem[] items) {
		return null;
	}

	/**
	 * Hook for subclasses; gets the same param as processData.
	 */
	public void handleInteractions(Object param) {
	}
}
