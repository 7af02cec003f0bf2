/*
 * Merges partial DataDescriptiveRedResult objects into one accumulated result. The first join
 * adopts its argument as the accumulator. Each later join copies the argument's non-null list
 * elements, map entries and matrix cells onto the accumulated fields, creating a destination
 * container when the accumulator lacks one. Results can be joined in any number and order, with
 * later non-null values winning. getResult returns the accumulation, or null before any join.
 */
package com.qualara.ac.descriptives.datadescriptive;

import com.qualara.ac.acbase.Tuple3;
import com.qualara.ac.descriptives.base.DEMatrixFactory;
import com.qualara.ac.descriptives.base.DERectMatrix;
import com.qualara.ac.descriptives.base.DESymMatrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultikeyDataDescriptiveHelper {
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /**
     * Constructor.
     * 
     * @param matrixFactory matrix factory
     */
    public MultikeyDataDescriptiveHelper(DEMatrixFactory matrixFactory) {
        this.matrixFactory = matrixFactory;
        // Starting at null lets the first join take its argument as is instead of merging into an
        // empty shell.
        this.result = null;
    }

    /**
     * Join another result into current result.
     * 
     * @param redResult result of intermediate result of a group as data descriptive helper
     */
    public void join(DataDescriptiveRedResult redResult) {
        if (result == null) {
            // The argument is kept by reference, not copied, so later joins modify the fields and
            // lists of the object passed first.
            result = redResult;
        } else {
            // In every merge call the new result is the source and the accumulated field is the
            // destination, so the newer partial result overrides earlier values position by
            // position.
            result.scaCountStatList = fillList(redResult.scaCountStatList, result.scaCountStatList);
            result.catCountStatList = fillList(redResult.catCountStatList, result.catCountStatList);
            result.scaByIDExtremeOutliersList = fillList(redResult.scaByIDExtremeOutliersList,
                                                             result.scaByIDExtremeOutliersList);
            result.scaOrdStatList = fillList(redResult.scaOrdStatList, result.scaOrdStatList);

            // Map merges overwrite by key, and unlike the list and matrix merges they also copy
            // entries whose value is null.
            result.selectedScaOrdStatMap = fillMap(redResult.selectedScaOrdStatMap, result.selectedScaOrdStatMap);
            result.selectedScaUniStatMap = fillMap(redResult.selectedScaUniStatMap, result.selectedScaUniStatMap);
            result.selectedCatUniStatMap = fillMap(redResult.selectedCatUniStatMap, result.selectedCatUniStatMap);

            // The factory is needed only when the accumulator has no matrix yet; the new matrix is
            // sized from the source.
            result.scaBivStatMatrix = fillSymMatrix(redResult.scaBivStatMatrix, result.scaBivStatMatrix, matrixFactory);
            result.scaByScaScatterPlotMatrix = fillSymMatrix(redResult.scaByScaScatterPlotMatrix,
                                                             result.scaByScaScatterPlotMatrix,
                                                             matrixFactory);
            result.scaByCatBivStatMatrix = fillRectMatrix(redResult.scaByCatBivStatMatrix,
                                                          result.scaByCatBivStatMatrix,
                                                          matrixFactory);
            result.scaByCatScatterPlotMatrix = fillRectMatrix(redResult.scaByCatScatterPlotMatrix,
                                                              result.scaByCatScatterPlotMatrix,
                                                              matrixFactory);
            result.catBivStatMatrix = fillSymMatrix(redResult.catBivStatMatrix, result.catBivStatMatrix, matrixFactory);
        }
    }

    /**
     * Return intermediate result of data descriptive helper.
     * 
     * @return result
     */
    public DataDescriptiveRedResult getResult() {
        return result;
    }

    /**
     * Padding with nulls makes indexes 0 to size-1 valid for set; an ArrayList's initial capacity
     * alone leaves it empty.
     */
    private <T> void fillEmptyList(List<T> list, int size) {
        list.clear();
        for (int i = 0; i < size; i ++) {
            list.add(null);
        }
    }

    /**
     * Overlays srcList onto desList by index, skipping null sources: dest [a, null, c] with src
     * [null, b, null] becomes [a, b, c]. The destination must be at least as long as the source,
     * or set throws IndexOutOfBoundsException. A null source returns the destination unchanged,
     * which may be null.
     */
    private <T> List<T> fillList(List<T> srcList, List<T> desList) {
        List<T> _desList = desList;
        if (srcList != null) {
            if (_desList == null) {
                _desList = new ArrayList<T>(srcList.size());
                fillEmptyList(_desList, srcList.size());
            }
            int i = 0;
            for (T t : srcList) {
                if (t != null) {
                    _desList.set(i, t);
                }
                i ++;
            }
        }
        return _desList;
    }

    /**
     * Copies every source entry into the destination, replacing existing keys; a null source
     * returns desMap as given.
     */
    private <K, V> Map<K, V> fillMap(Map<K, V> srcMap, Map<K, V> desMap) {
        Map<K, V> _desMap = desMap;
        if (srcMap != null) {
            if (_desMap == null) {
                _desMap = new HashMap<K, V>();
            }
            Map.Entry<K, V> entry;
            for (Iterator<Map.Entry<K, V>> iter = srcMap.entrySet().iterator(); iter.hasNext();) {
                entry = iter.next();
                _desMap.put(entry.getKey(), entry.getValue());
            }
        }
        return _desMap;
    }

    /**
     * Walks the source's (row, column, value) triples and writes only non-null values, so cells
     * filled by an earlier join survive. A missing destination is created with the source's
     * dimension.
     */
    private <T> DESymMatrix<T> fillSymMatrix(DESymMatrix<T> srcMatrix, DESymMatrix<T> desMatrix,
                                                 DEMatrixFactory matrixFactory) {
        DESymMatrix<T> _desMatrix = desMatrix;
        if (srcMatrix != null) {
            int dim = srcMatrix.getDim();
            if (_desMatrix == null) {
                _desMatrix = matrixFactory.createSymMatrix();
                _desMatrix.init(dim);
            }
            for (Tuple3<Integer, Integer, T> tup3 : srcMatrix) {
                if (tup3.third != null) {
                    _desMatrix.set(tup3.first, tup3.second, tup3.third);
                }
            }
        }
        return _desMatrix;
    }

    /**
     * Same overlay as fillSymMatrix, but a missing destination is initialised with the source's
     * row and column counts.
     */
    private <T> DERectMatrix<T> fillRectMatrix(DERectMatrix<T> srcMatrix, DERectMatrix<T> desMatrix,
                                                   DEMatrixFactory matrixFactory) {
        DERectMatrix<T> _desMatrix = desMatrix;
        if (srcMatrix != null) {
            int numRows = srcMatrix.getNumRows();
            int numCols = srcMatrix.getNumCols();
            if (_desMatrix == null) {
                _desMatrix = matrixFactory.createRectMatrix();
                _desMatrix.init(numRows, numCols);
            }
            for (Tuple3<Integer, Integer, T> tup3 : srcMatrix) {
                if (tup3.third != null) {
                    _desMatrix.set(tup3.first, tup3.second, tup3.third);
                }
            }
        }
        return _desMatrix;
    }

    private DataDescriptiveRedResult result;
    private DEMatrixFactory matrixFactory;
}
