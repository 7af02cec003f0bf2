package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.accode.ACMessageService;

/**
 * The factory of target TIDectector, typed as target TIDType.
 *
 */
public class TIDetectorFactory {
	/**
	 * create the target TimeIntervalDetector.
	 * @param type the target type of TimeIntervalDetector. 
	 * @param settings the TIDetectorSettings
	 * @param messageService the message service set on the detector, if not null.
	 * @return the target TimeIntervalDetector.
	 */
	public static TimeIntervalDetector createTIDetector(TIDType type, TIDetectorSettings settings, ACMessageService messageService){
		// This stays null only if no case matches; a null type throws NullPointerException at the
		// switch.
		AbstractTimeIntervalDetector result = null;
		switch(type){
			case DATE:
				result = new DateTIDetector(settings);
				break;
			case TIME:
				result = new TimeTIDetector(settings);
				break;
			case TIMESTAMP:
				result = new TimeStampTIDetector(settings);
				break;
			case CYCLICS:
				result = new CyclicsTIDetector(settings);
				break;
			default: break;
		}
		// The message service is optional, and null leaves the detector's own setting untouched.
		if(result!=null && messageService!=null)
			result.setMessageService(messageService);
		// This may be null, so callers should check it before use.
		return result;
	}
}
