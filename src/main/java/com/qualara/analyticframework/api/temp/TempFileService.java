package com.qualara.analyticframework.api.temp;

/**
 * The application's service for temporary files, handed to directors and components through
 * their contexts.
 */
public interface TempFileService {
}
