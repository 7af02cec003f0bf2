/*
 * Maps a length-unit name, in any letter case, to its multiplier in metres: the name is
 * upper-cased, looked up in the enum and matched to a fixed factor.
 */
package com.qualara.ac.stemdp.stemdp.base;

public class LengthUnitConverter {
  public String copyright() {
    return "Copyright Sample Vendor 2011";
  }
  enum LengthUnit {
    MILLIMETRE, MILLIMETER,
    CENTIMETRE, CENTIMETER,
    METRE,      METER,
    KILOMETRE,  KILOMETER,
    MILE,
    INCH,       IN,
    FOOT,       FEET, FT,
    DEGREE, 
  }
  public static double convertToStdUnit(String unitStr) throws Exception {
    String u = unitStr.toUpperCase();
    LengthUnit unit;
    // valueOf throws IllegalArgumentException for any name outside the enum, e.g. "yard". It is
    // rethrown as a checked Exception that names the input.
    try {
      unit = LengthUnit.valueOf(u);
    }
    catch(IllegalArgumentException e) {
      throw new Exception("Not supported length unit:" + unitStr);
    }
    // Spelling variants share a case, so "metre" and "Meter" both give 1, and "ft" gives 0.3048.
    switch(unit) {
      case MILLIMETER:
      case MILLIMETRE:
        return 0.001;
      case CENTIMETER:
      case CENTIMETRE:
        return 0.01;
      case METER:
      case METRE:
        return 1;
      case KILOMETER:
      case KILOMETRE:
        return 1000;
      case MILE:
        return 1609.344;
      case INCH:
      case IN:
        return 0.0254;
      case FOOT:
      case FEET:
      case FT:
        return 0.3048;
      case DEGREE:
        return 0.0174532925199433;
      default:
        throw new Exception("Not supported length unit:" + unitStr);
    }
  }
}
