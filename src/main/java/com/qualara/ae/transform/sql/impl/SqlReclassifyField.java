/*
 * Pushes field reclassifications down into SQL. Each queued pair of field type and metadata terms
 * is turned into a SQL expression from a lambda found inside its terms. That expression is added
 * as a column of a copied query, or replaces a column with the same name, and the change is
 * mirrored in the first data model. init queues pairs and assimilate merges in the queue of
 * another instance, so both must happen before generation. On a conversion error the work done so
 * far is kept in pPushBack, and with more than one queued pair a partial exception reports how
 * many pairs succeeded.
 */
package com.qualara.ae.transform.sql.impl;

import com.qualara.ae.asl.compiler.terms.Lambda;
import com.qualara.ae.asl.compiler.terms.Term;
import com.qualara.ae.asl.compiler.terms.Tuple;
import com.qualara.ae.asl.compiler.terms.ValueDecl;
import com.qualara.ae.asl.compiler.types.CharType;
import com.qualara.ae.asl.compiler.types.DateType;
import com.qualara.ae.asl.compiler.types.IntType;
import com.qualara.ae.asl.compiler.types.NumberType;
import com.qualara.ae.asl.compiler.types.RealType;
import com.qualara.ae.asl.compiler.types.RecordType;
import com.qualara.ae.asl.compiler.types.StringType;
import com.qualara.ae.asl.compiler.types.TimeType;
import com.qualara.ae.asl.compiler.types.TimestampType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.helpers.db.SqlQuirks;
import com.qualara.ae.sql.Selectable;
import com.qualara.ae.sql.api.SqlQuery;
import com.qualara.ae.sql.context.SqlRenderContext;
import com.qualara.ae.sql.expr.Expr;
import com.qualara.ae.sql.function.exception.SqlFunctionException;
import com.qualara.ae.transform.sql.SqlMessages;
import com.qualara.ae.transform.sql.SqlPushBack;
import com.qualara.ae.transform.sql.SqlPushBackGenerator;
import com.qualara.ae.transform.sql.utils.SqlUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.pushback.PushBackGenerator;
import com.qualara.pushback.exceptions.PartialAssimilatedGenerationException;
import com.qualara.pushback.exceptions.PushBackGenerationException;
import com.qualara.pushback.generators.ReclassifyField;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocMsg;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Level;

public class SqlReclassifyField extends SqlPushBackGenerator implements ReclassifyField{

	//keeps the new field types paired with the terms they depend on
	private List<Tuple2<RecordType.FieldType,Set<Term>>> funcs = new LinkedList<Tuple2<RecordType.FieldType,Set<Term>>>();
	
	public SqlReclassifyField() {
		super("reclassifyField");
	}

	@Override
	public PushBackGenerator build() {
        return new SqlReclassifyField();
	}
	
	@Override
	public void init(RecordType.FieldType name,Integer value,Set<Term> metadataTerms) {
        funcs.add(new Tuple2<RecordType.FieldType,Set<Term>>(
        		name,
        		metadataTerms));
	}


