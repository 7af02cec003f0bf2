/*
 * Pipeline component that filters a single record input with an ASL lambda. init reads the lambda
 * id and expression parameters and takes the lambda from the context's ASL runtime when that
 * runtime defines it. Otherwise init compiles the expression, and in either case it fixes the
 * random seed. setInputData picks the first non-custom input channel and derives the record type
 * from its data model. getRecordChannels wraps all of this in one FilterRecordChannel, so it
 * relies on init and setInputData having run first.
 */
package com.qualara.ac.filterRecords;

import com.qualara.ac.filterRecords.i18n.Messages;
import com.qualara.ae.asl.compiler.AslCompiler;
import com.qualara.ae.asl.compiler.AslRuntime;
import com.qualara.ae.asl.compiler.FunctionHolder;
import com.qualara.ae.asl.functions.LambdaFunction;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.aslafconversions.DataModelRecordType;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.List;

public class FilterRecordsComponent implements AnalyticComponent, RecordProducer{
	private static final ComponentDescriptor DESCRIPTOR = new FilterRecordsDescriptor();
	/**
	 * Replaced in init by the FunctionHolder stored in the context properties; because it is
	 * static, every instance sees the most recently set one.
	 */
	private static FunctionHolder functions = new FunctionHolder();
	
	private RecordChannel inputData;
	private LambdaFunction lambda = null;
	private int randomSeed;
	private ComponentContext ctx;
	protected DataModelRecordType recordAslType;
	
	public Traversable<? extends RecordChannel> getRecordChannels() {
		FilterRecordChannel rch = new FilterRecordChannel(inputData, lambda, ctx, randomSeed, recordAslType);
		List<RecordChannel> out = new ArrayList<RecordChannel>();
		out.add(rch);
		return AFUtils.toTraversable(out.iterator());
	}

	public ComponentDescriptor getDescriptor() {
		return DESCRIPTOR;
	}

	public void init(ComponentContext context, Parameters parameters) {
		ctx = context;
		Parameter percentageParam = parameters.getParameter(FilterRecordsDescriptor.LAMBDA_ID);
		Parameter seedParam = parameters.getParameter(FilterRecordsDescriptor.LAMBDA_EXPRESSION);
        
        // Both casts assume the parameters hold string values, as the descriptor declares them.
        StringParamValue lambdaId = (StringParamValue) percentageParam.getValue();
        StringParamValue lambdaExpression = (StringParamValue) seedParam.getValue();
        
        String name = null;

        functions = context.getProperties().getAs(FunctionHolder.class.getName(), FunctionHolder.class);
        AslRuntime ctxAslDef = context.getProperties().getAs(AslRuntime.class.getName(), AslRuntime.class);
        name = lambdaId.getValue();

        // fall back to compiling the expression when the lambda is not already defined in the context
        if(ctxAslDef == null || (lambda = (LambdaFunction) ctxAslDef.getFunction(name)) == null){
            // Compiles the whole expression with the context's functions, then looks up the
            // function named by lambdaId; if the program defines no such name, lambda stays null.
            AslCompiler aslCompiler = new AslCompiler(functions);
            String program = lambdaExpression.getValue();
            AslRuntime r = aslCompiler.compile(program);
            lambda = (LambdaFunction) r.getFunction(name);
        }
               
        Parameter randomSeedParam = parameters.getParameter(FilterRecordsDescriptor.RANDOM_SEED);
        
     	// Without a seed parameter the current time is used, so results vary between runs unless a
     	// seed is supplied.
     	long paramsSeed = System.currentTimeMillis();
    	if(randomSeedParam != null){
            paramsSeed = ((IntParamValue) randomSeedParam.getValue()).getValue();
    	}

        // The sum is cast to int, keeping only its low 32 bits; for example, seed 7 with context
        // seed 100 gives 107.
        randomSeed = (int) (paramsSeed + context.getContextSeed());
	}

	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		// We don't need any containers
	}

	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// from all input data channels remove all custom implementation
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		
        // Only the first remaining channel is used, and any others are ignored. If none remain, a
        // ComponentException carrying INVALID_INPUT_DATA is thrown and the record type is never
        // set.
        if (it.hasNext()) {
        	this.inputData = it.next();
        } else {
        	throw new ComponentException(new LocMsg(Messages.INVALID_INPUT_DATA));
        }
        // This record type is what each iterator uses to wrap input records before handing them to
        // the lambda.
        recordAslType = new DataModelRecordType(this.inputData.getDataModel());
	}
	
	public void release() {
	}

	public void cancel() {
	}

}
