/*
 * Builds a group thumbnail. Subclasses pick the member thumbnails in layoutThumbs, and create
 * merges their bitmaps with a Merger or by style, then draws the result between back and front
 * frame bitmaps decoded from drawable resources. computeLayout derives the frame size and the
 * offset of the merged image from ScaleInfo or the style. It caches the decoded frame bitmaps
 * until the size or a resource id changes. Each unit's metadata is stored as JSON under its name
 * in the entry's metadata extra.
 */
package com.torvazo.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.CacheKey;
import com.torvazo.common.beans.CacheMetadata;
import com.torvazo.common.beans.Dimensions;
import com.torvazo.common.beans.UnitSpec;
import com.torvazo.common.chooser.ThumbSize;
import com.torvazo.common.chooser.ThumbnailProvider;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ThumbRenderer implements ThumbExtractor.GroupThumbFactory {
	private static final String TAG = ThumbRenderer.class.getName();

	/**
	 * Style sets the frame proportions in computeLayout and the merge in mergeBitmaps: NONE keeps
	 * one bitmap, FUN fans them out with rotation and CARD stacks them with skew.
	 */
	public enum Style {NONE, FUN, CARD}

	public interface Merger {
		Bitmap merge(Dimensions frameSize, Bitmap[] bitmaps);
	}

	/**
	 * When set, this replaces the style-based layout: scaleX and scaleY multiply the thumbnail
	 * size and must each be at least 1, and iconLeft and iconTop become the draw offset.
	 */
	public class ScaleInfo {
		public float scaleX, scaleY, iconLeft, iconTop;

		@Override
		public String toString() {
			return "{scaleX=" + scaleX + ", scaleY=" + scaleY + ", iconLeft=" + iconLeft + ", iconTop=" + iconTop + "}";
		}
	}

	protected ScaleInfo scale;
	/**
	 * Frame bitmaps owned by this object. They are recycled and decoded again after a resource id
	 * or the size changes.
	 */
	protected Bitmap backBitmap, frontBitmap;
	protected Merger merger;
	protected Dimensions resSize, frameSize;
	protected int backResId = ResourceIds.DrawableRes.directory_back;
	protected int frontResId = ResourceIds.DrawableRes.directory_front;
	protected float offsetX, offsetY;
	protected Style style = Style.NONE;

	public void setBackResId(int backResId) {
		this.backResId = backResId;
		recycleBitmaps();
	}

	public void setFrontResId(int frontResId) {
		this.frontResId = frontResId;
		recycleBitmaps();
	}

	private void updateSize(Dimensions dims) {
		if (!dims.equals(resSize)) {
			recycleBitmaps();
		}
		resSize = dims;
	}

	@Override
	public BitmapEntry create(ThumbnailProvider provider, CacheKey key, ThumbSize thumbSize, boolean full) {
		Dimensions dims = provider.getThumbnailSize(thumbSize);
		Resources res = provider.getContext().getResources();
		computeLayout(res, dims);
		BitmapEntry bitmapEntry = null;
		UnitSpec[] units = layoutThumbs(provider, key.getExtra(), thumbSize, full);
		Bitmap back = null;
		JSONObject extra = new JSONObject();
		if (units != null) {
			Bitmap[] bitmaps = new Bitmap[units.length];
			for (int i = 0; i < units.length; i++) {
				UnitSpec spec = units[i];
				bitmaps[i] = spec.getUnit().getBitmap();
				try {
					extra.put(spec.getName(), spec.getUnit().getMetadata().toJson());
				} catch (JSONException e) {
					Logger.error(TAG, "build thumb info extra json error", e);
				}
			}
			back = mergeBitmaps(bitmaps);
		}
		back = drawOverlay(back);
		if (back != null) {
			CacheMetadata metadata = new CacheMetadata(
					key.getType(), key.getFormat(), null, -1, -1, extra.toString());
			bitmapEntry = new BitmapEntry(back, metadata);
		}
		return bitmapEntry;
	}

	public void recycleBitmaps() {
		if (backBitmap != null) {
			backBitmap.recycle();
		}
		if (frontBitmap != null) {
			frontBitmap.recycle();
		}
		backBitmap = null;
		frontBitmap = null;
	}

	protected void computeLayout(Resources res, Dimensions dims) {
		updateSize(dims);
		// Layout is recomputed only while a frame bitmap is missing, and a resource id of 0 leaves
		// its bitmap null, so the layout is recomputed on every call in that case.
		if (backBitmap == null || frontBitmap == null) {
			if (scale != null) {
				if (scale.scaleX < 1 || scale.scaleY < 1) {
					throw new IllegalArgumentException("The scale of the thumb must be equal or greater than 1: " + scale);
				}
				frameSize = dims.scale(scale.scaleX, scale.scaleY);
				offsetX = scale.iconLeft;
				offsetY = scale.iconTop;
			} else {
				switch (style) {
					case NONE:
						frameSize = dims.scaleUniform(1.2f);
						// The merged image is centred horizontally and aligned to the top; a frame
						// width of 120 and a thumb width of 100 give offsetX 10.
						offsetX = frameSize.getWidth() / 2.0f - dims.getWidth() / 2.0f;
						offsetY = 0;
						break;
					case FUN:
						frameSize = dims.scaleUniform(1.5f);
						offsetX = frameSize.getWidth() / 2.0f - dims.getWidth() / 2.0f;
						offsetY = 0;
						break;
					case CARD:
						frameSize = dims.scale(1.35f, 1.3f);
						// The image sits near the right, 8.5% of the frame width from the edge,
						// and is vertically centred and raised by 2.5% of the frame width. A
						// 135x130 frame with a 100x100 thumb gives offsetX 23.525 and offsetY
						// 11.625.
						offsetX = frameSize.getWidth() - dims.getWidth() - (frameSize.getWidth() * 0.085f);
						offsetY = frameSize.getHeight() / 2.0f - dims.getHeight() / 2.0f - (frameSize.getWidth() * 0.025f);
						break;

					default:
						throw new IllegalArgumentException("Unk. group thumb type: " + style);
				}
			}
			if (backBitmap == null && backResId != 0) {
				// The resource is decoded with sampling near frameSize, then scaled to exactly
				// frameSize.
				backBitmap = BitmapUtils.decodeResourceSampled(res, backResId, frameSize);
				backBitmap = BitmapUtils.scaleToSize(backBitmap, frameSize, true);
			}
			if (frontBitmap == null && frontResId != 0) {
				frontBitmap = BitmapUtils.decodeResourceSampled(res, frontResId, frameSize);
				frontBitmap = BitmapUtils.scaleToSize(frontBitmap, frameSize, true);
			}
		}
	}

	protected abstract UnitSpec[] layoutThumbs(ThumbnailProvider provider, Object extra, ThumbSize thumbSize, boolean full);

	protected Bitmap mergeBitmaps(Bitmap[] bitmaps) {
		Bitmap back = null;
		if (bitmaps == null || bitmaps.length == 0) {
			return back;
		}
		// A Merger takes priority over the style. In NONE, every bitmap after the first is
		// recycled, so the caller's array is consumed.
		if (merger != null) {
			back = merger.merge(frameSize, bitmaps);
		} else {
			switch (style) {
				case NONE:
					// Keep only the first bitmap, release the rest
					for (Bitmap bitmap : bitmaps) {
						if (back != null) {
							bitmap.recycle();
						} else {
							back = bitmap;
						}
					}
					break;
				case FUN:
					back = fanOut(bitmaps);
					break;
				case CARD:
					back = stackCards(bitmaps);
					break;
				default:
					throw new IllegalArgumentException("Unk. group thumb type: " + style);
			}
		}
		return back;
	}

	protected Bitmap drawOverlay(Bitmap back) {
		if (backBitmap == null && frontBitmap == null) {
			return back;
		}
		// The back frame is copied as a mutable ARGB bitmap so the cached frame is left unchanged.
		// Without a back frame, a blank bitmap the size of the front frame is used. The front
		// frame is drawn last, over the merged image.
		Bitmap composite = backBitmap != null
				? backBitmap.copy(Bitmap.Config.ARGB_8888, true)
				: Bitmap.createBitmap(frontBitmap.getWidth(), frontBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(composite);
		if (back != null) {
			canvas.drawBitmap(back, offsetX, offsetY, null);
		}
		if (frontBitmap != null) {
			canvas.drawBitmap(frontBitmap, 0, 0, null);
		}
		return composite;
	}

	/**
	 * Each card moves left by 10% of the first bitmap's width and gains 0.04 of horizontal skew.
	 * Three cards 100 wide are drawn at x 0, -10 and -20 with skew 0, 0.04 and 0.08. The bordered
	 * copies are recycled, and transparent edges are cropped afterwards.
	 */
	private Bitmap stackCards(Bitmap[] bitmaps) {
		Bitmap back = Bitmap.createBitmap(frameSize.getWidth(), frameSize.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(back);
		Matrix mat = new Matrix();
		float offX = 0;
		float offY = 0;
		float deltaX = bitmaps[0].getWidth() * 0.10f;
		float deltaY = 0.04f;
		for (Bitmap bitmap : bitmaps) {
			Bitmap toDraw = BitmapUtils.addBorder(bitmap, 1, Color.GRAY, true);
			mat.setSkew(0, offY);
			mat.postTranslate(offX, 0);
			canvas.drawBitmap(toDraw, mat, null);
			toDraw.recycle();
			offX -= deltaX;
			offY += deltaY;
		}
		back = BitmapUtils.cropTransparentBorders(back, true);
		return back;
	}

	private Bitmap fanOut(Bitmap[] bitmaps) {
		Bitmap back = Bitmap.createBitmap(frameSize.getWidth(), frameSize.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(back);
		Matrix mat = new Matrix();
		float offX;
		// The rotation starts at (n-1)*6 degrees and drops by 6 per card, and the shift starts at
		// (n/2)*delta using integer division. Three bitmaps 100 wide get 12, 6 and 0 degrees at x
		// 10, 0 and -10. setRotate without a pivot rotates about the origin.
		int degree = (bitmaps.length - 1) * 6;
		float deltaX = 0.1f * bitmaps[0].getWidth();
		offX = (bitmaps.length / 2) * deltaX;
		for (Bitmap bitmap : bitmaps) {
			Bitmap toDraw = BitmapUtils.addBorder(bitmap, 1, Color.GRAY, true);
			mat.setRotate(degree);
			mat.postTranslate(offX, 0);
			canvas.drawBitmap(toDraw, mat, null);
			toDraw.recycle();
			degree -= 6;
			offX -= deltaX;
		}
		back = BitmapUtils.cropTransparentBorders(back, true);
		return back;
	}
}
