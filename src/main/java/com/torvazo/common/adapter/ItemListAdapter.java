package com.torvazo.common.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvazo.common.AppUtils;
import com.torvazo.common.ImageLoader;
import com.torvazo.common.ListGridController;
import com.torvazo.common.ResourceIds.IdRes;
import com.torvazo.common.ThrottledClickListener;
import com.torvazo.common.ThumbRenderer;
import com.torvazo.common.ThumbnailLoader;
import com.torvazo.common.beans.BrowserItem;
import com.torvazo.common.beans.CacheKey;
import com.torvazo.common.beans.Dimensions;
import com.torvazo.common.beans.IconSet;
import com.torvazo.common.chooser.ChooserDesign;
import com.torvazo.common.chooser.LayoutMode;
import com.torvazo.common.chooser.ThumbSize;

import java.util.List;

/**
 * List/grid adapter for browser items.
 */

public class ItemListAdapter extends ArrayAdapter<BrowserItem> implements ImageLoader.ImageLoadListener {

  private static final String TAG = ItemListAdapter.class.getName();

  // event listener interface
  public interface ItemCallback {

    /**
     * Invoked when the checkbox of an item is clicked.
     * @param item item associated with the clicked view; never null
     */
    void onItemClicked(BrowserItem item);

    /**
     * Invoked to check whether the checkbox of an item is to be shown.
     * @param item item associated with the view; never null
     * @return true when the checkbox for the item is to be shown
     */
    boolean isItemCheckable(BrowserItem item);

    /**
     * Invoked to check whether the view for an item is to be shown as selected.
     * @param item item associated with the view; never null
     * @return true when the view for the item is selected
     */
    boolean isItemSelected(BrowserItem item);

    /**
     * Multiselect flag.
     * @return true when multiselect is enabled
     */
    boolean isMultiSelect();

    /**
     * Whether views are selectable.
     * @return true when views are selectable
     */
    boolean isSelectable();

    /**
     * Invoked when the view mode is changed on the adapter.
     * @param viewMode new view mode; never null
     */
    void onViewModeChanged(ChooserDesign viewMode);
  }

  private final List<BrowserItem> items;
  private ThumbRenderer display;
  private ImageLoader imageLoader;
  private IconSet iconProvider;
  private ListGridController host;
  private ChooserDesign viewMode = ChooserDesign.LIST_WITH_DETAILS;
  private ItemCallback callback;
  private ThumbSize iconSize = ThumbSize.SMALL;
  private boolean showExtension;
  private boolean showLeftDetail;
  private boolean showRightDetail;
  private int columnWidth; // grid only
  private Dimensions gridItemSize;
  private Dimensions gridIconSize;
  private Dimensions gridMiniIconSize;
  private Dimensions gridCheckboxSize;
  private Dimensions listItemSize;
  private Dimensions listIconSize;
  private Dimensions listMiniIconSize;
  private Dimensions listCheckboxSize;
  private Rect gridIconMargin;
  private Rect gridCheckboxMargin;
  private Rect listIconMargin;
  private Rect listCheckboxMargin;
  // listener helpers
  private boolean checkable;
  private boolean selectable;

  protected ItemListAdapter(Context c, List<BrowserItem> list) {
    super(c, 0, list);
    items = list;
  }

  /**
   * Creates a new adapter for browser items.
   * @param host host view for the adapter
   * @param imageLoader image loader for item thumbnails
   */
  public ItemListAdapter(ListGridController host, List<BrowserItem> list, ImageLoader imageLoader) {
    this(host.getContext(), list);
    setHost(host);
    setImageLoader(imageLoader);
    setIconProvider(new IconSet(getContext()));
    setDisplay(new ThumbnailLoader());
  }

  @Override
  public int getViewTypeCount() {
    return 2; // list or grid
  }

  @Override
  public int getItemViewType(int position) {
    // Type 0 is the grid row, 1 is every list design; a recycled view is only offered back for the
    // same type, so a grid row is never rebound as a list row.
    return viewMode == ChooserDesign.GRID ? 0 : 1;
  }

