/*
 * View helpers for the UI. They resolve and cache the theme's icon tint colors, load and tint
 * drawables, and place toasts at fixed heights. They render offscreen views into bitmaps for theme
 * swatches and previews, and bind small list items. Tint lookups feed loadDrawableWithDefaultTint
 * and createThemeSwatch, while inflateThemeItem feeds both theme renderers through
 * renderViewToBitmap. The rest adjusts focus, keyboard, selection and grid spacing on existing
 * views.
 */
package com.torvazo.btaf.ui;

import android.app.Service;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvazo.btaf.config.AppStyle;
import com.torvazo.common.AppUtils;
import com.torvazo.common.FileUtils;
import com.torvazo.common.Logger;
import com.iodroidapps.btaf.R;

public class ViewUtils {
    /**
     * Cached tint color resource ids, where 0 means not yet resolved. Once nonzero they are
     * returned without rereading any theme, whatever context is passed later.
     */
    private static int headerTintRes;
    private static int bodyTintRes;

    private static final String TAG = ViewUtils.class.getName();

    public static int getTintHeaderIconRes(Context context) {
        if (headerTintRes == 0) {
            // Reads the attribute from the given context's theme, and the TypedArray is recycled
            // right after use. A missing attribute leaves 0, so white is returned but not cached,
            // and the next call looks again.
            TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.tintHeaderIcon});
            headerTintRes = a.getResourceId(0, 0);
            a.recycle();
            if (headerTintRes == 0 ) {
                Logger.error(TAG, "getTintHeaderIcon failed!");
                return R.color.white;
            }
        }
        return headerTintRes;
    }

    public static int getTintBodyIconRes(Context context) {
        if (bodyTintRes == 0) {
            TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.tintBodyIcon});
            bodyTintRes = a.getResourceId(0, 0);
            a.recycle();
            // Same fallback as the header tint: gray is returned uncached, so the next call
            // retries.
            if (bodyTintRes == 0) {
                Logger.error(TAG, "getTintBodyIcon failed!");
                return R.color.gray;
            }
        }
        return bodyTintRes;
    }

    /**
     * No copy is made here, so the tint list is set on the drawable passed in; a null drawable
     * gives null back.
     */
    public static Drawable tintDrawable(Context context, Drawable drawable, int baseTintColorRes) {
        Drawable result = null;

        if (drawable != null) {
            result = drawable;
            DrawableCompat.setTintList(result, AppCompatResources.getColorStateList(context, baseTintColorRes));
        }

        return result;
    }

    /**
     * A drawableRes of 0 returns null without loading anything; otherwise the loaded drawable is
     * tinted with the color state list of baseTintColorRes.
     */
    public static Drawable loadTintedDrawable(Context context, int drawableRes, int baseTintColorRes) {
        Drawable result = null;

        if (drawableRes != 0) {
            Drawable drawable = AppUtils.getDrawableCompat(context, drawableRes);
            result = tintDrawable(context, drawable, baseTintColorRes);
        }

        return result;
    }

    public static Drawable loadDrawableWithDefaultTint(Context context, int drawableRes) {
        return loadTintedDrawable(context, drawableRes, getTintBodyIconRes(context));
    }

    public static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, 
                message, Toast.LENGTH_SHORT);
        // Both toasts anchor at the top center: this one sits 56 dp down and showToastLower 94 dp
        // down, so the two land at different heights.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, AppUtils.dpToPx(context.getResources(), 56));
        toast.show();
    }

    public static void showToastLower(Context context, String message) {
        Toast toast = Toast.makeText(context,
                message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, AppUtils.dpToPx(context.getResources(), 94));
        toast.show();
    }

    /**
     * A view that is not attached has no size, so it is measured with EXACTLY specs and laid out
     * at the origin before drawing. The bitmap is ARGB_8888, so 64 x 64 pixels take 64 * 64 * 4 =
     * 16384 bytes.
     */
    public static Bitmap renderViewToBitmap(View view, int width, int height) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.draw(c);
        return bitmap;
    }

    /**
     * Reuses cacheView when it is given and otherwise inflates with no parent. Header and body
     * colors come from the theme, and showText decides whether the body shows the sample "ABC".
     */
    public static View inflateThemeItem(Context context, View cacheView, AppStyle theme, boolean showText) {
        View view = cacheView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.theme_item, null);
        }
        view.findViewById(R.id.themeHeader).setBackgroundResource(theme.getHeaderBackgroundRes());
        TextView tvBody = view.findViewById(R.id.themeBody);
        tvBody.setBackgroundResource(theme.getBodyBackgroundRes());
        tvBody.setTextColor(AppUtils.getColorCompat(context, theme.getTextColorRes()));
        tvBody.setText(showText ? "ABC" : "");
        return view;
    }

    public static Drawable createThemeSwatch(Context context, AppStyle theme) {
        View view = inflateThemeItem(context, null, theme, false);
        // The 2 px padding over a background of the body tint color leaves a thin frame around the
        // 32 dp swatch.
        view.setPadding(2, 2, 2, 2);
        view.setBackgroundResource(ViewUtils.getTintBodyIconRes(context));
        int size = AppUtils.dpToPx(context.getResources(), 32);
        Bitmap bitmap = ViewUtils.renderViewToBitmap(view, size, size);
        return new BitmapDrawable(bitmap);
    }

    public static Drawable createThemePreview(Context context, AppStyle theme) {
        View view = inflateThemeItem(context, null, theme, true);
        int size = AppUtils.dpToPx(context.getResources(), 80);
        Bitmap bitmap = ViewUtils.renderViewToBitmap(view, size, size);
        return new BitmapDrawable(bitmap);
    }

    /**
     * A reused view gets its icon and title overwritten, and a null title hides the title view
     * instead of showing it empty.
     */
    public static View bindCardItem(Context context, View view, int drawableRes, String title) {
        View cardView = view;
        if (cardView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            cardView = inflater.inflate(R.layout.card_small_item, null);
        }
        ImageView imageViewIcon = cardView.findViewById(R.id.imageViewIcon);
        imageViewIcon.setImageResource(drawableRes);
        TextView textViewTitle = cardView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(title);
        textViewTitle.setVisibility(title != null ? View.VISIBLE : View.GONE);
        return cardView;
    }

    public static View createEmptyListView(Context context, String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.empty_list_text, null);
        ((TextView) rootView.findViewById(R.id.textView)).setText(message);
        return rootView;
    }

    /**
     * A disabled view also drops to 60% opacity, and enabling it restores full opacity.
     */
    public static void setEnabledWithAlpha(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : 0.6f);
    }

    public static void showKeyboardOnFocus(final View view) {
        final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus is cleared first so the requestFocus below is a new focus gain. If the view is
            // not shown yet, focus and keyboard wait for attachment and are posted to run after
            // it. The listener removes itself on either attach or detach, so it acts at most once.
            view.clearFocus();
            if (view.isShown()) {
                view.requestFocus();
                imm.showSoftInput(view, 0);
            } else {
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.requestFocus();
                                imm.showSoftInput(view, 0);
                            }
                        });
                        view.removeOnAttachStateChangeListener(this);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        view.removeOnAttachStateChangeListener(this);
                    }
                });
            }
        }
    }

    public static void selectAllOnFocus(final EditText editText, final boolean reset) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Selects from 0 to the length of the text as returned by
                    // FileUtils.removeExtension. With reset true, the listener removes itself
                    // after the first focus gain, so later focus gains leave the selection alone.
                    String startText = FileUtils.removeExtension(editText.getText().toString());
                    editText.setSelection(0, startText.length());
                    if (reset) {
                        editText.setOnFocusChangeListener(null);
                    }
                }
            }
        });
    }

    /**
     * Works only on large screens. maxCount is how many items of itemWidth fit in listMinWidth,
     * and the width of the unused columns is shared out as horizontal spacing. For example, 1200
     * px with 200 px items and 4 columns gives maxCount 6, a total of 400 and a spacing of 100.
     * When the spacing exceeds 20 dp, padding of 20 dp is added and the vertical spacing becomes
     * half the horizontal.
     */
    public static void adjustGridSpacing(GridView gridView, int listMinWidth, int itemWidthDimenRes, int numColumns) {
        Context context = gridView.getContext();
        if (AppUtils.isLargeScreen(context)) {
            int itemWidth = context.getResources().getDimensionPixelSize(itemWidthDimenRes);
            int maxCount = (int) Math.floor((float) listMinWidth / itemWidth);
            if (maxCount > numColumns) {
                int totalSpacing = itemWidth * (maxCount - numColumns);
                int spacing = totalSpacing / numColumns;
                int padding = AppUtils.dpToPx(context.getResources(), 20);
                gridView.setHorizontalSpacing(spacing);
                if (spacing > padding) {
                    gridView.setPadding(padding, padding, padding, padding);
                    gridView.setVerticalSpacing(spacing / 2);
                }
            }
        }
    }
}
