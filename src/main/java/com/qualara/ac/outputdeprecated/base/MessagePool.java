package com.qualara.ac.outputdeprecated.base;

/**
 * Collects the warnings an output component raises.
 */
public interface MessagePool extends com.qualara.ac.output.base.MessagePool {
}
