/*
 * Checks how input reaches the engine: touches, joystick motion, controller plug and unplug, the
 * soft keyboard, and the resume call after the surface is recreated. Each test launches the
 * harness and feeds events through the view, the activity or system services. It then runs an
 * empty task on the GL thread so that everything queued there has run before the logged lines are
 * filtered by prefix and compared.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputTest
{
	/** A motion event of the given source; xy holds each pointer's x and y. */
	private static MotionEvent motion(int action, int source, float... xy)
	{
		// xy holds x,y pairs, so the pointer count is half its length; integer division drops an
		// odd trailing value.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			// Every pointer gets Z 0.25 and RZ -0.5, which the joystick test expects to see in the
			// engine call.
			coords[i].setAxisValue(MotionEvent.AXIS_Z, 0.25f);
			coords[i].setAxisValue(MotionEvent.AXIS_RZ, -0.5f);
		}
		// Device id 7 is passed here, and it is the first value the joystick line reports.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 7, 0, source, 0);
	}

	@Test
	public void touchesReachTheEngineScaledToTheSurfaceAndFocusLossCancelsThem()
	{
		GameHarness game = GameHarness.launch();
		// A resolution twice the view's size doubles every coordinate: a touch at (10, 20) reaches
		// the engine as (20, 40), and (30, 40) as (60, 80).
		MortarGameActivity.SetScreenResolution(game.view.getWidth() * 2, game.view.getHeight() * 2);
		GameHarness.idle();
		game.view.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 10, 20));
		// Pointer index 1 is packed into the action bits, so only the new pointer is reported
		// down, as (1, 0, 60, 80). The second value follows MotionEvent's codes: 0 down, 1 up, 3
		// cancel.
		game.view.dispatchTouchEvent(motion(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), InputDevice.SOURCE_TOUCHSCREEN, 10, 20, 30, 40));
		// With zero index bits, this pointer-up lifts pointer 0, reported as (0, 1, 20, 40), and
		// leaves pointer 1 down.
		game.view.dispatchTouchEvent(motion(MotionEvent.ACTION_POINTER_UP, InputDevice.SOURCE_TOUCHSCREEN, 10, 20, 30, 40));
		// Losing focus is expected to log onFocusLost and then cancel the still-down pointer 1
		// with action 3.
		game.activity.onWindowFocusChanged(false);
		game.onGlThread(() -> {});
		assertEquals(List.of("touchEvent(0, 0, 20, 40)", "touchEvent(1, 0, 60, 80)", "touchEvent(0, 1, 20, 40)",
				"onFocusLost()", "touchEvent(1, 3, 60, 80)"), game.lines("touch", "onFocus"));
	}

	@Test
	public void joystickMotionReachesTheEngineAndTouchScreenMotionDoesNot()
	{
		GameHarness game = GameHarness.launch();
		game.activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0.5f, -1));
		// A touchscreen hover sent as generic motion is expected to produce no joystick line.
		game.activity.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_TOUCHSCREEN, 3, 4));
		game.onGlThread(() -> {});
		assertEquals(List.of("joystickEvent(7, 0.5, -1, 0.25, -0.5)"), game.lines("joystick"));
	}

	private static void plugIn(int id, String name, boolean present)
	{
		// Relies on sActivity having been set by the launch earlier in the test.
		InputManager inputManager = (InputManager)MortarGameActivity.sActivity.getSystemService(Context.INPUT_SERVICE);
		if (present)
			shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(id).setName(name)
					.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
		else
			shadowOf(inputManager).removeInputDevice(id);
		// what the platform does: tell the registered listeners (1 added, 2 removed)
		ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
				ClassParameter.from(int.class, present ? 1 : 2), ClassParameter.from(int.class, id));
		GameHarness.idle();
	}

	@Test
	public void theEngineLearnsOfControllersAfterGameInitAndWhileResumed()
	{
		GameHarness game = GameHarness.launch();
		// Pad is plugged in before startGame but still reported, while Late is plugged in after
		// pause and is not reported.
		plugIn(5, "Pad", true);
		game.startGame();
		plugIn(6, "Stick", true);
		plugIn(6, "Stick", false);
		game.controller.pause();
		plugIn(8, "Late", true);
		game.onGlThread(() -> {});
		assertEquals(List.of("gameControllerConnected(5, Pad)", "gameControllerConnected(6, Stick)",
				"gameControllerDisconnected(6, Stick)"), game.lines("gameController"));
	}

	@Test
	public void theSoftKeyboardEditsTextWithTheEngine()
	{
		GameHarness game = GameHarness.launch();
		// The arguments after the text are a type followed by left, top, right and bottom. The
		// layout check confirms this: width 100 = 110 - 10, height 40 = 60 - 20, and margins of 10
		// and 20.
		SoftKeyboard.ShowKeyboard("abc", 0, 10, 20, 110, 60);
		GameHarness.idle();
		// The text editor is expected to be the container's second child.
		SoftKeyboard.TextEditorDummyView editor = (SoftKeyboard.TextEditorDummyView)game.activity.mViewContainer.getChildAt(1);
		FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams)editor.getLayoutParams();
		assertEquals(List.of(100, 40, 10, 20), List.of(frame.width, frame.height, frame.leftMargin, frame.topMargin));
		InputMethodManager imm = (InputMethodManager)game.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		EditorInfo info = new EditorInfo();
		InputConnection connection = editor.onCreateInputConnection(info);
		assertEquals("abc", connection.getTextBeforeCursor(10, 0).toString());
		assertEquals(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, info.inputType);
		// Committing "d" gives "abcd" with the cursor at 4 and no composing span (-1, -1).
		// Composing "e" then gives "abcde" with the cursor at 5 and a span from 4 to 5.
		connection.commitText("d", 1);
		connection.setComposingText("e", 1);
		connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
		// A back key seen before the input method is expected to report cancelled and hide the
		// keyboard.
		editor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("keyboardUpdateText(abcd, 4, 4, -1, -1)", "keyboardUpdateText(abcde, 5, 5, 4, 5)",
				"keyboardProcessDone()", "keyboardProcessCancelled()"), game.lines("keyboard"));
		assertFalse(shadowOf(imm).isSoftInputVisible());

		// Type 1 is expected to give a numeric password input, and type 2 an email address with
		// autocomplete.
		SoftKeyboard.ShowKeyboard("", 1, 0, 0, 10, 10);
		GameHarness.idle();
		editor.onCreateInputConnection(info);
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, info.inputType);
		SoftKeyboard.ShowKeyboard("", 2, 0, 0, 10, 10);
		GameHarness.idle();
		editor.onCreateInputConnection(info);
		assertEquals(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, info.inputType);
		SoftKeyboard.HideKeyboard();
		GameHarness.idle();
	}

	@Test
	public void aSurfaceRecreatedAfterInitResumesTheEngineWithTheSplashAndSound()
	{
		GameHarness game = GameHarness.launch().startGame();
		game.controller.pause();
		game.onGlThread(() -> {});
		// The pause lines are cleared, so only what the recreated surface triggers is compared.
		game.clear();
		// Called on the GL thread, as the view would call it. Because the game was already
		// initialised, the call is expected to resume the engine with the splash values and then
		// resume audio.
		game.onGlThread(() -> game.view.mRenderer.onSurfaceCreated(game.gl.gl, null));
		assertEquals(List.of("onResume(2048 pixels #ff1b2a6b, 64, 32, false)", "resumeAudioSL()"), game.lines("onResume(", "resumeAudioSL"));
	}
}
