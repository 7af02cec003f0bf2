package com.qualara.ac.ebtspe.algorithm;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Cuts a continuous quantity (a time interval, or an event value of one event type) into states
 * at ascending cut points: a value above k of the cut points is in state k, so n cut points give
 * n + 1 states. The cut points come from the user or from Persist, which picks, among
 * equal-frequency candidates, the cut points whose states persist most over time: a state
 * persists when a value in it is followed by another value in it more often than its share of
 * the values would let expect.
 */
public class DiscreteRule implements ACSerializable {
    private double[] cutPoints = new double[0];
    /** The event type whose values the rule cuts; -1 for the time intervals. */
    private int typeOfValue = -1;

    public DiscreteRule() {
    }

    public DiscreteRule(double[] cutPoints) {
        this(cutPoints, -1);
    }

    public DiscreteRule(double[] cutPoints, int typeOfValue) {
        this.cutPoints = cutPoints.clone();
        Arrays.sort(this.cutPoints);
        this.typeOfValue = typeOfValue;
    }

    public int getNumberOfCats() {
        return cutPoints.length + 1;
    }

    public double[] getCutPoint() {
        return cutPoints;
    }

    public int getTypeOfValue() {
        return typeOfValue;
    }

    /** The state of a value: the number of cut points below it. */
    public int getState(double value) {
        int state = 0;
        while (state < cutPoints.length && value > cutPoints[state]) {
            state++;
        }
        return state;
    }

    /**
     * The Persist rule for the given sequences of values (each in time order): from minStates to
     * maxStates states, cut at the candidates (the quantiles of initBins equal-frequency bins)
     * chosen one at a time to raise the persistence most; the number of states with the highest
     * persistence wins.
     */
    public static DiscreteRule persist(List<double[]> sequences, int initBins, int minStates, int maxStates,
            int typeOfValue) {
        List<Double> all = new ArrayList<Double>();
        for (double[] sequence : sequences) {
            for (double v : sequence) {
                all.add(v);
            }
        }
        double[] sorted = new double[all.size()];
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = all.get(i);
        }
        Arrays.sort(sorted);
        TreeSet<Double> candidates = new TreeSet<Double>();
        for (int i = 1; i < initBins && sorted.length > 0; i++) {
            double q = sorted[Math.min(sorted.length - 1, (int) ((long) i * sorted.length / initBins))];
            if (q > sorted[0] && q < sorted[sorted.length - 1]) {
                candidates.add(q);
            }
        }
        List<Double> chosen = new ArrayList<Double>();
        double[] best = new double[0];
        double bestScore = minStates <= 1 ? 0 : -Double.MAX_VALUE;
        for (int states = 2; states <= maxStates && !candidates.isEmpty(); states++) {
            Double next = null;
            double nextScore = -Double.MAX_VALUE;
            for (Double candidate : candidates) {
                chosen.add(candidate);
                double score = persistence(sequences, new DiscreteRule(toArray(chosen)));
                chosen.remove(chosen.size() - 1);
                if (score > nextScore) {
                    nextScore = score;
                    next = candidate;
                }
            }
            chosen.add(next);
            candidates.remove(next);
            if (states >= minStates && nextScore > bestScore) {
                bestScore = nextScore;
                best = toArray(chosen);
            }
        }
        return new DiscreteRule(best, typeOfValue);
    }

    private static double[] toArray(List<Double> values) {
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * The mean persistence of the states: for state j with share p of the values and chance a of
     * being followed by itself, sign(a - p) times the symmetric Kullback-Leibler divergence of the
     * Bernoulli distributions of a and p.
     */
    static double persistence(List<double[]> sequences, DiscreteRule rule) {
        int n = rule.getNumberOfCats();
        long[] counts = new long[n];
        long[] from = new long[n];
        long[] self = new long[n];
        long total = 0;
        for (double[] sequence : sequences) {
            for (int t = 0; t < sequence.length; t++) {
                int s = rule.getState(sequence[t]);
                counts[s]++;
                total++;
                if (t + 1 < sequence.length) {
                    from[s]++;
                    if (rule.getState(sequence[t + 1]) == s) {
                        self[s]++;
                    }
                }
            }
        }
        double sum = 0;
        int used = 0;
        for (int s = 0; s < n; s++) {
            if (counts[s] > 0 && from[s] > 0) {
                double p = (double) counts[s] / total;
                double a = (double) self[s] / from[s];
                sum += Math.signum(a - p) * symmetricKL(a, p);
                used++;
            }
        }
        return used > 0 ? sum / used : 0;
    }

    private static double symmetricKL(double p, double q) {
        double e = 1e-9;
        p = Math.min(1 - e, Math.max(e, p));
        q = Math.min(1 - e, Math.max(e, q));
        return (p - q) * (Math.log(p) - Math.log(q)) + (q - p) * (Math.log(1 - p) - Math.log(1 - q));
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        typeOfValue = dataInput.readInt();
        cutPoints = new double[dataInput.readInt()];
        for (int i = 0; i < cutPoints.length; i++) {
            cutPoints[i] = dataInput.readDouble();
        }
        return this;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(typeOfValue);
        dataOutput.writeInt(cutPoints.length);
        for (double c : cutPoints) {
            dataOutput.writeDouble(c);
        }
    }
}
