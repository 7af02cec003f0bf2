package com.qualara.ae.rest.executor;

import com.qualara.ae.http.HTTPResponse;
import com.qualara.ae.rest.DispatchRule;

/**
 * Answers the REST requests its dispatch rules match. The rule dispatcher takes a new instance
 * for each request and runs it with the request bound to
 * {@link com.qualara.ae.http.requeststate.RequestState}.
 */
public interface RequestExecutor {

    /**
     * @return the instance that answers one request
     */
    RequestExecutor newInstance();

    /**
     * @return the answer to the request bound to the current thread
     */
    HTTPResponse execute();

    /**
     * @return the method and path pairs this executor answers
     */
    DispatchRule[] getDispatchRules();
}
