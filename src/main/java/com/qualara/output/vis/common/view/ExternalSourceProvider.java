package com.qualara.output.vis.common.view;

import com.ibm.json.java.JSONObject;

/**
 * Hands a view the external sources (e.g. GeoJSON maps) it names.
 */
public interface ExternalSourceProvider {
	JSONObject getExternalSource(String id);
}
