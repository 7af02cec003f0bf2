package com.qualara.ac.output.base.util;

import java.util.ArrayList;

/**
 * The RepackageItem class will repack some HTML DOM nodes( value is a JSONObject ) to several nodes.
 */
public class RepackageItem {

  /**
   * Repackage types
   */
  public enum Type {
    /**
     * Each constant's toString gives the identifier string read from the static fields below, not
     * the constant name.
     */
    STANDARD {
      @Override
      public String toString() {
        return mStandard;
      }
    },
    CONTROLLER {
      @Override
      public String toString() {
        return mController;
      }
    },
    GRID_LAYOUT {
      @Override
      public String toString() {
        return mGridLayout;
      }
    };
  }

  /**
   * Controller position
   * 
   * FIRST - controller will be set to first
   * LAST  - Set to last
   */
  public enum ControllerPosition {
    FIRST {
      @Override
      public String toString() {
        return mFirst;
      }
    },
    LAST {
      @Override
      public String toString() {
        return mLast;
      }
    };
  }

  /**
   * Orientation types
   */
  public enum Orientation {
    TOPTOBOTTOM {
      @Override
      public String toString() {
        return mT2BId;
      }
    },
    SIDEBYSIDE {
      @Override
      public String toString() {
        return mSbSId;
      }
    };
  }

  /**
   * Construct a RepackageItem node, Standard type node will be created by default.
   */
  public RepackageItem() {
    // Defaults: standard type, controller first, no divider, percentage written to style, children
    // shown, side by side.
    mType = Type.STANDARD;
    mControllerPosition = ControllerPosition.FIRST;
    mNeedVerticalDivider = false;
    mSetPosition = true;
    mHideChildrenFlag = false;
    // set default orientation.
    mOrientation = Orientation.SIDEBYSIDE;
  }

  /**
   * Get index of the specified item in the items array
   * If it can't be found or can't be combined, return -1
   */
  public int getItemIndex(String itemName) {
    // Returns -1 when there are no items or combining is off, even if the name is present.
    int retval = -1;
    if ((null != mItems) && shouldCombine()) {
      for (int itemIdx = 0; itemIdx < mItems.size(); ++itemIdx) {
        // itemName must not be null, since equals is called on it.
        if (itemName.equals(mItems.get(itemIdx))) {
          return itemIdx;
        }
      }
    }
    return retval;
  }

  /**
   * Get Title string
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * Set Title string
   */
  public RepackageItem setTitle(String title) {
    // Setters that return this can be chained, for example new
    // RepackageItem().setTitle(t).addItem(id).
    mTitle = title;
    return this;
  }

  /*
   * tooltip
   */
  public String getTooltip() {
    return mTooltip;
  }

  public RepackageItem setTooltip(String tooltip) {
    mTooltip = tooltip;
    return this;
  }
  
  /**
   * Get container classes string
   */
  public String getContainerClassesStr() {
    return mContainerClassesStr;
  }

  /**
   * Set container classes string
   */
  public RepackageItem setContainerClassesStr(String containerClassesStr) {
    mContainerClassesStr = containerClassesStr;
    return this;
  }

  /**
   * Get container styles string
   */
  public String getContainerStylesStr() {
    return mContainerStylesStr;
  }

  /**
   * Set container styles string
   */
  public RepackageItem setContainerStylesStr(String containerStylesStr) {
    mContainerStylesStr = containerStylesStr;
    return this;
  }

  /**
   * Get the orientation of the  items
   */
  public Orientation getOrientation() {
    return mOrientation;
  }

  /**
   * Set the orientation of the  items
   */
  public RepackageItem setOrientation(Orientation orientation) {
    mOrientation = orientation;
    return this;
  }

  /**
   * Get Type
   */
  public Type getType() {
    return mType;
  }

  /**
   * Set Type
   */
  public void setType(Type type) {
    mType = type;
  }

  /**
   * Get the position property of controller node
   */
  public ControllerPosition getControllerPosition() {
    return mControllerPosition;
  }

  /**
   * Set the position property of controller node
   */
  public void setControllerPosition(ControllerPosition pos) {
    mControllerPosition = pos;
  }

  /**
   * Get percentage value
   */
  public int getPercentage() {
    // Defaults to 50 until setPercentage is called.
    return mPercentage;
  }

  /**
   * Set percentage value
   */
  public RepackageItem setPercentage(int percentage) {
    mPercentage = percentage;
    return this;
  }

  /**
   * Whether combine items into the container area
   */
  public boolean shouldCombine() {
    return mCombine;
  }

  /**
   * Set combine as true or false.
   */
  public RepackageItem setShouldCombine(boolean combine) {
    mCombine = combine;
    return this;
  }

  /**
   * get flag for hide the children node.
   */
  public boolean getHideChildrenFlag() {
    return mHideChildrenFlag;
  }

