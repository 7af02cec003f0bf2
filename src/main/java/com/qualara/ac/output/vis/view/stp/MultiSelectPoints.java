package com.qualara.ac.output.vis.view.stp;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vis.engine.internal.nativeImpl.BasicFactory;
import com.ibm.vis.interaction.SceneItem;
import com.qualara.output.vis.common.view.ViewInteractivityResult;

import java.util.List;

/**
 * MultiSelectPoints shows the same cluster user added on the nativeMap.
 **/
public class MultiSelectPoints extends BaseLocation {

	/**
	 * Cap on selected locations. At the cap a new click drops the oldest at index 0 before
	 * appending, so with five selected a sixth click leaves the last four plus the new one.
	 */
	protected final int SELECTING_MAX_SIZE = 5;

	/**
	 * Hover is switched on for every request, so LOCATION rows always carry the hover column.
	 */
	@Override
	public void processData(String sourceID, Object param) {

		// Initial the data of mouse hover vs selection.
		setMouseHover(true);

		// Get the type of request.
		String source = parseObjectAsString(BasicFactory.getItem(param, "clazz"));
		// Without a clazz nothing is rebuilt and the previous data stays.
		if (source == null)
			return;

		// Check the type of request - LocationData or GeoKey
		if (source.equals("LocationData")) {

			// LocationData means creating data for simple cluster view itself
			// and tell parent(BaseLocation) do as before.
			// A tooltip will be shown if mouse hovers on a location point on the UI
			currentRequestType = GeoBackground.ClusterDataTypes.LOCATION;
			bDifferTooltip = true;
			super.processData(sourceID, param);
		} else {

			// GeoKey means creating data for nativeMap.
			// There is no tooltip for that.
			currentRequestType = GeoBackground.ClusterDataTypes.GEOKEY;

			// First initiate the data source of map and process data for nativeMap
			this.initMapDataSource(1);
			// Data array 1 holds the map data, while BaseLocation reads the locations from array
			// 0.
			this.processMapData(source, param);
		}
	}

	@Override
	public void handleInteractions(Object param) {
		JSONArray interactions = (JSONArray) BasicFactory.getItem(param, "interactions");
		// Only the first interaction is used. The fixed ids map to actions; any other id falls
		// back to the action in the param, which is the JSON built by getEventRawData.
		if (BasicFactory.getJSONArraySize(interactions) > 0) {

			// 1. Get action parameters
			JSONObject interactionParam = (JSONObject) BasicFactory.getItem(BasicFactory.getArrayItem(interactions, 0), "param");
			if (interactionParam == null)
				return;

			// 2. Get action type
			String actionId = parseObjectAsString(BasicFactory.getItem(BasicFactory.getArrayItem(interactions, 0), "id"));
			String action = null;

			// Once the interaction id is as following, no matter get be "clickLocation" means get selection while
			// enterLocation means mouse-hover.
			if (actionId.equals("highLightLocations")) {
				action = "clickLocation";
			} else if (actionId.equals("hoverLocation")) {
				action = "enterLocation";
			} else if (actionId.equals("leaveLocation")) {
				action = "leaveLocation";
			} else {
				action = (String) BasicFactory.getItem(interactionParam, "action");
			}

			// 3. Read parameters by action
			if (action == null)
				return;
			if (action.equals("clickLocation")) {
				// The received list replaces the selection, and its order sets each point's rank
				// in the rows.
				this.selectingLocations = (JSONArray) BasicFactory.getItem(interactionParam, "locations");
			} else if (action.equals("enterLocation")) {
				this.hoverLocation.setX(parseObjectAsDouble(BasicFactory.getItem(BasicFactory.getItem(interactionParam, "hoverLocation"), "x")));
				this.hoverLocation.setY(parseObjectAsDouble(BasicFactory.getItem(BasicFactory.getItem(interactionParam, "hoverLocation"), "y")));
			} else if (action.equals("leaveLocation")) {
				this.hoverLocation.setX(0);
				this.hoverLocation.setY(0);
			}
		}
	}

	@Override
	public ViewInteractivityResult getEventRawData(String event, SceneItem[] items) {
		// Other events yield null. A handled event that hits no element item reports
		// leaveLocation.
		if (!event.equals("MouseClicked") && !event.equals("MouseMoved"))
			return null;

		// Init parameters or create parameters for raw data from the event
		JSONObject json = BasicFactory.createJSONObject();
		boolean bEventFromElement = false;
		if (items != null) {
			// Only the first element item is handled; the breaks below end the loop.
			for (SceneItem sceneItem : items) {
				// Here only handle the element type of the scene item. Show the data of the element's current cursor
				// position
				if (sceneItem.getType().equals("element")) {
					bEventFromElement = true;

					// 1. Get the row index of the current item
					int r = sceneItem.getRows()[0];
					List<Number> row = this.rows.get(r);
					double x = row.get(0).doubleValue();
					double y = row.get(1).doubleValue();

					// 2. Create JSON Object of data for this mouse hover location
					JSONObject selectedLocation = BasicFactory.createJSONObject();
					BasicFactory.put(selectedLocation, "x", x);
					BasicFactory.put(selectedLocation, "y", y);

					// If mouse clicked, we are going to do selection/deselection, and target the result back to SPD
					if (event.equals("MouseClicked")) {

						// Clicking a selected location toggles it off. Removing it shifts the rank
						// of every later location down by one.
						boolean bExisting = false;
						// If there is a selected location is same as the current clicked location, then we shall
						// deselect it
						for (int i = 0; i < BasicFactory.getJSONArraySize(this.selectingLocations); i++) {

							if (equalsLocation((JSONObject) BasicFactory.getArrayItem(this.selectingLocations, i), selectedLocation)) {
								bExisting = true;
								BasicFactory.removeAt(this.selectingLocations, i);
								break;
							}
						}

						if (!bExisting) {
							if (BasicFactory.getJSONArraySize(this.selectingLocations) >= SELECTING_MAX_SIZE) {
								BasicFactory.removeAt(this.selectingLocations, 0);
								BasicFactory.add(this.selectingLocations, selectedLocation);
							} else {
								BasicFactory.add(this.selectingLocations, selectedLocation);
							}
						}

						BasicFactory.put(json, "action", "clickLocation");
						BasicFactory.put(json, "locations", this.selectingLocations);
						break;

					} else if (event.equals("MouseMoved")) {
						// Report the location the mouse is hovering on
						BasicFactory.put(json, "action", "enterLocation");
						BasicFactory.put(json, "hoverLocation", selectedLocation);
						break;
					}
				}
			}
		}

		if (!bEventFromElement) {
			BasicFactory.put(json, "action", "leaveLocation");
		}

		ViewInteractivityResult result = new ViewInteractivityResult();
		result.setEventRawData(json);
		return result;
	}

	/**
	 * Two nulls count as equal; otherwise x and y must be exactly equal doubles.
	 */
	private boolean equalsLocation(JSONObject obj1, JSONObject obj2) {
		if (obj1 == null && obj2 == null)
			return true;
		else {
			if (obj1 == null || obj2 == null)
				return false;
			else {
				if (this.parseObjectAsDouble(BasicFactory.getItem(obj1, "x")) == this.parseObjectAsDouble(BasicFactory.getItem(obj2, "x"))
						&& this.parseObjectAsDouble(BasicFactory.getItem(obj1, "y")) == this.parseObjectAsDouble(BasicFactory.getItem(obj2, "y")))
					return true;
				else
					return false;
			}
		}
	}
}
