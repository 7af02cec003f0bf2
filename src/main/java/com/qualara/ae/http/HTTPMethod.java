package com.qualara.ae.http;

/**
 * The HTTP methods a REST request executor answers.
 */
public enum HTTPMethod {
    GET, POST, PUT, DELETE
}
