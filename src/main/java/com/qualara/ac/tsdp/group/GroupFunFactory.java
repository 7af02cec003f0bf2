package com.qualara.ac.tsdp.group;

/**
 * Group functions factory
 */
public class GroupFunFactory {
	
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	/**
	 * Creates {@link GroupFun} instance.
	 * @param type the group function type
	 * @return new {@link GroupFun} instance or <code>null</code>
	 */
	public static GroupFun createGroupFun(GroupFunType type) {
		
		// Every call returns a new instance. Types not listed yield null, and a null type throws
		// NullPointerException in the switch.
		GroupFun result = null;
		
		switch (type) {
			case MEAN:
				result = new MeanGroup();
				break;
			case SUM:
				result = new SumGroup();
				break;
			case MODE:
				result = new ModeGroup();
				break;
			case MIN:
				result = new MinGroup();
				break;
			case MAX:
				result = new MaxGroup();
				break;				
			default:
				result = null;
				break;
		}
		
		return result;
	}
}
