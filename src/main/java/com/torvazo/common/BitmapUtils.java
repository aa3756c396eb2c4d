/*
 * Static helpers that decode, scale, crop, rotate and frame Android bitmaps; most take a release
 * flag that recycles the input once a new bitmap has replaced it. Decoding from a resource, file,
 * byte array or HTTP response is done in two passes: the first reads only the bounds to pick a
 * sample size, and the second decodes, reusing a pooled mutable bitmap when the shared
 * soft-reference pool exists. Fitting builds a Matrix, optionally seeded with the file's EXIF
 * orientation, and hands it with bit flags to resizeWithFlags, which scales and then center-crops
 * to the target size. The caller owns every bitmap returned.
 */
package com.torvazo.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;

import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.CacheMetadata;
import com.torvazo.common.beans.CancelFlag;
import com.torvazo.common.beans.Dimensions;
import com.torvazo.common.chooser.ItemType;
import com.torvazo.common.chooser.ThrowingConnectionConfigurer;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Set;

public class BitmapUtils {

    /**
     * Used as the log tag for every warning and error logged from this class.
     */
    private final static String TAG = BitmapUtils.class.getName();

    /**
     * Candidate bitmaps that decoding may reuse through inBitmap; soft references let the
     * collector clear entries under memory pressure. Every pool method is a no-op while this is
     * null, and findReusableBitmap synchronizes on the set.
     */
    private static Set<SoftReference<Bitmap>> bitmapPool;

    /**
     * Offers a bitmap for later reuse by the sampled decoders; only mutable bitmaps are ever taken
     * back out, so immutable ones are dropped on the next search.
     */
    public static void poolBitmap(Bitmap bitmap) {
        if (bitmapPool != null) {
            bitmapPool.add(new SoftReference<Bitmap>(bitmap));
        }
    }

    /**
     * Scales and center-crops the source to exactly the given dimensions, ignoring any EXIF data.
     */
    public static Bitmap fitToSize(final Bitmap src, final Dimensions dimensions, boolean release) {
        if (src == null) {
            return null;
        }
        final Matrix m = new Matrix();
        // Bit 1 selects center-crop and bit 2 recycles the source; see resizeWithFlags for how the
        // bits are read.
        int flags = 1;
        if (release) {
            flags |= 2;
        }
        return resizeWithFlags(m, src, dimensions.getWidth(),
                dimensions.getHeight(), flags);
    }

    /**
     * Like fitToSize, but first rotates or mirrors by the orientation stored in the file at
     * fullPath.
     */
    public static Bitmap fitToSizeWithExif(final String fullPath, final Bitmap src, final Dimensions dimensions, boolean release) {
        if (src == null) {
            return null;
        }
        final Matrix m = new Matrix();
        int flags;
        // Flags 5 add the force-resize bit 4 to center-crop, so resizeWithFlags keeps the
        // orientation matrix even when the scale is near 1 and would otherwise be skipped.
        if (applyExifOrientation(fullPath, m)) {
            flags = 5;
        } else {
            flags = 1;
        }
        if (release) {
            flags |= 2;
        }
        return resizeWithFlags(m, src, dimensions.getWidth(),
                dimensions.getHeight(), flags);
    }

    /**
     * Scales each axis by its own factor, rounding the new size, e.g. 300x200 at 0.5 and 0.5 gives
     * 150x100.
     */
    public static Bitmap scaleBitmap(Bitmap src, float xScale, float yScale, boolean release) {
        if (src == null) {
            return null;
        }
        final Bitmap scaledBmp = Bitmap.createScaledBitmap(src, Math.round(src.getWidth() * xScale), Math.round(src.getHeight() * yScale), true);
        // createScaledBitmap can hand back the source itself when the size is unchanged, and
        // recycling it then would destroy the result.
        if (release && src != scaledBmp) {
            src.recycle();
        }
        return scaledBmp;
    }

    /**
     * Stretches to the exact size with independent ratios, so the aspect ratio is not kept:
     * 400x200 to 100x100 uses 0.25 across and 0.5 down.
     */
    public static Bitmap scaleToSize(final Bitmap src, final Dimensions dimensions, boolean release) {
        if (src == null) {
            return null;
        }
        final float xScale = (float) dimensions.getWidth() / src.getWidth();
        final float yScale = (float) dimensions.getHeight() / src.getHeight();
        return scaleBitmap(src, xScale, yScale, release);
    }

