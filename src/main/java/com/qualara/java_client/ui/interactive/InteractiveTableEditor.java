/*
 * Gives callers the LightPivotTable currently active in an editor.
 */
package com.qualara.java_client.ui.interactive;

import com.ibm.statistics.lighttable.LightPivotTable;

public interface InteractiveTableEditor
{
	public LightPivotTable getActiveLightTable();
}
