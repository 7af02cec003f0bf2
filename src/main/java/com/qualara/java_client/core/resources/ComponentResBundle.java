/*
 * Supplies the English texts and keyboard mnemonics of the client's components as one key-to-value
 * table, which ListResourceBundle reads through getContents and then serves by key. Mnemonic
 * values are KeyEvent virtual-key codes boxed as Integer, so callers must read them with
 * getObject, because getString would throw ClassCastException on them.
 */
package com.qualara.java_client.core.resources;

import java.awt.event.KeyEvent;
import java.util.ListResourceBundle;

/**
 * English texts of the client's components: the interactive output windows, their menus, and the
 * model viewer dialogs. A label key "IDS_X" has its mnemonic under "IDK_X_KEY", any other key
 * "k" under "k_KEY".
 */
public class ComponentResBundle extends ListResourceBundle {

	/**
	 * The base name getBundle takes; locale suffixes are appended to it.
	 */
	public static String getDefaultResourceBundleName() {
		// Must equal this class's fully qualified name, because getBundle loads the bundle class
		// by this name; moving or renaming the class without changing this string makes lookups
		// fail with MissingResourceException.
		return "com.qualara.java_client.core.resources.ComponentResBundle";
	}

	/**
	 * Each row is a key and then its value. Keys are case-sensitive, so "help" (the menu) and
	 * "HELP" (the dialog button) are separate entries. A null key or value makes loading the
	 * bundle throw.
	 */
	private static final Object[][] contents = {
		{"IDS_INTERACTIVE_OUTPUT_TITLE", "Model Viewer"},
		{"IDS_INTERACTIVE_OUTPUT_TITLE_SEP", " - "},
		{"IDS_AT_NEAREST_REGULAR_CLUSTER", "At nearest regular cluster"},
		{"file", "File"},
		{"file_KEY", KeyEvent.VK_F},
		{"edit", "Edit"},
		{"edit_KEY", KeyEvent.VK_E},
		{"help", "Help"},
		{"help_KEY", KeyEvent.VK_H},
		{"copy_to_viewer", "Copy to Viewer"},
		{"copy_to_viewer_KEY", KeyEvent.VK_V},
		{"copy_object", "Copy Object"},
		{"copy_object_KEY", KeyEvent.VK_O},
		{"copy_chart_to_viewer", "Chart"},
		{"copy_table_to_viewer", "Table"},
		{"copy_image_to_viewer", "Image"},
		{"copy_chart_to_clipboard", "Chart"},
		{"copy_table_to_clipboard", "Table"},
		{"copy_image_to_clipboard", "Image"},
		{"print_settings", "Print Settings..."},
		{"file_close", "Close"},
		{"help_topics", "Topics"},
		{"model_filter_title", "Filter Records"},
		{"model_filter_direct", "Create a filter field selecting the records of the selected clusters."},
		{"model_filter_fieldlabel", "Filter field name:"},
		{"model_filter_feedback_title", "Filter Records"},
		{"model_filter_feedback_msg", "The filter field was created."},
		{"FIELD_SEL_NEW_DATASET_TITLE", "New Dataset"},
		{"FIELD_SEL_NEW_DATASET_DESCRIPTION", "Create a new dataset holding the selected fields."},
		{"IDS_FIELD_SEL_NEW_DATASET_DATASET_NAME", "Dataset name:"},
		{"IDK_FIELD_SEL_NEW_DATASET_DATASET_NAME_KEY", KeyEvent.VK_D},
		{"FIELD_SEL_GENERATE_TITLE", "Field Selection"},
		{"FIELD_SEL_GENERATE_MODE", "Fields:"},
		{"IDS_FIELD_SEL_GENERATE_INCLUDE", "Include"},
		{"IDK_FIELD_SEL_GENERATE_INCLUDE_KEY", KeyEvent.VK_I},
		{"IDS_FIELD_SEL_GENERATE_EXCLUDE", "Exclude"},
		{"IDK_FIELD_SEL_GENERATE_EXCLUDE_KEY", KeyEvent.VK_E},
		{"IDS_FIELD_SEL_GENERATE_TOP_NUMBER", "Top number of fields"},
		{"IDK_FIELD_SEL_GENERATE_TOP_NUMBER_KEY", KeyEvent.VK_T},
		{"IDS_FIELD_SEL_GENERATE_GREATER_THAN", "Importance greater than"},
		{"IDK_FIELD_SEL_GENERATE_GREATER_THAN_KEY", KeyEvent.VK_G},
		{"OK", "OK"},
		{"PASTE", "Paste"},
		{"RESET", "Reset"},
		{"CANCEL", "Cancel"},
		{"HELP", "Help"},
	};

	@Override
	protected Object[][] getContents() {
		// Returns the shared static array itself, not a copy; the bundle copies its rows into its
		// own lookup table on first use.
		return contents;
	}
}
