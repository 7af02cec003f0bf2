package com.qualara.ac.aclifetime.dp.mr.km;

import com.qualara.ac.aclifetime.dp.enums.RecurrentDataStatus;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The observed times of the Kaplan-Meier estimate: for each distinct time, the weight of the
 * failures and of the right-censored records at it. Past maxNumFailureTimes distinct times the
 * survival table is not built. genSurvivalTable turns them into the rows of the survival table,
 * a failure row and then a censored row for each time that has them, with the weight at risk
 * just before the time. A record with a truncation (entry) time above 0 enters the risk set at
 * it: it is at risk at the times after its entry time.
 */
public class KMTimePointsCollector implements TimePointsCollector {

    private static final long serialVersionUID = 1L;

    public static final String FAILURE = "Failure";

    public static final String CENSORED = "Censored";

    /** time -> {failure weight, censored weight} */
    private TreeMap<Double, double[]> counts = new TreeMap<Double, double[]>();

    /** entry time -> weight entering the risk set then */
    private TreeMap<Double, Double> entries = new TreeMap<Double, Double>();

    private int maxNumTimePoints = 1000;

    private double[] time = null;
    private String[] statusString = null;
    private double[] entering = null;
    private double[] exposedToRisk = null;
    private double[] events = null;
    private double[] withdrawn = null;

    public KMTimePointsCollector() {
    }

    public KMTimePointsCollector(DPSettings settings) {
        maxNumTimePoints = settings.getMaxNumFailureTimes();
    }

    /**
     * A failure or a right-censored record counts at its time; other statuses are not part of a
     * Kaplan-Meier estimate.
     */
    @Override
    public void updateTimePoint(StatusType status, double beginTime, double endTime, double frequency) {
        if (MissingValue.isMissing(beginTime) || Double.isNaN(beginTime)) {
            return;
        }
        if (status == StatusType.Failure) {
            add(beginTime, frequency, 0);
        } else if (status == StatusType.RightCensored) {
            add(beginTime, 0, frequency);
        }
    }

    private void add(double t, double failures, double censored) {
        double[] c = counts.get(t);
        if (c == null) {
            c = new double[2];
            counts.put(t, c);
        }
        c[0] += failures;
        c[1] += censored;
    }

    /**
     * The entry time of the record just added (its truncation time); entries at time 0 are at risk
     * from the start.
     */
    public void updateEntryTime(double entryTime, double frequency) {
        if (entryTime > 0 && !MissingValue.isMissing(entryTime)) {
            Double weight = entries.get(entryTime);
            entries.put(entryTime, weight == null ? frequency : weight + frequency);
        }
    }

    @Override
    public void updateTimePoint(DataVal subjectID, RecurrentDataStatus status, List<double[]> recordList) {
    }

    @Override
    public void merge(TimePointsCollector other) {
        for (Map.Entry<Double, double[]> entry : ((KMTimePointsCollector) other).counts.entrySet()) {
            add(entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
        }
        for (Map.Entry<Double, Double> entry : ((KMTimePointsCollector) other).entries.entrySet()) {
            updateEntryTime(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void calculator() {
    }

    public boolean isOverRightLimitation() {
        return counts.size() > maxNumTimePoints;
    }

    /**
     * The distinct times with their failure and censored weights.
     */
    public TreeMap<Double, double[]> getCounts() {
        return counts;
    }

    /**
     * Builds the rows of the survival table of records of total weight totalWeight. The weight
     * entering since the time before is added to the risk set on the first row of a time.
     */
    public void genSurvivalTable(double totalWeight) {
        List<Double> t = new ArrayList<Double>();
        List<String> s = new ArrayList<String>();
        List<Double> risk = new ArrayList<Double>();
        List<Double> d = new ArrayList<Double>();
        List<Double> w = new ArrayList<Double>();
        List<Double> e = new ArrayList<Double>();
        double atRisk = totalWeight;
        for (double weight : entries.values()) {
            atRisk -= weight;
        }
        double previous = Double.NEGATIVE_INFINITY;
        for (Map.Entry<Double, double[]> entry : counts.entrySet()) {
            double failures = entry.getValue()[0];
            double censored = entry.getValue()[1];
            double entered = 0;
            for (double weight : entries.subMap(previous, true, entry.getKey(), false).values()) {
                entered += weight;
            }
            previous = entry.getKey();
            atRisk += entered;
            if (failures > 0) {
                t.add(entry.getKey());
                s.add(FAILURE);
                risk.add(atRisk);
                d.add(failures);
                w.add(0.0);
                e.add(entered);
                entered = 0;
            }
            if (censored > 0) {
                t.add(entry.getKey());
                s.add(CENSORED);
                risk.add(atRisk);
                d.add(0.0);
                w.add(censored);
                e.add(entered);
            }
            atRisk -= failures + censored;
        }
        int n = t.size();
        time = new double[n];
        statusString = new String[n];
        entering = new double[n];
        exposedToRisk = new double[n];
        events = new double[n];
        withdrawn = new double[n];
        for (int i = 0; i < n; i++) {
            time[i] = t.get(i);
            statusString[i] = s.get(i);
            entering[i] = e.get(i);
            exposedToRisk[i] = risk.get(i);
            events[i] = d.get(i);
            withdrawn[i] = w.get(i);
        }
    }

    public double[] getTime() {
        return time;
    }

    public String[] getStatusString() {
        return statusString;
    }

    /**
     * The weight entering the risk set at each row (delayed entry); 0 on every row when all
     * records enter at time 0.
     */
    public double[] getEntering() {
        return entering;
    }

    public double[] getExposedToRisk() {
        return exposedToRisk;
    }

    public double[] getEvents() {
        return events;
    }

    public double[] getWithdrawn() {
        return withdrawn;
    }

    @Override
    public int getNMerged() {
        return 0;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(maxNumTimePoints);
        dataOutput.writeInt(counts.size());
        for (Map.Entry<Double, double[]> entry : counts.entrySet()) {
            dataOutput.writeDouble(entry.getKey());
            dataOutput.writeDouble(entry.getValue()[0]);
            dataOutput.writeDouble(entry.getValue()[1]);
        }
        dataOutput.writeInt(entries.size());
        for (Map.Entry<Double, Double> entry : entries.entrySet()) {
            dataOutput.writeDouble(entry.getKey());
            dataOutput.writeDouble(entry.getValue());
        }
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        maxNumTimePoints = dataInput.readInt();
        counts = new TreeMap<Double, double[]>();
        int n = dataInput.readInt();
        for (int i = 0; i < n; i++) {
            counts.put(dataInput.readDouble(), new double[] { dataInput.readDouble(), dataInput.readDouble() });
        }
        entries = new TreeMap<Double, Double>();
        n = dataInput.readInt();
        for (int i = 0; i < n; i++) {
            entries.put(dataInput.readDouble(), dataInput.readDouble());
        }
        return this;
    }

    @Override
    public String getInstanceClassName() {
        return KMTimePointsCollector.class.getName();
    }

    @Override
    public KMTimePointsCollector clone() {
        KMTimePointsCollector collector = new KMTimePointsCollector();
        collector.maxNumTimePoints = maxNumTimePoints;
        return collector;
    }
}
