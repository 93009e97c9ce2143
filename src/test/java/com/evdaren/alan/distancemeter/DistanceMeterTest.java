/*
 * Robolectric tests that drive the DistanceMeter activity from launch. Each test acts by clicking
 * views, feeding gravity vectors, picking popup-menu items or answering dialogs. It then checks
 * the shown text, shared preferences, dialogs and started intents. Robolectric shadows replace the
 * camera, sensor manager, package manager and main looper, and a temporary security manager turns
 * System.exit into an exception. Every click is followed by idling the main looper so that posted
 * UI work has run before the next assertion.
 */
package com.evdaren.alan.distancemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;

/**
 * JUnit builds a fresh test instance for each test, so the fields below never carry state between
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
public class DistanceMeterTest {

	// Menu items in the order of poupup_menu.xml.
	private static final int UNIT = 0, USER_GUIDE = 1, MORE_APP = 2, ABOUT = 3;

	private Application app;
	private SensorManager sensorManager;

	/**
	 * Runs before every test. The camera permission is granted so the activity can open the camera
	 * at once, and an accelerometer is registered so tilt events have a sensor to come from. Tests
	 * that need a refusal deny the permission again before launching.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/**
	 * Uses the package's launcher intent so the activity sees CATEGORY_LAUNCHER as on a real
	 * start. setup() runs the lifecycle up to a resumed, visible activity, and the controller is
	 * returned so lifecycle steps can be replayed later.
	 */
	private ActivityController<DistanceMeter> launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(DistanceMeter.class, launcher).setup();
	}

	private DistanceMeter start() {
		return launch().get();
	}

	/**
	 * Reads the same preferences file the activity saves to; the assertions on CAMERA_HEIGHT, UNIT
	 * and NEVER_RATE_THIS_APP depend on it.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE);
	}

	/**
	 * Activity and Dialog share no findViewById supertype, so the parent is cast by its kind; the
	 * found view must be a TextView or the cast throws.
	 */
	private static String text(Object parent, int id) {
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((Dialog) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/**
	 * performClick can post follow-up work such as dismissing a dialog, and idling runs it before
	 * the caller asserts.
	 */
	private static void click(View view) {
		view.performClick();
		shadowMainLooper().idle();
	}

	// Tilts the phone so that gravity is (0, y, z): the camera looks acos(z / |g|) away from straight down.
	private void tilt(float y, float z) {
		// Worked values: (0, 1.7320508, 1) has magnitude 2, so acos(1 / 2) gives 60 degrees. (0,
		// 1, -1) gives acos(-1 / 1.414) = 135 degrees, which points above the horizon.
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[]{0, y, z}).build());
	}

	/**
	 * Opens the popup from the menu button, then clicks the row at position, passing position as
	 * both index and id; the indexes follow the constants UNIT to ABOUT.
	 */
	private void chooseMenu(DistanceMeter activity, int position) {
		click(activity.findViewById(R.id.btnMenu));
		ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		list.performItemClick(null, position, position);
		shadowMainLooper().idle();
	}

	/**
	 * Checks that clicking the button calls System.exit(0) without ending the test JVM. Exit
	 * becomes a SecurityException carrying the status, and fail() fires if the click returns
	 * normally. The manager is removed in finally so later tests run without it.
	 */
	private static void assertExits(View button) {
		System.setSecurityManager(new SecurityManager() {
			// Allows every permission, including the later setSecurityManager(null), which would
			// otherwise be checked against this manager.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			click(button);
			fail("no System.exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	/**
	 * With nothing saved, the height shows 1.3m and the start-up guide opens with its cancel
	 * button visible. The frame's first child is the preview view.
	 */
	@Test
	public void startShowsSavedHeightInstructionGuideAndPreview() {
		DistanceMeter activity = start();
		assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals("H: 1.3m", text(activity, R.id.textHeight));
		assertTrue(text(activity, R.id.tv_Instruction).startsWith("1. Press 'H' and input camera height."));
		// The ad banner leaves room for the readings and buttons below it.
		assertTrue(activity.findViewById(R.id.btnD).getGlobalVisibleRect(new Rect()));
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide.isShowing());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.dialog_button_cancel).getVisibility());
		assertTrue(((FrameLayout) activity.findViewById(R.id.cameraPreview)).getChildAt(0) instanceof CameraPreview);
	}

	// A camera that another app holds, as Camera.open() meets it.
	@Implements(Camera.class)
	public static class ShadowBusyCamera extends ShadowCamera {
		/**
		 * Every open attempt fails the way it does when the camera is held elsewhere.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/**
	 * The failed open must not stop the activity: no preview view is added, but the 60-degree tilt
	 * still yields 2.25m.
	 */
	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void startWithBusyCameraStillMeasuresDistance() {
		DistanceMeter activity = start();
		assertEquals(0, ((FrameLayout) activity.findViewById(R.id.cameraPreview)).getChildCount());
		tilt(1.7320508f, 1);
		assertEquals("2.25m", text(activity, R.id.textObjectDistance));
	}

	/**
	 * Without the permission, the activity asks for it using its own request code and adds no
	 * preview until a grant arrives.
	 */
	@Test
	public void startWithoutPermissionAsksAndAddsPreviewOnGrant() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		DistanceMeter activity = start();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(DistanceMeter.MY_PERMISSIONS_REQUEST_CAMERA, request.requestCode);
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		FrameLayout preview = activity.findViewById(R.id.cameraPreview);
		assertEquals(0, preview.getChildCount());

		// Delivers the grant directly, as the system would after the user accepts; the preview
		// view is then added at once.
		activity.onRequestPermissionsResult(DistanceMeter.MY_PERMISSIONS_REQUEST_CAMERA, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertTrue(preview.getChildAt(0) instanceof CameraPreview);
	}

	/**
	 * A refusal makes the activity finish with RESULT_CANCELED.
	 */
	@Test
	public void refusedPermissionFinishesCanceled() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		DistanceMeter activity = start();
		activity.onRequestPermissionsResult(DistanceMeter.MY_PERMISSIONS_REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void tiltShowsDistanceToFoot() {
		DistanceMeter activity = start();
		tilt(1.7320508f, 1); // 60 degrees: tan(60) * 1.3 = 2.25
		assertEquals("2.25m", text(activity, R.id.textObjectDistance));
	}

	@Test
	public void distanceLockThenHeightLockAndUnlock() {
		DistanceMeter activity = start();
		tilt(1, 1); // 45 degrees to the foot: 1.3m
		// Tapping D at 45 degrees freezes the distance at 1.3m and reveals the T button and the
		// top row of readings.
		click(activity.findViewById(R.id.btnD));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnT).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_layout_top).getVisibility());

		tilt(1, -1); // 135 degrees to the top: 1.3 + tan(45) * 1.3 + heightErr(45, 45) = 3.02
		assertEquals("1.3m", text(activity, R.id.textObjectDistance));
		assertEquals("3.02m", text(activity, R.id.textObjectHeight));

		// Tapping T freezes the height as well, so the 90-degree tilt that follows leaves 3.02m
		// shown.
		click(activity.findViewById(R.id.btnT));
		tilt(1, 0);
		assertEquals("3.02m", text(activity, R.id.textObjectHeight));

		// A second D tap unlocks both readings and hides T again, so the readings follow the tilt
		// once more.
		click(activity.findViewById(R.id.btnD));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnT).getVisibility());
		tilt(1.7320508f, 1);
		assertEquals("2.25m", text(activity, R.id.textObjectDistance));
		assertEquals("0.0m", text(activity, R.id.textObjectHeight)); // unlocked: tan(-30) * 2.25 + 1.3 = 0
	}

	@Test
	public void heightOkSavesRoundedHeightAndRestartsWithoutGuide() {
		DistanceMeter activity = start();
		click(activity.findViewById(R.id.textHeight));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = dialog.findViewById(R.id.editTextDialogHeight);
		assertEquals("1.3", input.getText().toString());
		assertEquals("m", text(dialog, R.id.tv_unit));
		assertTrue(text(dialog, R.id.tvTips).startsWith("Tips: If you are 1.6m in height"));

		// 1.456 is stored as the string 1.46, rounded to two decimals. The activity then finishes
		// and starts a new copy of itself.
		input.setText("1.456");
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("1.46", prefs().getString("CAMERA_HEIGHT", null));
		assertTrue(activity.isFinishing());

		// The restarted activity is built from the intent the first one started. An unchanged
		// dialog count shows it opened no dialog, so the guide did not appear.
		int shown = ShadowDialog.getShownDialogs().size();
		DistanceMeter restarted = Robolectric.buildActivity(DistanceMeter.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("H: 1.46m", text(restarted, R.id.textHeight));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void heightRejectsNonNumberAndCancelSavesNothing() {
		DistanceMeter activity = start();
		click(activity.findViewById(R.id.textHeight));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextDialogHeight)).setText("abc");
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// A non-number only raises a toast and leaves both the label and the preferences
		// untouched.
		assertEquals("Please input valid Height!!", ShadowToast.getTextOfLatestToast());
		assertEquals("H: 1.3m", text(activity, R.id.textHeight));
		assertFalse(prefs().contains("CAMERA_HEIGHT"));
		// Drains the started-activity queue so the later assertNotNull can only see an intent
		// started by the cancel path.
		shadowOf(activity).getNextStartedActivity();

		click(activity.findViewById(R.id.textHeight));
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextDialogHeight)).setText("2");
		// Cancel saves nothing but still starts an activity, as the non-null next intent shows.
		click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(prefs().contains("CAMERA_HEIGHT"));
		assertNotNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void unitOkSavesChoiceAndCancelSavesNothing() {
		DistanceMeter activity = start();
		chooseMenu(activity, UNIT);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Metres is checked when no unit is saved.
		assertEquals(R.id.radio_m, ((RadioGroup) dialog.findViewById(R.id.radio_group)).getCheckedRadioButtonId());
		click(dialog.findViewById(R.id.radio_feet));
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("ft", prefs().getString("UNIT", null));
		// Only the suffix changes; the number is not converted, so the label reads 1.3ft.
		assertEquals("H: 1.3ft", text(activity, R.id.textHeight));

		chooseMenu(activity, UNIT);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(R.id.radio_feet, ((RadioGroup) dialog.findViewById(R.id.radio_group)).getCheckedRadioButtonId());
		// Cancel discards the centimetre choice, so ft stays stored.
		click(dialog.findViewById(R.id.radio_cm));
		click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals("ft", prefs().getString("UNIT", null));
	}

	@Test
	public void guideDontShowAgainOnlyAtStart() {
		DistanceMeter activity = start();
		Dialog guide = ShadowDialog.getLatestDialog();
		// This cancel button on the start-up guide closes it and keeps it from showing on later
		// launches.
		click(guide.findViewById(R.id.dialog_button_cancel));
		assertFalse(guide.isShowing());

		int shown = ShadowDialog.getShownDialogs().size();
		activity = start();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		chooseMenu(activity, USER_GUIDE);
		guide = ShadowDialog.getLatestDialog();
		assertTrue(guide.isShowing());
		// When opened from the menu, the guide hides that button, so it can only be turned off at
		// start-up.
		assertEquals(View.INVISIBLE, guide.findViewById(R.id.dialog_button_cancel).getVisibility());
	}

	@Test
	public void aboutShowsTitleAndDetail() {
		DistanceMeter activity = start();
		chooseMenu(activity, ABOUT);
		// The title and message must equal the string resources exactly.
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.about_title), about.getTitle().toString());
		assertEquals(activity.getString(R.string.about_detail), about.getMessage().toString());
	}

	@Test
	public void moreAppsOpensMarketOrElseWebAddress() {
		DistanceMeter activity = start();
		// Without activity checks the market intent is started as is, so the first intent carries
		// the market URI.
		chooseMenu(activity, MORE_APP);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://developer?id=Example+Apps+Studio", market.getDataString());

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps+Studio"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Once checkActivities(true) is on and only a browser resolves the web intent, the market
		// intent has no handler, and the same menu item falls back to the web address.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		shadowOf(app).checkActivities(true);
		chooseMenu(activity, MORE_APP);
		assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void backAsksRatingUntilNeverThenAsksExit() {
		DistanceMeter activity = start();
		// The first back press offers a rating. Its negative button exits without saving the
		// never-rate flag, and its positive button exits and saves the flag as true.
		activity.onBackPressed();
		// Back-press dialogs are androidx AlertDialogs, unlike the framework dialogs used for
		// height and unit, so the cast must match.
		androidx.appcompat.app.AlertDialog rate = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.alert_rate_message), text(rate, android.R.id.message));
		assertExits(rate.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(prefs().contains("NEVER_RATE_THIS_APP"));

		activity.onBackPressed();
		rate = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertExits(rate.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(prefs().getBoolean("NEVER_RATE_THIS_APP", false));

		// With the flag set, a new launch shows the exit confirmation instead, whose positive
		// button also exits with status 0.
		activity = start();
		activity.onBackPressed();
		androidx.appcompat.app.AlertDialog exit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.diag_exit_msg), text(exit, android.R.id.message));
		assertExits(exit.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void rateButtonOpensMarketDetails() {
		DistanceMeter activity = start();
		ArrayList<View> found = new ArrayList<>();
		// Collects views whose text contains Rate, ignoring case, and clicks the first one found.
		// The resulting intent targets this package's market details page.
		activity.getWindow().getDecorView().findViewsWithText(found, "Rate", View.FIND_VIEWS_WITH_TEXT);
		click(found.get(0));
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.evdaren.alan.distancemeter", market.getDataString());
	}

	@Test
	public void accelerometerAndCameraFollowResumeAndStopAndAutofocusRepeats() {
		ActivityController<DistanceMeter> controller = launch();
		DistanceMeter activity = controller.get();
		// Exactly one accelerometer listener is registered once the activity is resumed.
		assertEquals(1, shadowOf(sensorManager).getListeners().size());

		CameraPreview preview = (CameraPreview) ((FrameLayout) activity.findViewById(R.id.cameraPreview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The fake holder does not fire surfaceCreated by itself, so the test calls each
		// registered callback; this runs the preview's start sequence.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Reads the private field by name, so renaming it in the activity breaks this test.
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertSame(activity.previewCb, ReflectionHelpers.getField(shadowOf(camera), "previewCallback"));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		// Completing autofocus clears the request, and after 3 seconds of looper time a new
		// request appears, so focusing repeats.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		shadowMainLooper().idleFor(Duration.ofSeconds(3));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		// Completes the second request so that no autofocus is pending when the activity stops.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// Pausing and stopping must unregister the listener and release the camera.
		controller.pause().stop();
		assertEquals(0, shadowOf(sensorManager).getListeners().size());
		assertTrue(shadowOf(camera).isReleased());

		// Restarting reopens an unreleased camera, registers the listener again and leaves exactly
		// one preview view in the frame.
		controller.restart().resume();
		assertEquals(1, shadowOf(sensorManager).getListeners().size());
		FrameLayout frame = activity.findViewById(R.id.cameraPreview);
		assertEquals(1, frame.getChildCount());
		Camera reopened = ReflectionHelpers.getField(activity, "mCamera");
		assertFalse(shadowOf(reopened).isReleased());
		shadowMainLooper().idleFor(Duration.ofSeconds(3));
		assertFalse(shadowOf(reopened).hasRequestedAutoFocus()); // no autofocus before its preview starts
	}
}
