package com.qualara.ae.mapservices.restclient.impl;

import com.qualara.ae.mapservices.restclient.api.EsriRemoteClient;
import com.qualara.utilities.thread.ThreadScope;

/**
 * The map service client the current thread's requests go to.
 */
public class EsriClientScope extends ThreadScope<EsriRemoteClient> {
    private static final EsriClientScope INSTANCE = new EsriClientScope();

    private EsriClientScope() {
    }

    public static EsriClientScope get() {
        return INSTANCE;
    }
}
