/*
 * Hands out variable names that clash with no name already recorded. The DEVarList constructor
 * seeds the set with each variable's name and with the new name of every UDP rule and every
 * per-target BDP rule. getUniqueName then appends a numeric suffix until the name is free, and
 * records the result so later calls avoid it.
 */
package com.qualara.ac.descriptives.base;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.descriptives.transformationrules.TransformRule;
import com.qualara.ac.descriptives.transformationrules.VarTransformRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class UniqueVarNameGenerator
{
    HashSet<String> uniqueNameSet = new HashSet<String>();
    
    public String copyright()
    {
        return "Copyright IBM Corp. 2011";
    }

    public UniqueVarNameGenerator()
    {
        
    }
    
    public UniqueVarNameGenerator(DEVarList deVarList)
    {
        for(Variable var : deVarList)
        {
            // The cast throws ClassCastException for any entry that is not a DEVariable.
            DEVariable deVar = (DEVariable)var;
            
            //add the original var name
            addVarName(deVar.getName());
            
            //add the var names from exsiting transformation rules
            VarTransformRules varRules = deVar.getTransformRules();
            for(TransformRule rule : varRules.getUDPRules())
            {
                addVarName(rule.getNewName());
            }
            
            for(Map.Entry<Integer,ArrayList<TransformRule>> entry: varRules.getBdpRules().entrySet())
            {
                for(TransformRule rule : entry.getValue())
                {
                    addVarName(rule.getNewName());
                }
            }
        }
    }
    public String getUniqueName(String baseName)
    {
        String result = baseName;
        // Suffixes start at 1 and count up. With x and x_1 taken, getUniqueName("x") returns x_2,
        // while a name not yet in the set is returned unchanged.
        int i = 1;
        while(uniqueNameSet.contains(result))
        {
            result = baseName+"_"+Integer.toString(i);
            i++;
        }
        
        // Recording the returned name means calling again with the same base name gives the next
        // suffix instead of a repeat.
        uniqueNameSet.add(result);
                
        return result;
    }
    
    private void addVarName(String varName)
    {
        if(!uniqueNameSet.contains(varName))
        {
            uniqueNameSet.add(varName);
        }
    }
}
