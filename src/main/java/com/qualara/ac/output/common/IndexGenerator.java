package com.qualara.ac.output.common;

/**
 * The IndexGenerator is a class to generate some special strings as index values used
 * in the fancyTree and table.
 */
public class IndexGenerator {

  /**
   * The function will get the character count needed to represent index values up to maxValue.
   * As we also need keep the correct sequence as just normal string sorting, all index strings
   * of the same range will share this width.
   */
  public static int getIndexWidth(int maxValue) {
    // The loop always runs once, so maxValue 0 still gives width 1. Any value below INDEX_UNIT
    // also gives width 1.
    int width = 0;
    do {
      maxValue /= INDEX_UNIT;
      width++;
    } while (maxValue != 0);
    return width;
  }

  /**
   * This function is a base function to generate a index string of integer value.
   */
  public static String getIndexString(int value, int width) {
    // Unused leading positions stay '0', padding every string to the same width.
    char[] buf = new char[width];
    for (int i = 0; i < buf.length; ++i) {
      buf[i] = '0';
    }
    int charPos = width;
    int remainder = 0;
    // Digits are written right to left. The value must be non-negative and fit in width digits,
    // otherwise charAt or the buffer index throws. For example, 12 at width 2 gives "0c".
    do {
      remainder = value % INDEX_UNIT;
      buf[--charPos] = INDEX_CHARACTERS.charAt(remainder);
      value /= INDEX_UNIT;
    } while (value != 0);

    return new String(buf);
  }

  /**
   * The function is dedicated call to generate the index string for a cell, 
   * It will combine two parts,  the column and row index together.
   */
  public static String getCellIndexString(int column, int row, int columnWith, int rowWith) {
    // Widths come from the maximum column and row, so the column part has a fixed length and can
    // be split from the row part. For example, column 3, row 12, maximums 5 and 20 give "3c".
    String columnStr = getIndexString(column, getIndexWidth(columnWith));
    String rowStr = getIndexString(row, getIndexWidth(rowWith));
    return columnStr + rowStr;
  }

  /**
   * Return:
   *   negative : the first index is less than the second.
   *   0        : same value
   *   positive : the first index is greater than the second.
   */
  public static int compareIndex(String firstIndex, String secondIndex) {
    // This compares the decoded numeric values, not the strings.
    return (int) (getIntValueFromIndex(firstIndex) - getIntValueFromIndex(secondIndex));
  }

  private static double getIntValueFromIndex(String index) {
    double intValue = 0;
    int width = index.length();
    for (int i = 0; i < width; ++i) {
      char ch = index.charAt(i);
      // A double holds the result because the powers of INDEX_UNIT grow quickly with the string
      // length.
      intValue += getCharInt(ch) * Math.pow(INDEX_UNIT, (width - i - 1));
    }
    return intValue;
  }

  private static int getCharInt(char ch) {
    for (int i = 0; i < INDEX_UNIT; ++i) {
      if (INDEX_CHARACTERS.charAt(i) == ch) {
        return i;
      }
    }
    // A character outside INDEX_CHARACTERS counts as digit 0.
    return 0;
  }

  /**
   * All index string will be comprised of this set of characters, including number and letters,
   * in character order, so that index strings sort like their values.
   */
  private static String INDEX_CHARACTERS = "0123456789abcdefghijklmnopqrstuvwxyz";

  /**
   * Total char count in the index string
   */
  private static int INDEX_UNIT = INDEX_CHARACTERS.length();
}
