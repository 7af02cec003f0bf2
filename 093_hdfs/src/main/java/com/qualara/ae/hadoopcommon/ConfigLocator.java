package com.qualara.ae.hadoopcommon;

import com.qualara.utilities.config.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Written for the HCatalog metastore (issue 22) with only the component it uses; the engine
 * runners issue owns this type. Finds the configuration files of a Hadoop component: in the
 * folder the engine setting names, else in the one the component's environment variable names.
 */
public final class ConfigLocator {

    /**
     * A Hadoop component with its configuration folder setting, environment variable and files.
     */
    public enum Component {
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
     * @return the component's configuration files that exist, in the component's order
     */
    public static Collection<File> find(Component component) {
        List<File> found = new ArrayList<File>();
        String folder = Config.getString(component.setting);
        if (folder == null || folder.trim().isEmpty()) {
            folder = System.getenv(component.environment);
        }
        if (folder != null && !folder.trim().isEmpty()) {
            for (String name : component.files) {
                File file = new File(folder.trim(), name);
                if (file.isFile()) {
                    found.add(file);
                }
            }
        }
        return found;
    }
}