	@Override
	@SneakyThrows
	protected SqlPushBack generateSqlPushBack(
			final SqlPushBackGenerator previous, SqlPushBack input)
			{
		
		SqlPushBack pPushBack = super.generateSqlPushBack(previous,input);
		String dbtype = SqlUtils.getDBType(pPushBack); 
        // Selections change on the query returned by copy(), and dataModels is reassigned after
        // each pair. Each later pair is therefore converted against the columns the earlier pairs
        // produced.
        SqlQuery pQuery = pPushBack.getQuery().copy();
        Collection<DataModel> dataModels = pPushBack.getDataModel();
        
		// count is the number of pairs fully applied. failed lets the finally block tell an
		// exception apart from normal completion.
		int count = 0;
		boolean failed = false;
		for (final Tuple2<RecordType.FieldType,Set<Term>> func : funcs){
			final String newFieldName = func._1().getName();
			Type newFieldType = func._1().getType();
			final Term lambda = getLambdaFromDependencies(func._2());
			boolean bIsReplace = false;
			try {
				String sql = SqlUtils.aslExpToSqlExp(lambda, pQuery, dbtype, dataModels);
				
				// If a selection is already named newFieldName, it is replaced in place and the
				// model field with that name is swapped too. Otherwise the column is appended and
				// a new field is added to the model.
				Selectable selection = pQuery.getSelection(newFieldName);
				// toSqlWithoutAlias emits the bare converted expression. toSql adds the alias,
				// double-quoted when the database type is quotable, so sql x*2 with name y gives
				// x*2 AS "y".
				final Selectable newSelection = new Expr() {
					
					@Override
					public void toSqlWithoutAlias(SqlRenderContext context){
						context.append(sql);
					}
					
					@Override
					public void toSql(SqlRenderContext context) {
						if (SqlQuirks.isQuotable(dbtype)) {
							context.append(sql).append(" AS ").append("\"").append(newFieldName).append("\"");
						} else {
							context.append(sql).append(" AS ").append(newFieldName);
						}
					}

					@Override
					public String getAlias() {
						return newFieldName;
					}

					@Override
					public String getExpr() {
						return sql;
					}
				};
				
				if (selection != null){
					pQuery.updateSelection(selection, newSelection);
					bIsReplace = true;
				}else{
					pQuery.addSelection(newSelection);
				}
				
				// Index 0 means only the first data model in iteration order receives the field.
				dataModels = updateDataModels(dataModels, 0, newFieldName, newFieldType, bIsReplace);
				count++;
			} catch (SqlFunctionException e) {
				failed = true;
				LocMsg locMsg = new LocMsg(SqlMessages.CONVVERT_FAILURE , 
						new Object[] { e.getLocalizedMessage()} );
				if (log.isEnabledFor(Level.WARN))
					log.warn(locMsg.getLocalizedMessage(Locale.US));
				throw (funcs.size() > 1)
						? new PartialAssimilatedGenerationException(locMsg, count)
						: new PushBackGenerationException(locMsg);
				
			} catch (Exception e) {
				failed = true;
				LocMsg locMsg = new LocMsg(SqlMessages.CANNOT_CONVVERT , 
						new Object[] { newFieldName } );
				if (log.isEnabledFor(Level.WARN))
					log.warn(locMsg.getLocalizedMessage(Locale.US));
				
				throw (funcs.size() > 1)
						? new PartialAssimilatedGenerationException(locMsg, count)
						: new PushBackGenerationException(locMsg);
			}
			finally {
				// On failure, pPushBack holds the query and models with whatever changes were made
				// before the exception, so a partial result sits alongside the thrown exception.
				if(failed){
					this.pPushBack = new SqlPushBack("reclassifyField", pPushBack.getDatabaseInfo(), pQuery, dataModels);
				}
			}
		}

        if (log.isEnabledFor(Level.DEBUG))
			log.debug("sql reclassify, updated datamodel: " + dataModels.toString());

		this.sqlPushBack = new SqlPushBack("reclassifyField", pPushBack.getDatabaseInfo(),
				pQuery, dataModels);
		return this.sqlPushBack;
	}
	
	// unwraps ValueDecl -> Lambda -> Lambda -> Tuple and returns the tuple's second member
	private Term getLambdaFromDependencies(Set<Term> dependencies) {
		
		// The first term in the set's iteration order that has this shape wins. If no term does,
		// null is returned and passed on to the converter.
		Term lambda = null;
		
		Iterator<Term> iterator = dependencies.iterator();
		while(iterator.hasNext()){
			Term next = iterator.next();
			if(next instanceof ValueDecl){
				
				next = ((ValueDecl)next).getExpression();
				
				if(next instanceof Lambda){
					
					next = ((Lambda)next).getExpression();
					
					if(next instanceof Lambda){
						
						next = ((Lambda)next).getExpression();
						
						if(next instanceof Tuple){
							return ((Tuple)next).getMembers()[1];
						}
					}
				}
			}
		}
		
		return lambda;
	}

