/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework.analytic;

/**
 * A container named by id; required tells whether the execution must have it.
 */
public class ContainerExtension implements Container {
    private final String id;
    private final boolean required;
    private byte[] stream;

    public ContainerExtension(String id, boolean required) {
        this.id = id;
        this.required = required;
    }

    /** Gives the container its content and returns it. */
    public ContainerExtension withStream(byte[] stream) {
        this.stream = stream;
        return this;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public byte[] getStream() {
        return stream;
    }

    public boolean isRequired() {
        return required;
    }
}
