package com.qualara.ae.hadoopcommon;

import com.qualara.utilities.config.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds the settings files of the systems the engine uses, in the engine's configuration folder
 * (config.folder.path).
 */
public final class ConfigLocator {

    /**
     * A system with its settings file names.
     */
    public enum Component {
        SPARK("spark-defaults.conf", "spark.conf");

        private final String[] names;

        Component(String... names) {
            this.names = names;
        }
    }

    private ConfigLocator() {
    }

    /**
     * The settings files of the component that exist, in the order the component names them.
     */
    public static Collection<File> find(Component component) {
        List<File> found = new ArrayList<File>();
        String folder = Config.getString("config.folder.path");
        if (folder == null)
            return found;
        for (String name : component.names) {
            File f = new File(folder, name);
            if (f.isFile())
                found.add(f);
        }
        return found;
    }
}
