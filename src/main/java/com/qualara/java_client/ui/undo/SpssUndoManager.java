package com.qualara.java_client.ui.undo;

import com.qualara.java_client.ui.doc_types.SpssFrame;

import javax.swing.undo.UndoManager;

/**
 * The undo manager of a document window's edits.
 */
@SuppressWarnings("serial")
public class SpssUndoManager extends UndoManager
{
	protected final SpssFrame mFrame;

	public SpssUndoManager(SpssFrame frame)
	{
		mFrame = frame;
	}
}
