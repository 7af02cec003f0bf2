/*
 * Turns the "emmeans" parameter list into one EmmeansSpec per list element and checks every named
 * field against the supplied VarList. The first invalid entry raises an ACException. For each
 * element it reads the scale type and the p-value adjustment. It then reads the optional
 * EMMEANSTerms struct (factor fields, contrast, compared fields, reference category) and the
 * optional EMMEANSContVar list of covariates with their fixed values. parseAndValidateParams must
 * run before getEmmeansSetting, which returns null until then.
 */
package com.qualara.ac.emmeans.settings;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.ContrastType;
import com.qualara.ac.acregres.PAdjustType;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.ac.acregres.emmeans.EmmeansSpec;
import com.qualara.ac.acregres.emmeans.EmmeansType;
import com.qualara.ac.acregres.emmeans.ScaleType;
import com.qualara.ac.emmeans.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class stores the settings for the EMMEANS specification of GLM. The "emmeans" parameter holds
 * a list of settings; each element of the list is parsed and validated into one {@link EmmeansSpec}.
 */
public class EmmeansSettings extends RegSettings {
    
	private static final long serialVersionUID = 8969236701029833246L;

	public String copyright() {
        return "Copyright IBM Corp. 2011";
   }
    
    /**
     * Not read or assigned by the parsing below; parseAndValidateParams works from its own varList
     * argument, which shadows this field.
     */
    public VarList varList = null;
    
    // the settings for EMMEANS
    private List<EmmeansSpec> emmeansSettingList = null;   
	    
