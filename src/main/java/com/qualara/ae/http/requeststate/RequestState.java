package com.qualara.ae.http.requeststate;

import com.qualara.utilities.thread.ThreadScope;

/**
 * The request the current thread is answering: the rule dispatcher binds it while an executor
 * runs, and the executor reads it with {@code RequestState.<HTTPRequest>get().getValue()}.
 */
public class RequestState<T> extends ThreadScope<T> {
    private static final RequestState<Object> INSTANCE = new RequestState<Object>();

    private RequestState() {
    }

    @SuppressWarnings("unchecked")
    public static <T> RequestState<T> get() {
        return (RequestState<T>) INSTANCE;
    }
}
