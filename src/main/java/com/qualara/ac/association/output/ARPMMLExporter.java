package com.qualara.ac.association.output;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.IIPair;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.BinningEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.EncoderType;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.association.datasources.ARTransactionHelper;
import com.qualara.ac.association.dictionary.AssociationRule;
import com.qualara.ac.association.dictionary.ExtractUniqItems;
import com.qualara.ac.association.dictionary.ItemSet;
import com.qualara.ac.association.dictionary.SetDictionary;
import com.qualara.ac.association.settings.AprioriSettings;
import com.qualara.ac.association.settings.MetadataSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Writes the mined Apriori rules as one PMML document in this order: DataDictionary, an optional
 * TransformationDictionary, then AssociationModel. Item and Itemset ids are 1-based positions
 * within ExtractUniqItems.
 */
public class ARPMMLExporter {

	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	private static final Logger log = Logger.getLogger(ARPMMLExporter.class);
	
	private VarList varList=null;
	private AprioriSettings settings=null;
	private ApplicationInfo appInfo=null;
	private SetDictionary dictionary=null ;
	private Vector<AssociationRule> rules=null;
	private int numOfTrans=0;
	private int[] varOffsets = null;
	private ExtractUniqItems extractUniqItems = null;
	private ARTransactionHelper th = null;
	
	private Map<IIPair, Map<DataVal,DataVal>> taxonomy = null; 

	HashMap<Integer, Integer> freqItems = null;

	private boolean bOnlyTrueValue = false;
	