  // binds views to item - fills the item views with content
  @Override
  public View getView(int position, View view, ViewGroup parent) {

    final BrowserItem item = getItem(position);
    // The host may recycle or inflate the view; every field below is set on each call, since a
    // recycled view keeps the state of the item it showed before.
    view = host.getItemView(view, item);

    // first line of the item label
    TextView label = (TextView) view.findViewById(IdRes.textViewTitle);
    String title = item.getName();
    // The extension is appended only for files with a non-blank extension, so "notes" plus "txt"
    // shows "notes.txt", while a folder shows its bare name.
    boolean showExt = showExtension && !item.isDirectory() && !AppUtils.isBlank(item.getExtension());
    label.setText(showExt ? title+'.'+item.getExtension() : title);

    // second, detail
    TextView details = (TextView) view.findViewById(IdRes.textViewTitleDetail);
    if (details != null) {

      boolean on = isListWithDetails();

      details.setVisibility(on ? View.VISIBLE : View.GONE);
      if (on) {
        item.bindName(details);
      }
    }

    // Kept false when the view has no left detail, so a missing field also counts toward hiding
    // the detail panel.
    boolean leftOn = false;
    details = (TextView) view.findViewById(IdRes.textViewLeftDetail);
    if (details != null) {

      leftOn = isDetailVisible(true);

      details.setVisibility(leftOn ? View.VISIBLE : View.GONE);
      if (leftOn) {
        item.bindSize(details);
      }
    }

    boolean rightOn = false;
    details = (TextView) view.findViewById(IdRes.textViewRightDetail);
    if (details != null) {

      rightOn = isDetailVisible(false);

      details.setVisibility(rightOn ? View.VISIBLE : View.GONE);
      if (rightOn) {
        item.bindDate(details);
      }
    }

    // detail area
    LinearLayout dPanel = (LinearLayout) view.findViewById(IdRes.linearLayoutDetails);
    // The panel is hidden unless at least one side detail is shown, so it takes no space when both
    // are off.
    dPanel.setVisibility(leftOn || rightOn ? View.VISIBLE : View.GONE);

    // main, strategy-dependent item icon
    ImageView icon = (ImageView) view.findViewById(IdRes.imageViewIcon);
    bindItemView(item, icon, (ImageView) view.findViewById(IdRes.imageViewOverlap));

    // mime
    ImageView mimeIcon = (ImageView) view.findViewById(IdRes.imageViewMiniIcon);
    int ico;
    if (item.isLink()) { // link to a directory or file
      ico = iconProvider.getSymlinkIcon(item.isMarked());
    }
    else {
      ico = iconProvider.getMimeIcon(item.getPath());
    }
    // A zero resource means the icon set has no icon for this item; the item may then load its own
    // mini icon, and the view is hidden if it cannot.
    if (ico == 0) {
      mimeIcon.setVisibility(item.loadOverlay(mimeIcon) ? View.VISIBLE : View.GONE);
    }
    else {
      mimeIcon.setImageResource(ico);
      mimeIcon.setVisibility(View.VISIBLE);
    }

    // selection
    boolean checked = callback != null && callback.isItemCheckable(item);
    boolean chosen = callback != null && callback.isItemSelected(item);

    // listener applies only for checked items outside multiselect
    ThrottledClickListener clickLsn = selectable && checked && !checkable ? new ThrottledClickListener(){
      @Override
      public void onThrottledClick(View v) {
        callback.onItemClicked(item);
      }
    } : null;

    ImageView check = (ImageView) view.findViewById(IdRes.imageViewCheckbox);
    check.setVisibility(selectable && checked ? View.VISIBLE : View.GONE);
    check.setSelected(chosen);
    check.setOnClickListener(clickLsn);
    check.setClickable(clickLsn != null);

    // The row is drawn selected when the item is highlighted, or when the callback reports it
    // selected while views are not selectable and no checkbox shows.
    host.setItemSelected(view, item.isHighlighted() || (!selectable && chosen));

    // icon elements for hidden items
    AppUtils.setViewAlpha(icon, item.isHidden() ? 0.25f : 1.0f);
    AppUtils.setViewAlpha(mimeIcon, item.isHidden() ? 0.25f : 1.0f);

    // The grid sizes and margins apply to the grid design, the list ones to the list designs.
    if (!viewMode.isList()) {

      if (gridItemSize != null) {
        view.getLayoutParams().width = gridItemSize.getWidth();
        view.getLayoutParams().height = gridItemSize.getHeight();
      }

      if (gridIconSize != null) {
        icon.getLayoutParams().width = gridIconSize.getWidth();
        icon.getLayoutParams().height = gridIconSize.getHeight();
      }

      if (gridMiniIconSize != null) {
        mimeIcon.getLayoutParams().width = gridMiniIconSize.getWidth();
        mimeIcon.getLayoutParams().height = gridMiniIconSize.getHeight();
      }

      if (gridCheckboxSize != null) {
        check.getLayoutParams().width = gridCheckboxSize.getWidth();
        check.getLayoutParams().height = gridCheckboxSize.getHeight();
      }

      // The margin casts need the mini icon and checkbox to sit in a RelativeLayout, or they throw
      // ClassCastException.
      if (gridIconMargin != null) {
        ((RelativeLayout.LayoutParams) mimeIcon.getLayoutParams())
          .setMargins(gridIconMargin.left, gridIconMargin.top, gridIconMargin.right, gridIconMargin.bottom);
      }

      if (gridCheckboxMargin != null) {
        ((RelativeLayout.LayoutParams) check.getLayoutParams())
          .setMargins(gridCheckboxMargin.left, gridCheckboxMargin.top, gridCheckboxMargin.right, gridCheckboxMargin.bottom);
      }
    }
    else {
      if (listItemSize != null) {
        view.getLayoutParams().width = listItemSize.getWidth();
        view.getLayoutParams().height = listItemSize.getHeight();
      }

      if (listIconSize != null) {
        icon.getLayoutParams().width = listIconSize.getWidth();
        icon.getLayoutParams().height = listIconSize.getHeight();
      }

      if (listMiniIconSize != null) {
        mimeIcon.getLayoutParams().width = listMiniIconSize.getWidth();
        mimeIcon.getLayoutParams().height = listMiniIconSize.getHeight();
      }

      if (listCheckboxSize != null) {
        check.getLayoutParams().width = listCheckboxSize.getWidth();
        check.getLayoutParams().height = listCheckboxSize.getHeight();
      }

      if (listIconMargin != null) {
        ((RelativeLayout.LayoutParams) mimeIcon.getLayoutParams())
          .setMargins(listIconMargin.left, listIconMargin.top, listIconMargin.right, listIconMargin.bottom);
      }

      if (listCheckboxMargin != null) {
        ((RelativeLayout.LayoutParams) check.getLayoutParams())
          .setMargins(listCheckboxMargin.left, listCheckboxMargin.top, listCheckboxMargin.right, listCheckboxMargin.bottom);
      }
    }

    return view;
  }