    /**
     * Trims fully transparent rows and columns from all four edges and returns the trimmed copy,
     * or null if the bitmap is empty or has no visible pixel; with release set the source is
     * recycled on every path, null results included.
     */
    public static Bitmap cropTransparentBorders(Bitmap src, boolean release) {
        if (src == null) {
            return null;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        // A zero-sized bitmap has no content to keep, so it yields null without scanning.
        if (width < 1 || height < 1) {
            if (release) {
                src.recycle();
            }
            return null;
        }
        try {
            int[] pixels = new int[width * height];
            src.getPixels(pixels, 0, width, 0, 0, width, height);
            int left = -1;
            for (int i = 0; i < width; i++) {
                boolean found = false;
                for (int k = 0; k < height; k++) {
                    // Color.TRANSPARENT is 0, so only pixels whose whole ARGB value is 0 count as
                    // border; a pixel with alpha 0 but nonzero colour stops the scan.
                    if (src.getPixel(i, k) != Color.TRANSPARENT) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    left = i;
                    break;
                }
            }
            // If no column has a visible pixel the whole image is transparent; once left is found,
            // the other three scans will also find something.
            if (left == -1) {
                return null;
            }
            int right = -1;
            for (int i = width - 1; i >= 0; i--) {
                boolean found = false;
                for (int k = 0; k < height; k++) {
                    if (src.getPixel(i, k) != Color.TRANSPARENT) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    right = i;
                    break;
                }
            }
            if (right == -1) {
                return null;
            }
            int top = -1;
            for (int i = 0; i < height; i++) {
                boolean found = false;
                for (int k = 0; k < width; k++) {
                    if (src.getPixel(k, i) != Color.TRANSPARENT) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    top = i;
                    break;
                }
            }
            if (top == -1) {
                return null;
            }
            int bottom = -1;
            for (int i = height - 1; i >= 0; i--) {
                boolean found = false;
                for (int k = 0; k < width; k++) {
                    if (src.getPixel(k, i) != Color.TRANSPARENT) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    bottom = i;
                    break;
                }
            }
            if (bottom == -1) {
                return null;
            }
            // Example: content in columns 2 to 5 and rows 3 to 7 gives a 4x5 bitmap, and drawing
            // the source at (-2, -3) puts pixel (2, 3) at the origin.
            Bitmap dst = Bitmap.createBitmap(right - left + 1,
                    bottom - top + 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dst);
            canvas.drawBitmap(src, -left, -top, null);
            return dst;
        } finally {
            // Runs after the copy is drawn, so recycling cannot affect the returned bitmap.
            if (release) {
                src.recycle();
            }
        }
    }

    /**
     * Returns a new bitmap enlarged by borderSize on every side and filled with borderColor, with
     * the original drawn in the middle.
     */
    public static Bitmap addBorder(Bitmap bitmap, int borderSize, int borderColor,
                                   boolean release) {
        if (bitmap == null) {
            return null;
        }
        try {
            // Example: a 100x50 bitmap with a border of 4 becomes 108x58; the new bitmap uses the
            // source's own config.
            Bitmap bordered = Bitmap.createBitmap(bitmap.getWidth() + 2 * borderSize, bitmap.getHeight() + 2 * borderSize,
                    bitmap.getConfig());
            Canvas canvas = new Canvas(bordered);
            canvas.drawColor(borderColor);
            canvas.drawBitmap(bitmap, borderSize, borderSize, null);
            return bordered;
        } finally {
            if (release) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Decodes a resource scaled down by an integer sample size so that it is not much larger than
     * reqDim; the bounds-only pass fills outWidth and outHeight, which calculateInSampleSize and
     * canReuse both read.
     */
    public static Bitmap decodeResourceSampled(Resources res, int resId,
                                               Dimensions reqDim, boolean reusable) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqDim.getWidth(), reqDim.getHeight());
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Must come after inSampleSize is set, because canReuse sizes the candidate bitmap from
        // the sampled dimensions.
        if (reusable) {
            setReusableBitmap(options);
        }
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Defaults to reusing a pooled bitmap when one fits.
     */
    public static Bitmap decodeResourceSampled(Resources res, int resId,
                                               Dimensions reqDim) {
        return decodeResourceSampled(res, resId, reqDim, true);
    }

    /**
     * Same two-pass sampled decode as for resources, reading from a file path.
     */
    public static Bitmap decodeFileSampled(String fileName, Dimensions reqDim,
                                           boolean reusable) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqDim.getWidth(), reqDim.getHeight());
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        if (reusable) {
            setReusableBitmap(options);
        }
        return BitmapFactory.decodeFile(fileName, options);
    }

