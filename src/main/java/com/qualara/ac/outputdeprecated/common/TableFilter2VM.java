/*
 * Carries what a filtered table view needs: a title, row and column metadata lists of one element
 * type, row and column color cycles with a count, and whether variables are shown by label. It
 * stores only references and applies no checks, and the color settings are filled through setters
 * after construction.
 */
package com.qualara.ac.outputdeprecated.common;

import com.qualara.ac.outputdeprecated.common.data.vm.ColorCycle;

import java.util.List;

public class TableFilter2VM<T> {

    private List<T> rowMeta;
    private List<T> columnMeta;
    private Title title;
    /**
     * Both color cycles stay null until their setters are called; neither constructor takes them.
     */
    private ColorCycle columnColorCycle;
    private ColorCycle rowColorCycle;
    /**
     * Stays 0 until setColorCycleCount is called.
     */
    private int colorCycleCount;
    private boolean isShowVariableByLabel;

    /**
     * This is the Constructor.
     */
    public TableFilter2VM(Title title, List<T> rowMeta, List<T> columnMeta) {
        // The three-argument form leaves isShowVariableByLabel false.
        this.title = title;
        // The lists are kept as passed, so later changes by the caller show through the getters.
        this.rowMeta = rowMeta;
        this.columnMeta = columnMeta;
    }

    public TableFilter2VM(Title title, List<T> rowMeta, List<T> columnMeta, boolean isShowVariableByLabel) {
        this.title = title;
        this.rowMeta = rowMeta;
        this.columnMeta = columnMeta;
        this.isShowVariableByLabel = isShowVariableByLabel;
    }


    public boolean getIsShowVariableByLabel() {
        return isShowVariableByLabel;
    }

    public List<T> getRowMeta() {
        return rowMeta;
    }

    public List<T> getColumnMeta() {
        return columnMeta;
    }

    public Title getTitle() {
        return title;
    }

    public void setTitle(Title title) {
        this.title = title;
    }

    public void setRowMeta(List<T> rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void setColumnMeta(List<T> columnMeta) {
        this.columnMeta = columnMeta;

    }

    public ColorCycle getColumnColorCycle() {
        return columnColorCycle;
    }

    public void setColumnColorCycle(ColorCycle columnColorCycle) {
        this.columnColorCycle = columnColorCycle;
    }

    public ColorCycle getRowColorCycle() {
        return rowColorCycle;
    }

    public void setRowColorCycle(ColorCycle rowColorCycle) {
        this.rowColorCycle = rowColorCycle;
    }

    public int getColorCycleCount() {
        return colorCycleCount;
    }

    public void setColorCycleCount(int colorCycleCount) {
        this.colorCycleCount = colorCycleCount;
    }
}
