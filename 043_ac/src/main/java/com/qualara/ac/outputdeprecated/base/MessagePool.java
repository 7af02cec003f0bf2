package com.qualara.ac.outputdeprecated.base;

/**
 * Collects the warnings an output component raises.
 */
public interface MessagePool {
    void put(String message);

    String generateMessage();
}
