/*
 * Runs the age and data-consent screen for a game and reports the outcome to native code through
 * OnConsentAcquired. RequestConsent is the entry point: it either calls OnConsentAcquired at once
 * or starts this activity, passing an EEA flag in the intent. The activity inflates a dialog whose
 * age seek bar and, for EEA or unknown countries, read-and-accept checkbox decide whether the
 * accept button is enabled. The m_AcceptButtonEnabled field is shared by the seek bar, checkbox
 * and button listeners. Accepting stores the chosen age's restriction flags and the consent
 * version in private shared preferences, calls OnConsentAcquired, then finishes.
 */
package com.taltatia.mortar;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UserDataConsentActivity extends Activity
{
	private static final String TAG = "UserDataConsentActivity";
	/**
	 * Name of the private preferences file that holds every consent key below.
	 */
	private static final String s_PREF_TAG = "com.taltatia.mortar.UserDataConsent";
	private static final String s_GDPR_KEY = "isGdprRestricted";
	private static final String s_COPPA_KEY = "isCoppaRestricted";
	private static final String s_IS_GDPR_CONSENT_GIVEN_KEY = "isGdprConsentGiven";
	/**
	 * Holds the consent version last accepted; IsConsentRequired compares it against
	 * s_REQUIRED_VERSION.
	 */
	private static final String s_SAVE_KEY = "version";
	/**
	 * Intent extra that carries the EEA-or-unknown result from RequestConsent into onCreate.
	 */
	private static final String s_IntentEeaFlag = "isEeaOrUnknown";
	/**
	 * Matching is exact and case-sensitive, so "at" or "GBR" count as outside the list, while the
	 * empty string counts as inside it.
	 */
	private static final List<String> s_EeaCountries = Arrays.asList(
			// Unknown country also needs to comply with GDPR
			"",
			// AT
			"AT",
			// BE
			"BE",
			// BG
			"BG",
			// HR
			"HR",
			// CY
			"CY",
			// CZ
			"CZ",
			// DK
			"DK",
			// EE
			"EE",
			// FI
			"FI",
			// FR
			"FR",
			// DE
			"DE",
			// GR
			"GR",
			// HU
			"HU",
			// IE
			"IE",
			// IT
			"IT",
			// LV
			"LV",
			// LT
			"LT",
			// LU
			"LU",
			// MT
			"MT",
			// NL
			"NL",
			// PL
			"PL",
			// PT
			"PT",
			// RO
			"RO",
			// SK
			"SK",
			// SI
			"SI",
			// ES
			"ES",
			// SE
			"SE",
			// UK
			"GB",
			// IS
			"IS",
			// LI
			"LI",
			// NO
			"NO",
			// CH
			"CH"
	);

	/**
	 * Implemented in native code; it is called either straight from RequestConsent or from the
	 * accept click, never both for one request.
	 */
	private static native void OnConsentAcquired();
	private static SharedPreferences GetPreferences(final Context context)
	{
		return context.getSharedPreferences(s_PREF_TAG, MODE_PRIVATE);
	}

	public static boolean IsEeaOrUnknown(String countryCode)
	{
		return s_EeaCountries.contains(countryCode);
	}

	/**
	 * Raising this number makes IsConsentRequired true for every user whose stored version is
	 * lower, so the dialog shows again even outside the EEA.
	 */
	private static final int s_REQUIRED_VERSION = 2;
	
	/**
	 * 
	 * @param gameActivity game activity
	 * @param countryCode ISO country code to check whether this is in the EEA (or unknown!). Pass an empty string if unknown.
	 * @return whether the consent activity will be launched or not
	 */
	public static boolean RequestConsent(final Activity gameActivity, final String countryCode)
	{
		Log.d(TAG, String.format("Checking if consent is needed for country code %s", countryCode));

		boolean isEeaOrUnknown = IsEeaOrUnknown(countryCode);

		// If consent version has changed then invoke consent activity again
		if(IsConsentRequired())
		{
			Log.d(TAG, "Consent version is lower than required, starting consent activity");
			LaunchUserDataConsentActivity(isEeaOrUnknown);
			return true;
		}

		if(isEeaOrUnknown)
		{
			Log.d(TAG, "Country code is EEA or unknown");

			if(IsGdprConsentGiven())
			{
				Log.d(TAG, "Consent is already acquired, proceeding normally");
				OnConsentAcquired();
				return false;
			}
			else
			{
				Log.d(TAG, "Consent is not yet acquired. Acquiring consent.");
				LaunchUserDataConsentActivity(true);
				return true;
			}
		}
		else
		{
			Log.d(TAG, "Country code is not EEA nor unknown, proceeding normally");
			OnConsentAcquired();
			return false;
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
	 * context rather than from an activity.
	 */
	private static void LaunchUserDataConsentActivity(boolean isEeaOrUnknown)
	{
		Application app = MortarApplication.getContext();
		Intent intent = new Intent(app, UserDataConsentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(s_IntentEeaFlag, isEeaOrUnknown);
		app.startActivity(intent);
	}

	/**
	 * Set only by EnableAcceptButton and DisableAcceptButton; the touch and click listeners read
	 * it to decide between accepting and bouncing.
	 */
	private boolean m_AcceptButtonEnabled = false;

	/**
	 * @return Whether consent is required or not
	 */
	private static boolean IsConsentRequired()
	{
		Application context = MortarApplication.getContext();
		if (context == null)
			return true;

		// A saved version lower than the required one (or none at all) means consent must be requested
		return GetPreferences(context).getInt(s_SAVE_KEY, 0) < s_REQUIRED_VERSION;
	}

	/**
	 * Age 12 sets both the COPPA and GDPR restrictions, age 14 sets only the GDPR one, and age 16
	 * or more sets neither. Outside the EEA the consent-given flag is left at whatever value was
	 * stored before. commit writes synchronously, so the values are stored before
	 * OnConsentAcquired runs.
	 */
	private static void SaveConsentGiven(int ageChosen, boolean isEeaOrUnknown)
	{
		Application context = MortarApplication.getContext();
		if (context == null)
			return;

		boolean isCoppaRestricted = ageChosen < 13;
		boolean isGdprRestricted = ageChosen < 16;
		SharedPreferences.Editor editor = GetPreferences(context).edit();
		editor.putInt(s_SAVE_KEY, s_REQUIRED_VERSION);
		editor.putBoolean(s_COPPA_KEY, isCoppaRestricted);
		editor.putBoolean(s_GDPR_KEY, isGdprRestricted);

		if(isEeaOrUnknown)
		{
			editor.putBoolean(s_IS_GDPR_CONSENT_GIVEN_KEY, true);
		}

		editor.commit();
	}

	/**
	 * Defaults to restricted when no age has been saved yet.
	 */
	public static boolean IsCoppaRestricted()
	{
		return GetPreferencesValue(s_COPPA_KEY, true);
	}

	public static boolean IsGdprRestricted()
	{
		return GetPreferencesValue(s_GDPR_KEY, true);
	}
	
	/**
	 * If the context is missing, this returns true whatever defaultValue is passed.
	 */
	private static boolean GetPreferencesValue(String key, boolean defaultValue)
	{
		Application context = MortarApplication.getContext();
		if (context == null)
			return true;
		return GetPreferences(context).getBoolean(key, defaultValue);
	}

	public static boolean IsGdprConsentGiven()
	{
		return GetPreferencesValue(s_IS_GDPR_CONSENT_GIVEN_KEY, false);
	}
	
	/**
	 * Progress is used directly as the age in years; 0 means no age has been picked yet.
	 */
	private static int GetAgeChosen(View dialogConsent)
	{
		SeekBar bar = (SeekBar)dialogConsent.findViewById(R.id.age_select_bar);
		return bar.getProgress();
	}
	
	private static boolean IsReadCheckboxChecked(View dialogConsent)
	{
		CheckBox checkbox = (CheckBox)dialogConsent.findViewById(R.id.checkbox_read_and_accept);
		return checkbox.isChecked();
	}
	
	/**
	 * An age of 0 always blocks continuing. When hasCheckboxToCheck is true, the read-and-accept
	 * checkbox must also be checked.
	 */
	private static boolean CanContinueToGame(View dialogConsent, boolean hasCheckboxToCheck)
	{
		if (GetAgeChosen(dialogConsent) == 0)
		{
			return false;
		}

		if (hasCheckboxToCheck)
		{
			return IsReadCheckboxChecked(dialogConsent);
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Scales the layout that wraps the button, not the Button itself, so the button's text and
	 * backing shrink together.
	 */
	private static void SetButtonScale(View dialogConsent, float scale)
	{
		View accept = dialogConsent.findViewById(R.id.button_accept_layout);
		accept.setScaleX(scale);
		accept.setScaleY(scale);
	}
	
	private static void SetAcceptButtonDrawable (View dialogConsent, int drawableId)
	{
		Button button = (Button)dialogConsent.findViewById(R.id.button_accept);
		button.setBackgroundResource(drawableId);
	}
	
	/**
	 * Hides the system bars, which a swipe shows only briefly. On Android P and later it also lets
	 * the window draw into display cutouts.
	 */
	private void SetImmersiveMode()
	{
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		View backgroundLayout = findViewById(R.id.background_view);
		WindowInsetsControllerCompat windowInsetsController =
				WindowCompat.getInsetsController(getWindow(), backgroundLayout);
		if (windowInsetsController != null)
		{
			windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.layoutInDisplayCutoutMode =
					WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(params);
			Log.i("Setting", "Enabling display in cutouts");
		}
	}

	/**
	 * The grey backing of DisableAcceptButton marks the disabled state; the Button stays
	 * clickable, so the click listener can bounce the missing control.
	 */
	private void EnableAcceptButton(View dialogConsent)
	{
		SetAcceptButtonDrawable(dialogConsent, R.drawable.consent_dialog_button_backing_rounded);
		m_AcceptButtonEnabled = true;
	}
	
	private void DisableAcceptButton(View dialogConsent)
	{
		SetAcceptButtonDrawable(dialogConsent, R.drawable.consent_dialog_button_backing_rounded_grey);
		m_AcceptButtonEnabled = false;
	}
	
	/**
	 * Scales the target up to 1.2 over 200 ms with deceleration, then back to 1.0 over 200 ms with
	 * acceleration, 400 ms in all. The two play calls keep the X and Y animators together, and
	 * playSequentially puts the shrink after the grow.
	 */
	private void PlayBounceAnimation(View dialogConsent, int targetId)
	{
		final float bounceScale = 1.2f;
		final int bounceStep = 200;
		
		View target = dialogConsent.findViewById(targetId);
		
		// Grow phase
		ObjectAnimator growX = ObjectAnimator.ofFloat(target, "scaleX", bounceScale);
		ObjectAnimator growY = ObjectAnimator.ofFloat(target, "scaleY", bounceScale);
		growX.setDuration(bounceStep);
		growY.setDuration(bounceStep);
		growX.setInterpolator(new DecelerateInterpolator());
		growY.setInterpolator(new DecelerateInterpolator());
		
		// Shrink phase
		ObjectAnimator unGrowX = ObjectAnimator.ofFloat(target, "scaleX", 1.0f);
		ObjectAnimator unGrowY = ObjectAnimator.ofFloat(target, "scaleY", 1.0f);
		unGrowX.setDuration(bounceStep);
		unGrowY.setDuration(bounceStep);
		unGrowX.setInterpolator(new AccelerateInterpolator());
		unGrowY.setInterpolator(new AccelerateInterpolator());
		
		AnimatorSet animatorSet = new AnimatorSet();
		
		animatorSet.play(growX).with(growY);
        animatorSet.play(unGrowX).with(unGrowY);
        animatorSet.playSequentially(growX, unGrowX);
        animatorSet.start();
	}
	
	/**
	 * Applies the Jetpack font to the dialog's text views
	 * @param dialog dialog parent
	 */
	void ApplyJetpackFont(View dialog)
	{
		int[] jpTextIds = {	R.id.text_accept,
							R.id.text_accept_shadow,
							R.id.text_age_picker,
							R.id.text_dialog_intro,
							R.id.text_dialog_title,
							R.id.text_dialog_title_shadow,
							R.id.text_gameplay_unaffected,
							R.id.text_tos_and_pp,
							R.id.text_tos_and_pp_eu};
		// The typeface is loaded once and shared by all nine text views.
		Typeface myFont = Typeface.createFromAsset(getAssets(), "font/Jetpackia.ttf");
		
		for (int i=0; i<jpTextIds.length; i++)
		{
			TextView text = (TextView)dialog.findViewById(jpTextIds[i]);
			text.setTypeface(myFont);
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		SetImmersiveMode();
		// Defaults to false if the extra is missing, which hides the checkbox and needs only an
		// age.
		boolean isEeaOrUnknown = getIntent().getBooleanExtra(s_IntentEeaFlag, false);
		
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialog = inflater.inflate(R.layout.consent_dialog, null);

		// Listeners are attached before setContentView. The button starts in whatever state the
		// layout defines until the seek bar or checkbox first changes.
		SetupAgreeButton(dialog, isEeaOrUnknown);
		SetupSeekBar(dialog, isEeaOrUnknown);
		UpdateEuCheckboxAvailability(dialog, isEeaOrUnknown);
		ApplyTextShadowStroke(dialog);
		
		// Turkish locales keep the default typeface; every other language uses the bundled font.
		if (!GetCurrentLocale().getLanguage().equals("tr"))
			ApplyJetpackFont(dialog);

		setContentView(dialog);
    }
	
	private Locale GetCurrentLocale(){
		return getResources().getConfiguration().getLocales().get(0);
	}

	/**
	 * Every key is consumed. Back closes the screen without saving anything or calling
	 * OnConsentAcquired, so the next RequestConsent asks again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Close the consent screen.
            finish();
		}
		return true;
	}
	
	/**
	 * Sets up the age bar so the fill and the age widget follow the chosen age.
	 * @param dialog dialog parent
	 * @param isEeaOrUnknown whether the read-and-accept checkbox must also be checked
	 */
	private void SetupSeekBar(final View dialog, final boolean isEeaOrUnknown)
	{
		final SeekBar bar = (SeekBar)dialog.findViewById(R.id.age_select_bar);
		// Read once, so the fill math assumes the bar's max does not change later.
		final int seekBarMaxProgress = bar.getMax();
		final TextView ageText = (TextView)dialog.findViewById(R.id.text_age_picker);
		final FrameLayout agePickerWidget = (FrameLayout)dialog.findViewById(R.id.age_picker_widget);
		final ImageView barFill = (ImageView)dialog.findViewById(R.id.age_select_bar_fill);
		
		// Setup listener to reposition age widget as the bar changes
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
				
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
				
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// Update age number
				if (progress > 0)
				{
					ageText.setText(Integer.toString(progress));
				}
				else
				{
					ageText.setText("-");
				}
				
				// Fill width is proportional to progress, up to 290dp
				Resources r = getResources();
				// With a max of 100 and progress 50, the fill is 145 dp converted to pixels. The
				// same pixel count is used as the widget's start margin, so the widget sits at the
				// end of the fill.
				int fillPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)progress / seekBarMaxProgress * 290.0f, r.getDisplayMetrics());
				
				// Update progress bar width
				ViewGroup.LayoutParams fillLayout = barFill.getLayoutParams();
				fillLayout.width = fillPixels;
				barFill.setLayoutParams(fillLayout);
				
				// Update thumb position
				FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) agePickerWidget.getLayoutParams();
				// Both the left margin and the start margin are set, so the widget is placed the
				// same way in left-to-right and right-to-left layouts.
				layout.setMargins(fillPixels, 0, 0, layout.bottomMargin);
				layout.setMarginStart(fillPixels);
				agePickerWidget.setLayoutParams(layout);
				
				// Check if we can enable accept button
				if (CanContinueToGame(dialog, isEeaOrUnknown))
				{
					EnableAcceptButton(dialog);
				}
				else
				{
					DisableAcceptButton(dialog);
				}
			}
		});
	}
	
	private void SetupAgreeButton(final View dialog, final boolean isEeaOrUnknown)
	{
		Button button = (Button)dialog.findViewById(R.id.button_accept);
		
		// Scaling down on press
		button.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only DOWN and UP are handled, so a cancelled touch leaves the button at 0.95
				// scale.
				int action = event.getAction();
				switch (action)
				{
				case MotionEvent.ACTION_DOWN:
					if (m_AcceptButtonEnabled)
					{
						SetButtonScale(dialog, 0.95f);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (m_AcceptButtonEnabled)
					{
						SetButtonScale(dialog, 1.0f);
					}
					break;
				}
				// Returning false lets the Button go on handling the touch, so the click listener
				// below still fires.
				return false;
			}
		});
		
		// Launch game on successful click or animate buttons as incomplete
		button.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
				if (m_AcceptButtonEnabled)
				{
					int ageChosen = GetAgeChosen(dialog);
					SaveConsentGiven(ageChosen, isEeaOrUnknown);
					OnConsentAcquired();
					finish();
				}
				else
				{
					// The age is checked first, so with neither the age nor the checkbox set, only
					// the age thumb bounces.
					if (GetAgeChosen(dialog) <= 0)
					{
						PlayBounceAnimation(dialog, R.id.age_picker_thumb);
					}
					else if (isEeaOrUnknown && !IsReadCheckboxChecked(dialog))
					{
						PlayBounceAnimation(dialog, R.id.checkbox_read_and_accept);
					}
				}
            }
        });
	}
	
	/**
	 * The two shadow text views are drawn as 4 dp outlines, so each reads as an outline behind the
	 * matching plain text view.
	 */
	private void ApplyTextShadowStroke(View dialog)
	{
		final float dipStrokeSize = 4.0f;
		float strokeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipStrokeSize, getResources().getDisplayMetrics());
		
		TextView titleShadow = (TextView)dialog.findViewById(R.id.text_dialog_title_shadow);
		titleShadow.getPaint().setStrokeWidth(strokeSize);
		titleShadow.getPaint().setStyle(Paint.Style.STROKE);
		
		TextView acceptShadow = (TextView)dialog.findViewById(R.id.text_accept_shadow);
		acceptShadow.getPaint().setStrokeWidth(strokeSize);
		acceptShadow.getPaint().setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Shows one of two terms-and-privacy blocks. Outside the EEA it shows plain text with
	 * clickable links and no checkbox. For EEA or unknown countries it shows the checkbox block,
	 * with links, whose changes re-check the accept button.
	 */
	private void UpdateEuCheckboxAvailability(final View dialog, final boolean isEeaOrUnknown)
	{
		if (!isEeaOrUnknown)
		{
			LinearLayout euLayout = (LinearLayout) dialog.findViewById(R.id.tos_and_pp_eu_layout);
			euLayout.setVisibility(View.GONE);
			
			TextView nonEuText = (TextView) dialog.findViewById(R.id.text_tos_and_pp);
			nonEuText.setVisibility(View.VISIBLE);
			nonEuText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else
		{
			TextView nonEuText = (TextView) dialog.findViewById(R.id.text_tos_and_pp);
			nonEuText.setVisibility(View.GONE);

			LinearLayout euLayout = (LinearLayout) dialog.findViewById(R.id.tos_and_pp_eu_layout);
			euLayout.setVisibility(View.VISIBLE);
			TextView euText = (TextView) dialog.findViewById(R.id.text_tos_and_pp_eu);
			euText.setMovementMethod(LinkMovementMethod.getInstance());
			
			CheckBox checkbox = (CheckBox)dialog.findViewById(R.id.checkbox_read_and_accept);
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Passes true because this listener exists only on the EEA path.
					if (CanContinueToGame(dialog, true))
					{
						EnableAcceptButton(dialog);
					}
					else
					{
						DisableAcceptButton(dialog);
					}
				}
			});
		}
	}
}
