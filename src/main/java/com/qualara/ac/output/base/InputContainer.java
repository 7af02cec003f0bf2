package com.qualara.ac.output.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Container that contains model information maps
 * 
 */
public class InputContainer {
	private Map<Container_Type, Object> inputContainer = new HashMap<Container_Type, Object>();

	/**
	 * push a container to the map
	 * @param type
	 * @param container
	 * @param classType
	 */
	public void push(Container_Type type, Object container,
			Class<?> classType) {
		// classType is neither stored nor checked, so this overload behaves exactly like
		// push(type, container).
		inputContainer.put(type, container);

	}

	/**
	 * push a container to the map
	 * @param type
	 * @param container 
	 */
	public void push(Container_Type type, Object container) {
		inputContainer.put(type, container);

	}

	
	public  <T> T getContainerWithoutException(Container_Type type){
		
		if(!inputContainer.containsKey(type)){
			return null;
		}
		// This is an unchecked cast. A wrong T fails with ClassCastException at the caller's
		// assignment, not here.
		return (T) inputContainer.get(type);
	}
	/**
	 * The spelling most generators call getContainerWithoutException by.
	 */
	public <T> T getContainerWhithoutException(Container_Type type) {
		return getContainerWithoutException(type);
	}

	public  interface Container_Type {

	}

}
