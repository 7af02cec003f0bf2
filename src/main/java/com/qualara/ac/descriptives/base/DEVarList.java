/*
 * Keeps a variable list whose entries are handled as DEVariable instances. The copy constructor
 * converts each plain Variable into a DEVariable, and the typed getVar overloads cast whatever the
 * base list returns. writeObject and readObject stream the entries, the name map, the continuous
 * and categorical counts, the weight index, the target indexes and the listwise flag in one fixed
 * order that both methods must keep in step.
 */
package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DEVarList extends VarList implements Cloneable
{
    private static final long serialVersionUID = -6682601003706579047L;

    public String copyright()
    {
        return "Copyright IBM Corp. 2011";
    }
    
    public DEVarList()
    {
        // Do nothing except of initializing defaults
    }
    
    /**
     * Entries that are already DEVariable are added directly. Any other Variable goes through the
     * DEVariable copy constructor, which records its current name, measure, role and storage as
     * the original values.
     */
    public DEVarList(VarList varList)
    {
        for (Variable var : varList)
        {
            if(var instanceof DEVariable)
            {
                addVar(var);
            }
            else
            {
                addVar(new DEVariable(var));
            }                
        }
    }
    
    /**
     * The cast throws ClassCastException if the stored entry is not a DEVariable.
     */
    public DEVariable getVar(int index)
    {
        return (DEVariable)super.getVar(index);
    }
    
    public DEVariable getVar(String name)
    {
        return (DEVariable)super.getVar(name);
    }
    
    /**
     * The field order written here is the stream format, and readObject reads the same items in
     * the same sequence, so adding or reordering a field means changing both methods.
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException 
    {
        // write private data        
        dataOutput.writeInt(variables.size());
        // The count is written first so readObject knows how many records follow; each entry is
        // cast, so a non-DEVariable entry makes writing fail.
        for(Variable var : variables)
        {
            ACSerializationUtils.writeObject(DEVariable.class, (DEVariable)var, dataOutput);
        }
        
        // write the name map  
        ACSerializationUtils.writeHashMapByString2Integer(nameMap, dataOutput);
   
        // write the rest
        dataOutput.writeInt(numContVar);
        dataOutput.writeInt(numCatVar);
        dataOutput.writeInt(weightIndex);
        ACSerializationUtils.writeIntList(targetIndexes, dataOutput);
        
        dataOutput.writeBoolean(bListwise);
    }

    /**
     * Restores the state in writeObject's order and returns this object. Existing entries are
     * cleared first, so reading into a used list replaces them instead of appending.
     */
    @Override
    public Object readObject(DataInput dataInput) throws IOException
    {
        // read private data
        variables.clear();
        int size = dataInput.readInt();
        for (int i = 0; i < size; ++i)
        {
            DEVariable var = ACSerializationUtils.readObject(DEVariable.class, dataInput);
            variables.add(var);
        }
        
        // read the name map  
        nameMap = ACSerializationUtils.readHashMapByString2Integer(dataInput);       
        
        // read the rest
        numContVar = dataInput.readInt();
        numCatVar = dataInput.readInt();
        weightIndex = dataInput.readInt();
        targetIndexes = ACSerializationUtils.readIntArrayList(dataInput);
        
        bListwise = dataInput.readBoolean();
        
        return this;
    }
    
    /**
     * Uses the inherited clone and only narrows the return type to DEVarList.
     */
    @Override
    public DEVarList clone()
    {
        return (DEVarList)super.clone();
    }        
}
