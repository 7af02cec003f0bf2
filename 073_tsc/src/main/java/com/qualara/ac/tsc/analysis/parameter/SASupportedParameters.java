package com.qualara.ac.tsc.analysis.parameter;

public class SASupportedParameters {}
