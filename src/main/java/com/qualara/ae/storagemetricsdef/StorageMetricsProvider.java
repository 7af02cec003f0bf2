package com.qualara.ae.storagemetricsdef;

import com.qualara.ae.security.QuotaType;

/**
 * Keeps the storage each consumer uses and checks it against the consumer's quotas.
 */
public interface StorageMetricsProvider {

    /**
     * Adds bytes (negative: removes) to the consumer's disk space usage.
     */
    void updateDiskSpaceUsage(String consumer, long bytes);

    /**
     * Fails (LocException) when bytes more would exceed one of the consumer's quotas.
     */
    void verifyQuotas(String consumer, long bytes, QuotaType[] quotas);
}
