/*
 * Holds the container ids shared by the component and its descriptor, and the job states that
 * decide when the component's container iterator launches the build.
 */
package com.qualara.ac.legacy.neuralnet;

public interface NeuralnetConstants {
	/*
	 * Output container list
	 */

	public static final String PMML_ID="PMML";
	public static final String STAT_XML_ID="StatXML";
	public static final String SAVE_XML_ID="SaveXML";

	/*
	 * Internal Constants 
	 */
	public static enum State {
		Init,
		Ready,
		Running,
		Finished,
		Canceled,
		Failed
	}
}
