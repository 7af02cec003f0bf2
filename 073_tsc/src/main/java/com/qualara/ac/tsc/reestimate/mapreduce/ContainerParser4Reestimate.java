package com.qualara.ac.tsc.reestimate.mapreduce;

public class ContainerParser4Reestimate {}
