package com.qualara.ae.aslcodegen.struct;

/**
 * A container an execution reads: its name and where it is.
 */
public class ContainerData {

    private final String name;
    private final String location;

    public ContainerData(String name, String location) {
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }
}
