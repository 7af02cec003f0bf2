package com.qualara.ac.output.base.util;

import java.util.ArrayList;

/**
 * Class to store information about items and their options
 *
 */
public class RepackageInfo {
	
	private ArrayList<RepackageItem> mItems;

	/**
	 * Add an item to this combo configuration
	 * @param item item with options
	 * @return RepackageInfo for chaining
	 */
	public RepackageInfo addItem(RepackageItem item) {
		if (null == mItems) {
			mItems = new ArrayList<>();
		}
		mItems.add(item);
		return this;
	}
	
	/**
	 * get this items stored in the RepackageInfo
	 * @return ArrayList of items
	 */
	public ArrayList<RepackageItem> getItems(){
		// Null until the first addItem, and returns the stored list itself.
		return mItems;
	}
	
	/**
	 * get the combo index for a given itemID (if it exists in that combo box)
	 * @param itemID the ID to check
	 * @return combo index
	 */
	public int getComboItemIndex(String itemID) {
		if (null != mItems && null != itemID && ! itemID.isEmpty()) {
			for (int idx = 0; idx < mItems.size(); idx++) {
				RepackageItem item = mItems.get(idx);
				// Returns the position inside the first item that contains the ID, not the item's
				// position in mItems. -1 means no items, a null or empty ID, or no match.
				int itemIndex = item.getItemIndex(itemID);
				if (itemIndex >= 0) {
					return itemIndex;
				}
			}			
		}
		return -1;
	}
	
	/**
	 * get a RepackageItem of a combo that contains the item with the given itemID
	 * @param itemID the ID to check
	 * @return combo item
	 */
	public RepackageItem getComboValue(String itemID) {
		if (null != mItems && null != itemID && ! itemID.isEmpty()) {
			for (int itemIdx = 0; itemIdx < mItems.size(); itemIdx++) {
				RepackageItem item = mItems.get(itemIdx);
				int idx = item.getItemIndex(itemID);
				// When several items contain the ID, the first one added wins. Null means no
				// match.
				if (idx >= 0) {
					return item;
				}
			}			
		}
		return null;
	}
}
