/*
 * Lets a right-button release inside this control's text field ask the owning table to open its
 * popup menu. Only the two-argument constructor stores the table and registers the listener, so
 * the one-argument form gets no popup handling.
 */
package com.qualara.java_client.ui.doc_types.data;

import com.qualara.java_client.ui.controls.ButtonEditCtrl;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * The Class VarViewButtonEditCtrl. Wrapper for ButtonEditCtrl which handles
 * opening the context menu.
 * 
 */
public class VarViewButtonEditCtrl extends ButtonEditCtrl implements MouseListener
{
    VarViewTable mTable;
    
    public VarViewButtonEditCtrl(int editorType)
    {
        super(editorType);
    }

    public VarViewButtonEditCtrl(int editorType, VarViewTable table)
    {
        this(editorType);
        mTable = table;
        mTextField.addMouseListener(this);
    }
    
    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        // BUTTON3 is normally the right mouse button; releases of any other button are ignored
        // here.
        if (e.getButton() == MouseEvent.BUTTON3)
        {
            mTable.initPopup(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }
}
