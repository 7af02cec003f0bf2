/*
 * Creates output field names that clash with no input variable and no output already created.
 * createFieldName picks a pattern for the descriptor with getNamePattern, splits it into NameItem
 * tokens with parseNamePattern and renders them with getName against the descriptor and model. If
 * the name is taken, a counter starting at 1 is raised until the name is free. When the pattern
 * holds an {S} token the counter fills that token; otherwise " (n)" is appended. The pattern
 * helpers are static and keep no state, so they can be used without a generator.
 */
package com.qualara.ac.acpmml.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.model.ScoreModel;

import java.util.ArrayList;
import java.util.List;

public class FieldNameGenerator {
    
    private ScoreModel model;
    /**
     * Input variables whose names an output must never reuse; when null, only the output list is
     * checked for clashes.
     */
    private VarList inputVarList;
    
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }
    
    /**
     * Get a FieldNameGenerator
     * @param model - ScoreModel
     * @param inputVarList - inputVariable list   
     */
    public static FieldNameGenerator getGenerator(ScoreModel model, VarList inputVarList) {
        return new FieldNameGenerator(model, inputVarList);
    }
    
    /**
    * constructor
    * @param model - ScoreModel
    * @param inputVarList - inputVariable list         
    */
    protected FieldNameGenerator(ScoreModel model, VarList inputVarList) {
        this.model = model;
        this.inputVarList = inputVarList;            
    }
    
    /**
     * Create output field name
     * @param descriptor - score result description
     * @param outputVarList - given output variable list
     * @return name
     */
    public String createFieldName(ScoreResultDescriptor descriptor, VarList outputVarList) {     
        String result = "";
        int sequence = 1;
        
        // Initialize a specific name pattern
        String pattern = getNamePattern(descriptor);
        if(pattern != null && !pattern.isEmpty()) {
            List<NameItem> nameItems = parseNamePattern(pattern);
            
            // One-element array acting as an out parameter, so getName can report whether the
            // pattern contains a sequence token.
            boolean[] hasSequence = { false };
            // The first attempt leaves out the {S} token: for a tree model, "${M}{S}-{T}" with
            // target "income" gives "$R-income".
            result = getName(nameItems, descriptor, model, sequence, hasSequence, false);
            
            // On a clash, the loops render again with the sequence shown, so "$R-income" becomes
            // "$R1-income", then "$R2-income"; sequence is not reset between the two loops.
            if (hasSequence[0]) {
                while (inputVarList != null && inputVarList.contains(result)) {
                    result = getName(nameItems, descriptor, model, sequence, hasSequence, true);
                    sequence++;
                }
                
                // The name is accepted only once it is free in both lists; outputVarList is the
                // list the caller is still filling, so two descriptors that share a pattern still
                // get distinct names.
                while ((outputVarList != null && outputVarList.contains(result))
                        || (inputVarList != null && inputVarList.contains(result))) {
                    result = getName(nameItems, descriptor, model, sequence, hasSequence, true);
                    sequence++;
                }                    
            } else {
                // Keeping the bare name stops suffixes from piling up: "$KM-Model1" becomes
                // "$KM-Model1 (1)", then "$KM-Model1 (2)", never "$KM-Model1 (1) (2)".
                final String textName = result;
                while (inputVarList != null && inputVarList.contains(result)) {
                    result = textName + " (" + sequence + ")";
                    sequence++;
                }
                
                while ((outputVarList != null && outputVarList.contains(result))
                        || (inputVarList != null && inputVarList.contains(result))) {
                    result = textName + " (" + sequence + ")";
                    sequence++;
                }                
            }
 
        } else {
            result = descriptor.getResultType().toString();
            
            // prevent duplicate names
            final String textName = result;
            while (inputVarList != null && inputVarList.contains(result)) {
                result = textName + " (" + sequence + ")";
                sequence++;
            }
            
            while ((outputVarList != null && outputVarList.contains(result))
                    || (inputVarList != null && inputVarList.contains(result))) {
                result = textName + " (" + sequence + ")";
                sequence++;
            }                            
        }
        
        return result;
    }
    
    /** 
     * Get name pattern
     */
    public static String getNamePattern(ScoreResultDescriptor descriptor) {
        // Default pattern, kept for result types the switch does not handle (such as Confidence,
        // StandardError and EntityId), for probabilities without a category, and for extended
        // types other than VAR, LCI and UCI.
        String result = "${M}{R}{S}-{T}"; 
        switch(descriptor.getResultType()) {
        case PredictedValue:
            result = "${M}{S}-{T}";
            break;
        case Probability:
            // The pattern uses {C} only when a category exists, which keeps NameCategory from ever
            // being rendered with a null category.
            if (descriptor.getCategory() != null)    {
                result = "${M}{R}{S}-{C}";
            }
            break;
        case ClusterId: 
            // This pattern has no {S}, so clashing cluster id names are resolved by appending "
            // (n)" instead of a sequence digit.
            result = "${M}{R}-{N}"; 
            // Null and Kohonen tags keep "${M}{R}-{N}", where {R} renders as X, Y or XY for the
            // Kohonen tags. Each anomaly tag gets a fixed-suffix pattern, and any other tag keeps
            // the cluster id default.
            String cTag = descriptor.getTag();
            // Use different pattern for kohonen x, kohonen y or kohonen xy cluter id result descriptor
            if ((null != cTag) && !cTag.equals(ScoreResultTags.Clustering_KohonenX) 
                    && !cTag.equals(ScoreResultTags.Clustering_KohonenY)
                    && !cTag.equals(ScoreResultTags.Clustering_KohonenXY)) {
                if(cTag.equals(ScoreResultTags.Clustering_AD_Flag)) {
                    result = "${M}{S}-Anomaly"; 
                } else if(cTag.equals(ScoreResultTags.Clustering_AD_Index)) {
                    result = "${M}{S}-AnomalyIndex"; 
                } else if(cTag.equals(ScoreResultTags.Clustering_AD_ClusterId)) {
                    result = "${M}{S}-PeerGroup";
                } else if(cTag.equals(ScoreResultTags.Clustering_AD_VarName)) {
                    // {G} inserts the descriptor's group, so each per-field anomaly output gets
                    // its own name.
                    result = "${M}{S}-Field-{G}";
                } else if(cTag.equals(ScoreResultTags.Clustering_AD_VarImpact)) {
                    result = "${M}{S}-FieldImpact-{G}";
                }
            }
            break;
        case ClusterAffinity: 
            result = "${M}{R}{S}-{N}"; 
            break;
        case Extended:
            // Comparing from the constant side means a null extended type does not throw here and
            // simply keeps the default pattern.
            if ("VAR".equals(descriptor.getExtendedType())) {
                result = "${M}{S}VAR-{T}"; 
            } else if ("LCI".equals(descriptor.getExtendedType())) {
                result = "${M}{S}LCI-{T}"; 
            } else if ("UCI".equals(descriptor.getExtendedType())) {
                result = "${M}{S}UCI-{T}"; 
            }
            break;
        }
        return result;
    }
    
    /**
     * parse name pattern value
     * @param pattern - name pattern
     * @return List<NameItem>
     */
    public static List<NameItem> parseNamePattern(String pattern) {
        // Scans for brace pairs: n marks the start of text not yet emitted, and nStart marks the
        // latest '{'. For "${M}{S}-{T}" this yields text "$", model, sequence, text "-", target. A
        // second '{' before a '}' moves nStart, so the earlier brace stays part of the literal
        // text. A '}' with no open brace is also kept as text.
        ArrayList<NameItem> result = new ArrayList<NameItem>();
            
        int nLen = pattern.length();
            
        int n = 0;
        int nStart = -1;
            
        for (int i = 0; i < nLen; i++)   {
            char c = pattern.charAt(i);
            
            if (c == '{') {
                nStart = i;
            } else if (c == '}' && nStart >= 0) {
                String value = pattern.substring(nStart + 1, i);
                
                NameItem nameItem = parseNameItem(value);
                if (nameItem != null) {
                    // Literal text between the previous token and this '{' is emitted first, so
                    // the order of the pieces is preserved.
                    if (nStart - n > 0) {
                        result.add(new NameItem.NameText(pattern.substring(n, nStart)));
                    }
                    
                    result.add(nameItem);
                    
                    // The emitted text now ends after this '}', and any later literal starts from
                    // here.
                    n = i + 1;
                }
                
                nStart = -1;
            }
        }
            
        // Text after the last token, such as a fixed "-Anomaly" suffix, becomes a final NameText
        // item.
        if (nLen - n > 0) {
            result.add(new NameItem.NameText(pattern.substring(n, nLen)));
        }
            
        return result;
    }
       
    /**
    * parse item
    * @param value - item name
    * @return NameItem
    */
    public static NameItem parseNameItem(String value) {
        NameItem result = null;

        if ("S".equals(value))  {
            result = new NameItem.NameSequence();
        } else if ("M".equals(value))    {
            result = new NameItem.NameModel();
        } else if ("T".equals(value)) {
            result = new NameItem.NameTarget();
        } else if ("R".equals(value)) {
            result = new NameItem.NameResult();
        } else if ("C".equals(value)) {
            result = new NameItem.NameCategory();
        } else if ("G".equals(value)) {
            result = new NameItem.NameGroup();
        } else if ("N".equals(value)) {
            result = new NameItem.NameModelName();
        } else {
            // An unknown key becomes literal text without its braces, so "{X}" renders as "X".
            result = new NameItem.NameText(value);
        }

        return result;
    }
       
    /**
     * Get name
     * @param nameItems - item list
     * @param descriptor - score result description
     * @param model - ScoreModel 
     * @param sequence - sequence number
     * @param hasSequence - whether contains sequence 
     * @param useSequence - whether output sequence number
     * @return name
     */
    private static String getName(List<NameItem> nameItems, ScoreResultDescriptor descriptor, ScoreModel model, int sequence, boolean[] hasSequence, boolean useSequence)
    {
     StringBuffer result = new StringBuffer();
        
        // The flag is cleared and worked out again on each call, so its value always reflects the
        // current item list.
        hasSequence[0] = false;

        for (int i = 0; i < nameItems.size(); i++) 
        {
            if (!hasSequence[0] && nameItems.get(i).getType() == NameItemType.Sequence)    {
                hasSequence[0] = true;
            }
                
            // Sequence tokens are dropped when useSequence is false; every other token is always
            // rendered.
            if (useSequence || nameItems.get(i).getType() != NameItemType.Sequence) {
                result.append(nameItems.get(i).getValue(descriptor, model, sequence));
            }
        }

        return result.toString();
    }

}
