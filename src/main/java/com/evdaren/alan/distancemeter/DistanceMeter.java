/*
 * Estimates how far away an object is and how tall it is from the phone's tilt. The activity shows
 * a camera preview, and the accelerometer gives the angle between the phone's axis and gravity.
 * From that angle and the camera height H the user enters, distance is H·tan(angle). Pressing D
 * freezes that distance. Tilting up then gives a top angle, and the object height is H plus
 * tan(top angle)·distance plus an arm correction. Preferences hold the height, unit and dialog
 * flags. The camera is opened in onCreate, after the permission result or in onResume, and
 * released in onStop.
 */
package com.evdaren.alan.distancemeter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.List;

public class DistanceMeter extends AppCompatActivity {

	final Context context = this;

	/**
	 * Gates the autofocus loop in doAutoFocus; releaseCamera clears it, and btnHeightClicked
	 * clears it on API 23+ while the height prompt is open.
	 */
	private boolean previewing = true;
	Camera.Parameters params;

	private Camera mCamera;
	private CameraPreview mPreview;

	private Handler autoFocusHandler;
	SensorManager sensorManager;
	Sensor accelerometerSensor;
	boolean accelerometerPresent;

	ImageButton btnDistance;
	ImageButton btnTop;
	ImageButton btnMenu;

	FrameLayout preview;

	TextView textAngle;
	TextView textHeight;
	TextView textTop;

	TextView textX;
	TextView textY;
	TextView textZ;

	TextView textInfo;
	TextView textObjDist;
	TextView textObjHeight;

	TextView tvInstruction;
	TextView tvUnit;

	ImageView ImageViewGridUp;
	LinearLayout linearLayoutHeight;

	private double pref_camera_hright;
	/**
	 * Camera height in the chosen unit; onCreate replaces this initial value with the stored
	 * CAMERA_HEIGHT, which defaults to 1.3.
	 */
	private double height = 1.6;
	/**
	 * Unrounded distance kept frozen while D is locked; the top calculation multiplies by it, so
	 * height uses the locked distance rather than a live one.
	 */
	private double finalDistance = 1.6;
	private double finalTop = 2.0;
	/**
	 * Distance rounded to two decimals, used only for display here and in showUnitDiag.
	 */
	private double distance = 1.0;

	/**
	 * Lock flags for D and T; while set, onSensorChanged stops updating the matching measurement.
	 */
	private boolean isDistanceClicked = false;
	private boolean isTopClicked = false;

	private int finalInclination = 1;
	/**
	 * Unit label appended as a suffix to every displayed value and chosen through the radio
	 * buttons.
	 */
	private String unit;

	/**
	 * Arm radius used by heightErr; 0.3 is in the same unit as the height.
	 */
	private double radiusArm = 0.3;
	/**
	 * Tilt angles in degrees passed to heightErr; bottomAngle follows the live tilt until D is
	 * locked.
	 */
	private int bottomAngle = 5;
	private int topAngle = 95;

	/**
	 * Copies of the DONT_SHOW_AGAIN and IS_HEIGHT_CLICKED preferences, both stored as 0 or 1.
	 */
	private int pref_show_again = 0;
	private int pref_is_btn_height_clicked = 0;

