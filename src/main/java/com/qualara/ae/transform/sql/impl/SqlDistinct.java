/*
 * Turns a distinct step into SQL by numbering rows within each group of key columns and keeping
 * either the first row of each group or all the other rows. init stores the field configuration
 * and the mode, and generateSqlPushBack reads them later, so init must run first. The previous
 * query is wrapped twice: a copy gains a ROW_NUMBER column, a middle query filters on it, and an
 * outer query selects only the original columns again.
 */
package com.qualara.ae.transform.sql.impl;

import com.qualara.ae.helpers.db.SqlQuirks;
import com.qualara.ae.sql.Matchable;
import com.qualara.ae.sql.Selectable;
import com.qualara.ae.sql.api.Column;
import com.qualara.ae.sql.api.SqlFunction;
import com.qualara.ae.sql.api.SqlQuery;
import com.qualara.ae.sql.api.Table;
import com.qualara.ae.sql.condition.StringCondition;
import com.qualara.ae.sql.context.SqlRenderContext;
import com.qualara.ae.transform.sql.SqlMessages;
import com.qualara.ae.transform.sql.SqlPushBack;
import com.qualara.ae.transform.sql.SqlPushBackGenerator;
import com.qualara.ae.transform.sql.utils.SqlUtils;
import com.qualara.pushback.PushBackGenerator;
import com.qualara.pushback.exceptions.PushBackGenerationException;
import com.qualara.pushback.generators.Distinct;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;

public class SqlDistinct extends SqlPushBackGenerator implements Distinct {
	/**
	 * Supplies the key field names and the sort field names with their descending flags. It stays
	 * null until init is called.
	 */
	private Distinct.DistinctFieldsConf distinctFieldsConf;
	/**
	 * Only includeFirst and discardFirst are accepted, but a wrong value fails only when the
	 * filter condition is rendered.
	 */
	private String distinctModeConf;

	public SqlDistinct() {
		super("distinct");
	}
	@Override
	public PushBackGenerator build() {
		return new SqlDistinct();
	}

	@Override
	public void init(Distinct.DistinctFieldsConf conf, String mode) {
		distinctFieldsConf = conf;
		distinctModeConf = mode;
	}

