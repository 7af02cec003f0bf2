/*
 * Describes a stream to run: its components, the record and container connections between them,
 * and the input channels the application supplies per stream id. A stream is filled through the
 * four-argument constructor, a subclass initializer or the nested Builder, which copies its
 * working stream on build(). getMultiDataPassIds asks a PluginProvider for each placed component
 * and reports those whose instance implements MultiDataPass.
 */
package com.qualara.analyticframework.api.stream;

import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.directorrunner.PluginProvider;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A graph of components: which components run, how records and containers flow between them,
 * and the input records and containers the application hands to components by stream id.
 * Subclasses may set the protected fields in an instance initializer.
 */
public class ExecutionStream {
    protected String name;
    protected Components components;
    protected DataConnections dataConnections;
    protected ContainerConnections containerConnections;
    protected IdMapping<TraversableBuilder<RecordChannel>> applicationInputData;
    protected IdMapping<ContainerChannel> applicationInputContainers;

    public ExecutionStream() {
    }

    /**
     * Shallow copy: the new stream shares the same Components, connection and mapping objects with
     * other, so changes to their contents show in both; a null other leaves every field null.
     */
    public ExecutionStream(ExecutionStream other) {
        if (other != null) {
            this.name = other.name;
            this.components = other.components;
            this.dataConnections = other.dataConnections;
            this.containerConnections = other.containerConnections;
            this.applicationInputData = other.applicationInputData;
            this.applicationInputContainers = other.applicationInputContainers;
        }
    }

    /**
     * Leaves the name null; application inputs stay null in both field constructors and are set
     * through the Builder or a subclass.
     */
    public ExecutionStream(Components components, DataConnections dataConnections,
            ContainerConnections containerConnections) {
        this(null, components, dataConnections, containerConnections);
    }

    public ExecutionStream(String name, Components components, DataConnections dataConnections,
            ContainerConnections containerConnections) {
        this.name = name;
        this.components = components;
        this.dataConnections = dataConnections;
        this.containerConnections = containerConnections;
    }

    public String getName() {
        return name;
    }

    public Components getComponents() {
        return components;
    }

    public DataConnections getDataConnections() {
        return dataConnections;
    }

    public ContainerConnections getContainerConnections() {
        return containerConnections;
    }

    public IdMapping<TraversableBuilder<RecordChannel>> getApplicationInputData() {
        return applicationInputData;
    }

    public IdMapping<ContainerChannel> getApplicationInputContainers() {
        return applicationInputContainers;
    }

    /**
     * Stream ids of the components that read their input more than once (MultiDataPass), so
     * their input must be kept rather than streamed once.
     */
    public Set<String> getMultiDataPassIds(PluginProvider pluginProvider) {
        // Insertion order follows the components' order, and a stream id placed twice appears
        // once; a null components gives an empty set.
        Set<String> ids = new LinkedHashSet<String>();
        if (components != null) {
            for (StreamComponent c : components) {
                // Looks the component up by module and component id; only the instance's type is
                // checked, nothing else is called on it.
                AnalyticComponent component = pluginProvider.getComponent(c.getModuleId(), c.getComponentId());
                if (component instanceof MultiDataPass)
                    ids.add(c.getId());
            }
        }
        return ids;
    }

    /**
     * Builds a stream field by field, starting empty or from a copy of another stream.
     */
    public static class Builder {
        /**
         * Working stream the setters write into; it is never handed out itself.
         */
        private final ExecutionStream stream;

        public Builder() {
            stream = new ExecutionStream();
        }

        /**
         * Starts from a shallow copy of other, so setters here replace fields without touching
         * other.
         */
        public Builder(ExecutionStream other) {
            stream = new ExecutionStream(other);
        }

        public Builder setName(String name) {
            stream.name = name;
            return this;
        }

        public Builder setComponents(Components components) {
            stream.components = components;
            return this;
        }

        public Builder setDataConnections(DataConnections dataConnections) {
            stream.dataConnections = dataConnections;
            return this;
        }

        public Builder setContainerConnections(ContainerConnections containerConnections) {
            stream.containerConnections = containerConnections;
            return this;
        }

        public Builder setApplicationInputData(IdMapping<TraversableBuilder<RecordChannel>> inputData) {
            stream.applicationInputData = inputData;
            return this;
        }

        public Builder setApplicationInputContainers(IdMapping<ContainerChannel> inputContainers) {
            stream.applicationInputContainers = inputContainers;
            return this;
        }

        public ExecutionStream build() {
            // Returns a new copy each time, so setters called after build() change later builds
            // but not streams already built; both still share the field objects.
            return new ExecutionStream(stream);
        }
    }
}
