package com.qualara.ac.outputdeprecated.common;

import com.qualara.ac.output.common.ResourceLoader;

/**
 * Reads an output component's templates from the class path.
 */
public class ResourceLoaderBase extends ResourceLoader {
}
