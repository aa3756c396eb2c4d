/*
 * Shows a tree of BrowserItem objects as a list or grid, with an optional header (title, done
 * button, view-mode and sort controls, selection counter), an optional row of path tags and an
 * optional loading panel. exploreItem must be called on the main thread. It starts a helper thread
 * that cancels any running DirectoryLoader, waits on loaderLock until the UI side clears it, and
 * then starts a new loader. The loader runs in the background and posts LOAD_ENTER, tag, item and
 * LOAD_EXIT messages to uiHandler, which alone changes the adapter, history, scroll positions and
 * views. Selection lives in each item's checked flag; every change to it refreshes the adapter and
 * recomputes the done state.
 */
package com.torvazo.common.comps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvazo.common.AppUtils;
import com.torvazo.common.ImageLoader;
import com.torvazo.common.ListGridController;
import com.torvazo.common.Logger;
import com.torvazo.common.ResourceIds;
import com.torvazo.common.RowViewFactory;
import com.torvazo.common.DropDownMenus;
import com.torvazo.common.ThrottledClickListener;
import com.torvazo.common.adapter.ItemListAdapter;
import com.torvazo.common.chooser.ActivationState;
import com.torvazo.common.chooser.Callbacks;
import com.torvazo.common.chooser.ChooserDesign;
import com.torvazo.common.chooser.LoadState;
import com.torvazo.common.chooser.ResettableIterator;
import com.torvazo.common.chooser.SelectionMode;
import com.torvazo.common.chooser.SortOrder;
import com.torvazo.common.chooser.ThumbnailCache;
import com.torvazo.common.beans.ActionItem;
import com.torvazo.common.beans.BrowserItem;
import com.torvazo.common.beans.CancelFlag;
import com.torvazo.common.beans.Row;
import com.torvazo.common.beans.Search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callers set the root item, the listeners and the behaviour flags, then call exploreItem; the
 * adapter and the optional layouts already exist once any constructor returns.
 */
public class ChooserView extends RelativeLayout {
    /**
     * Listener for the "Done" button in header layout.
     *
     *
     */
    public interface DoneListener {
        /**
         * Called from the header's done text, which exists only when the header layout is used.
         */
        public void onDone();
    }

    /**
     * Listener for the done button state in header layout.
     *
     *
     */
    public interface DoneStateListener {
        /**
         * Receives every state passed to setDoneState: LOADING when a load starts, then DONE or
         * NO_SELECTION from updateDoneState.
         */
        public void onDoneStateChanged(LoadState state);
    }

    /**
     * Listener for the one {@link BrowserItem} matching filter during explore.
     * Should return true if the given {@link BrowserItem} is accepted.
     *
     * @see #setOnFilteringListener(FilteringListener)
     */
    public interface FilteringListener {
        /**
         * Consulted in addChildItems only after the hidden, directories-only and extension filters
         * have passed; items from a search result filter bypass it.
         */
        public boolean accept(BrowserItem item);
    }

    /**
     * Listener called when the directory is loading.
     *
     * @see #setOnLoadListener(LoadListener)
     */
    public interface LoadListener {
        /**
         * Runs on the loader thread before the directory check, so it may block; cancelling the
         * token there ends the load without listing.
         */
        public void onLoad(BrowserItem item, CancelFlag cancelToken);
    }

    /**
     * Fired by the search tag button in the path row; without this listener the tag is added
     * disabled.
     */
    public interface SearchTagClickListener {
        public void onSearchTagClick(BrowserItem item);
    }

    /**
     * Posted to uiHandler just after a new DirectoryLoader has started.
     */
    public interface StartListener {
        public void onStart();
    }

    /**
     * Attached to each path tag as it is built, so a listener set later affects only tags built
     * afterwards.
     */
    public interface TagLongClickListener {
        public void onTagLongClick(View view, ActionItem item);
    }

    /**
     * cancel only raises the flag; the running code must poll cancelToken to stop.
     */
    private class CancelableThread extends Thread {
        protected final CancelFlag cancelToken = new CancelFlag();

        public void cancel() {
            cancelToken.setCancelled(true);
        }
    }

    /**
     * Loads one directory or search on its own thread and reports every result to uiHandler as
     * messages.
     */
    private class DirectoryLoader extends CancelableThread {
        private final BrowserItem directory;
        private final List<String> selectedNames;
        private Search search;

        /**
         * Runs inside loaderLock on the helper thread, so resetting these shared view fields here
         * clears state left by the previous load before the new one begins; null names become an
         * empty list, matched later against item paths.
         */
        private DirectoryLoader(BrowserItem directory, String... selectedNames) {
            this.directory = directory;
            this.selectedNames = selectedNames != null ? Arrays.asList(selectedNames) : new ArrayList<String>();
            scrollToIndex = -1;
            loadCancelled = false;
            hasParentItem = false;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            try {
                // Posted first so the UI thread clears the list and records history before any tag
                // or item message; messages from one thread keep their order.
                uiHandler.obtainMessage(MSG_LOAD_ENTER, directory).sendToTarget();
                // Polls every 75 ms while the directory reports itself selected; the cancel flag
                // is only looked at after this wait ends.
                while (directory.isSelected()) {
                    try {
                        Thread.sleep(75);
                    } catch (InterruptedException e) {
                        // nothing
                    }
                }
                if (cancelToken.isCancelled()) {
                    return;
                }
                if (onLoadListener != null) {
                    // The listener gets the same token, so a cancel from exploreItem while it runs
                    // is seen right after it returns.
                    onLoadListener.onLoad(directory, cancelToken);
                    if (cancelToken.isCancelled()) {
                        return;
                    }
                }
                // A non-directory ends the load here, but the finally block still posts LOAD_EXIT.
                if (!directory.isDirectory()) {
                    Logger.error(TAG, directory + " is not a directory");
                    return;
                }

                search = directory.getSearch();
                // With a search, the list is made visible as soon as the first item arrives
                // instead of waiting for the load to end.
                hasParentItem = (search != null);

                // Walks from the directory up through its parents, keeping each item below the
                // root and, when genDisabledTags is set, also the ones at or above it (marked
                // disabled); otherwise the walk stops at the first one not below the root.
                if (genTags) { // generate tags
                    List<BrowserItem> tags = new ArrayList<BrowserItem>();
                    List<Boolean> belowList = new ArrayList<Boolean>();
                    BrowserItem tag = directory;
                    do {
                        if (cancelToken.isCancelled()) {
                            return;
                        }
                        final boolean below = isBelowRoot(tag);
                        if (below || genDisabledTags) {
                            tags.add(tag);
                            belowList.add(below);
                        } else {
                            break;
                        }
                    } while ((tag = tag.parent()) != null);

                    // Tags are collected child first, so they are posted in reverse to appear
                    // outermost first; arg1 marks the tag enabled, and arg2 is 1 only for the
                    // directory itself when there is no search, which tells the UI to skip its
                    // trailing separator.
                    for (int i = tags.size() - 1; i >= 0; i--) {
                        uiHandler.obtainMessage(MSG_ADD_TAG_PATH, belowList.get(i) ? 1 : 0,
                                (i == 0 && search == null ? 1 : 0), tags.get(i)).sendToTarget();
                    }
                    if (search != null) {
                        // The search tag is labelled with the query and uses the icon read from
                        // the theme in initViews.
                        final ActionItem searchTag = new ActionItem(search.getQuery(), searchTagIcon);
                        if (onSearchTagClickListener != null) {
                            searchTag.setListener(new ThrottledClickListener() {
                                @Override
                                public void onThrottledClick(View v) {
                                    onSearchTagClickListener.onSearchTagClick(directory);
                                }
                            });
                        } else {
                            searchTag.setEnabled(false);
                        }
                        uiHandler.obtainMessage(MSG_ADD_TAG_PATH, searchTag).sendToTarget();
                    }
                    if (cancelToken.isCancelled()) {
                        return;
                    }
                }

                // A search that supplies a result filter takes its items from that iterator
                // instead of listing the directory; reset restarts it from the beginning.
                if (search != null) {
                    ResettableIterator<BrowserItem> resultFilter = search.getResultFilter();
                    if (resultFilter != null) {
                        resultFilter.reset();
                        while (resultFilter.hasNext()) {
                            if (cancelToken.isCancelled()) {
                                return;
                            }
                            try {
                                final BrowserItem item = resultFilter.next();
                                if (item != null) {
                                    uiHandler.obtainMessage(MSG_ADD_ITEM, item).sendToTarget();
                                }
                            } catch (IndexOutOfBoundsException ioobe) {
                                // An IndexOutOfBoundsException from the iterator ends the load
                                // with the items posted so far.
                                Logger.error(TAG, "ChooserItemIterator break: " + ioobe.getMessage());
                                return;
                            }
                        }
                        // Returning here skips addChildItems, so filtered search results are never
                        // mixed with a directory listing.
                        return;
                    }
                }
                addChildItems(directory);
            } finally {
                // Runs on every exit path, including the early returns, so the UI always receives
                // LOAD_EXIT; that message clears directoryLoader and wakes the exploreItem helper,
                // which would otherwise wait forever. loadCancelled is written first so
                // setLoading(false) does not show the empty text for a cancelled load.
                loadCancelled = cancelToken.isCancelled();
                uiHandler.obtainMessage(MSG_LOAD_EXIT).sendToTarget();
            }
        }

