/*
 * Exercises the image and notification helpers in com.torvazo.common: EXIF-aware thumbnail
 * fitting, recycling of cached drawables when they leave the cache, the dialog's large-screen
 * check, and icon loading in NotificationBuilder. Each test builds its inputs directly, calling
 * setBitmap through reflection where needed.
 */
package com.torvazo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.torvazo.common.beans.Dimensions;
import com.torvazo.common.beans.NotificationBuilder;
import com.torvazo.common.chooser.ThumbSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

/** Thumbnails, the dialog's screen check and notification icons, called as the app's loaders do. */
@RunWith(RobolectricTestRunner.class)
public class ImagesAndNotificationsTest {

    /** A JPEG header whose EXIF says "rotate 90 degrees" (orientation 6). */
    private static final byte[] ROTATED_90 = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34,
            'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1,
            0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xD9};

    @Test
    public void portraitPhotoStoredSidewaysFillsAWideThumbnail() throws Exception {
        // The temp file holds only the EXIF header above. The pixels come from the separate
        // bitmap.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), ROTATED_90);
        Bitmap stored = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // A 400 × 200 bitmap is fitted to 100 × 50 using the file's EXIF orientation, and the
        // result must match the target size exactly.
        Bitmap thumb = BitmapUtils.fitToSizeWithExif(photo.getPath(), stored, new Dimensions(100, 50), true);
        assertEquals(100, thumb.getWidth());
        assertEquals(50, thumb.getHeight());
    }

    @Test
    public void cachedRecyclingDrawableIsRecycledWhenEvicted() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable();
        // setBitmap is called through reflection to attach the bitmap.
        ReflectionHelpers.callInstanceMethod(drawable, "setBitmap", ClassParameter.from(Bitmap.class, bitmap));
        // The size limit is 1 << 20 = 1,048,576. An 8 × 8 bitmap is far below it, so only clear
        // removes the entry.
        BitmapMemoryCache cache = new BitmapMemoryCache(1 << 20, null);
        cache.put("a", ThumbSize.SMALL, drawable);
        cache.clear();
        // Removal from the cache must recycle the drawable's bitmap.
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void dialogOnAPhoneIsNotOnALargeScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's default device configuration is phone-sized, so isLargeScreen is false.
        assertFalse(AppDialog.create(activity, null).isLargeScreen());
    }

    @Test
    public void laterNotificationBuilderLoadsIconsThroughItsOwnContext() {
        Context app = RuntimeEnvironment.getApplication();
        // A first builder is made beforehand so the one under test is not the first created.
        new NotificationBuilder(app);
        final boolean[] used = {false};
        NotificationBuilder later = new NotificationBuilder(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                used[0] = true;
                return super.getResources();
            }
        });
        // Reset after construction so only the icon call counts.
        used[0] = false;
        later.getDialogIconDrawable();
        assertTrue(used[0]);
    }
}
