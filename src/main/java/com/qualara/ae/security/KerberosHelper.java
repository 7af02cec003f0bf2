package com.qualara.ae.security;

import com.qualara.utilities.config.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Kerberos settings of this machine, read from the Kerberos configuration file: the file the
 * setting (or JVM property) java.security.krb5.conf names, else /etc/krb5.conf.
 */
public final class KerberosHelper {
    /** Setting naming the Kerberos configuration file. */
    public static final String KRB5_CONF = "java.security.krb5.conf"; //$NON-NLS-1$

    private KerberosHelper() {
    }

    /**
     * @return the realms the [realms] section of the Kerberos configuration defines, in file
     *         order; empty when there is no such file or section
     */
    public static Collection<String> getRealms() throws IOException {
        List<String> realms = new ArrayList<String>();
        File conf = new File(Config.getString(KRB5_CONF, "/etc/krb5.conf")); //$NON-NLS-1$
        if (!conf.isFile()) {
            return realms;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(conf), StandardCharsets.UTF_8));
        try {
            boolean inRealms = false;
            int depth = 0;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) { //$NON-NLS-1$ //$NON-NLS-2$
                    continue;
                }
                if (line.startsWith("[") && depth == 0) { //$NON-NLS-1$
                    inRealms = line.equals("[realms]"); //$NON-NLS-1$
                    continue;
                }
                // A realm is a name = { ... } block at the top of the section.
                if (inRealms && depth == 0 && line.endsWith("{") && line.contains("=")) { //$NON-NLS-1$ //$NON-NLS-2$
                    realms.add(line.substring(0, line.indexOf('=')).trim());
                }
                if (line.endsWith("{")) { //$NON-NLS-1$
                    depth++;
                } else if (line.startsWith("}")) { //$NON-NLS-1$
                    depth = Math.max(0, depth - 1);
                }
            }
        } finally {
            in.close();
        }
        return realms;
    }
}
