// Stand-in for the outside DSP common library: path and list arithmetic helpers.
package dsp.common;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Calc {

    /** Joins path parts with the file separator, e.g. ("out", "temp") gives "out/temp". */
    public static String fullfile(String... parts) {
        return Paths.get(parts[0], Arrays.copyOfRange(parts, 1, parts.length)).toString();
    }

    /** A mutable list of n copies of value. */
    public static List<Integer> getConstList(int n, int value) {
        return new ArrayList<>(Collections.nCopies(n, value));
    }

    /** count values from `from` on, `step` apart. */
    public static List<Integer> getSeries(int from, int step, int count) {
        List<Integer> series = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            series.add(from + i * step);
        }
        return series;
    }

    /** Per dim, the product of the dims before it: [2,3,4] gives [1,2,6]. */
    public static List<Integer> getProdectOfBeforeDimsPerDim(List<Integer> dims) {
        List<Integer> products = new ArrayList<>();
        int product = 1;
        for (int dim : dims) {
            products.add(product);
            product *= dim;
        }
        return products;
    }

    /** Per dim, the product of the dims after it: [2,3,4] gives [12,4,1]. */
    public static List<Integer> getProdectOfAfterDimsPerDim(List<Integer> dims) {
        List<Integer> products = new ArrayList<>(dims);
        int product = 1;
        for (int i = dims.size() - 1; i >= 0; i--) {
            products.set(i, product);
            product *= dims.get(i);
        }
        return products;
    }
}
