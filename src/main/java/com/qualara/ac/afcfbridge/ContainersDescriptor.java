package com.qualara.ac.afcfbridge;

/**
 * The containers a legacy component reads and produces, in the order it hands them to the
 * component framework.
 */
public interface ContainersDescriptor {
	Iterable<ContainerInfo> getInputContainers();

	Iterable<ContainerInfo> getOutputContainers();
}
