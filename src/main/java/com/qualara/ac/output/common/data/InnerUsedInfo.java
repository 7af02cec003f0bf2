package com.qualara.ac.output.common.data;

/**
 * Information a container keeps for the output library's own use.
 */
public class InnerUsedInfo {
}
