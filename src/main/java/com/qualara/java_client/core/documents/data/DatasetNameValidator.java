package com.qualara.java_client.core.documents.data;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Checks a new data set's name: a letter first, then letters, digits, "_" or ".", not ending in
 * ".", and no open data set of that name (case ignored).
 */
public class DatasetNameValidator
{
	private DatasetNameValidator()
	{
	}

	/** 1 when the name may be used; otherwise the reason is shown over parent and 0 given. */
	public static int validateDatasetName(String name, Component parent)
	{
		String reason = null;
		if (!name.matches("\\p{L}[\\p{L}\\p{N}_.]*") || name.endsWith(".")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			reason = "\"" + name + "\" is not a valid dataset name."; //$NON-NLS-1$ //$NON-NLS-2$
		}
		DataMgr mgr = DataMgr.getDataMgr();
		for (int i = 0; reason == null && i < mgr.getDataDocumentCount(); i++)
		{
			if (name.equalsIgnoreCase(mgr.getDataDocument(i).getDatasetName()))
			{
				reason = "A dataset named \"" + name + "\" is already open."; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (reason == null)
		{
			return 1;
		}
		JOptionPane.showMessageDialog(parent, reason, "Dataset Name", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
		return 0;
	}
}
