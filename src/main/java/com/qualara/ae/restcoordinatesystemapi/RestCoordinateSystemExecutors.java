package com.qualara.ae.restcoordinatesystemapi;

import com.qualara.ae.rest.executor.RequestExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The request executors of the coordinate system REST API. None of them is part of this program yet, so
 * the list is empty.
 */
public final class RestCoordinateSystemExecutors {

    private RestCoordinateSystemExecutors() {
    }

    public static List<RequestExecutor> getExecutors() {
        return new ArrayList<RequestExecutor>();
    }
}
