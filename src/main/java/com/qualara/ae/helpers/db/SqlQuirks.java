package com.qualara.ae.helpers.db;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * How names are written in the SQL of each database type (dbType, compared without regard to
 * case: "postgresql", "mysql", "mariadb", "sqlserver", "hive", "db2", "oracle", "netezza",
 * "derby", "h2"; anything else is generic SQL).
 * <ul>
 * <li>Quotable databases (db2, oracle, netezza, derby, h2) fold unquoted names to upper case, so
 * a quoted upper case name and the same name unquoted agree: names are always quoted, exactly
 * as they are ("age" stays "age").</li>
 * <li>The others are written with as few quotes as possible: a plain name (letters, digits, '_'
 * and '$', not starting with a digit) that is no reserved word stays unquoted, any other name is
 * quoted in the database's own way (`name` in mysql, mariadb and hive, [name] in sqlserver,
 * "name" elsewhere). PostgreSQL folds unquoted names to lower case, so there a plain name in
 * mixed case is quoted too, while a name in one case (age, ROW_NUMBER) stays unquoted, which
 * keeps generated names such as ROW_NUMBER and a hand-written T0.ROW_NUMBER in agreement.</li>
 * </ul>
 */
public final class SqlQuirks {

    private static final Set<String> QUOTABLE = new HashSet<String>(Arrays.asList(
            "db2", "oracle", "netezza", "derby", "h2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

    private static final Set<String> BACKTICK = new HashSet<String>(Arrays.asList("mysql", "mariadb", "hive")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private static final Pattern PLAIN = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*"); //$NON-NLS-1$

    /** Words that cannot stand as a name unquoted. */
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(("ALL AND ANY ARRAY AS ASC BETWEEN BOTH BY CASE " //$NON-NLS-1$
            + "CAST CHECK COLLATE COLUMN CONSTRAINT CREATE CROSS CURRENT_DATE CURRENT_TIME CURRENT_TIMESTAMP " //$NON-NLS-1$
            + "CURRENT_USER DEFAULT DELETE DESC DISTINCT DROP ELSE END EXCEPT EXISTS FALSE FETCH FOR FOREIGN " //$NON-NLS-1$
            + "FROM FULL GRANT GROUP HAVING IN INNER INSERT INTERSECT INTO IS JOIN LEADING LEFT LIKE LIMIT " //$NON-NLS-1$
            + "NATURAL NOT NULL OFFSET ON ONLY OR ORDER OUTER OVER PRIMARY REFERENCES RIGHT SELECT " //$NON-NLS-1$
            + "SESSION_USER SOME TABLE THEN TO TRAILING TRUE UNION UNIQUE UPDATE USER USING VALUES WHEN " //$NON-NLS-1$
            + "WHERE WINDOW WITH").split(" "))); //$NON-NLS-1$ //$NON-NLS-2$

    /** More reserved words of mysql and mariadb (window functions became reserved there). */
    private static final Set<String> RESERVED_MYSQL = new HashSet<String>(Arrays.asList(("CUME_DIST DENSE_RANK " //$NON-NLS-1$
            + "FIRST_VALUE GROUPS KEY KEYS LAG LAST_VALUE LEAD NTH_VALUE NTILE PERCENT_RANK RANK ROW ROWS " //$NON-NLS-1$
            + "ROW_NUMBER").split(" "))); //$NON-NLS-1$ //$NON-NLS-2$

    private SqlQuirks() {
    }

    private static String normalize(String dbType) {
        return dbType == null ? "" : dbType.trim().toLowerCase(Locale.ROOT); //$NON-NLS-1$
    }

    /**
     * @return whether names are always written quoted for the database type
     */
    public static boolean isQuotable(String dbType) {
        return QUOTABLE.contains(normalize(dbType));
    }

    /**
     * @return the name written as the database type needs it: quoted where it must be, unquoted
     *         where it can be (see the class comment); for quotable databases always quoted
     */
    public static String quotateStringForDBType(String dbType, String name) {
        String db = normalize(dbType);
        if (QUOTABLE.contains(db)) {
            return quote('"', '"', name);
        }
        boolean needsQuotes = !PLAIN.matcher(name).matches() || isReserved(db, name);
        if (!needsQuotes && "postgresql".equals(db)) { //$NON-NLS-1$
            needsQuotes = !name.equals(name.toLowerCase(Locale.ROOT)) && !name.equals(name.toUpperCase(Locale.ROOT));
        }
        if (!needsQuotes) {
            return name;
        }
        if (BACKTICK.contains(db)) {
            return quote('`', '`', name);
        }
        if ("sqlserver".equals(db)) { //$NON-NLS-1$
            return quote('[', ']', name);
        }
        return quote('"', '"', name);
    }

    /**
     * @return the name (of a column, table or alias) as generated SQL writes it for the database
     *         type, i.e. as {@link #quotateStringForDBType}
     */
    public static String quoteName(String dbType, String name) {
        return quotateStringForDBType(dbType, name);
    }

    /**
     * @return the name as the database type keeps a name given unquoted: lower case for
     *         postgresql, upper case for the quotable databases (for plain names in one case);
     *         any other name is returned as it is
     */
    public static String getName(String dbType, String name) {
        if (name == null || !PLAIN.matcher(name).matches()) {
            return name;
        }
        String db = normalize(dbType);
        boolean oneCase = name.equals(name.toLowerCase(Locale.ROOT)) || name.equals(name.toUpperCase(Locale.ROOT));
        if ("postgresql".equals(db) && oneCase) { //$NON-NLS-1$
            return name.toLowerCase(Locale.ROOT);
        }
        if (QUOTABLE.contains(db) && oneCase) {
            return name.toUpperCase(Locale.ROOT);
        }
        return name;
    }

    /**
     * @return the database type of a JDBC URL ("jdbc:postgresql://..." gives "postgresql"; sql
     *         server URLs give "sqlserver"), or null when it is no JDBC URL
     */
    public static String dbTypeOfUrl(String jdbcUrl) {
        if (jdbcUrl == null || !jdbcUrl.startsWith("jdbc:")) { //$NON-NLS-1$
            return null;
        }
        String rest = jdbcUrl.substring(5);
        int colon = rest.indexOf(':');
        String sub = (colon < 0 ? rest : rest.substring(0, colon)).toLowerCase(Locale.ROOT);
        if (sub.equals("microsoft") || sub.equals("jtds")) { //$NON-NLS-1$ //$NON-NLS-2$
            return "sqlserver"; //$NON-NLS-1$
        }
        if (sub.equals("hive2")) { //$NON-NLS-1$
            return "hive"; //$NON-NLS-1$
        }
        return sub;
    }

    private static boolean isReserved(String db, String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        return RESERVED.contains(upper) || (BACKTICK.contains(db) && RESERVED_MYSQL.contains(upper));
    }

    private static String quote(char open, char close, String name) {
        StringBuilder sb = new StringBuilder().append(open);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(c);
            if (c == close) {
                sb.append(c);
            }
        }
        return sb.append(close).toString();
    }
}
