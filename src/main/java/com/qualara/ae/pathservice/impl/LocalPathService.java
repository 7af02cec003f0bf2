package com.qualara.ae.pathservice.impl;

import com.qualara.ae.pathservice.PathService;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.path.Path;

import java.io.File;

/**
 * The engine's files on this machine: temporary files in ae.temp.folder, else in the folder
 * qualara-ae of the system's temporary folder.
 */
public class LocalPathService implements PathService {

    @Override
    public Path getAnalyticEngineTempPath() {
        String folder = Config.getString("ae.temp.folder");
        return new Path((folder != null ? new File(folder) : new File(System.getProperty("java.io.tmpdir"), "qualara-ae")).getAbsolutePath());
    }
}
