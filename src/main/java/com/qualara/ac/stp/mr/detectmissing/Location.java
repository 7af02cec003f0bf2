package com.qualara.ac.stp.mr.detectmissing;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acstem.i18n.ACStemMessages;
import com.qualara.ac.acstem.mr.detectmissing.CatMode;
import com.qualara.ac.acstem.mr.detectmissing.ContMean;
import com.qualara.ac.acstem.mr.detectmissing.MeanOrMode;
import com.qualara.ac.stp.base.STPUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 *  Description
 *    The class implements the basical location's information for detecting missing algorithm
 *
 *  Major classes contained
 *  Location
 */
public class Location implements ACSerializable, Mergeable<Location> {

    private static final long serialVersionUID = 1272674599419277090L;

    /**
     *   @return Mr version of copyright
     */
    public String copyright() {
        return "Copyright Northwind Analytics 2011";
    }

    /**
     * Both lists are sorted and hold non-overlapping spans, kept that way by insertSpanToList.
     */
    private LinkedList<Span> validTimes;
    private LinkedList<Span> invalidTimes;
    private List<Integer> invalidTimesQ, invalidTimesQZ;
    private List<MeanOrMode> means;
    private Span timeIndexRange; // The range of valid times+invalid times,
                                  // which means every time between the range should exists value
    boolean hasDuplicatedTime;
    /**
     * Starts at 1 for this location and goes up once per merge call, even when the merge is
     * skipped.
     */
    private int nMerged;

    public Location() {
        validTimes = new LinkedList<Span>();
        invalidTimes = new LinkedList<Span>();
        invalidTimesQ = new ArrayList<Integer>();
        invalidTimesQZ = new ArrayList<Integer>();
        means = new ArrayList<MeanOrMode>();
        hasDuplicatedTime = false;
        nMerged = 1;
    }

    public Location(List<MeanOrMode> means) {
        this();
        this.means = means;
    }

    public boolean isHasDuplicatedTime() {
        return hasDuplicatedTime;
    }

    public LinkedList<Span> getValidTimes() {
        return validTimes;
    }

    public LinkedList<Span> getInvalidTimes() {
        return invalidTimes;
    }
    
    public Span getTimeIndexRange() {
        return timeIndexRange;
    }

    /**
     * A record with any missing field among indexesOfFields counts as an invalid time. A time seen
     * twice freezes the location for good.
     */
    public void parseRecord(int time, int[] indexesOfFields, double[] doubleValues) {
        // Do not accept any update if has duplicated time
        if (hasDuplicatedTime)
            return;

        Span t = new Span(time);
        if (STPUtils.hasMissingValue(doubleValues, indexesOfFields))
            hasDuplicatedTime = containsTime(validTimes, time) || insertSpanToList(invalidTimes, t);
        else
            hasDuplicatedTime = containsTime(invalidTimes, time) || insertSpanToList(validTimes, t);

        // Update the means if no duplicated time(which means invalid position is the same as previous time's)
        if (!hasDuplicatedTime) {
            // means.get(i) pairs with indexesOfFields[i], so means must have at least as many
            // entries. The no-argument constructor leaves it empty.
            for (int i = 0; i < indexesOfFields.length; i++)
                means.get(i).updateValue(doubleValues[indexesOfFields[i]]);
        }
    }

    // True if time lies inside any span of times
    private boolean containsTime(LinkedList<Span> times, int time) {
        for (Span s : times) {
            if (time >= s.getSmall() && time <= s.getLarge())
                return true;
        }
        return false;
    }

    // Try to insert all spans of fromValidTimes to dest time list
    private boolean insertSpansToDestList(LinkedList<Span> timesDest, LinkedList<Span> timesSource, boolean needClone) {
        boolean hasDuplicatedTime;
        // Cloning keeps timesSource's span objects out of timesDest, where merges would change
        // them. Insertion stops at the first duplicate, so later spans are not added.
        if (needClone) {
            for (Span t : timesSource) {
                hasDuplicatedTime = insertSpanToList(timesDest, t.clone());
                if (hasDuplicatedTime)
                    return true;
            }
        } else {
            for (Span t : timesSource) {
                hasDuplicatedTime = insertSpanToList(timesDest, t);
                if (hasDuplicatedTime)
                    return true;
            }
        }
        return false;
    }

