package com.qualara.ac.outputdeprecated.common;

public class Sort {

    private Sort() {
    }

    /**
     * The largest of the values, nulls skipped; null when there is none.
     */
    public static Double getBiggest(Double[] values) {
        Double biggest = null;
        for (Double value : values) {
            if (value != null && (biggest == null || value > biggest))
                biggest = value;
        }
        return biggest;
    }
}