    public static Bitmap decodeFileSampled(String fileName, Dimensions reqDim) {
        return decodeFileSampled(fileName, reqDim, true);
    }

    /**
     * Same two-pass sampled decode over the whole byte array.
     */
    public static Bitmap decodeByteArraySampled(byte[] content, Dimensions reqDim,
                                                boolean reusable) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(content, 0, content.length, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqDim.getWidth(), reqDim.getHeight());
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        if (reusable) {
            setReusableBitmap(options);
        }
        return BitmapFactory.decodeByteArray(content, 0, content.length, options);
    }

    public static Bitmap decodeByteArraySampled(byte[] content, Dimensions reqDim) {
        return decodeByteArraySampled(content, reqDim, true);
    }

    /**
     * Downloads an image and returns a BitmapEntry holding the sampled bitmap and cache metadata,
     * or null if nothing was decoded; the entry is filled inside the connection callback, so the
     * bitmap check after the request decides the result.
     */
    public static BitmapEntry decodeSampledBitmapFromUrl(final String url,
                                                         final Dimensions reqDim, final CancelFlag cancelFlag) {
        final BitmapEntry bitmapEntry = new BitmapEntry(null, null);
        try {
            ConfigFetcher.requestUrl(url, cancelFlag, new ThrowingConnectionConfigurer() {
                @Override
                public void configure(HttpURLConnection conn) throws IOException {
                    // Any status other than 200 leaves the entry empty and only logs the code.
                    int resp = conn.getResponseCode();
                    if (resp == HttpURLConnection.HTTP_OK) {
                        // Checked before reading the body so that a cancelled request does not
                        // download content.
                        if (cancelFlag != null && cancelFlag.isCancelled()) {
                            return;
                        }
                        String contentType = conn.getContentType();
                        // An HTML response is not decoded, so the entry stays empty and null is
                        // returned.
                        if (contentType != null && contentType.contains("text/html")) {
                            return;
                        }
                        long size = AppUtils.getContentLength(conn);
                        long lastModified = conn.getLastModified();
                        // Reads the body in 2048-byte chunks and passes the cancel flag down to
                        // the read.
                        byte[] content = StreamUtils.readBytes(conn.getInputStream(), 2048, cancelFlag);
                        if (cancelFlag == null || !cancelFlag.isCancelled()) {
                            byte[] signature;
                            // Failing to read the sixteen-byte signature is tolerated: the
                            // metadata is stored with a null signature.
                            try {
                                signature = FileUtils.firstSixteenBytes(content);
                            } catch (RuntimeException ex) {
                                Logger.warn(TAG, "failed to get signature: " + url, ex);
                                signature = null;
                            }
                            Bitmap bitmap = decodeByteArraySampled(content, reqDim);
                            bitmapEntry.setBitmap(bitmap);
                            // PNG is chosen for bitmaps with alpha, so transparency survives
                            // re-encoding; opaque ones use JPEG.
                            Bitmap.CompressFormat format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG :
                                    Bitmap.CompressFormat.JPEG;
                            CacheMetadata metadata = new CacheMetadata(ItemType.HTTP_IMAGE.code, format,
                                    signature, size, lastModified, null);
                            bitmapEntry.setMetadata(metadata);
                        }
                    } else {
                        Logger.warn(TAG, "decodeSampledBitmapFromUrl responseCode: " + resp);
                    }
                }
            });
        } catch (Exception ex) {
            // Any exception reaching this point is logged, and whatever was set before it decides
            // the return value below.
            Logger.error(TAG, "decodeSampledBitmapFromUrl error: " + url, ex);
        }
        if (bitmapEntry.getBitmap() != null) {
            return bitmapEntry;
        }
        return null;
    }

    /**
     * Appends to m the rotation or mirroring that the file's EXIF orientation calls for and
     * returns true; returns false and leaves m untouched when the orientation is normal, undefined
     * or unreadable.
     */
    public static boolean applyExifOrientation(String fileName, Matrix m) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(fileName);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ex) {
            Logger.error(TAG, "Error exif orientation", ex);
        }
        // ExifInterface numbers the orientations that need a transform from 2 (flip horizontal) to
        // 8 (rotate 270), so anything outside that range needs no change.
        if (orientation < ExifInterface.ORIENTATION_FLIP_HORIZONTAL ||
                orientation > ExifInterface.ORIENTATION_ROTATE_270) {
            return false;
        }
        // post operations apply after whatever m already holds; for combined cases the rotation
        // comes first and the horizontal mirror second, e.g. transpose rotates 90 degrees and then
        // flips.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.postRotate(180);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.postRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.postRotate(-90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.postRotate(-90);
                break;
        }
        return true;
    }

    /**
     * Returns a correctly oriented copy when EXIF calls for a transform, recycling the source if
     * release is set.
     */
    public static Bitmap rotateByExif(String fileName, Bitmap src, boolean release) {
        if (src == null) {
            return null;
        }
        final Matrix m = new Matrix();
        if (applyExifOrientation(fileName, m)) {
            Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            if (release) {
                src.recycle();
            }
            return rotated;
        }
        // No transform was needed, so the source is returned unchanged and never recycled,
        // whatever release says.
        return src;
    }

    /**
     * Renders a drawable into a new ARGB_8888 bitmap at its intrinsic size, so the drawable must
     * report a positive intrinsic width and height.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Only BitmapDrawable is handled, and its bitmap is recycled, so the drawable must not be
     * drawn again.
     */
    public static void recycleDrawable(Drawable drawable) {
        if (drawable != null && drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }
    }

    /**
     * Produces a width by height bitmap from src through m; flag bit 1 center-crops, bit 2
     * recycles src, and bit 4 forces the matrix to be applied even when the scale is close to 1.
     */
    private static Bitmap resizeWithFlags(Matrix m, final Bitmap src, int width,
                                          int height, int flags) {
        boolean centerCrop = (flags & 1) != 0, recycle = (flags & 2) != 0,
                forceResize = (flags & 4) != 0;
        Bitmap dst = null;
        // Without crop or force bits, a source smaller than the target on either axis is centred
        // onto a transparent target-sized canvas instead of being enlarged.
        if (!centerCrop && !forceResize) {
            int hDiff = src.getWidth() - width;
            int vDiff = src.getHeight() - height;
            if (hDiff < 0 || vDiff < 0) {
                dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(dst);
                // Example: src 100x300 into 200x200 gives hDiff -100 and vDiff 100, so the source
                // rect is (0, 50, 100, 250) and it is drawn at (50, 0, 150, 200).
                int left = Math.max(0, hDiff / 2);
                int top = Math.max(0, vDiff / 2);
                int right = left + Math.min(width, src.getWidth());
                int bottom = top + Math.min(height, src.getHeight());
                Rect srcRect = new Rect(left, top, right, bottom);
                int destLeft = (width - srcRect.width()) / 2;
                int destTop = (height - srcRect.height()) / 2;
                canvas.drawBitmap(src, srcRect, new Rect(destLeft, destTop,
                        width - destLeft, height - destTop), null);
                if (recycle) {
                    src.recycle();
                }
                // Detaches the canvas from the result before it is returned.
                canvas.setBitmap(null);
                return dst;
            }
        }
        // The sizes are taken after the matrix, so an EXIF rotation by 90 or 270 degrees swaps them.
        RectF rotated = new RectF(0, 0, src.getWidth(), src.getHeight());
        m.mapRect(rotated);
        // Comparing aspect ratios picks the axis that fits exactly; the other axis overflows and
        // is cropped below.
        float widthRatio = rotated.width() / rotated.height();
        float targetRatio = (float) width / height;
        // Example: 400x300 into 200x200 has a ratio of 1.33, above 1, so scale = 200/300 = 0.67,
        // giving about 267x200 before the crop.
        if (widthRatio > targetRatio) {
            float scale = (float) height / rotated.height();
            // Scales from 0.9 up to 1.0 are skipped to avoid resampling a source that is barely
            // too large; the crop below trims the excess instead.
            if (scale < 0.9F || scale > 1.0F) {
                m.postScale(scale, scale);
            } else if (!forceResize) {
                m = null;
            }
        } else {
            float scale = (float) width / rotated.width();
            if (scale < 0.9F || scale > 1.0F) {
                m.postScale(scale, scale);
            } else if (!forceResize) {
                m = null;
            }
        }
        Bitmap tmp;
        if (m != null) {
            tmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                    src.getHeight(), m, true);
        } else {
            tmp = src;
        }
        // Only recycles src when the matrix actually produced a new bitmap.
        if (recycle && tmp != src) {
            src.recycle();
        }
        // The crop starts at half the overflow on each axis, so the centre of tmp is kept: in the
        // 267x200 example it starts at x = 33.
        int hDiff = Math.max(0, tmp.getWidth() - width);
        int vDiff = Math.max(0, tmp.getHeight() - height);
        dst = Bitmap.createBitmap(tmp, hDiff / 2, vDiff / 2, width, height);
        // tmp is recycled when it is an intermediate this method created, or when it is src and
        // the caller asked for release.
        if (dst != tmp) {
            if (recycle || tmp != src) {
                tmp.recycle();
            }
        }
        return dst;
    }

    /**
     * Picks an integer downsampling factor from the bounds-only decode; returns 1 when the image
     * already fits within the requested size on both axes.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = Math.min(heightRatio, widthRatio);

            // After taking the smaller rounded ratio, the factor keeps growing until the sampled
            // pixel count is at most twice the requested area; e.g. 4000x1000 for 800x800 starts
            // at 1 (from 1.25) and rises to 2, since 4,000,000/4 = 1,000,000 is within 1,280,000.
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Marks the decode result mutable so that, once pooled, it can itself be reused later, and
     * supplies a pooled target bitmap when one fits.
     */
    private static void setReusableBitmap(BitmapFactory.Options options) {
        if (bitmapPool != null) {
            options.inMutable = true;
            Bitmap bmpReusable = findReusableBitmap(options);
            if (bmpReusable != null) {
                options.inBitmap = bmpReusable;
            }
        }
    }

    /**
     * Returns the first live, mutable pooled bitmap that can hold the decode, removing it so it is
     * never handed out twice; cleared or immutable entries met during the search are also removed.
     */
    private static Bitmap findReusableBitmap(BitmapFactory.Options options) {
        if (bitmapPool != null && !bitmapPool.isEmpty()) {
            synchronized (bitmapPool) {
                Bitmap item;
                Bitmap bitmap = null;
                Iterator<SoftReference<Bitmap>> it = bitmapPool.iterator();
                while (it.hasNext()) {
                    item = it.next().get();
                    if (null != item && item.isMutable()) {
                        if (canReuse(item, options)) {
                            bitmap = item;
                            it.remove();
                            break;
                        }
                    } else {
                        it.remove();
                    }
                }
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Before KitKat, inBitmap needs exactly the same size and no sampling; from KitKat on the
     * check is against the candidate's allocation size.
     */
    private static boolean canReuse(Bitmap candidate, BitmapFactory.Options targetOptions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return candidate.getWidth() == targetOptions.outWidth && candidate.getHeight() == targetOptions.outHeight
                    && targetOptions.inSampleSize == 1;
        } // From KitKat onward the candidate can be re-used if the
        // byte size of the new bitmap is not larger than the
        // candidate's allocation byte count.
        int width = targetOptions.outWidth / targetOptions.inSampleSize;
        int height = targetOptions.outHeight / targetOptions.inSampleSize;
        // Uses the candidate's config for bytes per pixel, e.g. 1000x800 with inSampleSize 2 in
        // ARGB_8888 needs 500 x 400 x 4 = 800,000 bytes.
        int byteCount = width * height * bytesPerPixel(candidate.getConfig());
        return byteCount <= candidate.getAllocationByteCount();
    }

    /**
     * ARGB_8888 is counted as 4 bytes and RGB_565 and ARGB_4444 as 2; any other config, such as
     * ALPHA_8, is counted as 1.
     */
    private static int bytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            return 2;
        }
        return 1;
    }
}
