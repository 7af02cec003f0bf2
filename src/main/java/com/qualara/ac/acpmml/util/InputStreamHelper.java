package com.qualara.ac.acpmml.util;

import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymSquareMatrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads the CSV entries of a spatio-temporal model container (the files its builder writes beside
 * STPXML.xml or PPMXML.xml): a header line with the field names, then the values, separated by
 * commas or line breaks. An empty cell is a missing value.
 */
public class InputStreamHelper {

    private static final Logger log = Logger.getLogger(InputStreamHelper.class);

    private InputStreamHelper() {
    }

    /**
     * Reads the values of a CSV entry after its header line, in order.
     * 
     * @return the values, or null when the stream is null or cannot be read or parsed
     */
    static List<Double> readValues(InputStream input) {
        if (input == null) {
            return null;
        }
        List<Double> values = new ArrayList<Double>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            String line = reader.readLine(); // header
            if (line == null) {
                return values;
            }
            while ((line = reader.readLine()) != null) {
                String[] cells = line.split(",", -1);
                for (String cell : cells) {
                    String text = cell.trim();
                    values.add(text.isEmpty() ? MissingValue.getMissing() : Double.valueOf(text));
                }
            }
        } catch (IOException e) {
            log.error("Score error: cannot read a model entry { " + e + "}");
            return null;
        } catch (NumberFormatException e) {
            log.error("Score error: a model entry holds a value that is not a number { " + e + "}");
            return null;
        }
        return values;
    }

    /**
     * Reads a matrix written value by value (e.g. the packed lower triangle of a symmetric
     * matrix, one value per line) into the given array.
     * 
     * @param csvFile the entry
     * @param matrix the array to fill; the entry must hold exactly as many values
     * @return true when the array was filled
     */
    public static boolean readDenseMatrix(InputStream csvFile, double[] matrix) {
        List<Double> values = readValues(csvFile);
        if (values == null || values.size() != matrix.length) {
            return false;
        }
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = values.get(i);
        }
        return true;
    }

    /**
     * Reads a symmetric matrix given either in full (n*n values, row by row) or as its packed
     * lower triangle (n*(n+1)/2 values, row by row).
     * 
     * @return true when the matrix was filled
     */
    public static boolean readDenseSymSquareMatrix(InputStream csvFile, DenseSymSquareMatrix matrix) {
        List<Double> values = readValues(csvFile);
        int n = matrix.getNRows();
        if (values == null) {
            return false;
        }
        if (values.size() == n * n) {
            double[] target = matrix.getMatrix();
            for (int i = 0; i < target.length; i++) {
                target[i] = values.get(i);
            }
            return true;
        }
        if (values.size() == n * (n + 1) / 2) {
            int k = 0;
            for (int i = 0; i < n; i++) {
                for (int j = 0; j <= i; j++) {
                    matrix.setElem(i, j, values.get(k++));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the training instances of a spatio-temporal model: for each of the L time lags (lag 1,
     * the last training time, first) one row per training location with the location's
     * coordinates (dimension values), its predictor values and its residual. With an intercept
     * the predictor values may leave out the intercept column, which is then 1.
     * 
     * @param csvFile the entry
     * @param dimension the number of coordinates, 2 or 3
     * @param L the number of lags
     * @param n the number of training locations
     * @param D the number of model predictors, the intercept included
     * @param hasIntercept whether the model has an intercept (its first predictor)
     * @param transPredictors receives L matrices of n rows and D columns
     * @param transResids receives L arrays of n residuals
     * @return true when the entry held L*n complete rows
     */
    public static boolean readTrainingInstances(InputStream csvFile, int dimension, int L, int n, int D,
            boolean hasIntercept, ArrayList<DenseRectMatrix> transPredictors, ArrayList<double[]> transResids) {
        if (csvFile == null) {
            return false;
        }
        List<double[]> rows = new ArrayList<double[]>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(csvFile, StandardCharsets.UTF_8));
            String line = reader.readLine(); // header
            while (line != null && (line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] cells = line.split(",", -1);
                double[] row = new double[cells.length];
                for (int i = 0; i < cells.length; i++) {
                    String text = cells[i].trim();
                    row[i] = text.isEmpty() ? MissingValue.getMissing() : Double.parseDouble(text);
                }
                rows.add(row);
            }
        } catch (IOException e) {
            log.error("Score error: cannot read the training instances { " + e + "}");
            return false;
        } catch (NumberFormatException e) {
            log.error("Score error: the training instances hold a value that is not a number { " + e + "}");
            return false;
        }
        if (rows.size() != L * n) {
            return false;
        }
        int full = dimension + D + 1;
        boolean withoutIntercept = false;
        for (double[] row : rows) {
            if (row.length == full) {
                continue;
            }
            if (hasIntercept && row.length == full - 1) {
                withoutIntercept = true;
                continue;
            }
            return false;
        }
        ArrayList<DenseRectMatrix> predictors = new ArrayList<DenseRectMatrix>(L);
        ArrayList<double[]> resids = new ArrayList<double[]>(L);
        for (int l = 0; l < L; l++) {
            DenseRectMatrix mat = new DenseRectMatrix(n, D);
            double[] resid = new double[n];
            for (int i = 0; i < n; i++) {
                double[] row = rows.get(l * n + i);
                int column = dimension;
                for (int j = 0; j < D; j++) {
                    if (j == 0 && hasIntercept && row.length == full - 1) {
                        mat.setElem(i, j, 1.0);
                    } else {
                        mat.setElem(i, j, row[column++]);
                    }
                }
                resid[i] = row[row.length - 1];
            }
            predictors.add(mat);
            resids.add(resid);
        }
        if (withoutIntercept && log.isDebugEnabled()) {
            log.debug("Training instances without the intercept column");
        }
        transPredictors.clear();
        transPredictors.addAll(predictors);
        transResids.clear();
        transResids.addAll(resids);
        return true;
    }
}
