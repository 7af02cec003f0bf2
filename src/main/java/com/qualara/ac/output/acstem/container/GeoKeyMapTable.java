/*
 * An empty class that declares no fields, constructors or methods.
 */
package com.qualara.ac.output.acstem.container;

public class GeoKeyMapTable {
}
