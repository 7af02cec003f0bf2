package com.qualara.ac.lifetime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.aclifetime.dp.enums.ComponentType;
import com.qualara.ac.aclifetime.dp.enums.IntervalTreatment;
import com.qualara.ac.aclifetime.dp.enums.RecurrentDataStatus;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.recurrent.RecurrentDataChecker;
import com.qualara.ac.paramregresmodel.accumstats.AFTDistFunc;
import com.qualara.ac.paramregresmodel.accumstats.aftmodel.AFTLognormal;
import com.qualara.ac.paramregresmodel.accumstats.aftmodel.AFTWeibull;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the lifetime jobs rest on: how censoring enters the likelihood, how tied times and
 * delayed entries enter Kaplan-Meier, and which records of a subject count as recurrent events.
 */
class LifetimeRulesTest {

    private static final double NO_TIME = Double.NaN;

    @TempDir
    File dir;

    /** The log-likelihood of one record at intercept mu, no covariate and sigma = tau^2. */
    private static double ll(AFTDistFunc f, StatusType status, double t, double t2, double mu, double tau) {
        double sigma = tau * tau;
        double z = (Math.log(t) - mu) / sigma;
        double z2 = Double.isNaN(t2) ? Double.NaN : (Math.log(t2) - mu) / sigma;
        return f.getLL(status, z, z2, tau, 1.0, NO_TIME, Math.exp(z), Math.exp(z2), Double.NaN, 1e-300);
    }

    @Test
    void censoredTimesEnterTheLikelihoodThroughTheSurvivorFunction() {
        AFTWeibull weibull = new AFTWeibull(1e-300, 1);
        double mu = 1.2, tau = 0.8, sigma = tau * tau, t = 3.0, t2 = 5.0;
        double z = (Math.log(t) - mu) / sigma, z2 = (Math.log(t2) - mu) / sigma;
        // an event: the density of log T, (1/sigma) exp(z - e^z)
        assertEquals(z - Math.exp(z) - Math.log(sigma), ll(weibull, StatusType.Failure, t, NO_TIME, mu, tau), 1e-12);
        // right censored: log S(t) = -e^z
        assertEquals(-Math.exp(z), ll(weibull, StatusType.RightCensored, t, NO_TIME, mu, tau), 1e-12);
        // left censored at t: log(1 - S(t))
        assertEquals(Math.log(1 - Math.exp(-Math.exp(z))), ll(weibull, StatusType.LeftCensored, t, t, mu, tau), 1e-12);
        // interval censored in (t, t2]: log(S(t) - S(t2))
        assertEquals(Math.log(Math.exp(-Math.exp(z)) - Math.exp(-Math.exp(z2))),
                ll(weibull, StatusType.IntervalCensored, t, t2, mu, tau), 1e-12);
        // a record whose status is none of the declared ones adds nothing
        assertEquals(0.0, ll(weibull, StatusType.None, t, NO_TIME, mu, tau), 0.0);
    }

    @Test
    void theGradientAndHessianOfEveryCensoringMatchTheLikelihood() {
        for (AFTDistFunc f : new AFTDistFunc[] { new AFTWeibull(1e-300, 1), new AFTLognormal(1e-300, 1) }) {
            for (StatusType status : new StatusType[] { StatusType.Failure, StatusType.RightCensored,
                    StatusType.LeftCensored, StatusType.IntervalCensored }) {
                double mu = 0.7, tau = 0.9, t = 2.5;
                double t2 = status == StatusType.LeftCensored ? t : 4.0;
                double sigma = tau * tau;
                double z = (Math.log(t) - mu) / sigma, z2 = (Math.log(t2) - mu) / sigma;
                double[] gradient = new double[2];
                DenseSymMatrix hessian = new DenseSymMatrix(2);
                int[] index = { 0 };
                double[] values = { 1.0 };
                f.update1stDeriv(status, null, index, values, z, z2, tau, gradient, 0, 1.0, NO_TIME, Math.exp(z),
                        Math.exp(z2), Double.NaN);
                f.update2ndDeriv(status, null, index, values, z, z2, tau, hessian, 0, 1.0, NO_TIME, Math.exp(z),
                        Math.exp(z2), Double.NaN);
                double h = 1e-5;
                double dMu = (ll(f, status, t, t2, mu + h, tau) - ll(f, status, t, t2, mu - h, tau)) / (2 * h);
                double dTau = (ll(f, status, t, t2, mu, tau + h) - ll(f, status, t, t2, mu, tau - h)) / (2 * h);
                double dMuMu = (ll(f, status, t, t2, mu + h, tau) - 2 * ll(f, status, t, t2, mu, tau)
                        + ll(f, status, t, t2, mu - h, tau)) / (h * h);
                double dTauTau = (ll(f, status, t, t2, mu, tau + h) - 2 * ll(f, status, t, t2, mu, tau)
                        + ll(f, status, t, t2, mu, tau - h)) / (h * h);
                String what = f.getClass().getSimpleName() + " " + status;
                assertEquals(dMu, gradient[0], 1e-6, what);
                assertEquals(dTau, gradient[1], 1e-6, what);
                assertEquals(dMuMu, hessian.getElem(0, 0), 1e-4, what);
                assertEquals(dTauTau, hessian.getElem(1, 1), 1e-4, what);
            }
        }
    }