  /**
   * Set flag for hide the children node.
   */
  public void setHideChildrenFlag(boolean hideChildren) {
    mHideChildrenFlag = hideChildren;

  }

  /**
   * Add ID of the DOM to be repackaged
   */
  public RepackageItem addItem(String item) {
    // initialize items array
    if (null == mItems) {
      mItems = new ArrayList<String>();
    }
    mItems.add(item);
    return this;
  }

  /**
   * Add ID of the DOM to be repackaged, also with its class Str and style Str
   */
  public RepackageItem addItem(String item, String itemClassesStr, String itemStylesStr) {
    // initialize items array
    if (null == mItems) {
      mItems = new ArrayList<String>();
    }
    if (null == mItemClassesStrList) {
      mItemClassesStrList = new ArrayList<String>();
    }
    if (null == mItemStylesStrList) {
      mItemStylesStrList = new ArrayList<String>();
    }
    while (mItemClassesStrList.size() < mItems.size()) {
      mItemClassesStrList.add(null);
    }
    while (mItemStylesStrList.size() < mItems.size()) {
      mItemStylesStrList.add(null);
    }
    mItems.add(item);
    mItemClassesStrList.add(itemClassesStr);
    mItemStylesStrList.add(itemStylesStr);
    return this;
  }

  /**
   * Get the number of the items to be repackaged
   */
  public int getNumItems() {
    if (null != mItems) {
      return mItems.size();
    }
    return 0;
  }

  /**
   * Get the list of DOM ids
   */
  public ArrayList<String> getItems() {
    // This returns the live list rather than a copy, and it is null when nothing was added.
    return mItems;
  }

  /**
   * Get the list of DOM class strs
   */
  public ArrayList<String> getItemClassesStrList() {
    return mItemClassesStrList;
  }

  /**
   * Get the list of DOM style strs
   */
  public ArrayList<String> getItemStylesStrList() {
    return mItemStylesStrList;
  }

  /**
   * Get the specified DOM id
   * If it can't be found, return null
   */
  public String getItem(int idx) {
    String retval = null;
    // Returns null for an index past the end. A negative index is not guarded.
    if ((null != mItems) && (idx < mItems.size())) {
      retval = mItems.get(idx);
    }
    return retval;
  }

  /**
   * Get the specified DOM class str
   * If it can't be found, return null
   */
  public String getItemClassesStr(int idx) {
    String retval = null;
    if ((null != mItems) && (idx < mItems.size())) {
      // The classes list may be absent or shorter than the items list, so it is bounds-checked
      // separately.
      if ((null != mItemClassesStrList) && (idx < mItemClassesStrList.size())) {
        retval = mItemClassesStrList.get(idx);
      }
    }
    return retval;
  }

  /**
   * Get the specified DOM style str
   * If it can't be found, return null
   */
  public String getItemStylesStr(int idx) {
    String retval = null;
    if ((null != mItems) && (idx < mItems.size())) {
      if ((null != mItemStylesStrList) && (idx < mItemStylesStrList.size())) {
        retval = mItemStylesStrList.get(idx);
      }
    }
    return retval;
  }

  /**
   * Flag whether include vertical divider content
   */
  public void setRequireDivider(boolean needDivider) {
    mNeedVerticalDivider = needDivider;
  }

  /**
   * Set flag whether add percentage value to style info
   */
  public void addPercentageToStyle(boolean add) {
    // This sets the same flag that writePercentageToStyle reads.
    mSetPosition = add;
  }

  /**
   * Flag whether write percentage to style
   */
  public boolean writePercentageToStyle() {
    return mSetPosition;
  }

  /**
   * Get vertical divider content string
   * Returns an empty string if no divider is required
   */
  public String getVerticalDivider() {
    // The divider markup is returned only after setRequireDivider(true).
    if (mNeedVerticalDivider) {
      return mVerticalDivider;
    } else {
      return "";
    }
  }

  private Type mType;

  private String mTitle;

  private String mTooltip;

  private String mContainerClassesStr;

  private String mContainerStylesStr;

  private Orientation mOrientation;

  private int mPercentage = 50;

  private boolean mCombine = false;

  private ControllerPosition mControllerPosition;

  private ArrayList<String> mItems;

  private ArrayList<String> mItemClassesStrList;

  private ArrayList<String> mItemStylesStrList;

  private boolean mNeedVerticalDivider;

  private boolean mHideChildrenFlag;

  private boolean mSetPosition;

  private static String mSbSId = "sideBySide";

  private static String mT2BId = "topToBottom";

  private static String mStandard = "standard";

  private static String mController = "controller";

  private static String mGridLayout = "gridLayout";

  private static String mFirst = "first";

  private static String mLast = "last";

  private static String mVerticalDivider = "<div class='verticalDivider'></div>";
}