        /**
         * Lists and sorts the directory with the current order, drops items failing the filters,
         * and posts the rest one by one. In search mode each accepted subdirectory is searched
         * recursively before its own match test, so the whole subtree is scanned depth first.
         */
        private void addChildItems(BrowserItem directory) {
            // A null result adds nothing and lets run finish normally.
            BrowserItem[] items = directory.listItems(getContext(), cancelToken);
            if (items == null) {
                return;
            }
            sortItems(items);
            // fileFilter is a comma-separated list; each entry is trimmed and compared with the
            // extension ignoring case, so "jpg, PNG" accepts "png" files; directories are never
            // checked against it.
            final String[] exts = fileFilter != null ? fileFilter.split(",") : null;
            int idx = 0;
            // The cancel flag is checked per item, so a cancelled listing stops mid-way with what
            // was already posted.
            for (int i = 0; i < items.length && !cancelToken.isCancelled(); i++) {
                BrowserItem item = items[i];
                if (item.isHidden() && !showHidden) {
                    continue;
                }
                final boolean itemIsDir = item.isDirectory();
                if (showOnlyDirs && !itemIsDir) {
                    continue;
                }
                if (!itemIsDir && exts != null) { // apply extension filter
                    boolean acceptExt = false;
                    for (String ext : exts) { // accepted extensions
                        if (ext.trim().equalsIgnoreCase(item.getExtension())) {
                            acceptExt = true;
                            break;
                        }
                    }
                    if (!acceptExt) {
                        continue;
                    }
                }
                if (onFilteringListener == null || onFilteringListener.accept(item)) {
                    if (search != null) {
                        if (itemIsDir) {
                            addChildItems(item);
                        }
                        if (!search.matches(item)) {
                            continue;
                        }
                    } else if (selectedNames.contains(item.getPath())) {
                        if (scrollToIndex == -1) {
                            scrollToIndex = idx;
                        }
                        item.setHighlighted(true);
                    }
                    uiHandler.obtainMessage(MSG_ADD_ITEM, item).sendToTarget();
                    // idx counts only posted items, so scrollToIndex equals the item's position in
                    // the adapter.
                    ++idx;
                }
            }
        }
    }

    /**
     * Message codes handled by uiHandler; a load posts LOAD_ENTER first, then any tags and items,
     * and LOAD_EXIT last.
     */
    private static final int MSG_LOAD_ENTER = 0;
    private static final int MSG_ADD_TAG_PATH = 1;
    private static final int MSG_ADD_ITEM = 2;
    private static final int MSG_LOAD_EXIT = 3;
    private static final int MSG_DONE_ENABLE = 4;
    private static final int MSG_REMOVE_ITEM = 5;
    private static final int MSG_REFRESH_ADAPTER = 6;
    private static final int MSG_NOTIFY_DATA = 7;

    private static final String TAG = ChooserView.class.getName();

    /**
     * Guards the handoff of directoryLoader: the exploreItem helper waits on it, and the UI thread
     * notifies it after clearing directoryLoader.
     */
    private final Object loaderLock = new Object();
    private ItemListAdapter adapter;
    /**
     * When set, shown for an empty result even with showOnlyDirs or a file filter; otherwise the
     * default empty string is used.
     */
    private String emptyText;
    private String fileFilter;
    /**
     * Theme resource ids read once in initViews for path tags, separators, the search tag icon and
     * row backgrounds.
     */
    private int subHeaderStyle;
    private int subHeaderSepIcon;
    private int searchTagIcon;
    private int listItemBackground;

    // ---- listeners ----
    private LoadListener onLoadListener;
    private FilteringListener onFilteringListener;
    private TagLongClickListener onTagLongClickListener;
    private SearchTagClickListener onSearchTagClickListener;
    private DoneStateListener onDoneStateListener;
    private DoneListener onDoneListener;

    /**
     * Cache of navigation history items.
     */
    private List<BrowserItem> history = new ArrayList<BrowserItem>();

    /**
     * The previous scroll position per directory path.
     */
    private Map<String, Integer> scrollPositions = new HashMap<String, Integer>();

    // ---- navigation cache ---- //
    /**
     * The root {@link BrowserItem}.
     */
    private BrowserItem rootItem;
    /**
     * The current directory {@link BrowserItem}.
     */
    private BrowserItem currentItem;
    /**
     * The currently displayed item.
     */
    private BrowserItem displayedItem;
    /**
     * The temp. item for goUp navigation.
     */
    private BrowserItem backItem;

    // ---- look configuration ----
    private int doneIcon;
    private boolean darkHeader;
    private boolean darkDropDown;

    // ---- behavior configuration ----
    private SortOrder order = SortOrder.DOWN_TIME;
    private SelectionMode selectionType = SelectionMode.ONLY_FILES;
    private ActivationState selectionMode = ActivationState.AUTO;
    private boolean multiSelect;
    private boolean checkableOnUniqueSelect;
    private boolean openOnItemClick;
    private boolean editOnItemLongClick;
    private boolean showHidden;
    private boolean showOnlyDirs;
    /**
     * Default history limit; setHistMaxSize clamps negatives to 0, which keeps history empty.
     */
    private int histMaxSize = 100;

    // ---- configuration flags ----
    private boolean useHeaderLayout;
    private boolean useSubHeaderLayout;
    private boolean usePrepareLayout;