  // refreshes the selection flags from the callback
  @Override
  public void notifyDataSetChanged() {

    // These flags are cached here so getView does not query the callback for each row; with no
    // callback both are false.
    checkable = callback != null && callback.isMultiSelect();
    selectable = callback != null && callback.isSelectable();

    super.notifyDataSetChanged();
  }

  // image loader interface

  @Override
  public int getLoadingResId(CacheKey info) {

    // The icon set resolves the value returned for a cache key.
    return iconProvider.getItemIcon(info);
  }

  @Override
  public void onThumbLoaded(ImageView img, CacheKey info) {
    // activate the (default) overlap twin
    ViewParent p = img.getParent();

    if (p instanceof ViewGroup) {

      ImageView overlap = (ImageView) ((ViewGroup) p).findViewById(IdRes.imageViewOverlap);
      if (overlap != null) {
        overlap.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onThumbFailed(ImageView img, CacheKey info) {

    // A failed thumbnail falls back to the default file icon for the key.
    img.setImageResource(iconProvider.getFileIcon(info));
  }

  /**
   * Binds an image view to a specific item.
   * @param item item to render; never null
   * @param img image view to bind item to; never null
   * @param olap icon to stack img background with; the view is (partially) initialized by this method
   */
  public void bindItemView(BrowserItem item, ImageView img, ImageView olap) {

    CacheKey info = item.getInfo();

    int defIcon = iconProvider.getFileIcon(info);
    int overlayIcon = iconProvider.getOverlayIcon(info);

    // FIT_CENTER is used only when there is no overlay icon and the loader gives no thumbnail for
    // this type at the current size; otherwise FIT_XY fills the view.
    img.setScaleType(overlayIcon == 0 && !isIconShownFor(info) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
    olap.setImageResource(overlayIcon);
    // The overlay stays hidden until onThumbLoaded, so it never shows over a placeholder.
    olap.setVisibility(View.GONE); // show the view after the icon is loaded

    // items with a thumbnail type are handed to the image loader
    if (info.getType() != 0) {

      imageLoader.load(img, info, iconSize);
    }
    else if (info.isDirty()) // an earlier icon load failed
    {
      img.setImageResource(defIcon);
    }
    else if (item.isDirectory()) {

      if (!item.loadThumb(img)) {
        // With no thumbnail of its own, a folder gets the filled icon when it has one or more
        // children, the empty icon otherwise.
        img.setImageResource(iconProvider.getFolderIcon(item.getChildCount() > 0));
      }
    }
    else if (item.getExtension() != null) {

      int extIcon = iconProvider.getExtensionIcon(item.getExtension());
      // A known extension icon wins; only a zero result makes the item try to load its own icon.
      if (extIcon != 0) {
        img.setImageResource(extIcon);
      }
      else {
        if (!item.loadIcon(img)) {
          info.setDirty(true); // known error in loading the icon
          img.setImageResource(defIcon);
        }
      }
    }
    else { // no extension
      info.setDirty(true);
      img.setImageResource(defIcon);
    }
  }

  /**
   * Releases the image loader and clears the cached icons.
   */
  public void refresh() {

    imageLoader.release();
    iconProvider.clearIcons();
    if (display != null) {
      display.recycleBitmaps();
    }
  }

  // beans

  public final List<BrowserItem> getItems() {
    return items;
  }

  public ListGridController getHost() {
    return host;
  }

  public final ImageLoader getImageLoader() {
    return imageLoader;
  }

  public void setImageLoader(ImageLoader imageLoader) {
    this.imageLoader = imageLoader;

    if (imageLoader != null) {
      imageLoader.setListener(this);
      imageLoader.getThumbExtractor().setGroupThumbFactory(display);
    }
  }

  public IconSet getIconProvider() {
    return iconProvider;
  }

  public void setIconProvider(IconSet iconProvider) {
    this.iconProvider = iconProvider;
    // Called again so the renderer picks up the new icon set's folder icons, and through
    // setImageLoader the loader gets the renderer.
    setDisplay(display); // force cross-settings
  }

  public ThumbRenderer getDisplay() {
    return display;
  }

  public void setDisplay(ThumbRenderer display) {
    this.display = display;
    if (display != null && iconProvider != null) {
      display.setBackResId(iconProvider.getFolderBackIcon());
      display.setFrontResId(iconProvider.getFolderFrontIcon());
    }
    // Ends by calling setImageLoader, so the loader always holds the current renderer;
    // setIconProvider calls back here, so no setter leaves the three out of step.
    setImageLoader(imageLoader); // force cross-settings
  }

  public ItemCallback getCallback() {
    return callback;
  }

  public void setCallback(ItemCallback callback) {
    this.callback = callback;
  }

  public ChooserDesign getViewMode() {
    return viewMode;
  }

  /**
   * Changes the ChooserDesign and raises event if necessary.
   * @param mode new mode; never null
   */
  public void setViewMode(ChooserDesign mode) {

    // The old mode is read first, so the callback hears only a real change, while the host is told
    // the mode on every call.
    boolean modeChanged = mode != viewMode;

    viewMode = mode;
    if (host != null) {
      host.setMode(mode == ChooserDesign.GRID ? LayoutMode.GRID : LayoutMode.LIST);
    }

    if (callback != null && modeChanged) {
      callback.onViewModeChanged(mode);
    }
  }

  public ThumbSize getIconSize() {
    return iconSize;
  }

  public void setIconSize(ThumbSize iconSize) {
    this.iconSize = iconSize;
  }

  public boolean isShowExtension() {
    return showExtension;
  }

  public void setShowExtension(boolean showExtension) {
    this.showExtension = showExtension;
  }

  public boolean isShowLeftDetail() {
    return showLeftDetail;
  }

  public void setShowLeftDetail(boolean showLeftDetail) {
    this.showLeftDetail = showLeftDetail;
  }

  public boolean isShowRightDetail() {
    return showRightDetail;
  }

  public void setShowRightDetail(boolean showRightDetail) {
    this.showRightDetail = showRightDetail;
  }

  public int getColumnWidth() {
    return columnWidth;
  }

  /**
   * Sets column width in the grid view.
   * @param width width in pixels
   */
  public void setColumnWidth(int width) {

    // Zero or negative widths are ignored and the old value kept; this needs the host to be set.
    if (width > 0) {
      columnWidth = width;
      host.getGridView().setColumnWidth(width);
    }
  }

  public Dimensions getGridItemSize() {
    return gridItemSize;
  }

  public void setGridItemSize(Dimensions gridItemSize) {
    this.gridItemSize = gridItemSize;
  }

  public Dimensions getGridIconSize() {
    return gridIconSize;
  }

  public void setGridIconSize(Dimensions gridIconSize) {
    this.gridIconSize = gridIconSize;
  }

  public Dimensions getGridMiniIconSize() {
    return gridMiniIconSize;
  }

  public void setGridMiniIconSize(Dimensions gridMiniIconSize) {
    this.gridMiniIconSize = gridMiniIconSize;
  }

  public Dimensions getGridCheckboxSize() {
    return gridCheckboxSize;
  }

  public void setGridCheckboxSize(Dimensions gridCheckboxSize) {
    this.gridCheckboxSize = gridCheckboxSize;
  }

  public Dimensions getListItemSize() {
    return listItemSize;
  }

  public void setListItemSize(Dimensions listItemSize) {
    this.listItemSize = listItemSize;
  }

  public Dimensions getListIconSize() {
    return listIconSize;
  }

  public void setListIconSize(Dimensions listIconSize) {
    this.listIconSize = listIconSize;
  }

  public Dimensions getListMiniIconSize() {
    return listMiniIconSize;
  }

  public void setListMiniIconSize(Dimensions listMiniIconSize) {
    this.listMiniIconSize = listMiniIconSize;
  }

  public Dimensions getListCheckboxSize() {
    return listCheckboxSize;
  }

  public void setListCheckboxSize(Dimensions listCheckboxSize) {
    this.listCheckboxSize = listCheckboxSize;
  }

  public Rect getGridIconMargin() {
    return gridIconMargin;
  }

  public void setGridIconMargin(Rect gridIconMargin) {
    this.gridIconMargin = gridIconMargin;
  }

  public Rect getGridCheckboxMargin() {
    return gridCheckboxMargin;
  }

  public void setGridCheckboxMargin(Rect gridCheckboxMargin) {
    this.gridCheckboxMargin = gridCheckboxMargin;
  }

  public Rect getListIconMargin() {
    return listIconMargin;
  }

  public void setListIconMargin(Rect listIconMargin) {
    this.listIconMargin = listIconMargin;
  }

  public Rect getListCheckboxMargin() {
    return listCheckboxMargin;
  }

  public void setListCheckboxMargin(Rect listCheckboxMargin) {
    this.listCheckboxMargin = listCheckboxMargin;
  }

  // utils

  /**
   * Sets the host view.
   * @param host host view; never null
   */
  protected void setHost(ListGridController host) {

    this.host = host;

    // Pushes the current mode to the new host; the callback is not told, as the mode is unchanged.
    setViewMode(viewMode); // call explicitly this setter
  }

  // test for current mode
  protected boolean isListWithDetails() {
    return viewMode == ChooserDesign.LIST_WITH_DETAILS;
  }

  // test for current mode
  protected boolean isDetailVisible(boolean left) {
    // A side detail always shows in the detail list and, in the grid, only when its flag is set;
    // other designs never show it.
    return viewMode == ChooserDesign.LIST_WITH_DETAILS
      || (viewMode == ChooserDesign.GRID && (left && showLeftDetail || !left && showRightDetail));
  }

  // whether the loader provides thumbnails for this type at the current size
  protected boolean isIconShownFor(CacheKey info) {
    // A null key is checked as type 0.
    return imageLoader.getThumbExtractor().shouldExtract(iconSize, info != null ? info.getType() : 0);
  }
}
