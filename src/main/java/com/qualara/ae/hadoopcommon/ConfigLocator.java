package com.qualara.ae.hadoopcommon;

import com.qualara.utilities.config.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds the settings files of the systems the engine uses: in the folder an engine setting
 * names, else in the one the system's environment variable names.
 */
public final class ConfigLocator {

    /**
     * A system with its folder setting, environment variable (null: none) and settings file names.
     */
    public enum Component {
        SPARK("config.folder.path", null, "spark-defaults.conf", "spark.conf"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        HIVE("hive.conf.dir", "HIVE_CONF_DIR", "hive-site.xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        private final String setting;
        private final String environment;
        private final String[] files;

        Component(String setting, String environment, String... files) {
            this.setting = setting;
            this.environment = environment;
            this.files = files;
        }
    }

    private ConfigLocator() {
    }

    /**
     * @return the component's settings files that exist, in the order the component names them
     */
    public static Collection<File> find(Component component) {
        List<File> found = new ArrayList<File>();
        String folder = Config.getString(component.setting);
        if ((folder == null || folder.trim().isEmpty()) && component.environment != null)
            folder = System.getenv(component.environment);
        if (folder == null || folder.trim().isEmpty())
            return found;
        for (String name : component.files) {
            File file = new File(folder.trim(), name);
            if (file.isFile())
                found.add(file);
        }
        return found;
    }
}
