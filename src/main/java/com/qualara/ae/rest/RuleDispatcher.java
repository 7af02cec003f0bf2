package com.qualara.ae.rest;

import com.qualara.ae.http.HTTPRequest;
import com.qualara.ae.http.HTTPResponse;
import com.qualara.ae.http.requeststate.RequestState;
import com.qualara.ae.http.response.JsonResponse;
import com.qualara.ae.rest.executor.RequestExecutor;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.thread.ThreadScope;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's REST service: hands each request to the first registered executor whose dispatch
 * rules match it, in this process. A request no rule matches is answered 404.
 */
public class RuleDispatcher {
    private final CopyOnWriteArrayList<RequestExecutor> executors = new CopyOnWriteArrayList<RequestExecutor>();

    public void register(RequestExecutor executor) {
        executors.addIfAbsent(executor);
    }

    public void unregister(RequestExecutor executor) {
        executors.remove(executor);
    }

    /**
     * @return the answer of the executor that matches the request
     */
    public HTTPResponse dispatch(final HTTPRequest request) {
        for (RequestExecutor executor : executors) {
            for (DispatchRule rule : executor.getDispatchRules()) {
                if (rule.matches(request.getMethod(), request.getPath())) {
                    final RequestExecutor instance = executor.newInstance();
                    return RequestState.<HTTPRequest>get().doWith(request, new ThreadScope.Scope<HTTPResponse>() {
                        @Override
                        public HTTPResponse apply() {
                            return instance.execute();
                        }
                    });
                }
            }
        }
        return new JsonResponse(404, new JsonWriter(false).openObject()
                .field("message", "No resource answers " + request).closeObject().toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