	@Override
	protected SqlPushBack generateSqlPushBack(final SqlPushBackGenerator previous, SqlPushBack pPushBack) {
		pPushBack = super.generateSqlPushBack(previous, pPushBack);
		SqlQuery pQuery = pPushBack.getQuery();
		final String dbType =  SqlUtils.getDBType(pPushBack);
		final List<String> keyFields = distinctFieldsConf.getGroupByFieldInfo();
		final List<Tuple2<String, Boolean>>sortFields = distinctFieldsConf.getSecondarySortFieldInfo();//sortFields and isDescending[List<Tuple2<String, Boolean>>]
		final String mode = distinctModeConf;
		
		final List<Selectable> keyColumns = new ArrayList<Selectable>();
		// Each name is mapped for the database type before lookup. A name that matches no
		// selection of the previous query is skipped, so the partition may use fewer columns than
		// were configured.
		Iterator<String> itr = keyFields.iterator();
		while(itr.hasNext()){
			String name = itr.next();
			Selectable sel = pQuery.getSelection(SqlQuirks.getName(dbType, name));
			if(sel!=null){
				keyColumns.add(sel);
			}
		}
		
		final List<Tuple2<Selectable, Boolean>>sortColumns = new ArrayList<Tuple2<Selectable, Boolean>>();
		Iterator<Tuple2<String, Boolean>> itr2 = sortFields.iterator();
		while(itr2.hasNext()){
			Tuple2<String, Boolean> tp = itr2.next();
			String name = tp._1();
			Boolean descending = tp._2();
			Selectable sel = pQuery.getSelection(SqlQuirks.getName(dbType, name));
			if(sel!=null){
				sortColumns.add(new Tuple2<Selectable, Boolean>(sel, descending));
			}
		}
		
		// With keys [a] and sorts [(b,true),(c,false)] this renders ROW_NUMBER() OVER ( PARTITION
		// BY a ORDER BY b DESC, c ASC ) AS "ROW_NUMBER". With no keys the whole result is one
		// partition, and with no sorts the order within a group is left to the database.
		SqlFunction rowNumberOver = new SqlFunction("ROW_NUMBER_OVER", "ROW_NUMBER",new Matchable[0]){
			@Override
			public void toSql(SqlRenderContext context) {
				context.append(" ROW_NUMBER() OVER ( ");
				int len = keyColumns.size();
				if (len > 0)
					context.append("PARTITION BY ");
				for(int i=0; i<len; i++){
					if( i>0 )
						context.append(", ");
					
					keyColumns.get(i).toSqlWithoutAlias(context);
				}
				
				int sLen = sortColumns.size();
				if (sLen > 0){
					context.append(" ORDER BY ");
					for(int j=0; j<sLen; j++){
						if(j > 0) 
							context.append(", ");
						
						sortColumns.get(j)._1().toSqlWithoutAlias(context);
						if(sortColumns.get(j)._2())
							context.append(" DESC");
						else
							context.append(" ASC");
					}
				}
				
				context.append(" )");
				
				if(SqlQuirks.isQuotable(dbType))
					context.append(" AS ").append("\"").append("ROW_NUMBER").append("\"");
				else
					context.append(" AS ").append(SqlQuirks.quotateStringForDBType(dbType, "ROW_NUMBER"));
			}
		};
		
		
		// The window function goes into a subquery because SQL does not allow it in the WHERE
		// clause of the same query level.
		SqlQuery queryWithRowNumber = pQuery.copy();
		queryWithRowNumber.addSelection(rowNumberOver);
		
		
		SqlQuery queryWithRowNumberFirst = new SqlQuery();
		queryWithRowNumberFirst.addTableLike(queryWithRowNumber);
		
		queryWithRowNumberFirst.addSelections(pQuery.getSelection());
		// Index 0 is the table wrapping queryWithRowNumber, the only table added to this query.
		Table t = queryWithRowNumberFirst.getAllTables().get(0);
		queryWithRowNumberFirst.addSelection(new Column(t,"ROW_NUMBER", "ROW_NUMBER"));
		
		// includeFirst keeps row 1 of each partition, which gives one row per key. discardFirst
		// keeps rows 2 and up, which are the duplicates. The mode is checked in toSql, so an
		// invalid mode throws at render time.
		StringCondition cdtRowFirst = new StringCondition(""){
			@Override
			public void toSql(SqlRenderContext context) {
				if(mode.equals("includeFirst")){
					context.append(" (T0.ROW_NUMBER=1) ");
				}else if(mode.equals("discardFirst")){
					context.append(" (T0.ROW_NUMBER>1) ");
				}else {
					LocMsg locMsg = new LocMsg(SqlMessages.CONVVERT_FAILURE , 
							new Object[] { "mode is invalid."} );
					if (SqlDistinct.log.isEnabledFor(Level.WARN))
						SqlDistinct.log.warn(locMsg.getLocalizedMessage(Locale.US));
					
					throw new PushBackGenerationException(locMsg);
				}
			}
		};
		queryWithRowNumberFirst.addCondition(cdtRowFirst);
		
		// The outermost query selects the original columns again so that the helper ROW_NUMBER
		// column does not reach the result.
		SqlQuery queryRet = new SqlQuery();
		queryRet.addTableLike(queryWithRowNumberFirst);
		queryRet.addSelections(pQuery.getSelection());
		
		this.sqlPushBack = new SqlPushBack("distinct", pPushBack.getDatabaseInfo(),
				queryRet, pPushBack.getDataModel());
		
		return this.sqlPushBack;
	}
}
