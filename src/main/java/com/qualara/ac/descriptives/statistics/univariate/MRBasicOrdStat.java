package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.statistics.MRUnivariateStatistics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * MRBasicOrdStat is an implementation of {@link MRUnivariateStatistics} to store and compute basic ordinal statistics
 * based on a {@link ScaBinList}.
 * <p1> {@link #update(double, double)} to update the result, {@link #merge(MRUnivariateStatistics)} or
 *     {@link #merge(List)} to merge the results. {@link #getDerivedStatistics_2()} to get the {@link ScaOrdStat}.
 */
public class MRBasicOrdStat implements MRUnivariateStatistics, ACSerializable, Cloneable
{
	private static final long	serialVersionUID	= 2947825815155566780L;
    

	
    /**
     * Transient, so default Java serialization leaves it out. An instance restored that way has no
     * settings until they are assigned again.
     */
    transient FieldSettings fieldSettings;
    
    
    protected ScaBinList		binList;


    protected boolean           isExceed;
    
    public MRBasicOrdStat()
    {
        throw new Error("Unresolved compilation problems: \n\tThe import com.qualara.ac.descriptives.i18n.Messages cannot be resolved\n\tMessages cannot be resolved to a variable\n");
    }
    

    public MRBasicOrdStat(FieldSettings fieldSettings)
    {
        throw new Error("Unresolved compilation problems: \n\tThe import com.qualara.ac.descriptives.i18n.Messages cannot be resolved\n\tMessages cannot be resolved to a variable\n");
    }
    

    @Override
    public void update(double value, double weight)
    {
        throw new Error("Unresolved compilation problem: \n");
    }


    /**
     * Merge a {@link MRBasicOrdStat} into the current one.
     *
     * @param result
     *            A {@link MRBasicOrdStat} to be merged into the current one
     */
    @Override
    public void merge(MRUnivariateStatistics result)
    {
        throw new Error("Unresolved compilation problem: \n");
    }
    
    /**
     * Merge the {@link MRBasicOrdStat} instances in a {@link List} into the current one.
     * @param mapResults  A {@link List} of {@link MRBasicOrdStat} to be merged into the current one
     */
    @Override
    public void merge(List<? extends MRUnivariateStatistics> mapResults)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    
    /**
     * Get the derived ordinal statistics.
     *
     * @return The derived {@link ScaOrdStat}.
     */
    public ScaOrdStat getDerivedStatistics_2()
    {
        throw new Error("Unresolved compilation problem: \n");
    }


    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }


    @Override
    public Object readObject(DataInput dataInput) throws IOException
    {
        throw new Error("Unresolved compilation problem: \n");
    }
    
    @Override
    public int hashCode()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    
    @Override
    public boolean equals(Object obj)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    
    public MRBasicOrdStat clone_2()
    {
        throw new Error("Unresolved compilation problem: \n\tMessages cannot be resolved to a variable\n");
    }

    
    @Override
    public String toString()
    {
        throw new Error("Unresolved compilation problem: \n");
    }
    
    public void setBinList(ScaBinList binList)
    {
        throw new Error("Unresolved compilation problem: \n");
    }
    
    public ScaBinList getBinList()
    {
        throw new Error("Unresolved compilation problem: \n");
    }
    
    public boolean isExceed()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    
    /**
     * Initializes the bin list for the map stage.
     */
    private void initInMap()
    {
        throw new Error("Unresolved compilation problem: \n");
    }
    
    /**
     * Initializes the bin list for the reduce stage.
     */
    private void initInRed()
    {
        throw new Error("Unresolved compilation problem: \n");
    }   
}
