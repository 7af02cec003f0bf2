package com.qualara.ac.km.model;

/**
 * The tests comparing the survival distributions of the groups within one stratum.
 */
public class BaseModelTests {
}
