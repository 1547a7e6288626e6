/*
 * Shows a small translucent green label as a system overlay window. The view adds itself to the
 * given WindowManager from its constructor. The nested service creates the view when it starts and
 * removes it when destroyed, so the label lasts as long as the service; adding the window needs
 * the draw-over-other-apps permission.
 */
package com.velledex.cacheengine.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A view to display dev-mode enabled on the device.
 */
public class DevModeOverlay extends AppCompatTextView {
	public DevModeOverlay(final Context context, final WindowManager windowManager, final int offsetX, final int offsetY, final int gravity) {
		super(context);

		this.setText("GO NIMBLO!!");

		// From Android O only TYPE_APPLICATION_OVERLAY is accepted for app overlays; TYPE_PHONE is
		// used on older versions.
		final int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;

		// The window wraps its text, and FLAG_NOT_FOCUSABLE keeps it from taking key focus from
		// the apps underneath.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, overlayType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = gravity;
		params.x = offsetX;
		params.y = offsetY;

		// Padding and colours are set after the view is attached, and the attached view still
		// picks them up.
		windowManager.addView(this, params);
		this.setPadding(10, 10, 10, 10);
		// The colour has alpha 0x80, about half-transparent black, so content behind stays
		// visible.
		this.setBackgroundColor(Color.parseColor("#80000000"));
		this.setTextColor(Color.GREEN);
		this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
	}

	public static class DevModeOverlayService extends Service {

		public WindowManager windowManager;
		public TextView overlayView;

		@Override
		public IBinder onBind(final Intent intent) {
			// The service is only started, never bound.
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			this.windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
			// Zero offsets with LEFT | BOTTOM gravity pin the label to the bottom-left corner.
			this.overlayView = new DevModeOverlay(this, this.windowManager, 0, 0, Gravity.LEFT | Gravity.BOTTOM);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// The null check covers the case where onCreate failed before the view was assigned.
			if (this.overlayView != null) {
				this.windowManager.removeView(this.overlayView);
			}
		}
	}
}