    @Test
    void tiedTimesInKaplanMeier() throws Exception {
        // two events at 1; an event and a censored time at 2 (the censored one is still at risk
        // at 2); an event at 3; a censored time at 4
        File csv = new File(dir, "ties.csv");
        Files.write(csv.toPath(), Arrays.asList("time,status,x,group", "1,1,0.1,A", "1,1,0.2,A", "2,1,0.3,A",
                "2,0,0.4,B", "3,1,0.5,B", "4,0,0.6,B"), StandardCharsets.UTF_8);
        String statXml = LifetimeRun.run(dir, csv, "km", LifetimeRun.example("km.json"));
        double[] times = LifetimeRun.reals(statXml, "time");
        String[] status = LifetimeRun.array(statXml, "status");
        double[] atRisk = LifetimeRun.reals(statXml, "exposedToRisk");
        double[] events = LifetimeRun.reals(statXml, "events");
        double[] survival = LifetimeRun.reals(statXml, "survival");
        List<Double> eventSurvival = new ArrayList<Double>();
        for (int i = 0; i < times.length; i++) {
            if (status[i].contains("Failure")) {
                eventSurvival.add(survival[i + 1]);
            }
        }
        // S(1) = 1 - 2/6, S(2) = S(1) (1 - 1/4), S(3) = S(2) (1 - 1/2)
        assertEquals(Arrays.asList(4.0 / 6, 0.5, 0.25), roundAll(eventSurvival));
        assertEquals(6.0, atRisk[0], 0.0);
        assertEquals(2.0, events[0], 0.0);
    }

    @Test
    void delayedEntryInKaplanMeier() throws Exception {
        // entry times (truncationField) in x: 0, 0, 1.5, 2, 0
        File csv = new File(dir, "entry.csv");
        Files.write(csv.toPath(), Arrays.asList("time,status,x,group", "1,1,0,A", "2,1,0,A", "3,1,1.5,A",
                "4,0,2,B", "5,1,0,B"), StandardCharsets.UTF_8);
        String statXml = LifetimeRun.run(dir, csv, "km",
                LifetimeRun.example("km.json").replace("\"KM\",", "\"KM\", \"truncationField\": \"x\","));
        // a record is at risk at t when entry < t <= time: {1,2,5}, {2,3,5}, {3,4,5}, {4,5}, {5}
        assertArrayEquals(new double[] { 3, 3, 3, 2, 1 }, LifetimeRun.reals(statXml, "exposedToRisk"), 0.0);
        // the record entering at 1.5 is counted at 2, the one entering at 2 at 3
        assertArrayEquals(new double[] { 0, 1, 1, 0, 0 }, LifetimeRun.reals(statXml, "entering"), 0.0);
        // S = 1, 2/3, 4/9, 8/27, 8/27 (censored at 4), 0
        double[] survival = LifetimeRun.reals(statXml, "survival");
        assertEquals(8.0 / 27, survival[3], 1e-12);
        assertEquals(0.0, survival[5], 1e-12);
    }

    private static List<Double> roundAll(List<Double> values) {
        List<Double> result = new ArrayList<Double>();
        for (Double v : values) {
            result.add(Math.abs(v - 4.0 / 6) < 1e-12 ? 4.0 / 6 : Math.round(v * 1e12) / 1e12);
        }
        return result;
    }

    /**
     * A record of the checker's fixed layout: begin, end, interval (here the event's number within
     * the subject, which orders the records), status, truncation.
     */
    private static double[] event(double time, int number, int status) {
        return new double[] { time, NO_TIME, number, status, NO_TIME };
    }

    private static RecurrentDataStatus check(double[]... records) {
        RecurrentDataChecker checker = new RecurrentDataChecker(ComponentType.NPDF,
                IntervalTreatment.DISCARDCONFLICTRECORD, false, false);
        return checker.verifyRecurrentDataStatus(new ArrayList<double[]>(Arrays.asList(records)));
    }

    @Test
    void recurrentEventsOfASubject() {
        // events 1 to 3 (given out of order), the follow-up censored after them
        assertEquals(RecurrentDataStatus.VALID,
                check(event(5, 2, 1), event(2, 1, 1), event(12, 4, 0), event(9, 3, 1)));
        // only the last time of a subject may be censored, wherever it comes in the input
        assertEquals(RecurrentDataStatus.INVALIDSTATUS,
                check(event(12, 4, 1), event(2, 1, 1), event(5, 2, 0), event(9, 3, 1)));
        // a status other than event or censored
        assertEquals(RecurrentDataStatus.INVALIDSTATUS, check(event(2, 1, 1), event(5, 2, 2)));
        // a non-positive time
        assertEquals(RecurrentDataStatus.INVALID, check(event(0, 1, 1), event(5, 2, 1)));
    }
}
