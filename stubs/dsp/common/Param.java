// Stand-in for the outside DSP common library: one parameter value, given as text ("true",
// "1,2,3") or as an object (number, boolean, list).
package dsp.common;

import java.util.ArrayList;
import java.util.List;

public class Param {
    private final Object value;

    public Param(Object value) {
        this.value = (value instanceof Param) ? ((Param) value).value : value;
    }

    public String getString() {
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(String.valueOf(item));
            }
            return String.join(",", items);
        }
        return String.valueOf(value);
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(getString().trim());
    }

    public List<String> getStringList() {
        List<String> items = new ArrayList<>();
        for (String item : getString().split(",")) {
            items.add(item.trim());
        }
        return items;
    }

    public List<Integer> getIntList() {
        List<Integer> items = new ArrayList<>();
        for (String item : getStringList()) {
            items.add((int) Double.parseDouble(item));
        }
        return items;
    }
}
