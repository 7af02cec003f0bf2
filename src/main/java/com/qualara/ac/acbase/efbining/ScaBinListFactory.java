package com.qualara.ac.acbase.efbining;

/**
 * The Class ScaBinListFactory.
 */
public class ScaBinListFactory {
  
  /** The list type. */
  private ScaBinList.ScaBinListType listType;
  
  /**
   * Instantiates a new sca bin list factory.
   */
  public ScaBinListFactory() {
    this(ScaBinList.ScaBinListType.ARRAYLIST);
  }
  
  /**
   * Instantiates a new sca bin list factory.
   * 
   * @param listType
   *          the list type.
   */
  public ScaBinListFactory(ScaBinList.ScaBinListType listType) {
    this.listType = listType;
  }
  
  /**
   * Creates the bin list with default size.
   * 
   * @return the ScaBin list.
   */
  public ScaBinList createBinList() {
    // 200 is passed as the list size when none is given.
    return createBinList(200);
  }
  
  /**
   * Creates the binList with assigned size. 
   * 
   * @param listSize
   *          the list size.
   * @return the ScaBin list.
   */
  public ScaBinList createBinList(int listSize) {
    ScaBinList binList = null;
    // Only ARRAYLIST produces a list; any other type leaves the result null, so callers must check
    // it.
    switch (listType) {
      case ARRAYLIST:
        binList = new ArrScaBinList(listSize);
        break;
      default:
        break;
    }
    
    return binList;
  }
}
