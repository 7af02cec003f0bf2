/*
 * Stores the weights in a rectangular double array. add and set grow the table through ensureSize
 * to cover the cell they touch, and merge first grows to cover the other table, then sums cell by
 * cell. Row, column and grand totals are recomputed on each call. Mirroring transposes the table,
 * and serialization writes the two sizes followed by the cells row by row.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.descriptives.base.Mirrorable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The two-way table of the weights of two categorical fields: rows are the categories of the
 * first field, columns those of the second (by category code). It grows when a code beyond its
 * size arrives.
 */
public class Crosstabulation implements ACSerializable, Mirrorable, Cloneable {

    private static final long serialVersionUID = 3514086307412960163L;

    /**
     * Always rectangular, because every assignment creates it with new double[r][c] or copies one
     * that was; getNumCols relies on this.
     */
    private double[][] table;

    public Crosstabulation() {
        this(0, 0);
    }

    public Crosstabulation(int numRows, int numCols) {
        // Negative sizes are clamped to 0.
        table = new double[Math.max(0, numRows)][Math.max(0, numCols)];
    }

    public int getNumRows() {
        return table.length;
    }

    public int getNumCols() {
        // Reads the width from row 0, so a table with no rows reports 0 columns. Example: new
        // Crosstabulation(0, 5) has 0 columns.
        return table.length == 0 ? 0 : table[0].length;
    }

    /**
     * Does not grow the table: an index outside it throws ArrayIndexOutOfBoundsException.
     */
    public double get(int i, int j) {
        return table[i][j];
    }

    public void set(int i, int j, double weight) {
        // A negative index does not grow the table and then throws when the array is indexed.
        ensureSize(i + 1, j + 1);
        table[i][j] = weight;
    }

    /**
     * Adds weight to the cell of row category i and column category j.
     */
    public void add(int i, int j, double weight) {
        ensureSize(i + 1, j + 1);
        table[i][j] += weight;
    }

    private void ensureSize(int rows, int cols) {
        // Example: on a 2x3 table, add(4, 1) calls ensureSize(5, 2), giving r = 5 and c = 3. The
        // table grows to 5x3, old rows are copied and the new cells start at 0.
        int r = Math.max(rows, getNumRows());
        int c = Math.max(cols, getNumCols());
        // Reallocates only when a dimension actually grows, so adds inside the table cost no copy.
        if (r != getNumRows() || c != getNumCols()) {
            double[][] grown = new double[r][c];
            for (int i = 0; i < table.length; i++)
                System.arraycopy(table[i], 0, grown[i], 0, table[i].length);
            table = grown;
        }
    }

    public double[] getRowTotals() {
        double[] totals = new double[getNumRows()];
        for (int i = 0; i < totals.length; i++)
            for (double w : table[i])
                totals[i] += w;
        return totals;
    }

    public double[] getColTotals() {
        double[] totals = new double[getNumCols()];
        for (double[] row : table)
            for (int j = 0; j < row.length; j++)
                totals[j] += row[j];
        return totals;
    }

    public double getTotal() {
        double total = 0;
        for (double[] row : table)
            for (double w : row)
                total += w;
        return total;
    }

    public void merge(Crosstabulation other) {
        if (other == null)
            return;
        // Grows first so every cell of the other table has a place. Example: merging a 3x2 table
        // into a 2x3 one leaves a 3x3 table.
        ensureSize(other.getNumRows(), other.getNumCols());
        for (int i = 0; i < other.getNumRows(); i++)
            for (int j = 0; j < other.getNumCols(); j++)
                table[i][j] += other.table[i][j];
    }

    /**
     * A copy of the weights as an array of rows.
     */
    public double[][] toArray() {
        // Each row is cloned, so changing the returned array leaves this table untouched.
        double[][] copy = new double[table.length][];
        for (int i = 0; i < table.length; i++)
            copy[i] = table[i].clone();
        return copy;
    }

    /**
     * The transposed table: the second field's categories as rows.
     */
    @Override
    public Crosstabulation getMirroredObject() {
        // Cell (i, j) moves to (j, i); for example, a 2x3 table becomes a 3x2 one.
        Crosstabulation result = new Crosstabulation(getNumCols(), getNumRows());
        for (int i = 0; i < getNumRows(); i++)
            for (int j = 0; j < getNumCols(); j++)
                result.table[j][i] = table[i][j];
        return result;
    }

    @Override
    public Crosstabulation clone() {
        Crosstabulation copy = new Crosstabulation();
        // Uses toArray, so the clone shares no rows with this table.
        copy.table = toArray();
        return copy;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Format: row count, column count, then rows times columns doubles, row by row; readObject
        // reads the same layout.
        dataOutput.writeInt(getNumRows());
        dataOutput.writeInt(getNumCols());
        for (double[] row : table)
            for (double w : row)
                dataOutput.writeDouble(w);
    }

    @Override
    public Crosstabulation readObject(DataInput dataInput) throws IOException {
        int rows = dataInput.readInt();
        int cols = dataInput.readInt();
        // Negative sizes in the stream are rejected before any array is allocated.
        if (rows < 0 || cols < 0)
            throw new IOException("Invalid table size " + rows + " x " + cols);
        table = new double[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                table[i][j] = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        // Based on the cell values, matching the deepEquals comparison in equals.
        return Arrays.deepHashCode(table);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Compares exact classes, so an instance of a subclass never equals a plain
        // Crosstabulation.
        if (obj == null || getClass() != obj.getClass())
            return false;
        return Arrays.deepEquals(table, ((Crosstabulation) obj).table);
    }

    @Override
    public String toString() {
        return "Crosstabulation " + Arrays.deepToString(table);
    }
}
