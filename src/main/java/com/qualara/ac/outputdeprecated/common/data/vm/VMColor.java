/*
 * Parses a six-digit hex colour, with or without a leading '#', into its red, green and blue
 * values, each 0 to 255.
 */
package com.qualara.ac.outputdeprecated.common.data.vm;

import java.util.ArrayList;
import java.util.List;

public class VMColor {

    private VMColor() {
    }

    /**
     * "#d6d596" gives [214, 213, 150].
     */
    public static List<Integer> toColorArray(String color) {
        String hex = color.startsWith("#") ? color.substring(1) : color;
        List<Integer> rgb = new ArrayList<Integer>();
        for (int i = 0; i < 6; i += 2) {
            // Each pair of hex digits becomes one channel; fewer than six digits throw.
            rgb.add(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return rgb;
    }
}