    /**
     * The casts assume the parameter shape declared in EmmeansSupportedParameters. On an
     * ACException the field keeps the specs of the elements already parsed, while the failing
     * element is dropped.
     */
    public void parseAndValidateParams(Parameters parameters, VarList varList){
        // A new list is made on every call, so repeated calls replace the earlier specs instead of
        // adding to them.
        this.emmeansSettingList = new ArrayList<EmmeansSpec>();
        
        // The "emmeans" parameter is expected to be present, since getParameter's result is
        // dereferenced at once.
        ListParamValue emmeansParam = (ListParamValue) parameters.getParameter(EmmeansParamConstants.EMMEANS).getValue();
        
        Iterator<ParamValue> iter = emmeansParam.iterator();
        while ( iter.hasNext() ){            
            EmmeansSpec emmSpec = new EmmeansSpec();
            
            StructParamValue emmeansVal = (StructParamValue) iter.next();
            
            // EMMEANS Type : EMMEANSType
            StringParamValue emTypeParam = (StringParamValue)emmeansVal.get(EmmeansParamConstants.EMMEANSTYPE).getValue();
            EmmeansType emmType = EmmeansType.fromString(emTypeParam.getValue());            
            // Only RESPONSE maps to the ORIGINAL scale; every other EmmeansType selects
            // TRANSFORMED.
            ScaleType scaleType = (emmType == EmmeansType.RESPONSE)?ScaleType.ORIGINAL:ScaleType.TRANSFORMED;
            emmSpec.setScaleType(scaleType);
            
            // adjust significance type            
            final StringParamValue adjustSigLevelPara = (StringParamValue) emmeansVal.get(EmmeansParamConstants.ADJUSTSIGLEVEL).getValue();
            PAdjustType adjType = PAdjustType.fromString(adjustSigLevelPara.getValue());
            emmSpec.setPAdjust(adjType);
            
            // EMMEANS Terms : EMMEANSTerms
            if ( null != emmeansVal.get(EmmeansParamConstants.EMMEANSTERMS)){
                // EMMEANSTerms is optional; when it is absent the spec gets no factors, contrast,
                // compare factors or reference category.
                StructParamValue emmTermsParam = (StructParamValue)emmeansVal.get(EmmeansParamConstants.EMMEANSTERMS).getValue();
                
                // Contrast type under EMMEANS Terms : contrast
                StringParamValue constrastParam = (StringParamValue) emmTermsParam.get(EmmeansParamConstants.EMMEANSTERMS_CONTRAST).getValue();
                // The contrast is read first because it decides whether the compare list is read
                // and how factors become compare factors below.
                ContrastType constrastType = ContrastType.fromString(constrastParam.getValue());
                emmSpec.setContrastType(constrastType);
                // fields under EMMEANS Terms : fields ( should all be categorical)
                ListParamValue fieldsParam = (ListParamValue) emmTermsParam.get(EmmeansParamConstants.EMMEANSTERMS_FIELDS).getValue();
                // fieldInds keeps factor indexes in input order without duplicates; compInds holds
                // only compared fields that are already factors.
                ArrayList<Integer> fieldInds = new ArrayList<Integer>();
                ArrayList<Integer> compInds = new ArrayList<Integer>();
                Iterator<ParamValue> fieldsIter = fieldsParam.iterator();
                while( fieldsIter.hasNext()) {
                    String field = ((StringParamValue)fieldsIter.next()).getValue();
                    // Empty names are skipped, so the default "" entry from the expected-parameter
                    // definition contributes no field.
                    if ( field.equals(""))
                        continue;
                    // Checks run in this order: the name must be in varList, then among the input
                    // fields (both fail with SETTING_FIELD_NOTFOUND), then categorical. For
                    // example, fields ["a","a","b"], naming categorical inputs at indexes 2 and 5,
                    // give fieldInds [2,5].
                    int fieldInd = varList.indexOf(field);
                    if (fieldInd != -1) {
                    	if(!isInList(fieldInd, varList.indexesOfInputs())){
							throw new ACException(Messages.SETTING_FIELD_NOTFOUND, new Object[]{EmmeansParamConstants.EMMEANSTERMS, field});
						}
                        if (varList.getVar(fieldInd).isCategorical()) {
                            if ( ! isInList(fieldInd, fieldInds)){
                                fieldInds.add(fieldInd);
                            }
                        }
                        else {
                            throw new ACException(Messages.SETTING_EMMEANS_EMTERMS_FIELD, new Object[]{field});
                        }
                    }
                    else {
                        throw new ACException(Messages.SETTING_FIELD_NOTFOUND, new Object[]{EmmeansParamConstants.EMMEANSTERMS,field});
                    }
                }
                
                // compared field list, read whenever a contrast is requested
				if (constrastType != ContrastType.NONE) {
					// The compare list is read only when a contrast is requested; with NONE its
					// entries are ignored and not validated.
					ListParamValue compParam = (ListParamValue) emmTermsParam
							.get(EmmeansParamConstants.EMMEANSTERMS_COMPARE)
							.getValue();
					Iterator<ParamValue> compIter = compParam.iterator();
					while (compIter.hasNext()) {
						String field = ((StringParamValue) compIter.next())
								.getValue();
						if (field.equals(""))
							continue;

						// Input and categorical checks are not repeated here, because a compare
						// field must already be in fieldInds, which passed them.
						int compInd = varList.indexOf(field);
						if (compInd != -1) {
							// compare field should be one of the factor field
							if (isInList(compInd, fieldInds)) {
								if (!isInList(compInd, compInds)) {
									compInds.add(compInd);
								}
							} else {
								// A compared field that is not a factor is rejected; for example,
								// fields [a] with compare [b] fails on b.
								throw new ACException(
										Messages.SETTING_EMMEANS_COMPARE_WRONG,
										new Object[] { field });
							}
						} else {
							throw new ACException(
									Messages.SETTING_FIELD_NOTFOUND,
									new Object[] {
											EmmeansParamConstants.EMMEANSTERMS,
											field });
						}
					}
				}
				
                // With exactly one factor, any contrast other than NONE makes that factor its own
                // compare factor, and compInds is not consulted. With no factors, neither branch
                // runs and the spec carries only the contrast type.
                if ( fieldInds.size() == 1 ){//one factor field, default the pairwise comparison on this term
                    
                    // A reference category is read only for a SIMPLE contrast on a single factor.
                    if ( constrastType == ContrastType.SIMPLE ){
                        final StringParamValue referCatParam = (StringParamValue)emmTermsParam.get(EmmeansParamConstants.EMMEANSTERMS_REFERCAT).getValue();
                        final Variable var = varList.getVar(fieldInds.get(0));
                        DataVal referVal = null;
                        // The reference string becomes the variable's data value and is encoded. A
                        // missing encoding rejects the setting; otherwise the encoded value,
                        // truncated to int, is stored as the reference category.
                        referVal = var.toDataVal(referCatParam.getValue());
                        double encodeIndex = var.getEncoder().encode(referVal);
                        if (MissingValue.isMissing(encodeIndex)) {
                            throw new ACException(Messages.SETTING_EMMEANS_SIMPILE_REFCAT, new Object[] { });
                        }
                        emmSpec.setRefCateg((int) encodeIndex);
                    }
                    
					// there is only one EMMEANS description with one field in
					// this EMMEANS term.
					emmSpec.addFactor(fieldInds.get(0));// it is monofactor
						// EMMEANS when fieldInds.size()==1
					if (constrastType != ContrastType.NONE) {
						// there is only one EMMEANS description with one field
						// in this EMMEANS term.
						// Users chose only have one field in the EMMEANS terms
						// and let the pairwise is checked. So we set its ID.
						emmSpec.addCompareFactor(fieldInds.get(0));
					}

                }
                else if( fieldInds.size() > 1 ) {
                	// Factors are added before the contrast check, so a multi-factor term with
                	// SIMPLE or any contrast other than NONE or PAIRWISE throws after changing the
                	// spec. That spec is then never added to the list.
                	emmSpec.addFactors(fieldInds); 	
                    if ( constrastType != ContrastType.NONE && constrastType != ContrastType.PAIRWISE)
                        throw new ACException(Messages.SETTING_EMMEANS_COMBIN_WRONG, new Object[]{});
                    if (constrastType == ContrastType.PAIRWISE) {
						// Explicit compare fields take precedence; otherwise every factor is
						// compared. For example, factors [2,5,7] with compare [] give compare
						// factors 2, 5 and 7, while compare [5] gives only 5.
						if (compInds.size() > 0) {
							// People has separately give the compared fields.
							for (int ind : compInds) {
								emmSpec.addCompareFactor(ind);
							}
						} else {
							// People only selected the factor fields in
							// EMMEANS terms and checked pairwise. we just
							// follow them.
							for (int ind : fieldInds) {
								emmSpec.addCompareFactor(ind);
							}
						}
					}
                }
            }
            
            // Continuous factors : EMMEANSContVar  (this varialbe is continuous)
            if ( null != emmeansVal.get(EmmeansParamConstants.EMMEANSCONTVAR)){
                // Optional list of covariates, each naming a non-categorical input field and how
                // its value is fixed.
                ListParamValue emmContVal = (ListParamValue) emmeansVal.get(EmmeansParamConstants.EMMEANSCONTVAR).getValue();
                // EMMEANSContVar is a StructureParam list.
                Iterator<ParamValue> contIter = emmContVal.iterator();
                while ( contIter.hasNext()){
                    StructParamValue emmCont = (StructParamValue)contIter.next();
                    
                    // field in continuous factor list
                    StringParamValue fieldParam = (StringParamValue)emmCont.get(EmmeansParamConstants.EMMEANSCONTVAR_FIELD).getValue();
                    
                    // Empty field names are skipped, as for factor fields.
                    if ( fieldParam.getValue().equals(""))
                        continue;
                    
                    // Checks run in this order: the name must exist in varList, then be an input
                    // field, then be non-categorical. A categorical field fails with
                    // SETTING_EMMEANS_EMCONT_FIELD.
                    int fieldInd = varList.indexOf(fieldParam.getValue());
					if(fieldInd == -1){
						throw new ACException(Messages.SETTING_FIELD_NOTFOUND, new Object[]{"field", fieldParam.getValue()});
					}
                    if(!isInList(fieldInd, varList.indexesOfInputs())){
						throw new ACException(Messages.SETTING_FIELD_NOTFOUND, new Object[]{EmmeansParamConstants.EMMEANSTERMS, fieldParam.getValue()});
					}                
				    if(varList.getVar(fieldInd).isCategorical()){
                        throw new ACException(Messages.SETTING_EMMEANS_EMCONT_FIELD, new Object[]{fieldParam.getValue()});
				    }
                    StringParamValue constTypeParam = (StringParamValue)emmCont.get(EmmeansParamConstants.EMMEANSCONTVAR_CONSTTYPE).getValue();
                    ConstantType constType = ConstantType.fromString(constTypeParam.getValue());
                    
                    // With VALUE the given real number is stored and a missing value is rejected.
                    // Any other constant type stores the covariate with NaN as its value.
                    if ( constType == ConstantType.VALUE ){
                        // the 'Value' presentation option is checked.
                        RealParamValue valueParam = (RealParamValue)emmCont.get(EmmeansParamConstants.EMMEANSCONTVAR_VALUE).getValue();
                        double value = valueParam.getValue();
                        // validate the value, at least illegal number is missing value
                        if(MissingValue.isMissing(value)) {
                            throw new ACException(Messages.SETTING_EMMEANS_CONSTVALUE,new Object[]{});
                        }
                        
                        emmSpec.addCovariate(fieldInd, value);
                    }
                    else {
                        // EMMEANSContVar_CONSTTYPE - "MEANS" is checked.
                        emmSpec.addCovariate(fieldInd, Double.NaN);
                    }   
                } // end while loop 
            }
            
            // A spec is added only after its whole element has been parsed without an exception.
            emmeansSettingList.add(emmSpec);
        }        
    }
    
    /**
     * Linear scan over the whole list with no early exit; returns true if any element equals
     * index, and false for an empty list.
     */
    private boolean isInList(int index, List<Integer> list) {
        boolean ret = false;
        for ( int ind : list){
            if ( index == ind)
                ret = true;
        }
        return ret;
    }
    
    /**
     * Get the EMMEANS settings
     * 
     * @return the parsed EMMEANS specifications
     */
    public List <EmmeansSpec> getEmmeansSetting(){
        // Returns the list built by the last parseAndValidateParams call itself, not a copy; it is
        // null if no call has run.
        return this.emmeansSettingList;       
    }
}
