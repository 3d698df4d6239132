/*
 * Checks that a file decoded with no target size keeps its full width, and that an ImageRecord
 * pointing at a file that does not exist reports an error through its loading listener. Native
 * graphics mode makes the JPEG encode and decode work on real pixels.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.dalmeria.studio.TaskListener;
import com.dalmeria.studio.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRecordTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aFileWithoutATargetSizeDecodesWhole() throws Exception {
		File photo = new File(app.getCacheDir(), "photo.jpg");
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 64×48 solid blue image, written as a JPEG into the cache directory.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Targets of 0 by 0 mean no scaling, so the width stays 64.
		assertEquals(64, ImageRecord.decodeScaledFile(photo.getPath(), 0, 0).getWidth());
	}

	@Test
	public void anImageThatCannotBeReadIsReportedAsAnError() {
		final StringBuilder outcome = new StringBuilder();
		// The path names a file that is never created; the 32×32 target size has no bearing on the
		// result.
		ImageRecord missing = new ImageRecord(app, new File(app.getCacheDir(), "missing.jpg").getPath(), 32, 32, false, ImageRecord.MODE_NORMAL, null);
		missing.setOnLoadingCompleteListener(new TaskListener<Boolean>() {
			@Override public void onSuccess(Boolean result) { outcome.append("success"); }
			@Override public void onError(int error) { outcome.append("error"); }
		});
		missing.showImage(new ImageView(app));
		// Waits for either callback, then requires that it was the error callback.
		Wait.until(() -> outcome.length() > 0);
		assertEquals("error", outcome.toString());
	}
}