    // Insert one span object to times
    private boolean insertSpanToList(LinkedList<Span> times, Span time) {
        int index;
        boolean isDuplicatedTime = false;
        // Returns true when time equals or overlaps a stored span, and then leaves the list
        // unchanged. binarySearch needs the list sorted by Span's ordering.
        if (times.size() == 0) {
            times.add(time);
            return isDuplicatedTime;
        }
        index = Collections.binarySearch(times, time);
        if (index >= 0)
            isDuplicatedTime = true;
        else {
            // binarySearch returns -(insertion point) - 1, so index -3 gives insertPos 2 and prev
            // at position 1.
            int insertPos = -index - 1;
            // At the front the span is either absorbed into the first span or inserted before it.
            if (insertPos == 0) {
                // Merged
                if (!times.get(insertPos).mergeSmall(time))
                    times.add(insertPos, time);
            } else {
                Span prev = times.get(-index - 2);
                Span next = null;
                if (time.hasIntersectionWithSmallOne(prev))// Check duplicated for pre-one
                    isDuplicatedTime = true;
                else {
                    if (insertPos < times.size())
                        next = times.get(insertPos);
                    // Check next one
                    isDuplicatedTime = time.hasIntersectionWithLargeOne(next);
                }
                if (!isDuplicatedTime) {
                    // If prev absorbs time, the widened prev may now reach next. In that case next
                    // is folded into prev and removed.
                    if (!prev.mergeLarge(time)) {
                        if (next != null) {
                            if (!next.mergeSmall(time))
                                times.add(insertPos, time);
                        } else
                            times.add(time);
                    }
                    // merge with next one if has pre-one and the intersection of next one
                    else if (next != null && prev.mergeLarge(next))
                        times.remove(insertPos);
                }
            }
        }
        return isDuplicatedTime;
    }

    public int getNMerged() {
        return nMerged;
    }

    /**
     *   Merge two results
     *   @param  result The other result to be merged
     */
    @Override
    public void merge(Location result) {
        nMerged++;
        // Do not need to upate any more if has duplicated time
        if (hasDuplicatedTime)
            return;

        // Once the partner has a duplicate, this location stops taking updates from later merges
        // too.
        hasDuplicatedTime = result.hasDuplicatedTime;

        // Without cloning, spans from result become part of this location's lists and may be
        // changed by later merges.
        boolean needClone = false;
        // Because of the short-circuit, invalid times are not merged once the valid times already
        // hold a duplicate.
        if (insertSpansToDestList(validTimes, result.validTimes, needClone)
                || insertSpansToDestList(invalidTimes, result.invalidTimes, needClone))
            hasDuplicatedTime = true;
        // Means are merged by position, so both locations must hold the same number and order of
        // means.
        for (int i = 0; i < means.size(); i++)
            means.get(i).merge((ACSerializable) result.means.get(i));
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The field order here must match readObject: flag, valid spans, invalid spans, tagged
        // means, Q list, QZ list.
        dataOutput.writeBoolean(hasDuplicatedTime);

        dataOutput.writeInt(validTimes.size());
        for (Span t : validTimes) {
            t.writeObject(dataOutput);
        }

        dataOutput.writeInt(invalidTimes.size());
        for (Span t : invalidTimes) {
            t.writeObject(dataOutput);
        }

        // Write the mean result
        dataOutput.writeInt(means.size());
        for (int i = 0; i < means.size(); i++) {
            // 0 means continuous, 1 means categorical
            // It is decided by the real type of Meanresult
            int lab = means.get(i) instanceof ContMean ? 0 : 1;
            dataOutput.writeInt(lab);
            ((ACSerializable) means.get(i)).writeObject(dataOutput);
        }

        dataOutput.writeInt(invalidTimesQ.size());
        for (int t : invalidTimesQ) {
            dataOutput.writeInt(t);
        }
        dataOutput.writeInt(invalidTimesQZ.size());
        for (int t : invalidTimesQZ) {
            dataOutput.writeInt(t);
        }
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        validTimes = new LinkedList<Span>();
        invalidTimes = new LinkedList<Span>();
        means = new ArrayList<MeanOrMode>();
        invalidTimesQ = new ArrayList<Integer>();
        invalidTimesQZ = new ArrayList<Integer>();

        hasDuplicatedTime = dataInput.readBoolean();
        int validSize = dataInput.readInt();
        for (int i = 0; i < validSize; i++) {
            Span object = new Span();
            object.readObject(dataInput);
            validTimes.add(object);
        }

        int invalidSize = dataInput.readInt();
        for (int i = 0; i < invalidSize; i++) {
            Span object = new Span();
            object.readObject(dataInput);
            invalidTimes.add(object);
        }

        int meanSize = dataInput.readInt();
        for (int i = 0; i < meanSize; i++) {
            int lab = dataInput.readInt();
            if (lab == 0) {
                ContMean mean = new ContMean();
                mean.readObject(dataInput);
                means.add(mean);
            } else {
                // Any tag other than 0 is read as categorical.
                CatMode mode = new CatMode();
                mode.readObject(dataInput);
                means.add(mode);
            }
        }
        int qSize = dataInput.readInt();
        for (int i = 0; i < qSize; i++) {
            invalidTimesQ.add(dataInput.readInt());
        }
        int qzSize = dataInput.readInt();
        for (int i = 0; i < qzSize; i++) {
            invalidTimesQZ.add(dataInput.readInt());
        }
        return this;
    }

