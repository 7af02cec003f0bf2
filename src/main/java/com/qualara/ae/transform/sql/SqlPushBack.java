package com.qualara.ae.transform.sql;

import com.qualara.ae.sql.api.SqlQuery;
import com.qualara.ae.sql.context.SqlRenderContext;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The result of pushing steps back into a database: the query that computes them there, the
 * database it runs in, and the data model(s) of its result.
 */
public class SqlPushBack {

    private final String name;
    private final DatabaseInfo databaseInfo;
    private final SqlQuery query;
    private final Collection<DataModel> dataModels;

    /**
     * @param name the last step pushed back, e.g. "distinct"
     */
    public SqlPushBack(String name, DatabaseInfo databaseInfo, SqlQuery query, Collection<DataModel> dataModels) {
        this.name = name;
        this.databaseInfo = databaseInfo;
        this.query = query;
        this.dataModels = Collections.unmodifiableCollection(dataModels == null ? new ArrayList<DataModel>()
                : new ArrayList<DataModel>(dataModels));
    }

    public String getName() {
        return name;
    }

    public DatabaseInfo getDatabaseInfo() {
        return databaseInfo;
    }

    public SqlQuery getQuery() {
        return query;
    }

    /**
     * @return the data model(s) of the query's result (read only)
     */
    public Collection<DataModel> getDataModel() {
        return dataModels;
    }

    /**
     * @return the query written for the database: SQL text and parameter values
     */
    public SqlRenderContext toSql() {
        return query.render(databaseInfo == null ? null : databaseInfo.getDbType());
    }

    @Override
    public String toString() {
        return name + ": " + toSql().getSql(); //$NON-NLS-1$
    }
}
