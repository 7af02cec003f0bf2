package com.qualara.analyticframework.api.stream;

/**
 * Container flow between the components of a stream: connect(from, to) sends the container
 * channel of component `from` to component `to`; the target "application" is the stream's output.
 */
public class ContainerConnections extends DataConnections {
    public ContainerConnections() {
    }

    public ContainerConnections(ContainerConnections other) {
        super(other);
    }

    @Override
    public ContainerConnections connect(String from, String to) {
        super.connect(from, to);
        return this;
    }
}
