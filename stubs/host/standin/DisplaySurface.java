// Part of the host: the display behind a SurfaceView under Robolectric, whose built-in shadow
// hands out a holder that never gives a canvas. Each SurfaceView draws into a bitmap of its own
// size, and its holder's callbacks run after the view is laid out at a new size, as on a device.
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;

@Implements(SurfaceView.class)
public class DisplaySurface extends ShadowView {
	@RealObject
	private SurfaceView realView;
	private final List<SurfaceHolder.Callback> callbacks = new ArrayList<>();
	private volatile Bitmap bitmap;

	private final SurfaceHolder holder = new SurfaceHolder() {
		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Canvas lockCanvas() {
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}

		@Override
		public Rect getSurfaceFrame() {
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		realView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			int width = right - left;
			int height = bottom - top;
			if (width <= 0 || height <= 0
					|| (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height)) {
				return;
			}
			boolean created = bitmap != null;
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// After the layout pass, as a device reports a surface before it draws the window.
			realView.post(() -> {
				for (SurfaceHolder.Callback callback : new ArrayList<>(callbacks)) {
					if (!created) {
						callback.surfaceCreated(holder);
					}
					callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
				}
			});
		});
	}

	/** What the surface shows now, or null before the view is laid out. */
	public static Bitmap contentOf(SurfaceView view) {
		return ((DisplaySurface) Shadow.extract(view)).bitmap;
	}
}
