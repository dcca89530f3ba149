package com.talvoto.android.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvoto.android.R;
import com.talvoto.android.activities.ScanningActivity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class contains utility methods to be used globally
 * 
 */
public class Utils {

	// Bluetooth volume variable
	public static byte volume = 0x04;
	public static byte filter;
	// Bluetooth Connected flag
	public static boolean isBlueToothConnected = false;
	private static boolean mIsDisplayAlert = false;
	private static boolean mBluetoothAlertCalled = false;
	public static boolean mBluetoothWillfulDisconnected = false;
	
	public static boolean isDataReceievePause =false;

	private static StringBuffer logStringBuilder;

	static int mCorePoolSize = 60;
	static int mMaximumPoolSize = 80;
	/**
	 * Seconds an idle thread above the 60 core threads waits before it ends.
	 */
	static int mKeepAliveTime = 10;

	/**
	 * The queue holds at most 80 tasks. Threads grow to 60 first, then tasks queue, then up to 20
	 * more threads start; with 80 running and 80 queued, the 161st task is rejected.
	 */
	static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(
			mMaximumPoolSize);
	public static Executor mCustomThreadPoolExecutor = new ThreadPoolExecutor(
			mCorePoolSize, mMaximumPoolSize, mKeepAliveTime, TimeUnit.SECONDS,
			workQueue);

	/**
	 * Reports true if any network is in the CONNECTED state; a missing service or a missing
	 * network list gives false.
	 */
	public static boolean isNetwork(Context context) {
		ConnectivityManager connec = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec == null) {
			return false;
		} else {
			NetworkInfo[] netInfo = connec.getAllNetworkInfo();
			if (netInfo != null)
				for (int i = 0; i < netInfo.length; i++) {
					if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
		}
		return false;
	}

	/**
	 *Sets the bluetooth icon according to its current connection status
	 * 
	 * @param mBlueToothImage
	 */
	public static void setBlueToothIcon(ImageView mBlueToothImage) {
		if (isBlueToothConnected) {
			mBlueToothImage.setImageResource(R.drawable.blue_paired);
		} else {
			mBlueToothImage.setImageResource(R.drawable.red_pair);
		}
	}

	/**
	 * Toggle the bluetooth connection and sets the images and controls in the
	 * activities
	 * 
	 * @param mBlueToothImage
	 * @param activity
	 */
	public static void toggleBluetooth(ImageView mBlueToothImage,
			Activity activity) {

		try {
			// already connected
			if (isBlueToothConnected == true) {
				// Set before disconnect is called, so the disconnect is recorded as chosen by the
				// user.
				mBluetoothWillfulDisconnected=true;
				Utils.isBlueToothConnected = false;
				
				mBlueToothImage.setImageResource(R.drawable.red_pair);

				Log.d("bluetoothConnectivity::", activity.getClass()
						.getSimpleName()
						+ " :: toggleBluetooth() :: before calling disableToolbarIcons()");

				// Without a service or a serial manager, only the flags and the icon change and
				// nothing is disconnected.
				if (HDSharedInstance.getInstance().bleService != null
						&& HDSharedInstance.getInstance().bleService
								.getSerialManager() != null) {
					// disconnect the bluetooth
					HDSharedInstance.getInstance().bleService
							.getSerialManager().disconnect();

				}

			} else {
				Log.d("bluetoothConnectivity::", activity.getClass()
						.getSimpleName()
						+ " :: toggleBluetooth() :: isBlueToothConnected false");
				mIsDisplayAlert = false;
				Log.d("bluetoothConnectivity::", activity.getClass()
						.getSimpleName()
						+ " :: toggleBluetooth() :: before calling displayBluetoothAlert() - 2");
				displayBluetoothAlert(activity, false);

			}

		} catch (NullPointerException npe) {

		}

	}

	/**
	 * Displays the bluetooth alert dialog
	 * 
	 * @param activity
	 */
	public static void displayBluetoothAlert(final Activity activity,
			boolean mDisplayOnlyNetwerk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable, so the back key cannot close it; one of the two buttons must be pressed.
		builder.setMessage(
				activity.getResources().getString(R.string.switch_on_bluetooth_msg))
				.setCancelable(false)
				.setNegativeButton(
						activity.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// The device is cleared and the service stopped before leaving, so
								// the scanning screen starts without a live connection.
								HDSharedInstance.getInstance().device = null;
								if (HDSharedInstance.getInstance().bleService != null) {

									HDSharedInstance.getInstance().bleService
											.stopService(new Intent(activity, BleService.class));
									HDSharedInstance.getInstance().bleService = null;

								}
								Intent intent = new Intent(activity,
										ScanningActivity.class);
								// The scanning screen finished when it opened this one, so CLEAR_TOP
								// finds none to return to; this screen finishes itself instead of
								// staying under the next graph.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								activity.startActivity(intent);
								activity.finish();

							}

						})
				.setPositiveButton(activity.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}

						});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 *Renders a linear layout view into a bitmap
	 * 
	 * @param v
	 * @return
	 */

	public static Bitmap loadBitmapFromView(LinearLayout v) {
		// The view must already be laid out, since a zero width or height makes createBitmap
		// throw. At 4 bytes a pixel, 400 by 300 takes 480,000 bytes.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}

	/**
	 * 
	 * Handles the any bluetooth event(i.e. connected or disconnected) and
	 * perform the action on main thread exclusively
	 * 
	 * @param bluetoothEvent
	 * @param activity
	 */
	public static void handleBluetoothEvents(final String bluetoothEvent,
			final Activity activity, final ImageView mBlueToothImage) {
		// With no image the event is dropped and the connected flag is left unchanged.
		if (mBlueToothImage != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any text other than "connected", in any letter case, counts as a disconnect
					// and shows the alert.
					if (bluetoothEvent.equalsIgnoreCase("connected")) {

						Utils.isBlueToothConnected = true;
						mBlueToothImage.setImageResource(R.drawable.blue_paired);

					} else {

						Utils.isBlueToothConnected = false;
						mBlueToothImage.setImageResource(R.drawable.red_pair);

						// display the alert bluetooth disconnected
						displayBluetoothAlert(activity, true);

					}
				}
			});
		}

	}

}
