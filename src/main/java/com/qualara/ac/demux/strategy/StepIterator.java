package com.qualara.ac.demux.strategy;

import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

/**
 * This class is as an iterator
 * that ignores the 'start' first values
 * and moves 'step' values forward between each call to next().
 *
 */
class StepIterator implements RecordIterator {

    int start;
    int step;

    RecordIterator it;

    long pos = 0;

    boolean consumed = true;

    Record current;

    StepIterator(int start, int step, RecordIterator it) {
        super();
        this.start = start;
        this.step = step;
        this.it = it;
    }

    /**
     * A call advances by one stride unless the record of the previous call is still to be taken.
     */
    @Override
    public boolean hasNext() {

        if (!consumed) {
            return true;
        }

        boolean more = false;

        more = advance();

        consumed = !more;

        return more;
    }

    @Override
    public Record next() {

        boolean more = true;

        // A next without a prior hasNext advances on its own.
        if (consumed) {
            more = advance();
        }

        consumed = true;

        return more ? current : null;
    }

    private void move() {
        pos++;
        current = it.next();
    }

    /**
     * The first call skips 'start' records and keeps the next one; later calls move 'step' records
     * and keep the last. With start 1 and step 3, records 1, 4, 7 are returned. A partial stride
     * at the end yields nothing.
     */
    private boolean advance() {
        boolean more;

        if (pos == 0) {
            more = ignore(start);
            if (!it.hasNext()) {
                return false;
            }
            move();

        } else {
            more = ignore(step);

        }

        return more;
    }

    private boolean ignore(int n) {
        boolean more = true;

        for (int i = 0; i < n; i++) {
            if (more = it.hasNext()) {
                move();
            } else {
                return more;
            }
        }

        return more;
    }

    @Override
    public float getProgress() {
        return it.getProgress();
    }

}
