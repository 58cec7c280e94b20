// Stand-in for the host platform's ComboProp: a text field with a fixed list of values and their texts.
package kd.bos.entity.property;

import java.util.Map;

public class ComboProp extends TextProp {
    private final Map<String, String> items;

    public ComboProp(String name, String displayName, Map<String, String> items) {
        super(name, displayName);
        this.items = items;
    }

    // The display text of a value.
    public String getItemByName(String value) {
        return items.get(value);
    }
}
