package com.qualara.ac.outputdeprecated.common;

/**
 * The title of a table.
 */
public class Title {
}
