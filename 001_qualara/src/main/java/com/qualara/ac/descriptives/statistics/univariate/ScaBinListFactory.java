package com.qualara.ac.descriptives.statistics.univariate;

/**
 * Creates empty bin lists of one type (in-memory array lists unless told otherwise).
 */
public class ScaBinListFactory {

    private ScaBinList.ScaBinListType listType;

    public ScaBinListFactory() {
        this(ScaBinList.ScaBinListType.ARRAYLIST);
    }

    public ScaBinListFactory(ScaBinList.ScaBinListType listType) {
        this.listType = listType == null ? ScaBinList.ScaBinListType.ARRAYLIST : listType;
    }

    public ScaBinList createBinList() {
        return createBinList(200);
    }

    /**
     * An empty list; listSize is the expected number of bins (the capacity of an array list).
     */
    public ScaBinList createBinList(int listSize) {
        if (listType == ScaBinList.ScaBinListType.FILE) {
            return new FileScaBinList();
        }
        return new ArrScaBinList(listSize);
    }
}