    private boolean showDesignControl = true;
    private boolean showOrderControl = true;
    private boolean genTags = true;
    private boolean genDisabledTags;
    private boolean allowStartSelectionMode = true;
    private boolean dontOpenWithSelection = true;

    // ---- views ----
    private TextView doneText;
    private TextView selectionText;
    private ImageView designImage;
    private ImageView orderImage;
    private HeaderLayout headerLayout;
    private HorizontalScrollView pathScrollView;
    private LinearLayout pathLayout;
    private LinearLayout prepareLayout;
    private LinearLayout footerLayout;
    private TextView emptyView;
    private ListGridController itemListView;

    // ---- UI/background synchronized variables ----
    private CancelableThread directoryLoader;
    /**
     * Written by the scroll listener and read when saving history positions and after a view mode
     * change.
     */
    private int firstVisibleItem;
    /**
     * -1 means no preselected item; the loader writes it and LOAD_EXIT reads it after the message
     * handoff.
     */
    private int scrollToIndex;
    /**
     * Decides whether the list shows at the first added item; reset to false by each loader and
     * set to true when a search is active.
     */
    private boolean hasParentItem = true;
    private boolean loadCancelled;

    /**
     * Suspends image loading while the list is dragged or flung; once scrolling stops it resumes
     * and notifies the adapter so visible rows request their thumbnails again.
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
                adapter.getImageLoader().setSuspended(true);
            } else {
                adapter.getImageLoader().setSuspended(false);
                adapter.notifyDataSetChanged(); // run thumb. supp.
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int first, int visible, int total) {
            firstVisibleItem = first;
        }
    };

    /**
     * While selection is active a click toggles selectable items and opens nothing. Otherwise
     * directories are explored, broken ones show their chooser, and files open unless explicit
     * selection is set and openOnItemClick is off, in which case they toggle.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            BrowserItem item = adapter.getItem(position);
            if (isSelectionActive()) {
                if (isSelectable(item)) {
                    toggleSelection(item);
                }
                return;
            }
            if (item.isDirectory()) {
                if (!item.isBroken()) {
                    exploreItem(item);
                } else {
                    item.showChooser(ChooserView.this);
                }
            } else {
                if (!selectionType.isExplicit() || openOnItemClick) {
                    item.open(ChooserView.this);
                } else if (isSelectable(item)) {
                    toggleSelection(item);
                }
            }
        }
    };

    /**
     * A long click starts explicit selection only from the ENABLED state and checks the pressed
     * item; otherwise it may open the item's menu, and returning false lets the normal click
     * handling run.
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final BrowserItem item = adapter.getItem(position);

            if (allowStartSelectionMode && selectionType.isExplicit() && selectionMode == ActivationState.ENABLED) {
                setSelectionMode(ActivationState.STARTED);
                if (isSelectable(item)) {
                    toggleSelection(item);
                }
                return true;
            }
            if (editOnItemLongClick) {
                return item.showMenu(ChooserView.this);
            }
            return false;
        }
    };

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the view; every adapter and view change from a load goes through it.
     */
    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new Handler() {

        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                // Returning to backItem pushes no history; loading a different item pushes the
                // shown one with its scroll position; reloading the shown item pushes nothing.
                // With histMaxSize 100 and a 101st entry, the oldest at index 0 is dropped.
                case MSG_LOAD_ENTER: {
                    final BrowserItem item = (BrowserItem) msg.obj;
                    setLoading(true);
                    setDoneState(LoadState.LOADING);
                    if (backItem != null && item.equals(backItem)) {
                        backItem = null;
                    } else if (displayedItem != null && !item.equals(displayedItem)) { // navigation to new child
                        history.add(displayedItem);
                        while (history.size() > histMaxSize) {
                            history.remove(0);
                        }
                        scrollPositions.put(displayedItem.getPath(), firstVisibleItem);
                    }

                    // The list is emptied before the new items arrive, so items from two loads
                    // never mix.
                    adapter.getItems().clear();
                    adapter.notifyDataSetChanged();
                    if (useHeaderLayout) {
                        headerLayout.setTitle(item.getName());
                    }
                    if (useSubHeaderLayout) {
                        // The path row is rebuilt from scratch by the tag messages that follow.
                        pathLayout.removeAllViews();
                    }
                    displayedItem = item;
                    break;
                }

                // A BrowserItem tag becomes a path button plus a separator unless arg2 flags it as
                // the last tag; an ActionItem is the search tag button. Without a sub-header the
                // messages arrive but add nothing.
                case MSG_ADD_TAG_PATH: {
                    if (msg.obj instanceof BrowserItem) {
                        BrowserItem tag = (BrowserItem) msg.obj;
                        final boolean enabled = msg.arg1 == 1;
                        final boolean searchItem = msg.arg2 == 1;
                        if (useSubHeaderLayout) {
                            addPathItem(tag, enabled);
                            if (!searchItem) { // hide sub-path last separator
                                addPathSeparator();
                            }
                        }
                    } else { // ActionItem
                        ActionItem item = (ActionItem) msg.obj;
                        if (useSubHeaderLayout) {
                            addPathButton(item);
                        }
                    }
                    break;
                }

                // Each arriving item is shown at once; for searches the list is revealed at the
                // first item, otherwise it stays hidden until setLoading(false).
                case MSG_ADD_ITEM: {
                    BrowserItem item = (BrowserItem) msg.obj;
                    adapter.getItems().add(item);
                    adapter.notifyDataSetChanged();
                    if (hasParentItem && adapter.getItems().size() == 1) {
                        getCurrentAbsListView().setVisibility(VISIBLE); // show now
                    }
                    break;
                }

                case MSG_REMOVE_ITEM: {
                    BrowserItem item = (BrowserItem) msg.obj;
                    adapter.getItems().remove(item);
                    adapter.notifyDataSetChanged();
                    break;
                }

                case MSG_REFRESH_ADAPTER: {
                    List<BrowserItem> items = (List<BrowserItem>) msg.obj;
                    adapter.getItems().clear();
                    adapter.getItems().addAll(items);
                    adapter.notifyDataSetChanged();
                    break;
                }

                // Like the end of LOAD_EXIT, clears directoryLoader and wakes a waiting
                // exploreItem helper.
                case MSG_NOTIFY_DATA: {
                    updateDoneState();
                    directoryLoader = null;
                    synchronized (loaderLock) {
                        loaderLock.notify(); // nofify unlocked loaderLock
                    }
                    break;
                }

                // Hides the path row when no tags were added, otherwise scrolls it to the right
                // end after layout so the current tag is visible; a post is needed because the new
                // tag widths are not measured yet.
                case MSG_LOAD_EXIT: {
                    if (useSubHeaderLayout) {
                        final boolean showPathLayout = pathLayout.getChildCount() > 0;
                        pathLayout.setVisibility(showPathLayout ? VISIBLE : GONE);
                        if (showPathLayout) {
                            pathScrollView.post(new Runnable() { // fix horizontal scrollbar
                                @Override
                                public void run() {
                                    pathScrollView.fullScroll(View.FOCUS_RIGHT);
                                }
                            });
                        }
                    }

                    updateDoneState();
                    setLoading(false);
                    // A preselected item wins; otherwise a saved position for the shown path is
                    // restored. Example: leaving /a at first visible item 12 for /a/b saves 12
                    // under /a; navigating back pops /a and this scrolls to 12.
                    int scrollPos = 0;
                    final boolean searchRes = scrollToIndex != -1;
                    if (searchRes) { // scroll to the first preselected item
                        scrollPos = scrollToIndex;
                    } else if (displayedItem != null) { // restore last directory scroll position
                        Integer pos = scrollPositions.remove(displayedItem.getPath());
                        scrollPos = pos != null ? pos.intValue() : 0;
                    }
                    setScrollPosition(scrollPos);
                    // Highlights set by the loader are cleared after highlightTime only when a
                    // preselected item was found.
                    if (searchRes) {
                        unhighlightItemsLater();
                    }
                    // Clearing and notifying here releases the exploreItem helper waiting in
                    // loaderLock so it can start the next loader.
                    directoryLoader = null; // nullify directory loader
                    synchronized (loaderLock) {
                        loaderLock.notify(); // nofify unlocked loaderLock
                    }
                    break;
                }

                // Puts the header into the LOADING state, which hides both the done and the header
                // controls.
                case MSG_DONE_ENABLE: {
                    setDoneState(LoadState.LOADING);
                    break;
                }
                default:
            }
        }
    };

    public ChooserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the three layout flags from XML attributes; no thumbnail cache is passed, so the
     * adapter keeps its initial image loader.
     */
    public ChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleable.ChooserView, defStyleAttr, 0);
        useHeaderLayout = a.getBoolean(ResourceIds.Styleable.ChooserView_useHeaderLayout, false);
        useSubHeaderLayout = a.getBoolean(ResourceIds.Styleable.ChooserView_useSubHeaderLayout, false);
        usePrepareLayout = a.getBoolean(ResourceIds.Styleable.ChooserView_usePrepareLayout, false);
        a.recycle();

        initViews(null);
    }

    /**
     * Programmatic constructor; the flags must be set before initViews, which removes the parts
     * left unused.
     */
    public ChooserView(Context context, boolean useHeaderLayout, boolean useSubHeaderLayout,
                       boolean usePrepareLayout, ThumbnailCache thumbCatcher) {
        super(context);
        this.useHeaderLayout = useHeaderLayout;
        this.useSubHeaderLayout = useSubHeaderLayout;
        this.usePrepareLayout = usePrepareLayout;
        initViews(thumbCatcher);
    }

    public ChooserView(Context context, ThumbnailCache thumbCatcher) {
        this(context, true, true, true, thumbCatcher);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Pauses image loading while hidden and resumes with a refresh when visible; skipped in the
     * layout editor.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int newVisibility) {
        super.onVisibilityChanged(changedView, newVisibility);
        if (isInEditMode()) {
            return;
        }
        if (newVisibility == VISIBLE) {
            adapter.getImageLoader().setPaused(false);
            adapter.notifyDataSetChanged();
        } else {
            adapter.getImageLoader().setPaused(true);
        }
    }

    /**
     * Cancels a running load when the view leaves the window; the loader still posts LOAD_EXIT
     * through the finally block.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (directoryLoader != null) {
            directoryLoader.cancel();
        }
        adapter.refresh();
    }

    /**
     * A null cache keeps the current image loader.
     */
    public void setThumbCatcher(ThumbnailCache thumbCatcher) {
        if (thumbCatcher != null) {
            adapter.setImageLoader(new ImageLoader(getContext(), thumbCatcher));
        }
    }

    public void setOnLoadListener(LoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void setOnFilteringListener(FilteringListener onFilteringListener) {
        this.onFilteringListener = onFilteringListener;
    }

    public void setOnTagLongClickListener(TagLongClickListener onTagLongClickListener) {
        this.onTagLongClickListener = onTagLongClickListener;
    }

    public void setOnSearchTagClickListener(SearchTagClickListener onSearchTagClickListener) {
        this.onSearchTagClickListener = onSearchTagClickListener;
    }

    public void setOnDoneStateListener(DoneStateListener onDoneStateListener) {
        this.onDoneStateListener = onDoneStateListener;
    }

    /**
     * Only warns when there is no header; clearing the listener recomputes the done state right
     * away.
     */
    public void setOnDoneListener(DoneListener onDoneListener) {
        if (!useHeaderLayout) {
            Logger.error(TAG, "HeaderLayout not used!");
        }
        this.onDoneListener = onDoneListener;
        if (onDoneListener == null) {
            updateDoneState();
        }
    }

    /**
     * Replaces the built-in click handling installed by initViews.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemListView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        itemListView.setOnItemLongClickListener(listener);
    }

    public ItemListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Installs a default callback wired to this view when the new adapter has none. With syncState
     * and an existing adapter, it copies the display settings and that adapter's callback
     * (replacing the default just installed) and moves its items over, leaving the old adapter
     * empty.
     */
    public void setAdapter(ItemListAdapter newAdapter, boolean syncState) {
        if (newAdapter.getCallback() == null) {
            newAdapter.setCallback(new ItemListAdapter.ItemCallback() {
                @Override
                public boolean isMultiSelect() {
                    return ChooserView.this.isSelectionActive();
                }

                @Override
                public boolean isSelectable() {
                    return ChooserView.this.isSelectionControlVisible();
                }

                @Override
                public boolean isItemCheckable(BrowserItem item) {
                    return ChooserView.this.isSelectable(item);
                }

                @Override
                public boolean isItemSelected(BrowserItem item) {
                    return item.isChecked();
                }

                @Override
                public void onItemClicked(BrowserItem item) {
                    ChooserView.this.toggleSelection(item);
                }

                @Override
                public void onViewModeChanged(ChooserDesign viewMode) {
                    if (useHeaderLayout) {
                        designImage.setImageResource(viewMode.next().getTitleRes(darkHeader));
                    }
                }
            });
        }
        if (adapter != null && syncState) {
            newAdapter.setIconProvider(adapter.getIconProvider());
            newAdapter.setDisplay(adapter.getDisplay());
            newAdapter.setCallback(adapter.getCallback());
            newAdapter.setViewMode(adapter.getViewMode());
            newAdapter.setIconSize(adapter.getIconSize());
            newAdapter.setShowExtension(adapter.isShowExtension());
            newAdapter.setShowLeftDetail(adapter.isShowLeftDetail());
            newAdapter.setShowRightDetail(adapter.isShowRightDetail());
            newAdapter.setColumnWidth(adapter.getColumnWidth());
            newAdapter.setGridItemSize(adapter.getGridItemSize());
            newAdapter.setGridIconSize(adapter.getGridIconSize());
            newAdapter.setGridMiniIconSize(adapter.getGridMiniIconSize());
            newAdapter.setGridCheckboxSize(adapter.getGridCheckboxSize());
            newAdapter.setListItemSize(adapter.getListItemSize());
            newAdapter.setListIconSize(adapter.getListIconSize());
            newAdapter.setListMiniIconSize(adapter.getListMiniIconSize());
            newAdapter.setListCheckboxSize(adapter.getListCheckboxSize());
            newAdapter.setGridIconMargin(adapter.getGridIconMargin());
            newAdapter.setGridCheckboxMargin(adapter.getGridCheckboxMargin());
            newAdapter.setListIconMargin(adapter.getListIconMargin());
            newAdapter.setListCheckboxMargin(adapter.getListCheckboxMargin());
            newAdapter.getItems().clear();
            newAdapter.getItems().addAll(adapter.getItems());
            adapter.getItems().clear();
            adapter.notifyDataSetChanged();
            newAdapter.notifyDataSetChanged();
        }
        if (useHeaderLayout) {
            // The design button shows the mode its next click will switch to.
            designImage.setImageResource(newAdapter.getViewMode().next().getTitleRes(darkHeader));
        }
        itemListView.setAdapter(newAdapter);
        adapter = newAdapter;
    }

    /**
     * @return the order
     */
    public SortOrder getOrder() {
        return order;
    }

    /**
     * @param order the order to set
     */
    public void setOrder(SortOrder order) {
        this.order = order;
    }

    /**
     * @return the selectionType
     */
    public SelectionMode getSelectionType() {
        return selectionType;
    }

    /**
     * @param selectionType the selectionType to set
     */
    public void setSelectionType(SelectionMode selectionType) {
        this.selectionType = selectionType;
    }

    /**
     * @return the selectionMode
     */
    public ActivationState getSelectionMode() {
        return selectionMode;
    }

    /**
     * @param mode the explicit active state to set
     */
    public void setSelectionMode(ActivationState mode) {
        this.selectionMode = mode;
    }

    /**
     * True when explicit selection is set and either selection was started, or the mode is AUTO
     * with multiSelect, dontOpenWithSelection and at least one checked item. Example: in AUTO with
     * nothing checked a click opens the item; once one is checked, clicks toggle.
     */
    public boolean isSelectionActive() {
        return selectionType.isExplicit()
                && ((selectionMode == ActivationState.STARTED)
                || (selectionMode == ActivationState.AUTO && multiSelect && dontOpenWithSelection && hasSelection()));
    }

    /**
     * @return the multiSelect
     */
    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * @param multiSelect the multiSelect to set
     */
    public void setMultiSelect(boolean multiSelect) {
        // Only logs a warning; the value is stored anyway.
        if (selectionType == SelectionMode.AS_EXPLORER) {
            Logger.warn(TAG, "Useless multiSelect with AS_EXPLORER!");
        }
        this.multiSelect = multiSelect;
    }

    public void setCheckableOnUniqueSelect(boolean checkableOnUniqueSelect) {
        if (selectionType == SelectionMode.AS_EXPLORER) {
            Logger.warn(TAG, "Useless checkableOnUniqueSelect with AS_EXPLORER!");
        }
        this.checkableOnUniqueSelect = checkableOnUniqueSelect;
    }

    public void setDontOpenWithSelection(boolean dontOpenWithSelection) {
        this.dontOpenWithSelection = dontOpenWithSelection;
    }

    public void setOpenOnItemClick(boolean openOnItemClick) {
        this.openOnItemClick = openOnItemClick;
    }

    public void setEditOnItemLongClick(boolean editOnItemLongClick) {
        this.editOnItemLongClick = editOnItemLongClick;
    }

    /**
     * @param showHidden the showHidden to set
     */
    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    public boolean isShowOnlyDirs() {
        return showOnlyDirs;
    }

    /**
     * @param showOnlyDirs the showOnlyDirs to set
     */
    public void setShowOnlyDirs(boolean showOnlyDirs) {
        if (selectionType != SelectionMode.ONLY_DIRS) {
            Logger.warn(TAG, "Without sense showOnlyDirs with " + selectionType + "!");
        }
        this.showOnlyDirs = showOnlyDirs;
    }

    public void setShowDesignControl(boolean showDesignControl) {
        if (!useHeaderLayout) {
            Logger.error(TAG, "HeaderLayout not used!");
        }
        this.showDesignControl = showDesignControl;
    }

    /**
     * @param showOrderControl the showOrderControl to set
     */
    public void setShowOrderControl(boolean showOrderControl) {
        if (!useHeaderLayout) {
            Logger.error(TAG, "HeaderLayout not used!");
        }
        this.showOrderControl = showOrderControl;
    }

    public void setGenTags(boolean genTags) {
        this.genTags = genTags;
    }

    public void setGenDisabledTags(boolean genDisabledTags) {
        this.genDisabledTags = genDisabledTags;
    }

    public void setAllowStartSelectionMode(boolean allowStartSelectionMode) {
        this.allowStartSelectionMode = allowStartSelectionMode;
    }

    public long getHighlightTime() {
        return highlightTime;
    }

    public void setHighlightTime(long highlightTime) {
        this.highlightTime = highlightTime;
    }

    public int getHistMaxSize() {
        return histMaxSize;
    }

    public void setHistMaxSize(int histMaxSize) {
        // Negative values are clamped to 0.
        this.histMaxSize = histMaxSize < 0 ? 0 : histMaxSize;
    }

    public String getFileFilter() {
        return fileFilter;
    }

    public void setFileFilter(String fileFilter) {
        this.fileFilter = fileFilter;
    }

    public void setDoneIcon(int doneIcon) {
        if (!useHeaderLayout) {
            Logger.error(TAG, " HeaderLayout not used!");
        }
        this.doneIcon = doneIcon;
    }

    /**
     * @param emptyText the emptyText to set
     */
    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    /**
     * While loading, the list and empty text are hidden. Afterwards the empty text shows only for
     * a finished, uncancelled load with no items, and only without showOnlyDirs and a file filter
     * unless a custom empty text is set; otherwise the list view stays visible even when empty.
     */
    public void setLoading(boolean loading) {
        if (usePrepareLayout) {
            prepareLayout.setVisibility(loading ? VISIBLE : GONE);
        }
        if (loading) { // prepare to load
            emptyView.setVisibility(GONE);
            getCurrentAbsListView().setVisibility(GONE);
        } else {
            boolean empty = !loadCancelled && adapter.getItems().isEmpty()
                    && ((!showOnlyDirs && fileFilter == null) || emptyText != null);
            emptyView.setText(emptyText != null ? emptyText : getContext().getString(ResourceIds.StringRes.empty));
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            getCurrentAbsListView().setVisibility(empty ? GONE : VISIBLE);
        }
    }

    public List<BrowserItem> getHistList() {
        return history;
    }

    /**
     * @return the rootItem
     */
    public BrowserItem getRootItem() {
        return rootItem;
    }

    public void setRootItem(BrowserItem rootItem) {
        this.rootItem = rootItem;
    }

    /**
     * @return the currentItem
     */
    public BrowserItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Counts checked items over the whole adapter, not only selectable ones.
     */
    public boolean hasSelection() {
        return getSelectionCount() > 0;
    }

    public void resetSelection() {
        deselectAll();
    }

    /**
     * Leaves a started selection by going back to ENABLED and unchecking every item; any other
     * mode returns false.
     */
    public boolean exitSelectionMode() {
        if (selectionMode == ActivationState.STARTED) {
            setSelectionMode(ActivationState.ENABLED);
            resetSelection();
            return true;
        }
        return false;
    }

    /**
     * Returns the effective {@link BrowserItem[] lsits}.
     *
     * @return the aray of displayed {@link BrowserItem}
     */
    public BrowserItem[] getItems() {
        // Returns a snapshot, so later loads do not change the returned array.
        List<BrowserItem> itemsCopy = new ArrayList<BrowserItem>(adapter.getItems());
        return itemsCopy.toArray(new BrowserItem[itemsCopy.size()]);
    }

    /**
     * Returns the effective checked/selected {@link BrowserItem[] lsits}.
     *
     * @return the aray of checked {@link BrowserItem}
     */
    public BrowserItem[] getSelectedItems() {
        List<BrowserItem> itemsCopy = new ArrayList<BrowserItem>(adapter.getItems());
        List<BrowserItem> selectedItems = new ArrayList<BrowserItem>();
        for (BrowserItem item : itemsCopy) {
            if (item.isChecked()) {
                selectedItems.add(item);
            }
        }
        return selectedItems.toArray(new BrowserItem[selectedItems.size()]);
    }

    /**
     * Returns the first checked item in adapter order; with nothing checked, the current directory
     * stands in when single selection covers directories, else null.
     */
    public BrowserItem getSelectedItem() {
        BrowserItem[] selected = getSelectedItems();
        if (selected.length > 0) {
            return selected[0];
        }
        return !multiSelect && selectionType.includesDirs() ? currentItem : null;
    }

    /**
     * Ignores null and throws off the main thread. The wait for the old loader runs on a new
     * thread because it ends only when the UI thread handles LOAD_EXIT; waiting on the UI thread
     * itself would never finish.
     */
    public void exploreItem(final BrowserItem item, final StartListener onStartListener, final String... selectedNames) {
        if (item == null) {
            return;
        }
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Only the original thread that explore a item.");
        }
        exitSelectionMode();

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (loaderLock) {
                    // Loops because another exploreItem call may have started a loader in between;
                    // wait releases the lock until the UI thread notifies it.
                    while (directoryLoader != null) { // cancel current loader thread
                        directoryLoader.cancel();
                        try {
                            loaderLock.wait();
                        } catch (InterruptedException e) {
                            // nothing
                        }
                    }
                    // Assigned on the helper thread before the loader starts, so getCurrentItem
                    // may change before LOAD_ENTER arrives.
                    currentItem = item;
                    // create new loader
                    directoryLoader = new DirectoryLoader(item, selectedNames);
                    directoryLoader.start(); // and run

                    if (onStartListener != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onStartListener.onStart();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    public void exploreItem(BrowserItem item, String... selectedNames) {
        exploreItem(item, null, selectedNames);
    }

    public void exploreCurrent(String... selectedNames) {
        exploreItem(currentItem, selectedNames);
    }

    /**
     * First drops an active search and reloads the same item; else reloads the last history entry
     * through backItem so it is not pushed again; with empty history it only cancels a running
     * load and returns false.
     */
    public boolean navigateBack() {
        if (currentItem != null && currentItem.getSearch() != null) {
            currentItem.setSearch(null);
            exploreItem(currentItem);
        } else if (!history.isEmpty()) {
            backItem = history.remove(history.size() - 1);
            exploreItem(backItem);
        } else {
            if (directoryLoader != null) {
                directoryLoader.cancel();
            }
            return false;
        }
        return true;
    }

    /**
     * Back first leaves a started selection, then clears any checked items, and only then
     * navigates.
     */
    public boolean handleBackPress() {
        if (exitSelectionMode()) {
            return true;
        }
        if (hasSelection()) {
            resetSelection();
            return true;
        }
        return navigateBack();
    }

    public HeaderLayout getHeaderLayout() {
        return headerLayout;
    }

    public LinearLayout getFooterLayout() {
        return footerLayout;
    }

    public AbsListView getCurrentAbsListView() {
        return itemListView.getAbsListView();
    }

    public void setScrollPosition(int scrollPos) {
        itemListView.scrollToPosition(scrollPos);
    }

    /**
     * Scrolls to the saved first visible item so the same place stays in view after switching
     * between list and grid.
     */
    public void setViewMode(ChooserDesign newViewMode) {
        adapter.setViewMode(newViewMode);
        setScrollPosition(firstVisibleItem); // focus the first visible item
        adapter.notifyDataSetChanged();
    }

    /**
     * Re-sorts only the items already shown, without reloading the directory.
     */
    public void applyOrder(SortOrder newOrder) {
        setOrder(newOrder);
        BrowserItem[] items = getItems();
        sortItems(items);
        adapter.getItems().clear();
        adapter.getItems().addAll(Arrays.asList(items));
        adapter.notifyDataSetChanged();
    }

    public int getCount() {
        return adapter.getItems().size();
    }

    public int getSelectionCount() {
        int count = 0;
        for (BrowserItem item : new ArrayList<BrowserItem>(adapter.getItems())) {
            if (item.isChecked()) {
                ++count;
            }
        }
        return count;
    }

    public int getSelectableCount() {
        int count = 0;
        for (BrowserItem item : new ArrayList<BrowserItem>(adapter.getItems())) {
            if (isSelectable(item)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Single selection unchecks every item, then sets the inverse of the item's earlier state, so
     * clicking the only checked item leaves nothing checked.
     */
    public void toggleSelection(BrowserItem item) {
        final boolean checked = item.isChecked();
        if (!multiSelect) { // uncheck previously checked items
            for (BrowserItem lItem : new ArrayList<BrowserItem>(adapter.getItems())) {
                lItem.setChecked(false);
            }
        }
        item.setChecked(!checked);
        adapter.notifyDataSetChanged();
        updateDoneState();
    }

    /**
     * Replaces the whole selection with exactly the given items, whether or not they are
     * selectable.
     */
    private void setSelection(BrowserItem... items) {
        for (BrowserItem item : new ArrayList<BrowserItem>(adapter.getItems())) {
            item.setChecked(false);
        }
        for (BrowserItem item : items) {
            item.setChecked(true);
        }
        adapter.notifyDataSetChanged();
        updateDoneState();
    }

    /**
     * Checks only items that isSelectable accepts, so hidden or wrong-type items stay unchecked.
     */
    public void selectAll() {
        for (BrowserItem item : new ArrayList<BrowserItem>(adapter.getItems())) {
            if (isSelectable(item)) {
                item.setChecked(true);
            }
        }
        adapter.notifyDataSetChanged();
        updateDoneState();
    }

    public void deselectAll() {
        for (BrowserItem item : new ArrayList<BrowserItem>(adapter.getItems())) {
            item.setChecked(false);
        }
        adapter.notifyDataSetChanged();
        updateDoneState();
    }

    /**
     * Sorts in place by the current order; every comparator reads the order field, and each puts
     * directories before files.
     */
    public void sortItems(BrowserItem[] items) {
        if (items == null || items.length == 0) {
            return;
        }
        switch (order) {
            case DOWN_NAME:
            case UP_NAME: {
                Arrays.sort(items, new Comparator<BrowserItem>() {
                    @Override
                    public int compare(BrowserItem item1, BrowserItem item2) {
                        String name1 = item1.getName();
                        String name2 = item2.getName();
                        if (item1.isDirectory()) {
                            // Ascending, a leading NUL makes a directory name sort before any file
                            // name, e.g. "\0zeta" before "alpha"; descending compares in reverse,
                            // so a high leading character places directories first instead.
                            name1 = (order == SortOrder.UP_NAME ? "\0" : "\uFDFD") + name1;
                        }
                        if (item2.isDirectory()) {
                            name2 = (order == SortOrder.UP_NAME ? "\0" : "\uFDFD") + name2;
                        }
                        return order == SortOrder.UP_NAME ? name1.compareToIgnoreCase(name2)
                                : name2.compareToIgnoreCase(name1);
                    }
                });
                break;
            }

            case DOWN_TIME:
            case UP_TIME: {
                // Adding now to a directory time puts it above every file time when sorting
                // descending, and subtracting now puts it below when ascending. Example,
                // DOWN_TIME: a directory at 1000 becomes 1000 + now and sorts before a file at
                // 5000.
                final long now = System.currentTimeMillis(); // directories always first
                Arrays.sort(items, new Comparator<BrowserItem>() {
                    @Override
                    public int compare(BrowserItem item1, BrowserItem item2) {
                        long modified1 = item1.getModified();
                        long modified2 = item2.getModified();
                        if (item1.isDirectory()) {
                            modified1 += (order == SortOrder.UP_TIME ? -now : now);
                        }
                        if (item2.isDirectory()) {
                            modified2 += (order == SortOrder.UP_TIME ? -now : now);
                        }
                        return modified1 == modified2 ? 0
                                : order == SortOrder.UP_TIME ? (modified1 < modified2 ? -1 : 1)
                                : (modified1 > modified2 ? -1 : 1);
                    }
                });
                break;
            }

            case DOWN_SIZE:
            case UP_SIZE: { // directories always first
                Arrays.sort(items, new Comparator<BrowserItem>() {
                    @Override
                    public int compare(BrowserItem item1, BrowserItem item2) {
                        long size1 = item1.getSize();
                        long size2 = item2.getSize();
                        // Directories come first in both directions; a shift of the size to put
                        // them there would overflow for a positive size.
                        if (item1.isDirectory() != item2.isDirectory()) {
                            return item1.isDirectory() ? -1 : 1;
                        }
                        return size1 == size2 ? 0
                                : order == SortOrder.UP_SIZE ? (size1 < size2 ? -1 : 1)
                                : (size1 > size2 ? -1 : 1);
                    }
                });
                break;
            }

            case UP_TYPE:
            case DOWN_TYPE: { // directories always first
                Arrays.sort(items, new Comparator<BrowserItem>() {
                    @Override
                    public int compare(BrowserItem item1, BrowserItem item2) {
                        String type1;
                        if (item1.isDirectory()) {
                            // Directories get an empty type ascending, which sorts before the NUL
                            // given to files without an extension; descending uses a high
                            // character and the reversed comparison, so directories lead in both
                            // orders.
                            type1 = order == SortOrder.UP_TYPE ? "" : "\uFDFD";
                        } else {
                            type1 = item1.getExtension();
                            if (AppUtils.isBlank(type1)) {
                                type1 = "\0";
                            }
                        }
                        String type2;
                        if (item2.isDirectory()) {
                            type2 = order == SortOrder.UP_TYPE ? "" : "\uFDFD";
                        } else {
                            type2 = item2.getExtension();
                            if (AppUtils.isBlank(type2)) {
                                type2 = "\0";
                            }
                        }
                        return order == SortOrder.UP_TYPE ? type1.compareToIgnoreCase(type2)
                                : type2.compareToIgnoreCase(type1);
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    /**
     * An item must be visible and of a kind the selection type allows.
     */
    public boolean isSelectable(BrowserItem item) {
        return item.isVisible() && (item.isDirectory() ? selectionType.includesDirs() : selectionType.includesFiles());
    }

    /**
     * Non multi-selection ONLY_DIRS only
     */
    public boolean canSelectCurrentDir() {
        // True only for single selection of directories when the current directory itself is
        // selectable; this lets done be enabled with nothing checked.
        return !multiSelect && selectionType == SelectionMode.ONLY_DIRS && currentItem != null
                && isSelectable(currentItem);
    }

    /**
     * Decides whether rows show check controls: AUTO shows them with multiSelect or
     * checkableOnUniqueSelect, ENABLED hides them until selection starts, STARTED shows them.
     */
    public boolean isSelectionControlVisible() {
        boolean selectable = false;
        if (selectionType.isExplicit()) {
            switch (selectionMode) {
                case AUTO:
                    selectable = multiSelect || checkableOnUniqueSelect;
                    break;
                case ENABLED:
                    selectable = false;
                    break;
                case STARTED:
                    selectable = true;
                    break;
                default:
                    throw new IllegalArgumentException("Unk. selection mode: " + selectionMode);
            }
        }
        return selectable;
    }

    /**
     * Help method to know if given {@link BrowserItem} is below {@link #rootItem}.
     *
     * @param child the {@link BrowserItem} to test
     */
    public boolean isBelowRoot(BrowserItem child) {
        // An item counts as below the root unless it contains the root; with no root set every
        // item does.
        return rootItem == null || !child.contains(rootItem);
    }

    private void initViews(ThumbnailCache thumbCatcher) {
        // The values are read by their position in this array, so the indexes below must follow
        // its order.
        TypedArray a = getContext().obtainStyledAttributes(
                new int[]{ResourceIds.AttrRes.darkHeader, ResourceIds.AttrRes.darkDropDown,
                        ResourceIds.AttrRes.chooserBackgroundState, ResourceIds.AttrRes.subHeaderTag,
                        ResourceIds.AttrRes.subHeaderSep, ResourceIds.AttrRes.subHeaderSearchTagIcon});
        darkHeader = a.getBoolean(0, false);
        darkDropDown = a.getBoolean(1, false);
        listItemBackground = a.getResourceId(2, 0);
        subHeaderStyle = a.getResourceId(3, 0);
        subHeaderSepIcon = a.getResourceId(4, 0);
        searchTagIcon = a.getResourceId(5, 0);
        a.recycle();

        // Inflates the full layout into this view; the optional parts are removed further down and
        // their fields set to null, so every later use must check the matching use flag.
        LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutRes.chooser_view, this);
        headerLayout = (HeaderLayout) findViewById(ResourceIds.IdRes.headerLayout);
        designImage = (ImageView) findViewById(ResourceIds.IdRes.imageViewDesign);
        orderImage = (ImageView) findViewById(ResourceIds.IdRes.imageViewOrder);
        selectionText = (TextView) findViewById(ResourceIds.IdRes.textViewSelection);
        doneText = (TextView) findViewById(ResourceIds.IdRes.textViewDone);
        emptyView = (TextView) findViewById(ResourceIds.IdRes.textViewEmpty);
        pathScrollView = (HorizontalScrollView) findViewById(ResourceIds.IdRes.horizontalScrollViewPath);
        pathLayout = (LinearLayout) findViewById(ResourceIds.IdRes.linearLayoutPath);
        prepareLayout = (LinearLayout) findViewById(ResourceIds.IdRes.linearLayoutPrepare);

        ListView listView = (ListView) findViewById(ResourceIds.IdRes.listViewItems);
        GridView gridView = (GridView) findViewById(ResourceIds.IdRes.gridViewItems);

        footerLayout = (LinearLayout) findViewById(ResourceIds.IdRes.linearLayoutFooter);

        RowViewFactory factory = new RowViewFactory(getContext(), ResourceIds.LayoutRes.chooser_list_item,
                ResourceIds.LayoutRes.chooser_grid_item, listItemBackground);
        itemListView = new ListGridController(listView, gridView, factory);
        // Forces left-to-right order so tags read from the root outwards and FOCUS_RIGHT scrolls
        // to the current tag in every locale.
        ViewCompat.setLayoutDirection(pathScrollView, ViewCompat.LAYOUT_DIRECTION_LTR);
        itemListView.setOnScrollListener(scrollListener);
        setOnItemClickListener(itemClickListener);
        setOnItemLongClickListener(itemLongClickListener);
        // The initial adapter has no callback yet, so setAdapter installs the one bound to this
        // view.
        setAdapter(new ItemListAdapter(itemListView, new ArrayList<BrowserItem>(), null), false);

        setThumbCatcher(thumbCatcher);

        if (useHeaderLayout) {
            ((ViewGroup) selectionText.getParent()).removeView(selectionText);
            orderImage.setImageResource(darkHeader ? ResourceIds.DrawableRes.light_order : ResourceIds.DrawableRes.dark_order);

            designImage.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    ChooserDesign newViewMode = adapter.getViewMode().next();
                    setViewMode(newViewMode);
                }
            });

            orderImage.setOnClickListener(new ThrottledClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    List<Row> drList = new ArrayList<Row>();
                    // Eight orders in a four-column grid: ascending orders on the first row,
                    // descending on the second; the current order is marked selected.
                    for (final SortOrder sortOrder : new SortOrder[]{SortOrder.UP_NAME, SortOrder.UP_TIME,
                            SortOrder.UP_SIZE, SortOrder.UP_TYPE, SortOrder.DOWN_NAME, SortOrder.DOWN_TIME,
                            SortOrder.DOWN_SIZE, SortOrder.DOWN_TYPE}) {
                        Drawable drawable = AppUtils.getDrawableCompat(getContext(), sortOrder.getLabelRes(darkDropDown));
                        drList.add(new Row(drawable, null,
                                new Callbacks() {
                                    @Override
                                    public void run() {
                                        applyOrder(sortOrder);
                                    }
                                }).withSelected(sortOrder == order));
                    }
                    DropDownMenus.showDropDownDefault(
                            DropDownMenus.createGridDropDownFromItems(getContext(), drList, 4), orderImage);
                }
            });

            selectionText.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    List<Row> drList = new ArrayList<Row>();

                    // Select all is offered while fewer items are checked than are selectable,
                    // deselect all while any are checked. Example: 3 selectable and 3 checked
                    // offers only deselect all.
                    final int count = getSelectionCount();
                    final int selectableCount = getSelectableCount();
                    if (count < selectableCount) {
                        Drawable drawable = AppUtils.getDrawableCompat(getContext(),
                                darkDropDown ? ResourceIds.DrawableRes.light_select_all : ResourceIds.DrawableRes.dark_select_all);
                        drList.add(new Row(drawable, getContext().getString(ResourceIds.StringRes.select_all),
                                new Callbacks() {
                                    @Override
                                    public void run() {
                                        selectAll();
                                    }
                                }));
                    }
                    if (count > 0 && count <= selectableCount) {
                        Drawable drawable = AppUtils.getDrawableCompat(getContext(),
                                darkDropDown ? ResourceIds.DrawableRes.light_deselect_all : ResourceIds.DrawableRes.dark_deselect_all);
                        drList.add(new Row(drawable, getContext().getString(ResourceIds.StringRes.deselect_all),
                                new Callbacks() {
                                    @Override
                                    public void run() {
                                        deselectAll();
                                    }
                                }));
                    }
                    DropDownMenus.showDropDownDefault(DropDownMenus.createDropDownFromItems(getContext(), drList),
                            selectionText);
                }
            });

            doneText.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (onDoneListener != null) {
                        onDoneListener.onDone();
                    }
                }
            });
        } else {
            ((ViewGroup) headerLayout.getParent()).removeView(headerLayout);
            headerLayout = null;
            designImage = null;
            orderImage = null;
            selectionText = null;
            doneText = null;
        }
        if (!useSubHeaderLayout) {
            ((ViewGroup) pathScrollView.getParent()).removeView(pathScrollView);
            pathScrollView = null;
            pathLayout = null;
        }
        if (!usePrepareLayout) {
            ((ViewGroup) prepareLayout.getParent()).removeView(prepareLayout);
            prepareLayout = null;
        }
    }

    /**
     * @param newState the state to set
     */
    private void setDoneState(LoadState newState) {
        // DONE shows the done button, NO_SELECTION shows the design and order controls, LOADING
        // hides all three.
        final boolean enabled = newState == LoadState.DONE;
        final boolean visible = newState == LoadState.NO_SELECTION;

        if (useHeaderLayout) {
            doneText.setVisibility(enabled ? VISIBLE : GONE);
            designImage.setVisibility(showDesignControl && visible ? VISIBLE : GONE);
            orderImage.setVisibility(showOrderControl && visible ? VISIBLE : GONE);
            if (enabled) {
                doneText.setText(doneIcon == 0 ? getContext().getString(ResourceIds.StringRes.done) : "");
                if (doneIcon != 0) {
                    doneText.setCompoundDrawablesWithIntrinsicBounds(doneIcon, 0, 0, 0);
                }
            }
            // With multiSelect and done enabled the header's left side shows the checked count,
            // otherwise the title moves back there.
            if (multiSelect && enabled) { // use header layout
                selectionText.setText(getContext().getString(ResourceIds.StringRes.selection) + " ("
                        + getSelectionCount() + ")");
                headerLayout.setLeftView(selectionText);
            } else {
                headerLayout.moveTitleToLeft();
            }
        }
        if (onDoneStateListener != null) {
            onDoneStateListener.onDoneStateChanged(newState);
        }
    }

    private void updateDoneState() {
        // Done is enabled only with explicit selection and either a checked item or a selectable
        // current directory.
        setDoneState(selectionType.isExplicit() && (canSelectCurrentDir() || hasSelection()) ? LoadState.DONE
                : LoadState.NO_SELECTION);
    }

    private void addPathButton(final ActionItem item) {
        // Each tag is a fixed 100 by 40 dp text styled with the theme's tag style; the item's id
        // is used as its left drawable resource.
        final LayoutParams lp = new LayoutParams(AppUtils.dpToPx(getResources(), 100), AppUtils.dpToPx(getResources(),
                40));
        final ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), subHeaderStyle);
        TextView tv = new TextView(ctw);
        tv.setLayoutParams(lp);
        tv.setText(item.getText());
        tv.setCompoundDrawablesWithIntrinsicBounds(item.getId(), 0, 0, 0);
        tv.setOnClickListener(item.getListener());
        tv.setEnabled(item.isEnabled());
        pathLayout.addView(tv);
        if (onTagLongClickListener != null) {
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onTagLongClickListener.onTagLongClick(v, item);
                    return true;
                }
            });
        }
    }

    private void addPathItem(final BrowserItem item, boolean enabled) {
        // Clicking a tag clears any search stored on that item and explores it.
        final ActionItem pathItem = new ActionItem().setText(item.getName()).setListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                item.setSearch(null);
                exploreItem(item);
            }
        }).setEnabled(enabled);
        addPathButton(pathItem);
    }

    private void addPathSeparator() {
        // Separators take their width from the icon and a height of 16 dp.
        final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(getResources(), 16));
        ImageView iv = new ImageView(getContext());
        iv.setLayoutParams(lp);
        iv.setImageResource(subHeaderSepIcon);
        pathLayout.addView(iv);
    }

    /**
     * Milliseconds that preselected items stay highlighted after a load; default 2000.
     */
    private long highlightTime = 2000; // 2s

    /**
     * Remove the highlight set for loaded items at end of {@link #highlightTime}.
     */
    private void unhighlightItemsLater() {
        // Copies the items first so later loads cannot change the list being cleared; flags are
        // reset off the UI thread and only the refresh is posted back to it.
        final List<BrowserItem> items = new ArrayList<BrowserItem>(adapter.getItems());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(highlightTime);
                } catch (InterruptedException e) {
                    // nothing
                }
                for (BrowserItem item : items) {
                    item.setHighlighted(false);
                }
                uiHandler.post(new Runnable() { // get UI thread
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }
}