	/**
	 * 
	 * @param varList2
	 * @param aprioriSettings
	 * @param appInfo2
	 */
	public ARPMMLExporter(VarList varList2, AprioriSettings aprioriSettings,
			              ApplicationInfo appInfo2, SetDictionary dict, 
			              HashMap<Integer, Integer> freqItems, 
			              Vector<AssociationRule> rules,int numOfTrans, 
			              Map<IIPair, Map<DataVal,DataVal>> taxon) {
		this.varList=varList2;
		this.settings = aprioriSettings;
		this.appInfo=appInfo2;
		this.dictionary=dict  ;
		this.rules=rules ;
		this.numOfTrans=numOfTrans;
		// The helper's item offsets hold the first item code of each transaction variable.
		// findItemString uses them to map an item code back to its variable.
		this.th = new ARTransactionHelper(varList2,settings);
		this.varOffsets = th.getItemOffsets();
		
		taxonomy = taxon;
		this.freqItems = freqItems;
		
		// In ONLY_TRUE mode, flag items are labelled with the variable name alone (see
		// findItemString).
		this.bOnlyTrueValue=( settings.getMetadataSettings().getItemCreationType()==MetadataSettings.FlagItemCreationType.ONLY_TRUE);

	}
	public void exportPMML(OutputStream outStream) {
		
		if (log.isEnabledFor(Level.DEBUG)) log.debug("[star pmmlexporter] exportPMML() Enter");
		
		try{
			// Closing an XMLStreamWriter does not close the underlying stream, so the caller still
			// owns outStream.
			XMLStreamWriter xmlWriter=XMLOutputFactory.newInstance().createXMLStreamWriter(outStream,"UTF-8");
			xmlWriter.writeStartDocument();
			xmlWriter.writeStartElement("PMML");
			PMMLHelper.writePMMLElementAttributre(xmlWriter);

			SimpleDateFormat format = new SimpleDateFormat("EEE MMM d k:m:s y", Locale.ENGLISH);
			String timestamp = format.format(new Long(new Date().getTime()));
			PMMLHelper.writeHeaderElement(xmlWriter, appInfo,"Association Model",timestamp);
			
			// A null list of same-encoding groups and an empty one both skip MiningBuildTask.
			if( settings.getMetadataSettings().getSameEncoding()!=null && !settings.getMetadataSettings().getSameEncoding().isEmpty()){
				this.writeMiningBuildTask(xmlWriter);
			}
			
			// This must be built before findUsedVariables and writeAssociationModelElement,
			// because both read it.
			this.extractUniqItems = new ExtractUniqItems(rules);
			
			//first let's compute the list of variables that contribute to the model
			// 1. AR Transaction
			// 2. Taxonomy (note that in this case there might be derived used var related to the AR Transactions.
			
			List<Integer> usedVars;
			usedVars= findUsedVariables();
			
			List<Integer> derivedGeneralizations=null; 
			boolean hasActiveTaxonomy=false;
			
			// findDerivedFromTaxonomy changes usedVars in place, adding source fields and removing
			// derived ones. It must therefore run before the DataDictionary is written.
			if (taxonomy != null ) {
				//if the taxonomy is recoding a field and the target is a used var we have to write the derived field
				//Note there could be more than one generalized var

				derivedGeneralizations = findDerivedFromTaxonomy(usedVars);
				// Once derived fields are written, their TransformationDictionary is left open.
				// The binning block below closes it.
				if ( !derivedGeneralizations.isEmpty()) {
					hasActiveTaxonomy=true;
				}
			}
			writeDataDictionary(xmlWriter,usedVars);
			
			if ( hasActiveTaxonomy) {
				writeDerivedFields4Taxonomy(xmlWriter, derivedGeneralizations);
			}
			
			//step 2. Find binned variables.
			
			List<Integer>contIndices = findBinnedVars(usedVars);
			
			// The array is sorted on a copy, so the one from th is left unchanged. The
			// binarySearch position is used as an encoder index, which relies on the encoders
			// being ordered by ascending variable index.
			int[] vars = th.getVarIndices().clone();
			Arrays.sort(vars);

			if (!contIndices.isEmpty()) {
				//the TransformationDictionary is already open when taxonomy fields were written
				if ( !hasActiveTaxonomy) {
					xmlWriter.writeStartElement("TransformationDictionary");
				}
				for(Integer index: contIndices) {
					int ind = index;
					
					int localInd = Arrays.binarySearch(vars,ind);
					
					// A binned variable that is not a transaction variable has no encoder, so it
					// is treated as an internal error.
					if (localInd<0) {
						if (log.isEnabledFor(Level.ERROR)) log.error("Variable index not found in PMML export");
						ACException ex = new ACException(ACMessages.INTERNAL_ERROR);
						throw ex;
					}

					String name = varList.getVar(ind).getName();
					// The "_Binned" suffix must match the one findItemString puts on item labels.
					PMMLHelper.writeBinningRule(xmlWriter,
							name+"_Binned",
							varList.getVar(ind).getLabel(),
							name,
							((BinningEncoder)th.getEncoders()[localInd]).getBinningCutpoints() );

				}

				// This closes the TransformationDictionary whichever branch opened it.
				xmlWriter.writeEndElement();
			} else if ( hasActiveTaxonomy) {
				xmlWriter.writeEndElement();
			}

			//step 3. Now write the model
			writeAssociationModelElement(xmlWriter,usedVars);
			xmlWriter.writeEndElement();//End the PMML
			xmlWriter.writeEndDocument();
			xmlWriter.close();
		}catch(XMLStreamException e){
			// ACException is thrown from methods with no throws clause, so it is unchecked.
			ACException ex =new ACException(e,ACMessages.PMML_EXPORT_ERROR);
			throw ex ;
		}
		if (log.isEnabledFor(Level.DEBUG)) log.debug("[star pmmlexporter] exportPMML() Exit");

	}
	/**
	 * Writes the same encoding groups as an extension of the MiningBuildTask
	 * @param xmlWriter
	 */
	private void writeMiningBuildTask(XMLStreamWriter xmlWriter) {
		try{
			xmlWriter.writeStartElement("MiningBuildTask");
			xmlWriter.writeStartElement("Extension");
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "extender", "qualara.com");
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name","Same Encoding");
			for( ArrayList<Integer> group: settings.getMetadataSettings().getSameEncoding() ){
				String[] names = new String[ group.size() ];
				int i =0;
				for(Integer index: group ){
					Variable var = varList.getVar(index);
					if( var!=null){ names[i++]=var.getName();}
				}
				XMLHelper.writeArrayElement(xmlWriter, names);
			}
			
			xmlWriter.writeEndElement();//Extension
			xmlWriter.writeEndElement();
		}catch(XMLStreamException e){
			ACException ex =new ACException(e,ACMessages.PMML_EXPORT_ERROR);
			throw ex ;
		}	
	}

	/**
	 * Writes one DerivedField per generalized variable. It maps child values to parent values
	 * through an inline MapValues table. It opens TransformationDictionary without closing it, and
	 * exportPMML closes it.
	 */
	private void writeDerivedFields4Taxonomy(XMLStreamWriter xmlWriter, List<Integer> derived) {
		try{
			xmlWriter.writeStartElement("TransformationDictionary");
			for(Integer parent:derived) {
				for(IIPair key: taxonomy.keySet()) {
					if ( key.second == parent) {
						Variable parentVar = varList.getVar(parent);
						Variable childVar = varList.getVar(key.first);
						Map<DataVal,DataVal> theMap = taxonomy.get(key);

						xmlWriter.writeStartElement ("DerivedField") ;
						XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "name", parentVar.getName());
						XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "displayName", parentVar.getLabel());
						XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "optype", PMMLHelper.toFieldOptype(parentVar));
						XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "dataType",PMMLHelper.toFieldDataType(parentVar));

						xmlWriter.writeStartElement ("MapValues") ;
						xmlWriter.writeAttribute("outputColumn","Output");
						
						PMMLHelper.writeFieldColumnPairElement(xmlWriter, childVar.getName(), "Input"); 
						
						PMMLHelper.writeInlineTable(xmlWriter, theMap, "Input", "Output");

						xmlWriter.writeEndElement();
						xmlWriter.writeEndElement();
						// Only the first taxonomy key found for each parent is written.
						break;
					}
				}
			}
		} catch(XMLStreamException e){
			ACException ex =new ACException(e,ACMessages.PMML_EXPORT_ERROR);
			throw ex ;
		}
		
	}
	/**
	 * Writes a DataDictionary with a DataField for each used variable
	 * @param xmlWriter
	 */
	private void writeDataDictionary(XMLStreamWriter xmlWriter, List<Integer> usedVars) {
		try{
			xmlWriter.writeStartElement("DataDictionary");
			// The count reflects usedVars after the taxonomy adjustment.
			XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "numberOfFields", String.valueOf( usedVars.size() ));

			for( Integer i:usedVars ){
				PMMLHelper.writeDataFieldElement(xmlWriter, varList.getVar(i));
			}

			xmlWriter.writeEndElement();//DataDictionary
		}catch(XMLStreamException e){
			ACException ex =new ACException(e,ACMessages.PMML_EXPORT_ERROR);
			throw ex ;
		}	
	}

	public ExtractUniqItems getExtractUniqItems(){
		return this.extractUniqItems;
	}
	/**
	 * 
	 * 
	 * <xsd:element name='AssociationModel'>
	 * 
  			<xsd:complexType> 
     			<xsd:sequence> 
         			<xsd:element ref='MiningSchema' minOccurs='0' maxOccurs='1'/>
<xsd:element ref='Item' minOccurs='0' maxOccurs='unbounded'/>
<xsd:element ref='Itemset' minOccurs='0' maxOccurs='unbounded'/>
<xsd:element ref='AssociationRule' minOccurs='0' maxOccurs='unbounded'/>
     			</xsd:sequence> 
     			<xsd:attribute name='algorithmName' type='string' use='required'/>
<xsd:attribute name='functionName'>
<xsd:simpleType>
<xsd:restriction base='string'>
<xsd:enumeration value='associationRules'/>
</xsd:restriction>
</xsd:simpleType>
</xsd:attribute>
<xsd:attribute name='minimumConfidence' type='numercial'/>
<xsd:attribute name='minimumSupport' type='numercial'/>
<xsd:attribute name='lengthLimit' type='integer'/>
<xsd:attribute name='maxNumberOfItemsPerTA' type='integer'/>
<xsd:attribute name='numberOfItems' type='integer'/>
<xsd:attribute name='numberOfItemsets' type='integer'/>
<xsd:attribute name='numberOfRules' type='integer'/>
<xsd:attribute name='numberOfTransactions' type='integer'/>
</xsd:complexType> 
</xsd:element>
	 * 
	 * @param xmlWriter
	 */
	private void writeAssociationModelElement(XMLStreamWriter xmlWriter, List<Integer> usedVars){
		 
		try{
		xmlWriter.writeStartElement("AssociationModel");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "algorithmName", "Apriori");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "functionName", "associationRules");
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "minimumConfidence",settings.getMinConfidence());
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "minimumSupport", settings.getMinRuleSupport());
		// lengthLimit is the largest set size held in the dictionary.
		int lengthLimit = dictionary.getMaxSetSize();
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "lengthLimit", lengthLimit);
		// Each transaction variable contributes at most one item per transaction, so the number of
		// offsets is the per-transaction maximum.
		int maxNitemsPerTrans = varOffsets.length;
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "maxNumberOfItemsPerTA", maxNitemsPerTrans);
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "numberOfItems", this.extractUniqItems.getNUniqItems());
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "numberOfItemsets", this.extractUniqItems.getNUniqItemsets());
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "numberOfRules", this.rules.size());
		XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "numberOfTransactions", this.numOfTrans);
		
		// Children follow the schema sequence: MiningSchema, Item, Itemset, AssociationRule.
		writeMiningSchemaElement(xmlWriter,usedVars);	
		writeItemElements(xmlWriter);
		writeItemSetElements(xmlWriter);
		writeAssociationRuleElements(xmlWriter);
		xmlWriter.writeEndElement();
		}catch(XMLStreamException e){
			ACException ex =new ACException(e,ACMessages.PMML_EXPORT_ERROR);
			throw ex ;
		}
	}

	
	/**
	 * <MiningField name=... usageType="active"/>
	 * @param xmlWriter
	 */
	private void writeMiningSchemaElement(XMLStreamWriter xmlWriter, List<Integer> usedVars) {
		try{
			xmlWriter.writeStartElement("MiningSchema");
			for( Integer index: usedVars ){
				Variable var = varList.getVar(index);
				PMMLHelper.writeMiningFieldElement(xmlWriter, var.getName(), false);
			}
			xmlWriter.writeEndElement();//MiningSchema
		}catch(XMLStreamException e){
			ACException ex =new ACException(e,ACMessages.PMML_EXPORT_ERROR);
			throw ex ;
		}	
	}
	
	/*
	 * <xsd:element name='Item'>          
		<xsd:complexType>
  			<xsd:attribute name='id' type='integer' use='required'/>
<xsd:attribute name='value' type='string' use='required'/>
<xsd:attribute name='mappedValue' type='NMTOKEN'/>
<xsd:attribute name='weight' type='numercial' default='1.0'/>
</xsd:complexType>
</xsd:element>

	 */
	private void writeItemElements(XMLStreamWriter xmlWriter) {
		
		try{
			int nItems = this.extractUniqItems.getNUniqItems();
			ItemSet uniqItems = this.extractUniqItems.getUniqItems();
			
			// The item at position i gets id i+1. writeItemSetElements relies on the same mapping
			// through indexOfUniqItem+1.
			int itemID=0;
			for (int i=0; i<nItems; i++) {
				itemID++;
				
				int itemValue = uniqItems.getItemAt(i);
				
				xmlWriter.writeStartElement("Item");
				
				//write "id" attribute
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "id", Integer.toString(itemID));
				
				//write "value" attribute
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "value", findItemString(itemValue));
				
				//finish up
				xmlWriter.writeEndElement();
			}

		}catch(XMLStreamException e){
			ACException ex =new ACException(e,ACMessages.PMML_EXPORT_ERROR);
			throw ex ;
		}	
	}
	
	/*
	 * <xsd:element name='Itemset'>
 		<xsd:complexType>
   			<xsd:sequence>
     			<xsd:element ref='ItemRef' minOccurs='1' maxOccurs='unbounded'/> 
   			</xsd:sequence>
  			<xsd:attribute name='id' type='integer' use='required'/>
<xsd:attribute name='support' type='numercial'/>
<xsd:attribute name='numberOfItems' type='integer'/>
</xsd:complexType>
</xsd:element>
	 */
	private void writeItemSetElements(XMLStreamWriter xmlWriter) {
		
		try {
			Iterator<ItemSet> itemsetIter = this.extractUniqItems.itrUniqItemsets();
			
			int setID=0;
			while (itemsetIter.hasNext()){
				setID++;
				
				ItemSet uSet = itemsetIter.next();
				
				xmlWriter.writeStartElement("Itemset");
				
				//write "id" attribute
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "id", setID);
				
				//write the "numberOfItems" attribute
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "numberOfItems", uSet.length());

				//write support attribute
				if (dictionary!=null){
					// Single items missing from the dictionary (count 0) take their count from
					// freqItems, keyed by item code.
					int count = dictionary.getCount(uSet);
					if ((count == 0) && (uSet.length() == 1)) {
						count = this.freqItems.get(uSet.getItemAt(0));
					}
					// Support is a fraction of transactions, for example a count of 30 over 200
					// transactions gives 0.15. With numOfTrans 0, the double division yields NaN
					// or Infinity instead of throwing.
					double support = ((double)count)/numOfTrans;
					XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "support", support);
				}
				
				//write the itemRef attributes
				int nItems = uSet.length();
				for(int i=0; i<nItems; i++) {
					xmlWriter.writeStartElement("ItemRef");
					int itemValue = uSet.getItemAt(i);
					// The +1 converts the 0-based position into the 1-based Item id.
					int itemRef = this.extractUniqItems.indexOfUniqItem(itemValue)+1;
					XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "itemRef", itemRef);
					xmlWriter.writeEndElement();
				}
				
				//finish up
				xmlWriter.writeEndElement();
			}
		} catch (XMLStreamException e) {
			ACException ex =new ACException(e,ACMessages.PMML_EXPORT_ERROR);
			throw ex ;
		}
	}
	
	/*
	 * <xsd:element name='AssociationRule'>
		<xsd:complexType>
 			<xsd:sequence>
   			<xsd:element ref='Extension' minOccurs='0' maxOccurs='unbounded'/> 
			</xsd:sequence>
 			<xsd:attribute name='id' type='string'/>
<xsd:attribute name='antecedent' type='NMTOKEN' use='required'/>
<xsd:attribute name='consequent' type='NMTOKEN' use='required'/>
<xsd:attribute name='support' type='numercial'/>
<xsd:attribute name='confidence' type='numercial'/>
<xsd:attribute name='lift' type='numercial'/>
</xsd:complexType>
</xsd:element>
	 */
	private void writeAssociationRuleElements(XMLStreamWriter xmlWriter) {
		
		try {
			int nRules = this.rules.size();
			
			for (int i=0; i<nRules; i++) {
				AssociationRule rule = this.rules.get(i);
				// Null rules are skipped, but numberOfRules was written from rules.size() and
				// still counts them.
				if (rule==null) {
					continue;
				}
				
				xmlWriter.writeStartElement("AssociationRule");
				
				//write id attribute
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "id", rule.getId());
				
				//write antecedent attribute
				ItemSet antecedent = rule.getAntecedent();
				// This refers to the 1-based Itemset id. It assumes itrUniqItemsets iterates in
				// the same order that indexOfUniqItemset numbers the itemsets.
				int anteRef = this.extractUniqItems.indexOfUniqItemset(antecedent) + 1;
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "antecedent", anteRef);
				
				//write consequent attribute
				ItemSet consequent = rule.getConsequent();
				int consRef = this.extractUniqItems.indexOfUniqItemset(consequent) + 1;
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "consequent", consRef);
				
				//write support attribute
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "support", rule.getSupport());

				//write confidence attribute
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "confidence", rule.getConfidence());

				//write lift attribute
				XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "lift", rule.getLift());
				
				//finish up
				xmlWriter.writeEndElement();
			}
		} catch (XMLStreamException e) {
			ACException ex =new ACException(e,ACMessages.PMML_EXPORT_ERROR);
			throw ex ;
		}
	}
	

	/**
	 * Find the String that represents an item Value 
	 * @param itemValue
	 * @return
	 */
	private String findItemString(int itemValue) {
		
		// Builds the "varName=value" label of an item. Item codes form one contiguous range per
		// transaction variable, starting at that variable's offset.
		ArrayList<ArrayList<Integer>> sameEncodingLists = this.settings.getMetadataSettings().getSameEncoding();
		
		ArrayList<IIPair> offsetIndPairs = new ArrayList<IIPair>();
		for (int i=0; i<this.varOffsets.length; i++) {
			offsetIndPairs.add(new IIPair(this.varOffsets[i],this.th.getVarIndices()[i]));
		}
			
		// The backward scan below relies on this sort putting the pairs in ascending offset order.
		Collections.sort(offsetIndPairs);
		
		//find the right cell index, varIndex with target value itemValue
		int varIndex=offsetIndPairs.size()-1;
		// Stops at the highest offset not above itemValue. For example, with offsets 0, 5 and 9,
		// item 7 belongs to the variable at offset 5 with valueIndex 2.
		while ((varIndex>=0) && (itemValue<offsetIndPairs.get(varIndex).first)) {
			varIndex--;
		}
		
		//get recordIndex (var index inside recordDef)
		int recordIndex = offsetIndPairs.get(varIndex).second;
		
		//get valueIndex (itemValue, var value, within a feature)
		int valueIndex = itemValue-offsetIndPairs.get(varIndex).first;
		
		//String of the variable
		Variable var = this.varList.getVar(recordIndex);
		String varName = var.getName();
		String valueName = "";
		
		//Value String
		int encodeIndex = this.th.getLocalIndices()[recordIndex];
		
		Encoder theEncoder = this.th.getEncoders()[encodeIndex];

		
		if (theEncoder.getEncoderType()==EncoderType.Binning) {
			varName = varName + "_Binned";
			// For example "age_Binned=2", where the bin index takes the place of a value label.
			valueName = ""+ valueIndex; //the bin index is used as the value label
		} else if (theEncoder.getEncoderType()==EncoderType.Categorical) {
			DataVal val = theEncoder.decode(valueIndex);
			valueName = val.toString();
			
			//Remove the .0 in the end
			if (ACUtils.isRealVal(val)) {
				// A real value such as 3.0 becomes "3", while 3.5 is left unchanged.
				if (valueName.endsWith(".0")) {
					valueName = valueName.substring(0, valueName.length()-2);
				}
			}

			//Check if we need to replace the var name to be the main var
			for(ArrayList<Integer> sameEncodingVars: (sameEncodingLists != null ? sameEncodingLists : new ArrayList<ArrayList<Integer>>())){
				
				// The label uses the first variable in the group whose encoder recognises the
				// value, so items shared by a same-encoding group carry one common name.
				if (sameEncodingVars.contains(new Integer(recordIndex))){
					
					for(Integer sameEncodingVar: sameEncodingVars){
						Variable var2 = this.varList.getVar(sameEncodingVar);
						double dVal = var2.getEncoder().encodeConst(val);
						
						if (!MissingValue.isMissing(dVal)){
							varName = var2.getName();
							break;
						}
					}
					
					//only the first group containing the variable is considered
					break;
				}
			}
		}
		
		String result = varName+"="+valueName;
		// A flag in ONLY_TRUE mode has only one possible item, so the value is dropped.
		if (bOnlyTrueValue && var.isFlag()) {
			result = varName;
		}
		return result;	
	}
	
	
	/*
	 * Finds and returns the variables used in binning, so they can be written in PMML
	 */
	private List<Integer> findBinnedVars(List<Integer> usedVars) {
		// Keeps continuous non-constant variables, plus numeric ordinals with more categories than
		// the limit. The result follows the order of usedVars.
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		for (Integer index: usedVars) {
			Variable var = this.varList.getVar(index);
			
			if ( ((var.isContinuous()) && (!var.isConstant())) || 
				 (((var.isOrdinal())) && 
				  (var.getEncoder().getNumOfCategories()>this.settings.getLimitNumOfCats4Ordinal()) &&
				  ((var.getStorage()==VariableStorage.Integer) || (var.getStorage()==VariableStorage.Real))
				 )
			   ) {
				result.add(index);
			}
		}
		return result;
	}
	
	/*
	 * Finds and returns ordered list of variables used in this model
	 * Note we can have incremental variables defined here (e.g., sameEncoding)
	 * we need to inspect only the first layer of the function (non-recursively).
	 */

	private List<Integer> findUsedVariables() {
		
		/*
		 * We care to create a list of only variables that appear in the rules
		 * Therefore the variables that will go into the PMML dd field will be exactly those:
		 */
		TreeSet<Integer> result = new TreeSet<Integer>();
		// Only variables that occur in the rules are collected.
		ItemSet allItems = this.extractUniqItems.getUniqItems();
		
		//loop over all items to find variable indices
		int varIndex, lastIndex=-1;
		for (int i=0; i<allItems.length(); i++) {
			varIndex = this.th.findVarIndex(allItems.getItemAt(i));
			// The lastIndex check only skips repeated adds. The TreeSet removes duplicates anyway
			// and keeps the indices ascending.
			if (varIndex!=lastIndex) {
				result.add(varIndex);
			}
			lastIndex=varIndex;
		}

		if( settings.getMetadataSettings().getSameEncoding()!=null && ! settings.getMetadataSettings().getSameEncoding().isEmpty() ){
			// When any member of a group is used, the whole group is added, so every member
			// appears in the DataDictionary and MiningSchema.
			for( List<Integer> group: settings.getMetadataSettings().getSameEncoding() ){
				for( Integer index: group ){
					if( result.contains(index)){
						result.addAll( group );
						break;
					}
				}
			}
		}
		// A mutable list is returned because findDerivedFromTaxonomy adds to it and removes from
		// it.
		ArrayList<Integer> res = new ArrayList<Integer>();
		res.addAll(result);
		return res;
	}
	
	/*
	 * Finds and returns the derived fields we get from taxonomy
	 * also changes usedVars to contain all the variables we really care about
	 */
	private List<Integer> findDerivedFromTaxonomy(List<Integer> usedVars) {
		// Taxonomy keys pair a source field (first) with its generalized field (second). Each
		// round handles the pairs whose generalized field came from the previous round. Sources
		// not yet in usedVars are appended, so usedVars is no longer sorted afterwards.
		List<Integer> result = new ArrayList<Integer>();
		
		Set<IIPair> pairs = this.taxonomy.keySet();
		
		List<Integer> newlyAdded = new ArrayList<Integer>();
		List<Integer> old = usedVars;
		
		//Unwind old list
		while (!old.isEmpty()) {
			//loop over all taxonomy pairs
			for(IIPair pair:pairs) {
				if ( old.contains(pair.second)) {
					if ( ! result.contains(pair.second)) { 
						result.add(pair.second);
					}
					if (! usedVars.contains(pair.first)) {
						//This is a new variable I should take care of, so I'll write a DD for it
						usedVars.add(pair.first);
						newlyAdded.add(pair.first);
					}
				} 
			}
			// The loop ends when a round adds nothing. A variable enters usedVars only once, so
			// the loop always terminates.
			old = newlyAdded;
			newlyAdded = new ArrayList<Integer> ();
		}
		
		//Now since we are done, let's remove all the 'derived' variables from the usedVars
		for(Integer var:result) {
			// var is an Integer, so this removes by value rather than by position.
			usedVars.remove(var);
		}
		return result;
	}
}
