/*
 * Builder-style picker settings. The type string is fixed at construction. Title, subtitle, root
 * path and initial path start null and are set through chained setters that return this.
 */
package com.torvazo.btaf.items;

import android.os.Bundle;

public class PickerConfig {
    private String type;
    private String title;
    private String subtitle;
    private String rootPath;
    private String initialPath;
    /**
     * extras is created eagerly and returned directly, so it is never null. Callers add entries by
     * mutating the returned Bundle.
     */
    private Bundle extras = new Bundle();

    public PickerConfig(String type){
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public PickerConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public PickerConfig setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public String getRootPath() {
        return rootPath;
    }

    public PickerConfig setRootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    public String getInitialPath() {
        return initialPath;
    }

    public PickerConfig setInitialPath(String initialPath) {
        this.initialPath = initialPath;
        return this;
    }

    public Bundle getExtras() {
        return extras;
    }

    /**
     * Preset factories that differ only in the type string. Every other field is left null.
     */
    public static PickerConfig ofFiles(){
        return new PickerConfig("file/*/multiple");
    }

    public static PickerConfig ofExplorer(){
        return new PickerConfig("explorer/*");
    }
}