    /**
     *   Check first condition, which is : At least one location should have at least L2+2 available values,
     *     and handle the invalid information of current location
     *   @param  arLag The ar lag
     *   @return True if satisfies the condition 1,otherwise false
     */
    public boolean checkCondition1AndHandleMissing(int arLag) {
        // Works on cloned spans, so validTimes and invalidTimes stay untouched.
        boolean cond1, needClone = true;
        // If has only one time range, then is valid for the Gap Filling algorithm
        LinkedList<Span> allTimes = new LinkedList<Span>();
        insertSpansToDestList(allTimes, validTimes, needClone);
        insertSpansToDestList(allTimes, invalidTimes, needClone);
        int size = allTimes.size();
        // A single merged span means the series has no gaps. No spans returns false, and several
        // spans throw.
        if (size == 1) {
            timeIndexRange = allTimes.get(0);
            // For example, with arLag 2 some valid run must contain at least 4 consecutive times.
            cond1 = false;
            // Check whether every timestamp has at least L2 expectations
            for (Span t : validTimes) {
                // L2+1 is number of each valid value's L2 expectation, because itself should be one
                if (t.count() >= arLag + 2) {
                    cond1 = true;
                    break;
                }
            }
            // Fill the missing information according to the range
            invalidTimesQ = new ArrayList<Integer>();
            for (Span t : invalidTimes) {
                // Expands each invalid span into its individual time indexes.
                invalidTimesQ.addAll(t.toList());
            }
            // Create q+ , q- list of every location
            invalidTimesQZ = createQZListByQ(arLag, timeIndexRange, invalidTimesQ);
            // With no missing times the means are not needed and are dropped.
            if (invalidTimesQ.size() == 0)
                means.clear();
            return cond1;
        } else if (size == 0 || size <= 1)// Should have at least has one valid value
            return false;
        else
            // Has multiple time ranges ,has exception
            throw new ACException(ACStemMessages.ALG_MISSING_LOCATIONTIME);
    }

    public List<Integer> getInvalidTimesQ() {
        return invalidTimesQ;
    }

    public List<Integer> getInvalidTimesQZ() {
        return invalidTimesQZ;
    }

    // According to the invalid Time list, create q+, q-
    private List<Integer> createQZListByQ(int arLag, Span timeIndexRange, List<Integer> listQ) {
        int start, end, minStart;
        List<Integer> ret = new ArrayList<Integer>();

        // For each missing t, the times t..t+arLag are kept, clipped to [small+arLag, large].
        // Example with range [0,10] and arLag 2: t=1 gives 2..3, and t=9 gives 9..10.
        minStart = arLag + timeIndexRange.getSmall();
        // Create q+,q- list
        for (int t : listQ) {
            start = t > minStart ? t : minStart;
            end = t + arLag;
            end = end > timeIndexRange.getLarge() ? timeIndexRange.getLarge() : end;
            for (int i = start; i <= end; i++) {
                // This lookup needs ret sorted. That holds when listQ is ascending, because start
                // and end then never decrease.
                if (Collections.binarySearch(ret, i) < 0)
                    ret.add(i);
            }
        }

        return ret;
    }

    /**
     *   Calculate the total number of L2 for the location
     *   @param  arLag The ar lag
     *   @return Total number of L2
     */
    public int calculateL2Numbers(int arLag) {
        int ret = 0, count;
        for (Span t : validTimes) {
            // A run of n valid times holds n-arLag-1 windows of length arLag+2. Example: n=5 and
            // arLag 2 give count 1, which adds 2.
            count = t.count() - arLag - 2;
            if (count >= 0)
                ret += count + 1;
        }
        return ret;
    }

    // Caclulate the number of same L2 with other span
    private int calculateSameL2NumberWithOther(int arLag, Span other) {
        // validTimes must be non-empty, since getFirst/getLast throw otherwise. Spans that only
        // touch at an end share at most one time, too few for a window.
        int ret = 0, numOfL2;
        // Quick check
        if (other.getLarge() <= validTimes.getFirst().getSmall())
            return ret;
        if (other.getSmall() >= validTimes.getLast().getLarge())
            return ret;
        for (Span t : validTimes) {
            if (t.count() < arLag + 2) // Do not need to loop for the invalid
                continue;
            // Counts the windows of length arLag+2 in the overlap. Example: an overlap of 6 with
            // arLag 2 gives 3.
            numOfL2 = other.commonCount(t) - arLag - 2;
            // A value of -arLag-2 means no overlap. If other also ends before t, the later sorted
            // spans cannot overlap either.
            if (numOfL2 >= 0)
                ret += numOfL2 + 1;
            else if (numOfL2 == -arLag - 2 && other.getLarge() < t.getSmall()) // Break early if out of the range
                break;
        }
        return ret;
    }

    /**
     *   Check condtion2: every location should have at least 2
     *      other locations which has at least L2+1 same timestamps
     *   @param  arLag The arLag
     *   @param  other The other location to be compared with
     *   @return True if satisfies the condition 2,otherwise false
     */
    public boolean checkCondition2(int arLag, Location other) {
        boolean ret = false;
        // Satisfied as soon as at least 2 common L2 windows are found

        int numOfL2Total = 0;
        // Common windows are summed over all of other's spans, and the loop stops as soon as 2 are
        // found.
        for (Span t : other.validTimes) {
            if (t.count() < arLag + 2) // Do not need to loop for the invalid
                continue;
            numOfL2Total += calculateSameL2NumberWithOther(arLag, t);
            if (numOfL2Total >= 2) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public List<MeanOrMode> getMeans() {
        return means;
    }
}