	/**
	 * When set, displayDiag hides the "don't show again" button, so the guide opened from the menu
	 * cannot switch off the automatic one.
	 */
	boolean isUserGuideClicked = false;
	/**
	 * Loaded from NEVER_RATE_THIS_APP; it picks which of the two exit dialogs onBackPressed shows.
	 */
	boolean isNeverClick = false;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_android_accelerometer);

		// The completion callback is empty, and the banner request below is sent without waiting
		// for it.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

		AdView mAdView = findViewById(R.id.adView);
		// Registers these handsets as test devices so they get test ads instead of live ones.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("6D11F9AA41B1A7ADAFB6E93A76BF55F3")
				.addTestDevice("7BAC7CE6B0D0FA0FBCD7E3C851E0E6EB")
				.addTestDevice("1761323684DE7E3FEF847F7FAACE80A6")
				.addTestDevice("F6417C0C19FB5214735AD2399DE733BA")
				.addTestDevice("D43025BCE22472563073FE425ADF991C")
				.addTestDevice("2ED55F557FFCBCEBC5A0694040DAE951")
				.addTestDevice("C8968A7B0FAC87DF34AB3D3C8E673084")
				.addTestDevice("0CA3F91ACE1D488FFCF39D4146A40323")
				.addTestDevice("A2D37EEFD8EBE9822FF39B8BF7B3017E")
				.build();
		mAdView.loadAd(adRequest);

		textInfo = findViewById(R.id.info);

		textAngle = findViewById(R.id.textAngle);
		textHeight = findViewById(R.id.textHeight);
		textTop = findViewById(R.id.textTop);

		textObjDist = findViewById(R.id.textObjectDistance);
		textObjHeight = findViewById(R.id.textObjectHeight);

		tvInstruction = findViewById(R.id.tv_Instruction);

		btnDistance = findViewById(R.id.btnD);
		btnTop = findViewById(R.id.btnT);

		ImageViewGridUp = findViewById(R.id.gridUp);
		linearLayoutHeight = findViewById(R.id.linear_layout_top);

		preview = findViewById(R.id.cameraPreview);

		// Change the default color of the stuff.
		ImageViewGridUp.setColorFilter(Color.parseColor("#994dace3"), PorterDuff.Mode.SRC_OVER);

		// T, the object height and the height row stay hidden until D is locked; toggleButtonImage
		// reveals them.
		btnTop.setVisibility(View.INVISIBLE);

		textTop.setVisibility(View.INVISIBLE);
		textObjHeight.setVisibility(View.INVISIBLE);
		linearLayoutHeight.setVisibility(View.INVISIBLE);

		SharedPreferences pref = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
		// The height is stored as a string; the height dialog only ever writes String.valueOf of a
		// double, so parseDouble here gets a number or the 1.3 default.
		height = Double.parseDouble(pref.getString("CAMERA_HEIGHT", "1.3"));
		unit = pref.getString("UNIT", "m");
		isNeverClick = pref.getBoolean("NEVER_RATE_THIS_APP", false);


		textHeight.setText("H: " + height + unit);
		tvInstruction.setText("1. Press 'H' and input camera height.\n" +
				"2. Target phone camera to the bottom of the object, and press 'D'.");


		btnMenu = findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new popup is built on each tap, anchored to the menu button.
				PopupMenu popupMenu = new PopupMenu(DistanceMeter.this, btnMenu);
				popupMenu.getMenuInflater().inflate(R.menu.poupup_menu, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.unit:
								showUnitDiag();
								return true;
							case R.id.more_app:
								// Tries the store app first; if no activity handles the market
								// scheme, ActivityNotFoundException falls through to the web page
								// instead.
								Uri uri = Uri.parse("market://developer?id=Example+Apps+Studio");
								Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
								// To count with Play market backstack, After pressing back button,
								// to taken back to our application, we need to add following flags to intent.
								goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								try {
									startActivity(goToMarket);
								} catch (ActivityNotFoundException e) {
									startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps+Studio")));
								}
								return true;
							case R.id.about:
								openAboutDialog();
								return true;
							case R.id.user_guide:
								// Must be set before displayDiag runs, because displayDiag reads
								// it to hide the cancel button.
								isUserGuideClicked = true;
								DistanceMeter.this.displayDiag();
								return true;
						}
						return false;
					}
				});
				popupMenu.show();
			}
		});


		SharedPreferences pref2 = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
		pref_show_again = pref2.getInt("DONT_SHOW_AGAIN", 0);
		pref_is_btn_height_clicked = pref2.getInt("IS_HEIGHT_CLICKED", 0);

		// IS_HEIGHT_CLICKED is 1 only when the height dialog restarted the activity. Then the
		// guide is skipped once and the flag is written back to 0, so the next normal launch shows
		// the guide again unless DONT_SHOW_AGAIN is 1.
		if (pref_is_btn_height_clicked != 1) {
			if (pref_show_again == 0) {

				displayDiag();
			}
		} else {

			pref_is_btn_height_clicked = 0;

			// Uses the first handle, which points to the same PREF_DEMO file as pref2.
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("IS_HEIGHT_CLICKED", pref_is_btn_height_clicked);
			editor.commit();
		}


		// get accelerometer
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

		// Only the first accelerometer is used; if there is none, the listener is never registered
		// and the readings stay at their initial values.
		if (sensors.size() > 0) {
			accelerometerSensor = sensors.get(0);
			accelerometerPresent = true;
		} else
			accelerometerPresent = false;

		// Camera permit for API level 23
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			autoFocusHandler = new Handler();
			mCamera = getCameraInstance();
			// A null camera (busy or absent) leaves the preview frame empty; nothing else in
			// onCreate follows, so the sensors still work.
			if (mCamera == null)
				return;

			params = mCamera.getParameters();

			// The preview view gets both callbacks; the autofocus one starts the repeating focus
			// loop.
			mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
			preview.addView(mPreview);
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
		}
	}

	private void openAboutDialog() {
		AlertDialog.Builder dlgAbout = new AlertDialog.Builder(this);
		dlgAbout.setTitle(R.string.about_title);
		dlgAbout.setMessage(R.string.about_detail);
		dlgAbout.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dlgAbout.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		// Repeats the granted branch of onCreate. An empty grantResults, as with an interrupted
		// request, counts as a denial, which finishes the activity with RESULT_CANCELED.
		if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				autoFocusHandler = new Handler();
				mCamera = getCameraInstance();
				if (mCamera == null)
					return;

				params = mCamera.getParameters();

				mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
				preview.addView(mPreview);
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}

		}
	}


	/**
	 * Camera.open() with no argument opens the first back-facing camera; any exception, such as
	 * the camera being in use, yields null, which every caller checks.
	 */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
			// The camera is not available, it is occupied or does not exist.
		}
		return c;
	}

	/**
	 * Stops the loop before releasing: it clears previewing, removes the pending doAutoFocus and
	 * detaches the preview callback, so no handler post calls autoFocus on a released camera.
	 * Setting mCamera to null lets openCamera reopen it later.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			autoFocusHandler.removeCallbacks(doAutoFocus);
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	@SuppressLint("HandlerLeak")

	private void openCamera() {
		// Reopens only after releaseCamera; on the onResume that follows onCreate the camera is
		// already set, so nothing happens. The old preview view is swapped for one bound to the
		// new camera.
		if (mCamera == null) {
			previewing = true;
			autoFocusHandler = new Handler();
			mCamera = getCameraInstance();
			if (mCamera == null)
				return;

			params = mCamera.getParameters();

			preview.removeView(mPreview);
			mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
			preview.addView(mPreview);
		}
	}

	/**
	 * Posted by autoFocusCB; each run starts one focus pass, and only while previewing is true.
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		// Each finished focus pass schedules the next one 3000 ms later, so autofocus repeats
		// until previewing is false or releaseCamera removes the pending post.
		public void onAutoFocus(boolean success, Camera camera) {
			autoFocusHandler.postDelayed(doAutoFocus, 3000);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Registration here is paired with unregistering in onStop, so readings arrive only while
		// the activity is visible.
		if (accelerometerPresent)
			sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
		// Reopens the camera that onStop released.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			openCamera();
	}

	// stop listening for sensor events
	@Override
	protected void onStop() {
		super.onStop();
		if (accelerometerPresent)
			sensorManager.unregisterListener(accelerometerListener);
		releaseCamera();
	}

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 42;
	private static final int REQUEST_CAMERA = 0;

	/**
	 * Prompts for camera height. On API 23+ both OK and Cancel save IS_HEIGHT_CLICKED=1, release
	 * the camera and restart the activity with its own intent. The new onCreate then skips the
	 * guide and reopens the camera.
	 */
	public void btnHeightClicked(View view) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			previewing = false;
		}
		Log.d("THL", "Previewing: " + Boolean.toString(previewing));

		LayoutInflater li = LayoutInflater.from(context);
		View promptView = li.inflate(R.layout.prompts, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptView);

		final TextView tvSetHeightTitle = promptView.findViewById(R.id.tvSetHeightTitle);
		tvSetHeightTitle.setText("Enter Height (H) of the phone camera:");

		final TextView tvTips = promptView.findViewById(R.id.tvTips);
		// The tip text depends on the unit; "mile" gets an empty tip, and any other value keeps
		// the layout's default text.
		if (unit.equals("cm")) {
			tvTips.setText("Tips: If you are 160cm in height, please input 160cm - 30cm = 130cm for phone height.");
		} else if (unit.equals("m")) {
			tvTips.setText("Tips: If you are 1.6m in height, please input 1.6m - 0.3m = 1.3m for phone height.");
		} else if (unit.equals("yd")) {
			tvTips.setText("Tips: If you are 1.75yd in height, please input 1.75yd - 0.33yd = 1.42yd for phone height.");
		} else if (unit.equals("in")) {
			tvTips.setText("Tips: If you are 63inch in height, please input 63.0inch - 11.8inch = 51.2inch for phone height.");
		} else if (unit.equals("mile")) {
			tvTips.setText("");
		} else if (unit.equals("ft")) {
			tvTips.setText("Tips: If you are 5.25ft in height, please input 5.25ft - 0.98ft = 4.27ft for phone height.");
		}

		final EditText userInput = promptView.findViewById(R.id.editTextDialogHeight);
		userInput.setText(String.valueOf(height));

		tvUnit = promptView.findViewById(R.id.tv_unit);
		tvUnit.setText(unit);

		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								try {
									// Empty or non-numeric input throws NumberFormatException,
									// which is caught: a toast is shown and height keeps its old
									// value. The restart below still happens.
									height = Double.parseDouble(userInput.getText().toString());
									// Rounds to two decimals: 1.456 → round(145.6)=146 → 1.46.
									height = Math.round(height * 100) / (double)100;
									SharedPreferences pref = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									editor.putString("CAMERA_HEIGHT", String.valueOf(height));
									editor.commit();

									textHeight.setText("H: " + height + unit);
								} catch (Exception e) {
									Toast.makeText(DistanceMeter.this, "Please input valid Height!!", Toast.LENGTH_SHORT).show();
								}

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									// Reload the activity
									SharedPreferences pref = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									editor.putInt("IS_HEIGHT_CLICKED", 1);
									editor.commit();

									previewing = true;
									Intent intent = getIntent();
									// The camera is released before finish so the new instance can
									// open it in its own onCreate.
									releaseCamera();

									finish();
									startActivity(intent);
								}

								Log.d("THL", "Previewing: " + Boolean.toString(previewing));
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

								// Cancel also restarts on API 23+, since previewing was cleared
								// when the dialog opened.
								dialogInterface.cancel();

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									// Reload the activity
									SharedPreferences pref = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									editor.putInt("IS_HEIGHT_CLICKED", 1);
									editor.commit();

									previewing = true;
									Intent intent = getIntent();
									releaseCamera();

									finish();
									startActivity(intent);
								}

								Log.d("THL", "Previewing: " + Boolean.toString(previewing));
							}
						});

		// show it
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Preselects the radio button matching unit. OK saves whatever unit holds at that moment;
	 * onRadioButtonClicked is the method in this class that changes it.
	 */
	public void showUnitDiag() {

		LayoutInflater li = LayoutInflater.from(context);
		View promptView = li.inflate(R.layout.prompts_setting, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setView(promptView);
		RadioGroup radioGroup = promptView.findViewById(R.id.radio_group);

		if (unit.equals("cm")) {
			radioGroup.check(R.id.radio_cm);
		} else if (unit.equals("m")) {
			radioGroup.check(R.id.radio_m);
		} else if (unit.equals("yd")) {
			radioGroup.check(R.id.radio_yard);
		} else if (unit.equals("in")) {
			radioGroup.check(R.id.radio_inch);
		} else if (unit.equals("mile")) {
			radioGroup.check(R.id.radio_mile);
		} else if (unit.equals("ft")) {
			radioGroup.check(R.id.radio_feet);
		}

		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									SharedPreferences pref = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									editor.putString("UNIT", unit);
									editor.commit();

									textHeight.setText("H: " + height + unit);
									// Redraws the shown values with the new suffix; the numbers
									// themselves are unchanged, and finalTop is rounded to two
									// decimals for display.
									textObjHeight.setText(Math.round(finalTop * 100) / (double) 100 + unit);
									textObjDist.setText(distance + unit);

									dialog.cancel();

								} catch (Exception e) {

								}
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

								dialogInterface.cancel();
							}
						});

		// show it
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Sets unit from the tapped radio button; the checked guard leaves unit alone for an unchecked
	 * button, and unknown ids fall through unchanged.
	 */
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId()) {
			case R.id.radio_cm:
				if (checked)
					unit = "cm";
				break;
			case R.id.radio_m:
				if (checked)
					unit = "m";
				break;
			case R.id.radio_yard:
				if (checked)
					unit = "yd";
				break;
			case R.id.radio_inch:
				if (checked)
					unit = "in";
				break;
			case R.id.radio_mile:
				if (checked)
					unit = "mile";
				break;
			case R.id.radio_feet:
				if (checked)
					unit = "ft";
				break;
		}
	}


	/**
	 * Toggles the D lock. Unlocking also unlocks T, so distance and height both go back to live
	 * updates, and toggleButtonImage then hides the T controls.
	 */
	public void btnDistanceClicked(View view) {
		if (!isDistanceClicked) {
			isDistanceClicked = true;
			tvInstruction.setText("3. Target phone camera to the top of the object, and then press 'T'.");
		} else {
			isTopClicked = false;
			toggleTopButtonImage();
			isDistanceClicked = false;
			tvInstruction.setText("1. Press 'H' and input camera height.\n" +
					"2. Target phone camera to the bottom of the object, and then press 'D'.");
		}
		toggleButtonImage();
	}

	/**
	 * Toggles the T lock, which freezes or releases the object height shown in onSensorChanged.
	 */
	public void btnTopClicked(View view) {
		if (!isTopClicked) {
			isTopClicked = true;
			tvInstruction.setText("Well done!! You can click 'D' to restart again.");
		} else {
			isTopClicked = false;
			tvInstruction.setText("3. Target phone camera to the top of the object, and then press 'T'.");
		}
		toggleTopButtonImage();

	}

	/**
	 * The T controls are shown only while D is locked, so height is measured only against a frozen
	 * distance.
	 */
	private void toggleButtonImage() {
		if (isDistanceClicked) {
			btnDistance.setImageResource(R.drawable.d_btn_locked);

			btnTop.setVisibility(View.VISIBLE);
			textTop.setVisibility(View.VISIBLE);
			textObjHeight.setVisibility(View.VISIBLE);
			linearLayoutHeight.setVisibility(View.VISIBLE);
		} else {
			btnDistance.setImageResource(R.drawable.d_btn);

			btnTop.setVisibility(View.INVISIBLE);
			textTop.setVisibility(View.INVISIBLE);
			textObjHeight.setVisibility(View.INVISIBLE);
			linearLayoutHeight.setVisibility(View.INVISIBLE);
		}
	}

	private void toggleTopButtonImage() {
		if (isTopClicked) {
			btnTop.setImageResource(R.drawable.t_btn_locked);
		} else {
			btnTop.setImageResource(R.drawable.t_btn);
		}
	}


	/**
	 * Turns gravity readings into tilt, distance and object height, and writes them to the UI on
	 * each event.
	 */
	private SensorEventListener accelerometerListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// The array is cloned so that normalizing does not write into the event's own array.
			float[] values = event.values.clone();

			// In free fall the norm is 0, so the division gives NaN and the shown values become
			// NaN.
			double norm_Of_g = Math.sqrt(values[0] * values[0] + values[1] * values[1]
					+ values[2] * values[2]);

			values[0] = values[0] / (float) norm_Of_g;
			values[1] = values[1] / (float) norm_Of_g;
			values[2] = values[2] / (float) norm_Of_g;

			// After normalizing, values[2] is the cosine of the angle between the screen normal
			// and gravity, so acos gives 0° with the phone flat and 90° upright.
			int inclination = (int) Math.round(Math.toDegrees(Math.acos(values[2])));


			if (!isDistanceClicked) {
				// With H=1.3 and a 60° tilt: tan 60°=1.732, so the distance is 2.2517, and
				// round(225.17)/100 = 2.25.
				distance = (double) Math.round(Math.tan(Math.acos(values[2])) * height * 100) / 100;
				textObjDist.setText(distance + unit);
				finalInclination = inclination;
				bottomAngle = inclination;
				// Kept unrounded so the height below does not build on the display rounding.
				finalDistance = Math.tan(Math.acos(values[2])) * height;
			}

			if (!isTopClicked) {
				// Subtracting 90 makes an upright phone 0°. Tilting past upright gives a positive
				// angle that raises the height, and a smaller tilt gives a negative angle below H.
				double topAngle = Math.toDegrees(Math.acos(values[2])) - 90;
				// With the example above, a 120° tilt gives 30°: tan 30°·2.2517 ≈ 1.30, so the
				// object top is 1.3+1.3 = 2.6.
				double tmp = Math.round(Math.tan(Math.toRadians(topAngle)) * finalDistance * 100) / (double) 100;
				double objectTop = Math.round((height + tmp) * 100) / (double) 100;

				// The local topAngle shadows the field, hence the qualified name. heightErr(60,30)
				// = 0.3·cos60°+0.3·sin30° = 0.3, so the example shows 2.9.
				DistanceMeter.this.topAngle = (int) Math.round(topAngle);
				finalTop = objectTop;
				finalTop += heightErr(bottomAngle, DistanceMeter.this.topAngle);
				textObjHeight.setText(Math.round(finalTop * 100) / (double) 100 + unit);
			}

		}


		@Override
		public void onAccuracyChanged(Sensor sensor, int i) {
		}
	};

	/**
	 * Shows the guide dialog at full width. The cancel button appears only when the guide opens by
	 * itself and DONT_SHOW_AGAIN is still 0; that button writes 1 so onCreate stops showing the
	 * guide.
	 */
	private void displayDiag() {

		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog);
		LinearLayout lldialog = dialog.findViewById(R.id.lldialog);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.alpha = 1.0f;
		dialog.getWindow().setAttributes(lp);
		dialog.show();

		Button btnOK = dialog.findViewById(R.id.dialog_button_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		Button btnCancel = dialog.findViewById(R.id.dialog_button_cancel);
		// The flag is read again from storage, because an earlier cancel may have changed it since
		// onCreate.
		pref_show_again = getSharedPreferences("PREF_DEMO", MODE_PRIVATE).getInt("DONT_SHOW_AGAIN", 0);
		if (pref_show_again == 0 && !isUserGuideClicked) {
			btnCancel.setVisibility(View.VISIBLE);
		} else {
			btnCancel.setVisibility(View.INVISIBLE);
		}

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				SharedPreferences pref = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("DONT_SHOW_AGAIN", 1);
				editor.commit();

				dialog.dismiss();
			}
		});
	}

	/**
	 * Adds a correction of radiusArm·cos(first angle) + radiusArm·sin(second angle); callers pass
	 * bottomAngle and topAngle. With both at 0° it adds 0.3.
	 */
	private double heightErr(int pitch, int roll) {
		return radiusArm * Math.cos(Math.toRadians(pitch)) + radiusArm * Math.sin(Math.toRadians(roll));
	}

	@Override
	public void onBackPressed() {


		// Before the user picks "rate" or "never", back offers rating; afterwards it shows only a
		// plain exit confirmation.
		if (!isNeverClick) {
			new androidx.appcompat.app.AlertDialog.Builder(this)
					.setIcon(android.R.drawable.btn_star_big_on)
					.setTitle(getString(R.string.alert_rate_title))
					.setMessage(getString(R.string.alert_rate_message))
					.setNeutralButton(getString(R.string.diag_exit_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							rateThisApp();

							// commit() writes synchronously, which is needed because System.exit
							// ends the process immediately after and an asynchronous write could
							// be lost.
							SharedPreferences pref = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							editor.putBoolean("NEVER_RATE_THIS_APP", true);
							editor.commit();
							System.exit(0);
							finish();
						}

					})

					.setPositiveButton(getString(R.string.diag_exit_never), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							SharedPreferences pref = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							editor.putBoolean("NEVER_RATE_THIS_APP", true);
							editor.commit();
							System.exit(0);
							finish();

						}

					})
					.setNegativeButton(getString(R.string.diag_exit_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							System.exit(0);
							finish();

						}

					})


					.show();

		} else {

			new androidx.appcompat.app.AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.diag_exit_title))
					.setMessage(getString(R.string.diag_exit_msg))
					.setPositiveButton(getString(R.string.diag_exit_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
							finish();
						}

					})
					.setNegativeButton(getString(R.string.diag_exit_no), null)
					.show();

		}
	}

	/**
	 * Opens this package's store page in the store app, and falls back to the web page when no app
	 * handles the market scheme.
	 */
	private void rateThisApp() {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// To count with Play market backstack, After pressing back button,
		// to taken back to our application, we need to add following flags to intent.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	}

	/**
	 * Click handler that takes a View and only delegates to rateThisApp.
	 */
	public void rateButtonClicked(View view) {
		rateThisApp();
	}
}
