package com.qualara.pushback.exceptions;

import com.qualara.utilities.i18n.LocMsg;

/**
 * A merged step could only be pushed back in part: the first {@link #getCount()} of its merged
 * parts were generated, the rest must run on the engine.
 */
public class PartialAssimilatedGenerationException extends PushBackGenerationException {
    private static final long serialVersionUID = 1L;

    private final int count;

    public PartialAssimilatedGenerationException(LocMsg msg, int count) {
        super(msg);
        this.count = count;
    }

    /**
     * @return how many merged parts were pushed back before the failure
     */
    public int getCount() {
        return count;
    }
}