	/**
	 * Only the model at position index changes. The result is a LinkedHashSet, so input order is
	 * kept and equal models merge.
	 */
	private Collection<DataModel> updateDataModels(
			Collection<DataModel> inDataModels, int index,
			final String fieldName, final Type type,
			boolean bIsReplace) {
		// With models [A, B] and index 0, the result is [A with the field, B].
		Set<DataModel> outDataModels = new LinkedHashSet<DataModel>();
		Iterator<DataModel> iterator = inDataModels.iterator();
		int i = 0;
		while(iterator.hasNext()){
			DataModel dm = iterator.next();
			// The position is counted in iteration order, which the returned set keeps for later
			// calls.
			if (i == index) {
				if (bIsReplace) {
					outDataModels.add(updateDataModelReplace(dm, fieldName, type));
				} else {
					outDataModels.add(updateDataModel(dm, fieldName, type));
				}
			} else {
				outDataModels.add(dm);
			}
			i++;
		}
		
		return outDataModels;
	}
	
	/**
	 * Appends a new field with role INPUT and storage from typeToStorage. Its measure is DISCRETE
	 * for STRING storage and CONTINUOUS otherwise, so IntType gives INT and CONTINUOUS, and
	 * CharType gives STRING and DISCRETE.
	 */
	private DataModel updateDataModel(DataModel dataModel, final String fieldName,
			final Type type) {
		return dataModel.withFields(
				new Field(){
					{
						this.name = fieldName;
						this.storage = typeToStorage(type);
						this.role = Role.INPUT;
						if(Storage.STRING != storage){
							measure = Measure.CONTINUOUS;
						}else{
							measure = Measure.DISCRETE;
						}
					}
				}
				);
	}
	
	/**
	 * Rebuilds the model field by field from an empty DataModel, which keeps the field order.
	 * Every field whose name equals fieldName exactly (case-sensitive) is swapped for the new one,
	 * and if no name matches the fields come out unchanged. Only the fields are carried over from
	 * the input model.
	 */
	private DataModel updateDataModelReplace(DataModel dataModel, final String fieldName,
			final Type type) {
		
		final Field updatedField = new Field(){
			{
				this.name = fieldName;
				this.storage = typeToStorage(type);
				this.role = Role.INPUT;
				if(Storage.STRING != storage){
					measure = Measure.CONTINUOUS;
				}else{
					measure = Measure.DISCRETE;
				}
			}
		};
		
		DataModel dm = new DataModel();
		Fields fields = dataModel.getFields();
		int nFieldNum = fields.getNumberOfFields();
		for (int i = 0; i < nFieldNum; i++){
			Field extField = fields.getField(i);
			if(extField.getName().equals(fieldName)){
				dm = dm.withFields(updatedField);
			}else{
				dm = dm.withFields(extField);
			}
		}
		
		return dm;
	}
	
	private Storage typeToStorage(Type type)
    {
		
        // Real and Number are tested first, so any NumberType maps to REAL even if it would match
        // a later test. Types not listed fall back to STRING.
        if (type instanceof RealType || type instanceof NumberType)
        {
        	return Storage.REAL;       	
        }
        else if (type instanceof IntType)
        	return Storage.INT;
        else if (type instanceof StringType)
        	return Storage.STRING;
        else if (type instanceof CharType)
        	return Storage.STRING;
        else if (type instanceof DateType)
        	return Storage.DATE;
        else if (type instanceof TimeType)
        	return Storage.TIME;
        else if (type instanceof TimestampType)
        	return Storage.TIMESTAMP;
        else
        	return Storage.STRING;
    }

	/**
	 * Appends the other generator's pairs after this one's, so a single query applies both sets in
	 * that order. Any other generator yields null.
	 */
	@Override
	public PushBackGenerator assimilate(PushBackGenerator pPushBack) {
		if (pPushBack instanceof SqlReclassifyField)
        {
            funcs.addAll(((SqlReclassifyField) pPushBack).funcs);
            return this;
        }

        return null;
	}
}
