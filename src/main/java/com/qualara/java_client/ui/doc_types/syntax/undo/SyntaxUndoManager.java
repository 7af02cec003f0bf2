/*
 * Groups text-pane edits into undoable units for a syntax editor. Document edits reach
 * undoableEditHappened and are merged into one open compound while the caret keeps moving by one
 * position, or while startCompoundEdit() has switched on explicit grouping. Any other edit closes
 * the group and starts a new one. completeEdit, addOurEdit and an undo of a group all close the
 * open compound, so the next document edit begins a fresh group. setEditor must be called before
 * document edits arrive, because grouping reads the caret position.
 */
package com.qualara.java_client.ui.doc_types.syntax.undo;

import com.qualara.java_client.ui.dialogs.base.edit.find.SyntaxSearchOptions;
import com.qualara.java_client.ui.doc_types.SpssFrame;
import com.qualara.java_client.ui.undo.SpssUndoManager;

import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

public class SyntaxUndoManager extends SpssUndoManager implements UndoableEditListener
{
	private UndoableEditSupport undoSupport = new UndoableEditSupport();
	/**
	 * The group that incoming document edits are appended to; null means the next edit starts a
	 * new group.
	 */
	public CompoundEdit mCompoundEdit;
	private JTextPane mTextPane;
	/**
	 * Caret position recorded when the current group started, then advanced by each merged
	 * one-step move.
	 */
	private int mLastOffset;
	private boolean mInCompundEdit = false;
	/**
	 * While true, document edits are dropped without being recorded.
	 */
	private boolean mIgnoreUndoableEdits = false;

	public SyntaxUndoManager(SpssFrame frame)
	{
		super(frame);
	}
	
	public synchronized void discardAllEdits()
	{
		super.discardAllEdits();
	}
	

	/**
	 * Caret positions are a worked example: with mLastOffset 10 and the caret now at 11, delta is
	 * 1, so the edit is merged and mLastOffset becomes 11. If the caret is at 20, delta is 10, so
	 * the group is closed and a new one starts.
	 */
	public void undoableEditHappened(UndoableEditEvent e)
	{
		if (mIgnoreUndoableEdits)
		{
			return;
		}
	       if (mCompoundEdit == null)
	       {
	    	   mCompoundEdit = startCompoundEdit(e.getEdit());
	    	   return;
	       }
	       
	       if (mInCompundEdit)
	       {
	    	   mCompoundEdit.addEdit(e.getEdit());
	       }
	       else
	       {
				// This cast requires every event edit to come from an AbstractDocument.
				AbstractDocument.DefaultDocumentEvent docEvent = (AbstractDocument.DefaultDocumentEvent) e.getEdit();
				
				int delta = mTextPane.getCaretPosition() - mLastOffset;
				
	           // CHANGE events, such as attribute changes, are always merged, whatever the caret
	           // did.
	           if ( Math.abs(delta) == 1 || docEvent.getType().equals(DocumentEvent.EventType.CHANGE) )
	           {
	        	   //if we continue to add then the newst edit will have the best LastOffset.
	        	   mCompoundEdit.addEdit(e.getEdit());
	        	   mLastOffset += delta;
	           }
	           else
	           {
	        	   //some other edit
	        	   mCompoundEdit.end();
	        	   mCompoundEdit = startCompoundEdit(e.getEdit());
	           }	    		   
	       }
	}

	/**
	 * Ends explicit grouping and closes any open group, so the next document edit starts its own
	 * undo step.
	 */
	public void completeEdit() {
	       if (mCompoundEdit != null) {
	           mCompoundEdit.end();
	    	   mCompoundEdit = null;
	       }
	       
	       mInCompundEdit = false;
	   }

	   /**
	    * The compound is registered with the manager while still open, so later document edits can
	    * still be appended to the entry already on the undo stack.
	    */
	   private CompoundEdit startCompoundEdit(UndoableEdit edit) {
	       mLastOffset = mTextPane.getCaretPosition();
           mCompoundEdit = new MyCompoundEdit();
    	   mCompoundEdit.addEdit(edit);
    	   addEdit(mCompoundEdit);
    	   return mCompoundEdit; 		
	   }

	   
	    /**
	     * Reporting not-in-progress lets the manager undo and redo an open group, while the
	     * inherited addEdit still accepts edits until end() is called.
	     */
	    class MyCompoundEdit extends CompoundEdit {
	 	       public boolean isInProgress() {
	 	 	    //If this method returns true,
	 	 	   //undo and redo are no-ops.
	 		   return false;
	 		   }
	 		    /**
	 		     * Closes the current open group first and clears it afterwards, so typing after an
	 		     * undo starts a new group instead of appending to an undone one.
	 		     */
	 		    public void undo() throws CannotUndoException {
	 		        if (mCompoundEdit != null) {
	 		            mCompoundEdit.end();
	 		        }
	 		        super.undo();
	 		        mCompoundEdit = null;
	 		    }
	 		}
	   
		/**
		 * 	used to hold a reference to the editor
		 */
		public void setEditor(JTextPane editor)
		{
			this.mTextPane = editor;
		}

		/**
		 * Only sets the flag; while it is set, every document edit goes into the open group until
		 * completeEdit is called.
		 */
		public void startCompoundEdit() 
		{
			mInCompundEdit = true;
		}
		
		public boolean isIgnoreUndoableEdits() {
			return mIgnoreUndoableEdits;
		}

		public void setIgnoreUndoableEdits(boolean ignoreUndoableEdits) {
			mIgnoreUndoableEdits = ignoreUndoableEdits;
		}
 
		
		/**
		 * Returns null when the options refuse to be cloned.
		 */
		private static SyntaxSearchOptions createClone( SyntaxSearchOptions options )
		{
			SyntaxSearchOptions clone = null;
			
			try {
				clone = (SyntaxSearchOptions)options.clone();
			} catch (CloneNotSupportedException e) {
			}
			
			return clone;
		}
		
		/**
		 *	this will both register and add the edit to the queue 
		 */
		public synchronized boolean addOurEdit( UndoableEdit edit  )
		{
			// The method returns false when the edit is null, cannot be undone or redone, or when
			// applying it throws.
			boolean retVal = false;
			try
			{
				if( null != edit )
				{			
					// A DefaultEdit is applied before it is registered; if applying throws, the
					// outer catch returns false and nothing is added.
					if (edit instanceof DefaultEdit)
					{
						try {
							((DefaultEdit)edit).apply();
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}
					}
					
					if (edit.canRedo() || edit.canUndo())
					{
						// Any open typing group is closed first, so this edit stays a separate
						// undo step.
						if (mCompoundEdit != null)
						{
							mCompoundEdit.end();
							mCompoundEdit = null;
						}
						retVal = super.addEdit(edit);
						// After the manager stores the edit, it is also posted to this manager's
						// own UndoableEditSupport listeners.
						undoSupport.postEdit(edit);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return retVal;
		}
}
