package com.qualara.ac.afcfbridge;

/**
 * A container a legacy component reads or produces, named by the id it has in the component
 * framework.
 */
public class ContainerInfo {
	private final String id;

	public ContainerInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
