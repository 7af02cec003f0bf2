/*
 * Builds an aggregation function by looking up the group function of the same name and wrapping it
 * in an adapter, so any group function can serve as an aggregation.
 */
package com.qualara.ac.tsdp.aggregation;

import com.qualara.ac.tsdp.group.GroupFun;
import com.qualara.ac.tsdp.group.GroupFunFactory;
import com.qualara.ac.tsdp.group.GroupFunType;

public class AggregationFunFactory {
	public AggregationFunFactory() {
	}

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }
    
	public static AggregationFun createAggregateFun(AggregationType type) {
		// The aggregation type is matched to a group type by its string form, so both types must
		// use identical constant names.
		GroupFunType groupType = GroupFunType.valueOf(type.toString());
		GroupFun groupFun = GroupFunFactory.createGroupFun(groupType);
		
		if(groupFun != null) {
			return new Group2AggregationAdapter(groupFun);
		}
		
		// Callers receive null when the group factory yields no function for this type.
		return null;
	}
}
