/*
 * Keeps the chooser's remembered state in one lazily built object backed by the app preferences:
 * the design, sort order, current folder, the hidden and extension flags, and the last seen
 * version code. The constructor reads each key once, and the getters then serve memory only. The
 * setters share one editor, so several changes go out in a single commit. clearAll wipes the
 * preferences file and drops the object, so the next getInstance starts again from the defaults.
 */
package com.torvazo.btaf.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvazo.common.AppUtils;
import com.torvazo.common.chooser.ChooserDesign;
import com.torvazo.common.chooser.SortOrder;

/**
 * Process-wide cache of chooser preferences; setters change memory at once but reach storage only
 * on commit.
 */
public class ChooserPrefs {
    /**
     * Built on the first getInstance call and set back to null by clearAll.
     */
    private static ChooserPrefs instance;

    private SharedPreferences prefs;
    /**
     * Null until the first setter or getEditor call, and null again after each commit, so every
     * batch of changes starts a fresh editor.
     */
    private SharedPreferences.Editor editor;

    private int versionCode;
    private ChooserDesign design = ChooserDesign.GRID;
    private SortOrder order = SortOrder.DOWN_TIME;
    private boolean showHidden;
    private boolean showExtensions;
    private String currentPath;

    private ChooserPrefs(Context context) {
        prefs = AppUtils.getPrefs(context);
        // Each read passes the field's current value as its default, so a missing key keeps the
        // initializer: 0 for the version, GRID, DOWN_TIME, false for both flags and a null path.
        versionCode = prefs.getInt("version-code", versionCode);
        design = ChooserDesign.fromCode(prefs.getInt("chooser-design", design.code));
        order = SortOrder.fromCode(prefs.getInt("chooser-order", order.code));
        showHidden = prefs.getBoolean("chooser-show-hid", showHidden);
        showExtensions = prefs.getBoolean("chooser-show-ext", showExtensions);
        currentPath = prefs.getString("chooser-curr", currentPath);
    }

    /**
     * Only the first caller's context opens the preferences; later contexts are ignored until
     * clearAll drops the instance.
     */
    public static ChooserPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new ChooserPrefs(context);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        getEditor().putInt("version-code", this.versionCode);
    }

    public ChooserDesign getDesign() {
        return design;
    }

    public void setDesign(ChooserDesign design) {
        this.design = design;
        getEditor().putInt("chooser-design", design.code);
    }

    public SortOrder getOrder() {
        return order;
    }

    public void setOrder(SortOrder order) {
        this.order = order;
        getEditor().putInt("chooser-order", order.code);
    }

    public boolean isShowHidden() {
        return showHidden;
    }

    public boolean isShowExtensions() {
        return showExtensions;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
        getEditor().putString("chooser-curr", this.currentPath);
    }

    /**
     * One editor is shared by all setters so several changes are written together by commit.
     */
    public SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    public void commit() {
        // commit writes synchronously, and any change a caller queued straight on getEditor goes
        // out in the same write.
        getEditor().commit();
        editor = null;
    }

    /**
     * clear() removes every key in the file from AppUtils.getPrefs, not just the chooser keys, and
     * nulling the instance makes the next getInstance reread the defaults.
     */
    public void clearAll() {
        getEditor().clear().commit();
        instance = null;
    }

}
