/*
 * Prepares photos of handwritten labels for text recognition and collects RD numbers from the
 * recognized lines. raster weights red ink against blue, stretches contrast and can binarize the
 * result. Picks keeps up to three distinct valid values.
 */
package de.tk.automaterial;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RdHandwriting {
    /**
     * Matches, case-insensitively on each line, RD, an optional Nr, Nr. or Nummer, separators, and
     * then a digit followed by 3 to 30 digits or spaces up to the end of the line.
     */
    private static final Pattern TEXT = Pattern.compile(
            "(?im)^\\s*R[ \\t]*D(?:[ \\t-]*(?:NR\\.?|NUMMER))?[ \\t:=#-]*"
                    + "([0-9][0-9 \\t]{3,30})[ \\t]*$");

    static int[] raster(final int[] pixels, final int threshold) {
        final int[] luminance = new int[pixels.length];
        final int[] histogram = new int[256];
        for (int index = 0; index < pixels.length; index++) {
            final int pixel = pixels[index];
            final int red = pixel >>> 16 & 255, blue = pixel & 255;
            // Strengthens reddish pixels: red 200 with blue 100 clamps to 255, and red 100 with
            // blue 150 clamps to 0.
            final int stained = Math.max(0, Math.min(255, red + (red - blue) * 2));
            histogram[stained]++;
            luminance[index] = stained;
        }
        // About 1 % of the pixels is cut off at each end (100 of 10000): low and high move inward
        // while whole histogram bins fit into what remains of that budget.
        final int clip = pixels.length / 100;
        int low = 0, high = 255, lowCut = clip, highCut = clip;
        while (low < 255 && histogram[low] <= lowCut) lowCut -= histogram[low++];
        while (high > low && histogram[high] <= highCut) highCut -= histogram[high--];
        final int[] output = new int[pixels.length];
        for (int index = 0; index < output.length; index++) {
            // A flat image, where high does not exceed low, comes out all white.
            int gray = high <= low
                    ? 255
                    : Math.max(0, Math.min(255, (luminance[index] - low) * 255 / (high - low)));
            if (threshold > 0) gray = gray >= threshold ? 255 : 0;
            output[index] = 0xff000000 | gray << 16 | gray << 8 | gray;
        }
        return output;
    }

    static final class Picks {
        private final LinkedHashSet<String> values = new LinkedHashSet<>();

        /**
         * Keeps the first three distinct values that pass RdLabel.rd and are 6 to 18 characters
         * long, in the order they were offered.
         */
        void offer(final String value) {
            if (value == null
                    || !RdLabel.rd(value)
                    || value.length() < 6
                    || value.length() > 18) return;
            if (values.size() < 3) values.add(value);
        }

        void line(final String value) {
            if (value == null) return;
            final Matcher matcher = TEXT.matcher(value);
            while (matcher.find()) {
                // "RD-Nr. 12 34 56" becomes "RD123456", because spaces and tabs inside the number
                // are removed.
                offer("RD" + matcher.group(1).replaceAll("[ \\t]", ""));
            }
        }

        ArrayList<String> values() {
            return new ArrayList<>(values);
        }
    }
}
