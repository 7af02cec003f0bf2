package com.qualara.ae.pathservice;

import com.qualara.utilities.path.Path;

/**
 * Where the engine keeps its files on this machine.
 */
public interface PathService {

    /**
     * The folder for the engine's temporary files.
     */
    Path getAnalyticEngineTempPath();
}
