package com.qualara.ac.acbase;

/**
 * The map-reduce job timing log under this package's name (the older flat layout of acbase); see
 * com.qualara.ac.acbase.mr.ACMRJobsLog.
 */
public class ACMRJobsLog extends com.qualara.ac.acbase.mr.ACMRJobsLog {
}
