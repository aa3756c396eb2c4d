package com.torvazo.btaf.items;

import java.util.HashMap;
import java.util.Map;

/**
 * Named group of loose values under a key and title; icon may be null when built without one.
 */
public class PropertyBag {
    private final String key, title;
    private IconResult icon;
    private final Map<String, Object> values = new HashMap<>();

    public PropertyBag(String key, String title){
        this.key = key;
        this.title = title;
    }
    public PropertyBag(String key, String title, IconResult icon){
        this(key, title);
        this.icon = icon;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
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
