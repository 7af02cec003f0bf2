/*
 * Chains syntax edits into one undo unit. Each node wraps one edit and, through addEdit, takes in
 * later SyntaxUndoableEdits by passing them down to the tail of the chain. Undo runs from the
 * newest node back to this one, and redo runs in the opposite order.
 */
package com.qualara.java_client.ui.doc_types.syntax.undo;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class SyntaxUndoableEdit extends AbstractUndoableEdit {

	private UndoableEdit mTotalEdit;
	private SyntaxUndoableEdit mCurrentEdit;
	private boolean mNeedToAdd = true;
	
	/**
	 * needToAdd false makes this edit refuse to join another chain.
	 */
	SyntaxUndoableEdit(UndoableEdit anEdit, boolean needToAdd)
	{
		mTotalEdit = anEdit;
		mNeedToAdd = needToAdd;
	}
	
	public boolean addEdit(UndoableEdit edit) {		
		if (edit instanceof SyntaxUndoableEdit)
		return addMoreEdit((SyntaxUndoableEdit)edit);
		return false;
	}

	public void undo() throws CannotUndoException 
	{
		// Later chained edits are undone before this node's own edit, the reverse of the order
		// they were applied in.
		if (mCurrentEdit != null)
		{
			mCurrentEdit.undo();
		}
		mTotalEdit.undo();
	}

	public void redo() throws CannotRedoException {
		mTotalEdit.redo();
		if (mCurrentEdit != null)
		{
			mCurrentEdit.redo();
		}
	}

	public boolean canUndo() {
		return true;
	}

	public boolean canRedo() {
		return true;
	}

	private boolean addMoreEdit(SyntaxUndoableEdit anEdit)
	{
		// A refused edit returns false, so the caller keeps it as a separate edit.
		if (anEdit.mNeedToAdd == false)
		return false;
		
		if (mCurrentEdit == null)
		{
			mCurrentEdit = anEdit;
			return true;
		}
		
		return mCurrentEdit.addEdit(anEdit);
	}
	
}
