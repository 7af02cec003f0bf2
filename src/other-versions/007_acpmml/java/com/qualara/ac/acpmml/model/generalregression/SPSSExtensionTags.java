package com.qualara.ac.acpmml.model.generalregression;

/**
 * Interface fields are implicitly public static final, so these element, attribute and value names
 * serve as shared constants.
 */
public interface SPSSExtensionTags {
  
    // Xbasis element
    final String ELE_XBASIS="X-Basis";
    
  // contrastMatrix element
    final String ELE_CONTRAST_MATRIX="contrastMatrix";
    
    // X-BasisRow element
    final String ELE_XBASIS_ROW="X-BasisRow"; 
    
    // nRow attribute
    final String ATT_NROW="nRow";
    
    
    // nCol attribute
    final String ATT_NCOL="nCol";
    
    // value in extension, represent spss.com
    final String VAL_SPSS_COM="qualara.com";    

    // Ordinal extension
    final String VAL_ORDINAL_SIGN_CHANGED="ordinalSignChanged";

}
