package com.qualara.java_client.ui.dialogs.base.edit.res;

import java.util.ListResourceBundle;

/**
 * English texts of the edit controls, among them the cluster-on choices of the categorical
 * target panel.
 */
public class EditResBundle extends ListResourceBundle {

	/**
	 * The base name getBundle takes; locale suffixes are appended to it.
	 */
	public static String getDefaultResourceBundleName() {
		return "com.qualara.java_client.ui.dialogs.base.edit.res.EditResBundle";
	}

	private static final Object[][] contents = {
		{"IDS_CLUSTER_ON", "Cluster on:"},
		{"IDS_CLUSTER_ITERATION", "Iteration"},
		{"IDS_CLUSTER_CLUSTER_NUMBER", "Cluster number"},
		{"IDS_CLUSTER_CATEGORY", "Category"},
		{"IDS_CLUSTER_TARGET", "Target"},
	};

	@Override
	protected Object[][] getContents() {
		return contents;
	}
}
