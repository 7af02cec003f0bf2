package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.descriptives.settings.OrdStatSettings;

/**
 * The approximate order statistics of the multi-key data summary, whose map output travels as
 * sorted records: the statistics without their bins first (DSMultikeySortHelper detaches them
 * with setBinList(null)), then the bins one record each, so the reducer merges the weights and
 * ranges of every mapper first and then all bins in ascending order. It also serves the
 * zero-inflation statistics (setTreatZeroAsMissing), which leave the zeros out.
 */
public class MRApprOrdStatEx extends MRApprOrdStat {

    private static final long serialVersionUID = 5586095417346658853L;

    public MRApprOrdStatEx() {
        super();
    }

    public MRApprOrdStatEx(OrdStatSettings ordStatSettings) {
        super(ordStatSettings);
    }
}
