package com.qualara.ae.transform.sql;

import com.qualara.pushback.PushBackGenerator;
import com.qualara.pushback.exceptions.PushBackGenerationException;
import com.qualara.utilities.i18n.LocMsg;

import org.apache.log4j.Logger;

/**
 * Base of the generators that push a step back as SQL. A generator builds on the push-back of
 * the generator before it in the chain (or on a given one, e.g. the source table's from
 * DatabaseDataReadProvider.createPushBack) and keeps its own result for the next.
 */
public abstract class SqlPushBackGenerator implements PushBackGenerator {

    protected static final Logger log = Logger.getLogger(SqlPushBackGenerator.class);

    private final String name;

    /** The result of the last generation. */
    protected SqlPushBack sqlPushBack;

    /** What was generated before a generation failed part way, or null. */
    protected SqlPushBack pPushBack;

    protected SqlPushBackGenerator(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the result of the last generation, or null
     */
    public SqlPushBack getSqlPushBack() {
        return sqlPushBack;
    }

    /**
     * Generates this step on top of the given push-back.
     *
     * @throws PushBackGenerationException when the step cannot be pushed back
     */
    public SqlPushBack generate(SqlPushBack input) {
        pPushBack = null;
        return generateSqlPushBack(null, input);
    }

    /**
     * Generates this step on top of the previous generator's result.
     *
     * @throws PushBackGenerationException when the step cannot be pushed back
     */
    public SqlPushBack generate(SqlPushBackGenerator previous) {
        pPushBack = null;
        return generateSqlPushBack(previous, null);
    }

    /**
     * The push-back this step builds on: the input when given, else the previous generator's
     * result. Subclasses call this first, then build their own query on what it returns.
     *
     * @throws PushBackGenerationException when there is neither
     */
    protected SqlPushBack generateSqlPushBack(SqlPushBackGenerator previous, SqlPushBack input) {
        SqlPushBack base = input != null ? input : previous != null ? previous.getSqlPushBack() : null;
        if (base == null) {
            throw new PushBackGenerationException(new LocMsg(SqlMessages.NO_INPUT, name));
        }
        return base;
    }

    /**
     * Generators are not merged unless a subclass says otherwise.
     */
    @Override
    public PushBackGenerator assimilate(PushBackGenerator other) {
        return null;
    }
}
