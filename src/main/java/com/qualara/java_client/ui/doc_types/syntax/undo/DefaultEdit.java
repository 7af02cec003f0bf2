package com.qualara.java_client.ui.doc_types.syntax.undo;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Base for edits that run once through apply() and are then undone and redone by the Swing undo
 * machinery. The applied flag keeps apply() from running applyEdit a second time.
 */
public abstract class DefaultEdit extends AbstractUndoableEdit
{
	private String name = "";
	private String undoName = "Undo ";
	private String redoName = "Redo";
	private boolean applied = false;
	private boolean deleteOnSelectionChange = false;
	
	public DefaultEdit( String editName, boolean canUndo, boolean canRedo )
	{
		name = editName;
		if( canUndo )
		{
			undoName = "Undo ";
		}
		
		if( canRedo )
		{
			redoName = "Redo";
		}
	}
	
	public boolean isDeleteOnSelectionChange() {
		return deleteOnSelectionChange;
	}

	public void setDeleteOnSelectionChange(boolean deleteOnSelectionChange) {
		this.deleteOnSelectionChange = deleteOnSelectionChange;
	}

	/**
	 * 	default function for undo. 
	 */
	public abstract void undoEdit();
	
	/**
	 * 	default function for redo.
	 */
	public abstract void applyEdit() throws Exception;

	/**
	 * sets if the edit has been applied
	 */
	protected void setApplied( boolean value )
	{
		applied = value;
	}
	
	public boolean canApply()
	{
		return !applied;
	}
	
	/**
	 * If applyEdit throws, applied stays false, so a later apply() runs applyEdit again.
	 */
	public void apply() throws Exception
	{
		if( canApply() )
		{
			applyEdit();	
			setApplied( true );
		}
	}
	
	public void undo() throws CannotUndoException
    {
        super.undo();
        undoEdit();
    }
    
    public void redo() throws CannotRedoException
    {
        super.redo();
        // Redo calls applyEdit directly, bypassing canApply. A failure is reported as a
        // CannotRedoException and the edit is marked as not done again.
        try
		{
			applyEdit();
		}
		catch (Exception e)
		{
			// a failing re-apply leaves the edit undone and is reported
			super.undo();
			CannotRedoException ex = new CannotRedoException();
			ex.initCause( e );
			throw ex;
		}  
    }

    public void die()
    {
		// A dead edit counts as applied, so apply() on it does nothing.
		applied = true;
		super.die();
    }

    public String getPresentationName()
    {
        return name ;
    }
    
    public String getUndoPresentationName()
    {
        return undoName ;
    }
    
    public String getRedoPresentationName()
    {
        return redoName;
    }
}
