package com.torvazo.btaf.items;

import java.util.HashMap;
import java.util.Map;

/**
 * Named group of loose values under a title and description; icon may be null when built without one.
 */
public class PropertyBag {
    private final String title, description;
    private IconResult icon;
    private final Map<String, Object> values = new HashMap<>();

    public PropertyBag(String title, String description){
        this.title = title;
        this.description = description;
    }
    public PropertyBag(String title, String description, IconResult icon){
        this(title, description);
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public IconResult getIcon() {
        return icon;
    }

    /**
     * A repeated key replaces the earlier value; get returns null for keys never put.
     */
    public void put(String key, Object value){
        values.put(key, value);
    }

    public Object get(String key){
        return values.get(key);
    }
}
