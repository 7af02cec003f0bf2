package com.qualara.ac.afcfbridge;

import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.i18n.Messages;
import com.qualara.ae.componentframework.exception.MessageException;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.types.StringParamType;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.expectedparams.AnyStructParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * What the legacy components share to run in the component framework: their settings as the
 * framework's execution XML, data models in both directions, their supported parameters as the
 * framework's extension declares them, and the translation of list fields to primitive ones.
 */
public final class BridgeHelpers {

	private BridgeHelpers() {
	}

	/**
	 * Throws the component framework's failure as the component's own message msgId, with the
	 * framework's message as its argument.
	 */
	public static void makeException(MessageException message, LocMsgId msgId) {
		throw new ComponentException(new LocMsg(msgId, message.getMessage()), message);
	}

	/**
	 * @return the data model as the component framework reads it: its XML
	 */
	public static String toCFDataModelXML(DataModel dataModel) {
		return dataModel.toXmlString();
	}

	/**
	 * @return the data model of a data model XML the component framework gives
	 */
	public static DataModel toAFDataModel(String dataModelXML) {
		DataModel dataModel = new DataModel();
		dataModel.fromXMLString(dataModelXML);
		return dataModel;
	}

	/**
	 * The component's identity and parameters as the framework's execution XML:
	 * &lt;execution module="..." component="..."&gt;&lt;parameters&gt;...&lt;/parameters&gt;&lt;/execution&gt;.
	 */
	public static String toCFExecutionXML(Parameters parameters, ComponentDescriptor descriptor) {
		try {
			StringWriter out = new StringWriter();
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
			xml.writeStartElement("execution");
			xml.writeAttribute("module", descriptor.getModuleId());
			xml.writeAttribute("component", descriptor.getComponentId());
			(parameters == null ? new Parameters() : parameters).write(xml);
			xml.writeEndElement();
			xml.close();
			return out.toString();
		} catch (XMLStreamException e) {
			throw new TranslationException(new LocMsg(Messages.INVALID_XML, e.getMessage()), e);
		}
	}

	/**
	 * The supported parameters that the framework's extension folder declares for the component,
	 * in &lt;extension folder&gt;/&lt;module id&gt;/&lt;component id&gt;.properties: one line
	 * name=type or name=type,optional, the type one of string, int, real, bool, list (of strings)
	 * or struct. Parameters are listed in name order.
	 */
	public static Parameters makeAFSupportedParameters(ComponentDescriptor descriptor, String cfExtPath) {
		File declaration = new File(cfExtPath + File.separator + descriptor.getModuleId() + File.separator
				+ descriptor.getComponentId() + ".properties");
		Properties declared = new Properties();
		try (InputStream in = new FileInputStream(declaration)) {
			declared.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new TranslationException(new LocMsg(Messages.IO_ERROR_OCCURED, declaration.getPath()), e);
		}
		List<String> names = new ArrayList<String>(declared.stringPropertyNames());
		java.util.Collections.sort(names);
		List<Parameter> supported = new ArrayList<Parameter>();
		for (String name : names) {
			String[] type = declared.getProperty(name).trim().split("\\s*,\\s*");
			boolean optional = type.length > 1 && type[1].equals("optional");
			supported.add(new ExpectParam(name, expected(type[0]), optional));
		}
		return new Parameters(supported);
	}

	private static ParamValue expected(String type) {
		if (type.equals("int"))
			return new ExpectIntParam();
		if (type.equals("real"))
			return new ExpectRealParam();
		if (type.equals("bool"))
			return new ExpectBoolParam();
		if (type.equals("list"))
			return new ExpectListParam(new StringParamType());
		if (type.equals("struct"))
			return new AnyStructParam();
		return new ExpectStringParam();
	}

	/**
	 * @return true for the fields the component framework cannot read as they are: lists
	 */
	public static Function1<Field, Boolean> getListFieldFilter() {
		return new Function1<Field, Boolean>() {
			@Override
			public Boolean apply(Field field) {
				return field.getStructure() == Structure.LIST;
			}
		};
	}

	/**
	 * @return the translation of a list field to the primitive string field that holds its values
	 *         as text
	 */
	public static Function1<Field, Field> getListPrimitiveFieldTranslator() {
		return new Function1<Field, Field>() {
			@Override
			public Field apply(Field field) {
				return new Field.Builder().setName(field.getName()).setMeasure(field.getMeasure())
						.setStorage(Storage.STRING).setRole(field.getRole()).setSubRole(field.getSubRole())
						.setStructure(Structure.PRIMITIVE).setDisplayLabel(field.getDisplayLabel()).build();
			}
		};
	}

	/**
	 * @return the translation of a list value to its text ("[a, b]"); a missing list stays
	 *         missing
	 */
	public static Function1<DataVal, DataVal> getListPrimitiveValTranslator() {
		return new Function1<DataVal, DataVal>() {
			@Override
			public DataVal apply(DataVal value) {
				if (value == null || value.isNull())
					return StringVal.makeNull();
				return new StringVal(value.toString());
			}
		};
	}
}
