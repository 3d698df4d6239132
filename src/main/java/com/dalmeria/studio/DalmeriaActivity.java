/*
 * Base activity that runs a method named with a "__" prefix, chosen by intent extras, and supplies
 * helpers for filling views from Record data, storing preferences, validating fields, switching
 * locale and handling images. actionIntent and actionLaunch write each argument as "_argument-N"
 * plus the action name and count. onResume reads them back, looks the method up by boxed argument
 * types and passes it to restartAction, which decides whether to invoke it between beforeAction
 * and afterAction. Subclasses supply those hooks, onAlways, which ends every onResume, and
 * triggerOnResume, which names actions to repeat on later resumes. Revalidation requests, the
 * default locale and an exit-confirmation flag are static fields shared by every instance.
 */
package com.dalmeria.studio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Android Utility Library
 * 
 * @package com.dalmeria.studio
 */
public abstract class DalmeriaActivity extends FragmentActivity {
	/**
	 * Some debug tags
	 */
	protected String TAG = "DalmeriaActivity";
	/**
	 * Only assigned in onCreate, so onResume keeps reading the action of the intent that created
	 * this activity.
	 */
	protected Intent mIntent; // current intent
	/**
	 * Style text placed inside a style element before every WebView value in setViewItemValue;
	 * while it is empty, nothing is added.
	 */
	public String GLOBAL_WEBVIEW_STYLE = "";
	/**
	 * Simple class name of this activity, set when onResume resolves an action, e.g.
	 * "UserActivity" from "com.dalmeria.studio.UserActivity".
	 */
	protected String mActivity = null;
	protected String mAction = null;
	/**
	 * Argument values and the resolved "__" method, kept by onResume so that restartAction can
	 * invoke them.
	 */
	protected Object[] mActionArguments = null;
	protected Method mActionMethod = null;
	/**
	 * When true, onResume neither resolves nor invokes the intent's action, but onAlways still
	 * runs.
	 */
	protected boolean mSkipTriggerAction = false;
	/**
	 * False on the first onResume after onCreate and true on each later one; while it is false,
	 * restartAction always invokes the action.
	 */
	private boolean mIsResumed = false;
	private boolean mFirstResume = true;
	/**
	 * Describes the action being invoked; setActionDetails rebuilds it before each invocation.
	 */
	public String mActionDetails = "";
	/**
	 * Rules added by prepareField in call order, and checked in that order by
	 * validatePreparedInputFields. Nothing here removes rules, so preparing a field twice
	 * registers its rules twice.
	 */
	private final ArrayList<Rule> mValidationRules = new ArrayList<Rule>();
	/**
	 * Created lazily by getSharedPref and getSharedPrefEditor; one editor is reused for every put
	 * and commit.
	 */
	protected SharedPreferences sharedPref = null;
	protected SharedPreferences.Editor sharedPrefEditor = null;
	/**
	 * Optional wrapper layout and the id of the view inside it that receives the main layout;
	 * setContentLayout sets both and setContentView(Record, Integer) reads them.
	 */
	protected Integer layout = null;
	protected Integer layoutParent = null;
	/**
	 * Message shown by onBackPressed on the first press; null turns exit confirmation off.
	 */
	private String confirmExitText = null;
	/**
	 * True during the 2000 ms after a first back press, when a second press really goes back.
	 */
	private boolean confirmedExit = false;
	public Animation imageAnimation = null;
	public Animation imageListAnimation = null;
	/**
	 * Placeholder drawable id for images loaded from a String; 0 means the drawable named "empty"
	 * in the app package.
	 */
	public int preloader = 0;

	protected abstract void startApplication();

	/**
	 * Runs at the start of every restartAction, before the locale is refreshed and whether or not
	 * the action is then invoked.
	 */
	protected abstract void beforeAction();

	/**
	 * Runs at the end of every onResume, after any action handling, even when no action is set or
	 * resolving it failed.
	 */
	protected abstract void onAlways();

	/**
	 * Names of actions, without the "__" prefix, to invoke again on later resumes; may return
	 * null. restartAction calls it up to twice per check, so it should return the same names each
	 * time.
	 */
	protected abstract String[] triggerOnResume();

	/**
	 * Runs after the action was invoked, including when the invocation threw and was only logged.
	 */
	protected abstract void afterAction();

	/**
	 * Action "mainScreen" maps to the method named "__mainScreen".
	 */
	private static final String ACTION_PREFIX = "__";
	/**
	 * View tag prefix used by applyRecordOnLayout: the field "title" fills the view tagged
	 * "+title".
	 */
	private static final String TAG_PREFIX = "+";
	/**
	 * Shared by all instances; while it is null, setLocale stores nothing.
	 */
	public static String DEFAULT_LOCALE = null;

	/**
	 * This method can be used for referencing an action. <br />
	 * <i>DalmeriaActivity.actionIntent<b>(</b>UserActivity.<b>class</b>, <b>'mainScreen'</b>,
	 * userName, userId<b>)</b></i><br />
	 * This returns an Intent that runs the __mainScreen(String userName, Integer userId) method
	 * of the activity.
	 * 
	 * @param DalmeriaActivity
	 *          activity The class that inherits {@link DalmeriaActivity}
	 * @param String
	 *          action The name of the action (method in the class that inherits
	 *          {@link DalmeriaActivity})
	 * @param Object
	 *          ...arguments An action can be accompanied with any number of arguments of basic types
	 *          or the known classes ({@link Record}, {@link ImageRecord}, {@link RecordSet}).
	 * @return Intent
	 */
	public Intent actionIntent(Class<?> activity, String action, Object... arguments)
	{
		// An action in the caller's own class goes through Dispatcher instead of this class, while
		// the "_activity" extra still names the requested class.
		Class<?> target = activity.equals(this.getClass()) ? Dispatcher.class : activity;
		Intent intent = new Intent(this, target);
		// actionLaunch returns the same intent even when the action cannot be found, only without
		// the "_action" extra.
		intent = actionLaunch(intent, activity, action, arguments);
		return intent;
	}

	/**
	 * Similar to {@link actionIntent} but with the ability to use another context.
	 * 
	 * @param Context
	 *          context
	 * @param Class
	 *          <?> activity
	 * @param String
	 *          action
	 * @param Object
	 *          ...arguments
	 * @return Intent
	 */
	public static Intent actionIntent(Context context, Class<?> activity, String action,
			Object... arguments) {
		// Unlike the instance version, this always targets the given class directly.
		Intent intent = new Intent(context, activity);
		intent = actionLaunch(intent, activity, action, arguments);
		return intent;
	}

	/**
	 * Does the general processing of an Intent for actionIntent
	 * 
	 * @param Intent
	 *          intent
	 * @param DalmeriaActivity
	 *          activity
	 * @param String
	 *          action
	 * @param Object
	 *          ...arguments
	 * @return Intent
	 */
	private static Intent actionLaunch(Intent intent, Class<?> activity, String action,
			Object... arguments) {
		// Worked example: arguments ("x", 5) give the extras _argument-0 = "x" and _argument-1 =
		// 5, the type list [String, Integer] and, after the loop, key = 2, which is stored as
		// "_arguments".
		int key = 0;
		ArrayList<Class<?>> argumentsType = new ArrayList<Class<?>>();
		// Each branch records the boxed class, so the action must declare Integer, Float, Long or
		// Boolean parameters rather than int, float, long or boolean.
		try {
			for (Object argument : arguments) {
				if (argument instanceof String) {
					intent.putExtra("_argument-" + key, (String) argument);
					argumentsType.add(String.class);
				} else if (argument instanceof Integer) {
					intent.putExtra("_argument-" + key, (Integer) argument);
					argumentsType.add(Integer.class);
				} else if (argument instanceof Float) {
					intent.putExtra("_argument-" + key, (Float) argument);
					argumentsType.add(Float.class);
				} else if (argument instanceof Long) {
					intent.putExtra("_argument-" + key, (Long) argument);
					argumentsType.add(Long.class);
				} else if (argument instanceof Boolean) {
					intent.putExtra("_argument-" + key, (Boolean) argument);
					argumentsType.add(Boolean.class);
				} else if (argument instanceof Record) {
					intent.putExtra("_argument-" + key, (Record) argument);
					argumentsType.add(Record.class);
				} else if (argument instanceof RecordSet) {
					intent.putExtra("_argument-" + key, (RecordSet) argument);
					argumentsType.add(RecordSet.class);
				} else if (argument instanceof ImageRecord) {
					intent.putExtra("_argument-" + key, (ImageRecord) argument);
					argumentsType.add(ImageRecord.class);
				} else {
					// An unsupported type stops the loop. Extras already written stay, but no
					// action extras are added, so onResume finds no action.
					throw new IOException("Arugment type not supported: "
							+ argument.getClass().getName());
				}
				key++;
			}
			// Fails with NoSuchMethodException when the action does not exist
			activity.getDeclaredMethod(ACTION_PREFIX + action,
					argumentsType.toArray(new Class<?>[] {}));
			// These three extras are written only after the method lookup succeeded; onResume
			// treats a present "_action" as the signal to run anything.
			intent.putExtra("_action", action);
			intent.putExtra("_arguments", key);
			intent.putExtra("_activity", activity.getCanonicalName());
		} catch (IOException e) {
			debugIntentError(activity, action, argumentsType, e);
		} catch (SecurityException e) {
			debugIntentError(activity, action, argumentsType, e);
		} catch (NoSuchMethodException e) {
			debugIntentError(activity, action, argumentsType, e);
		}

		return intent;
	}

	/**
	 * Logs why actionLaunch failed. It searches the public methods, inherited ones included, by
	 * name only, to tell a missing method apart from one whose name matches but whose parameter
	 * types or visibility do not.
	 */
	private static void debugIntentError(Class<?> activity, String action,
			ArrayList<Class<?>> argumentTypes, Exception e) {
		Log.e("DalmeriaActivity", "Error starting the action " + activity.getName() + "::"
				+ ACTION_PREFIX + action);
		boolean methodExists = false;
		Method[] methods = activity.getMethods();
		for (Method method : methods)
			if ((methodExists = (method.getName().equals(ACTION_PREFIX + action)))) break;

		if (!methodExists) Log.e(
				"DalmeriaActivity",
				"Method " + activity.getName() + "::" + ACTION_PREFIX + action + " does not exist!");
		else {
			Log.e("DalmeriaActivity", "Method  " + activity.getName() + "::" + ACTION_PREFIX + action
					+ " does exist, but make sure it is public and included in manifest.");
			Log.e("DalmeriaActivity", "Supplied arguments: " + argumentTypes.toString()
					+ ", make sure they are correct. NOTE: Integer != int");
		}
		e.printStackTrace();
	}

	/**
	 * A method to fill in a value of an item, based on what item it is. This method is used by
	 * the applyRecordOnLayout method.
	 * 
	 * @param View
	 *          item A view to use for the value
	 * @param Object
	 *          value The value
	 * @return boolean Whether the value was set and the item should be shown
	 * @throws IOException
	 */
	public boolean setViewItemValue(View item, Object value) throws IOException {
		// Returns true when the item should be made visible. It is false for a null item, an empty
		// text or HTML value, or a view or value type not handled below; the checkbox, date and
		// image cases keep true.
		boolean set = true;
		if (item == null)
		{
			set = false;
		}
		else
		{
			// A null value becomes the empty string, which clears a text view and makes the result
			// false.
			String valueString = "";
			if (value != null) {
				if (value instanceof Integer) {
					valueString = Integer.toString((Integer) value);
				} else {
					valueString = value.toString();
				}
			}

			// CheckBox is tested before TextView because a CheckBox is itself a TextView; in the
			// other order its label would be set instead of its checked state. Values other than
			// 0, 1, true and false leave the box unchanged.
			if (item instanceof CheckBox) {
				if (valueString.equals("0") || valueString.equals("false")) ((CheckBox) item).setChecked(false);
				else if (valueString.equals("1") || valueString.equals("true")) ((CheckBox) item).setChecked(true);
			} else if (item instanceof TextView) {
				// A Spannable is passed on as it is so its spans survive; any other value is shown
				// in its string form.
				if (value instanceof Spannable) ((TextView) item).setText((Spannable) value);
				else
					((TextView) item).setText(valueString);
				set = !valueString.equals("");
			} else if (item instanceof WebView) {
				// Example: style "p{color:red}" and value "<p>x</p>" load
				// "<style>p{color:red}</style><p>x</p>".
				if (!GLOBAL_WEBVIEW_STYLE.equals("")) {
					valueString = String.format("<style>%s</style>", GLOBAL_WEBVIEW_STYLE) + valueString;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					((WebView) item).setBackgroundColor(0x01000000);
				} else {
					((WebView) item).setBackgroundColor(Color.TRANSPARENT);
				}
				((WebView) item).loadDataWithBaseURL(null, valueString, "text/html", "UTF-8", null);
				set = !valueString.equals("");
			} else if (item instanceof DatePicker) {
				// Expects three dash-separated integers with a one-based month, e.g. "2014-3-9" gives
				// updateDate(2014, 2, 9). Any other form throws, and applyRecordOnLayout logs it.
				String[] values = valueString.split("-", 3);
				((DatePicker) item).updateDate(Integer.parseInt(values[0]), Integer.parseInt(values[1]) - 1,
						Integer.parseInt(values[2]));
			} else if (item instanceof ImageView) {
				// Image values are handled by runtime type: a content Uri is decoded on this
				// thread, a String is read through RemoteContent with a placeholder, an
				// ImageRecord shows itself, an Integer is a drawable resource, a Bitmap is set
				// directly and a byte array is decoded in the background.
				if (value instanceof Uri) {
					((ImageView) item).setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(),
							(Uri) value));
				} else if (value instanceof String) {
					RemoteContent.readImage(
							this,
							(ImageView) item,
							(String) value,
							preloader == 0 ? getResources().getIdentifier("empty", "drawable",
									getPackageName()) : preloader);
				} else if (value instanceof ImageRecord) {
					((ImageRecord) value).showImage((ImageView) item);
				} else if (value instanceof Integer) {
					((ImageView) item).setImageResource((Integer) value);
				} else if (value instanceof Bitmap) {
					((ImageView) item).setImageBitmap((Bitmap) value);
				} else if (value instanceof byte[]) {
					// Decodes in the background and sets the image in onPostExecute on the UI
					// thread. If decoding fails, null is returned and the view keeps its current
					// image. The result stays true even though the image arrives later.
					new AsyncTask<Object, Integer, Drawable>() {

						@Override
						public void onPreExecute() {
						}

						@Override
						public Drawable doInBackground(Object... params2) // decodes the bytes passed to
																															// execute()
						{
							Drawable drawable = null;
							try {
								byte[] array = (byte[]) params2[0];
								Bitmap bitmap;
								bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
								// Bytes with an embedded nine-patch chunk become a stretchable
								// NinePatchDrawable; all others become a plain BitmapDrawable.
								byte[] chunk = bitmap.getNinePatchChunk();
								if (NinePatch.isNinePatchChunk(chunk)) {
									// new Rect() gives the nine-patch empty padding.
									drawable = new NinePatchDrawable(getResources(), bitmap, chunk, new Rect(), null);
								} else {
									drawable = new BitmapDrawable(getResources(), bitmap);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return drawable;
						}

						@Override
						public void onPostExecute(Drawable drawable)
						{
							if (drawable != null) {
								((ImageView) item).setImageDrawable(drawable);
							}
						}

					}.execute(value);
				} else
					set = false;
			} else
				set = false;
		}

		return set;
	}

	/**
	 * A method for filling layout with the data from a Record.
	 * 
	 * @param Record
	 *          record The record to take data from. Items in the layout are found by the tag "+"
	 *          followed by the field name; nested records use "parent.child" names.
	 * @param View
	 *          layout Optional, if left null, the decor view of the window is used.
	 */
	public void applyRecordOnLayout(Record record, View layout) {
		// The top-level call starts field names without a prefix.
		applyRecordOnLayout(record, layout, null);
	}

	public void applyRecordOnLayout(Record record, View layout, String key) {
		if (record != null) {
			// Nested records extend the prefix: the field "city" of the record under "address" is
			// looked up as the tag "+address.city".
			key = key == null ? "" : key + ".";

			// With no layout, the whole window is searched; nested calls pass the same layout down
			// and search it too.
			if (layout == null) {
				layout = getWindow().getDecorView();
			}

			// The layout's tag holds the record being applied, and a nested call replaces it with
			// the nested record.
			layout.setTag(record);

			Iterator<Map.Entry<String, Object>> it = record.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> pairs = it.next();
				final String fieldName = key + pairs.getKey();
				final Object value = pairs.getValue();
				// Each field is wrapped on its own, so a bad value is logged and the remaining
				// fields are still applied.
				try {
					if (value instanceof Record) {
						applyRecordOnLayout((Record) value, layout, fieldName);
					} else {
						// findViewWithTag returns the first match, so only one view is filled for
						// each tag.
						View item = layout.findViewWithTag(TAG_PREFIX + fieldName);
						if (item != null) {
							// Views are only ever made visible here. A false result leaves
							// visibility unchanged, so a hidden view stays hidden when its value
							// is empty.
							if (setViewItemValue(item, value)) {
								item.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception ex) {
					Log.w("DalmeriaActivity", "On field `" + fieldName + "` - "
							+ ex.toString() + ": " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Finishes the activity and clears the exit confirmation.
	 */
	public void finish() {
		// Clears both this activity's message and the static flag, so the next
		// requestExitConfirmation call stores its message even without reset.
		if (confirmExitText != null) {
			confirmExitText = null;
			confirmExitTextSet = false;
		}
		super.finish();
	}

	public void finish(Integer toast_resource_id) {
		finish(getResources().getString(toast_resource_id));
	}

	/**
	 * Finishes the activity and shows a toast message.
	 * 
	 * @param String
	 *          Toast message
	 */
	protected void finish(String toast_message) {
		// A null message finishes without a toast.
		if (toast_message != null) {
			Toast.makeText(this, toast_message, Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	/**
	 * Gets a drawable for a drawable ID. <br />
	 * <i>DalmeriaActivity.getResourceDrawable<b>(</b>R.drawable.icon<b>)</b></i><br />
	 * 
	 * @param int
	 *          id
	 * @return Drawable
	 */

	protected Drawable getResourceDrawable(int id) {
		return this.getResources().getDrawable(id);
	}

	/**
	 * Static, so after any instance stores a message, other instances ignore
	 * requestExitConfirmation without reset until a finish that clears it.
	 */
	private static boolean confirmExitTextSet = false;

	/**
	 * Sets a toast message for exit confirm.
	 * 
	 * @param String
	 *          toast_message The message to be shown with exit confirmation.
	 */
	public void requestExitConfirmation(String toast_message, boolean reset) {
		// Example: when a second activity calls requestExitConfirmation("Press again", false)
		// after another one stored a message, its confirmExitText stays null and it gets no
		// confirmation; with reset = true the message is stored anyway.
		if (reset || !confirmExitTextSet) {
			confirmExitText = toast_message;
			confirmExitTextSet = true;
		}
	}

	/**
	 * With a message, the first press only shows it and opens a 2000 ms window; a second press
	 * inside that window goes back, and the handler closes the window afterwards.
	 */
	public void onBackPressed() {
		if (confirmExitText == null || confirmedExit) {
			confirmedExit = false;
			super.onBackPressed();
		} else {
			showToast(confirmExitText);
			confirmedExit = true;
			// The Handler uses the current thread's looper, so the reset runs on the thread that
			// received the back press.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					confirmedExit = false;
				}
			}, 2000);
		}
	}

	/**
	 * Inflates an animation. Just a wrapper.
	 * 
	 * @param int
	 *          animation_xml Resource ID of the animation.
	 * @return Animation
	 */
	protected Animation inflateAnimation(int animation_xml) {
		return AnimationUtils.loadAnimation(this, animation_xml);
	}

	/**
	 * A missing view is skipped, so a layout without the id gets no listener and no error.
	 */
	public void onClick(Integer view_id, View.OnClickListener onClickListener) {
		View view = findViewById(view_id);
		onClick(view, onClickListener);
	}

	public void onClick(View view, View.OnClickListener onClickListener) {
		if (view != null) {
			view.setOnClickListener(onClickListener);
		}
	}

	protected void onTouch(Integer view_id, View.OnTouchListener onTouchListener) {
		View view = findViewById(view_id);
		if (view != null) {
			view.setOnTouchListener(onTouchListener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Points Global.context at this activity; each newly created activity overwrites it.
		Global.context = this;
		mIntent = getIntent();
		// Reset so that the first onResume after creation counts as a first start and always
		// invokes the action.
		mFirstResume = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Order matters: mIsResumed has to be computed from the old mFirstResume before that flag
		// is cleared.
		mIsResumed = !mFirstResume;
		mFirstResume = false;

		// Intents without "_action", including those from a failed actionLaunch, skip straight to
		// onAlways.
		String action = mIntent.getStringExtra("_action");
		if (action != null && !mSkipTriggerAction) {
			try {
				int argCount = mIntent.getIntExtra("_arguments", 0);
				ArrayList<Object> argValue = new ArrayList<Object>();
				ArrayList<Class<?>> argKeys = new ArrayList<Class<?>>();
				for (int i = 0; i < argCount; i++) {
					// An extra whose exact class is HashMap or ArrayList is wrapped as a Record or
					// RecordSet, so the lookup types match the declared method.
					Object obj = mIntent.getExtras().get("_argument-" + i);
					Class<?> obj_class = obj.getClass();
					if (obj_class == HashMap.class) {
						argValue.add(new Record((HashMap<String, Object>) obj));
						argKeys.add(Record.class);
					} else if (obj_class == ArrayList.class) {
						argValue.add(new RecordSet((ArrayList) obj));
						argKeys.add(RecordSet.class);
					} else {
						argValue.add(obj);
						argKeys.add(obj_class);
					}
				}

				String[] actionNameParts = this.getClass().getName().split("\\.");
				mActivity = actionNameParts[(actionNameParts.length - 1)];
				mActionArguments = argValue.toArray(new Object[] {});
				// The action must be public: getMethod only returns public methods, and any
				// failure ends in the catch below.
				mActionMethod = this.getClass().getMethod(ACTION_PREFIX + action,
						argKeys.toArray(new Class<?>[] {}));
				mAction = action;
				// false lets restartAction skip the invocation on later resumes unless
				// revalidation or triggerOnResume asks for it.
				restartAction(false);
			} catch (Exception e) {
				Log.e("DalmeriaActivity", "Error starting the action " + this.getClass().getName()
						+ "::" + ACTION_PREFIX + action);
				Log.e("DalmeriaActivity", "Method  " + this.getClass().getName() + "::" + ACTION_PREFIX
						+ action + " does exist, but make sure it is public and included in manifest.");
				e.printStackTrace();
			}
		}

		onAlways();
	}

	/**
	 * Adds one dot image per page, a page being each child of the pager's first child, and keeps
	 * the dot at the current page active. dotActive_id and dotInactive_id are drawable ids;
	 * defaultPanel is a zero-based page index.
	 */
	protected void setDottedLayout(int viewPager_id, int viewPagerDots_id, int dotActive_id,
			int dotInactive_id, int defaultPanel) {
		final ViewGroup dots = (ViewGroup) findViewById(viewPagerDots_id);
		final LockingHorizontalScrollView pager = (LockingHorizontalScrollView) findViewById(viewPager_id);
		final ViewGroup inner = (ViewGroup) pager.getChildAt(0);
		final int size = inner.getChildCount();

		for (int i = 0; i < size; i++) {
			ImageView dot = new ImageView(this);
			dot.setImageResource(i == defaultPanel ? dotActive_id : dotInactive_id);
			dot.setPadding(2, 2, 2, 2);
			dots.addView(dot);
		}

		// On each page change every dot is reset and only the one at position is highlighted;
		// position must be below the page count.
		pager.setOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {
			@Override
			public void onChange(Integer position, Integer itemWidth) {
				for (int i = 0; i < size; i++) {
					((ImageView) dots.getChildAt(i)).setImageResource(dotInactive_id);
				}
				((ImageView) dots.getChildAt(position)).setImageResource(dotActive_id);
			}
		});

		// The starting page is set after the listener exists, so any change callback it causes
		// also updates the dots.
		pager.setPosition(defaultPanel);
	}

	/**
	 * A wrapper method for getting a Fragment from the Fragment Manager of the activity.
	 * 
	 * @param int
	 *          resource_id
	 * @return DalmeriaFragment The fragment
	 */
	public DalmeriaFragment getFragment(int fragment_id) {
		// Returns null when no fragment is attached at that id; the cast throws if the fragment
		// there is not a DalmeriaFragment.
		FragmentManager fragmentManager = getSupportFragmentManager();
		DalmeriaFragment fragment = (DalmeriaFragment) fragmentManager.findFragmentById(fragment_id);
		return fragment;
	}

	/**
	 * Inflates a fragment.
	 * 
	 * @param DalmeriaFragment
	 *          fragment
	 * @param int
	 *          resource_id
	 * @return FragmentTransaction
	 */
	public FragmentTransaction inflateFragment(DalmeriaFragment fragment, int resource_id) {
		return inflateFragment(fragment, resource_id, true);
	}

	/**
	 * Inflates a fragment.
	 * 
	 * @param DalmeriaFragment
	 *          fragment
	 * @param int
	 *          resource_id
	 * @param boolean
	 *          commit
	 * @return FragmentTransaction
	 */
	@SuppressLint("CommitTransaction")
	public FragmentTransaction inflateFragment(DalmeriaFragment fragment, int resource_id,
			boolean commit) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(resource_id, fragment);
		// With commit false, the caller receives the open transaction and must commit it.
		if (commit) {
			fragmentTransaction.commit();
		}

		return fragmentTransaction;
	}

	// ---------------------------------------------------------------------------------------------------
	// ------------------------------------ STORAGE FUNCTIONS --------------------------------------------
	// ---------------------------------------------------------------------------------------------------

	public SharedPreferences getSharedPref() {
		// Default preferences of the package, fetched once and then cached.
		if (sharedPref == null) sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPref;
	}

	protected SharedPreferences.Editor getSharedPrefEditor() {
		// One editor is shared by all writers, and each put below commits at once, so no change
		// waits for a later commit.
		if (sharedPrefEditor == null) sharedPrefEditor = getSharedPref().edit();
		return sharedPrefEditor;
	}

	public void delShared(String param_key) {
		getSharedPrefEditor().remove(param_key);
		getSharedPrefEditor().commit();
	}

	public void putShared(String param_key, Boolean param_value) {
		// param_value is unboxed, so it must not be null; the same holds for the Integer and Float
		// versions.
		getSharedPrefEditor().putBoolean(param_key, param_value);
		getSharedPrefEditor().commit();
	}

	public void putShared(String param_key, Integer param_value) {
		getSharedPrefEditor().putInt(param_key, param_value);
		getSharedPrefEditor().commit();
	}

	public void putShared(String param_key, Float param_value) {
		getSharedPrefEditor().putFloat(param_key, param_value);
		getSharedPrefEditor().commit();
	}

	public void putShared(String param_key, String param_value) {
		getSharedPrefEditor().putString(param_key, param_value);
		getSharedPrefEditor().commit();
	}

	public Boolean getSharedBoolean(String param_key, Boolean default_value) {
		// default_value is unboxed, so it must not be null.
		return getSharedPref().getBoolean(param_key, default_value);
	}

	public Integer getSharedInt(String param_key, Integer default_value) {
		return getSharedPref().getInt(param_key, default_value);
	}

	public Float getSharedFloat(String param_key, Float default_value) {
		return getSharedPref().getFloat(param_key, default_value);
	}

	public String getSharedString(String param_key, String default_value) {
		return getSharedPref().getString(param_key, default_value);
	}

	public String getHexColor(int resource_id) {
		// Example: an opaque red 0xFFFF0000 gives "#ffff0000", with alpha first and lower-case hex
		// digits.
		return "#" + Integer.toHexString(getResources().getColor(resource_id));
	}

	public void setBackgroundResourceWithPadding(View view, int res) {
		setBackgroundDrawableWithPadding(view, getResources().getDrawable(res));
	}

	/**
	 * Padding is saved first because setting a background that has padding of its own, such as a
	 * nine-patch, replaces the view's padding.
	 */
	public void setBackgroundDrawableWithPadding(View view, Drawable res) {
		int paddingTop = view.getPaddingTop();
		int paddingLeft = view.getPaddingLeft();
		int paddingRight = view.getPaddingRight();
		int paddingBottom = view.getPaddingBottom();
		view.setBackgroundDrawable(res);
		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	// ---------------------------------------------------------------------------------------------------
	// ------------------------------------ ANDROID FUNCTIONS --------------------------------------------
	// ---------------------------------------------------------------------------------------------------

	public String getVersionName() {
		// Falls back to an empty string when the package cannot be found.
		String version = "";

		PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	public int getVersionCode() {
		// -1 marks a failed lookup.
		int code = -1;

		PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			code = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return code;
	}

	public void refresh() {
		// Restarts with the same intent, so the same action and arguments run again in a new
		// instance.
		startActivity(getIntent());
		this.finish();
	}

	protected void setContentLayout(Integer layout_id, Integer parent_view_id) {
		// Only stores the ids; they take effect in the next setContentView call.
		this.layout = layout_id;
		this.layoutParent = parent_view_id;
	}

	/**
	 * Both fields are static, so a revalidation request affects every DalmeriaActivity in the
	 * process. Nothing in this class clears either one.
	 */
	private static boolean mRevalidateAll = false;
	private static final ArrayList<String> mRevalidateActions = new ArrayList<String>();

	public void revalidateAll() {
		// Every later restartAction, in any activity, then invokes its action.
		mRevalidateAll = true;
	}

	public void revalidateAction(Class<?> activity, String action) {
		mRevalidateActions.add(activity.toString() + "~" + action);
	}

	private void restartAction(boolean forcePerform) {
		// beforeAction and updateLocale run on every resume that carries an action, even when the
		// action itself is skipped.
		beforeAction();
		updateLocale();
		// Revalidation keys use Class.toString, e.g. "class
		// com.dalmeria.studio.UserActivity~mainScreen", which is the same format revalidateAction
		// writes.
		boolean performAction = forcePerform || !mIsResumed || mRevalidateAll
				|| mRevalidateActions.contains(this.getClass().toString() + "~" + mAction);
		// On later resumes the action still runs when triggerOnResume names it; e.g.
		// {"mainScreen"} re-runs __mainScreen each time the activity comes back.
		if (!performAction) {
			if (triggerOnResume() != null) {
				for (String actionName : triggerOnResume()) {
					if (actionName.equals(mAction)) {
						performAction = true;
						break;
					}
				}
			}
		}
		if (performAction) {
			try {
				// Details are recorded before the call, so they describe the running action even
				// if it throws.
				setActionDetails(mActionMethod, mActionArguments);
				// Exceptions thrown by the action arrive wrapped in InvocationTargetException and
				// are only logged; afterAction still runs.
				mActionMethod.invoke(this, mActionArguments);
			} catch (IllegalArgumentException e) {
				Log.w("DalmeriaActivity",
						"Could not start action  `" + mAction + "` in the activity: " + e.getMessage());
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Log.w("DalmeriaActivity",
						"Could not start action  `" + mAction + "` in the activity: " + e.getMessage());
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Log.w("DalmeriaActivity",
						"Could not start action  `" + mAction + "` in the activity: " + e.getMessage());
				e.printStackTrace();
			}
			afterAction();
		}
	}

	private String setActionDetails(Method meth, Object[] args) {
		// Example: UserActivity invoking __mainScreen with "x" and 5 gives
		// "UserActivity::__mainScreen(x, 5)".
		mActionDetails = this.getClass().getSimpleName() + "::";
		mActionDetails += meth.getName();
		mActionDetails += "(";
		for (int i = 0; i < args.length; i++) {
			mActionDetails += args[i].toString() + (i + 1 < args.length ? ", " : "");
		}
		mActionDetails += ")";
		return mActionDetails;
	}

	/**
	 * Turns the first occurrence of toSpan in the view's text into a clickable span with the given
	 * colour resource and underline. Later occurrences are not linked, a missing substring does
	 * nothing, and the listener receives the TextView.
	 */
	public void link(View view, final String toSpan, final int colorId, final boolean underline,
			final View.OnClickListener listener) {
		try {
			if (view != null) {
				// A view that is not a TextView throws a ClassCastException, which the catch below
				// only prints.
				final TextView textView = (TextView) view;
				final CharSequence text = textView.getText();
				final String string = text.toString();
				final int start = string.indexOf(toSpan);
				final int end = start + toSpan.length();
				if (start != -1) {
					ClickableSpan newSpan = new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							if (listener != null) listener.onClick(textView);
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							super.updateDrawState(ds);
							ds.setUnderlineText(underline);
							ds.setColor(getResources().getColor(colorId));
						}
					};

					// Text that is already Spannable gets the span in place; otherwise a
					// SpannableString copy is made and set back on the view.
					if (text instanceof Spannable) {
						((Spannable) text).setSpan(newSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						SpannableString s = SpannableString.valueOf(text);
						s.setSpan(newSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						textView.setText(s);
					}
					// Clickable spans only respond to taps under LinkMovementMethod, so it is
					// installed unless it is already there.
					MovementMethod m = textView.getMovementMethod();
					if ((m == null) || !(m instanceof LinkMovementMethod)) {
						textView.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A non-static inner class, so each instance belongs to an activity instance. Returning false
	 * from getAction makes linkWeb pass the URL to triggerIntent.
	 */
	public abstract class WebLink {
		public abstract boolean getAction(WebView webView, String url);
	}

	// ---------------------------------------------------------------------------------------------------
	// ------------------------------------ INCOROPORATED METHODS
	// ---------------------------------------------------------------------------------------------------

	public void putFragment(int resourceId, DalmeriaFragment fragment) {
		// Commits at once; inflateFragment with commit false leaves the transaction open for more
		// changes.
		getSupportFragmentManager().beginTransaction().replace(resourceId, fragment).commit();
	}

	public Uri getImageFromResult(Intent data) {
		Uri selectedImageUri;
		// If the result has no Uri, this falls back to the image with the highest _ID under
		// /mnt/sdcard/DCIM/, or to null when there is none.
		if (data != null && data.getData() != null) {
			selectedImageUri = data.getData();
		} else {
			String[] largeFileProjection = { MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.DATA };

			String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
			final Cursor myCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					largeFileProjection,
					MediaStore.Images.ImageColumns.DATA + " LIKE '/mnt/sdcard/DCIM/%'", null, largeFileSort);
			long imageId;
			try {
				// The finally block closes the cursor on the early return as well.
				if (!myCursor.moveToFirst()) return null;
				imageId = myCursor.getLong(myCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
			} finally {
				myCursor.close();
			}
			// Example: _ID 42 gives EXTERNAL_CONTENT_URI followed by "/42".
			selectedImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					String.valueOf(imageId));
		}

		return selectedImageUri;
	}

	/**
	 * Copies the image behind a media Uri, scaled by ImageRecord.decodeScaledFile to width and
	 * height, to a JPEG at quality 90 in the cache's ".resized" folder under the original file
	 * name. It returns null only when the path itself cannot be built.
	 */
	public File getFileFromURI(Uri originalImageUri, Integer width, Integer height) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(originalImageUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// Only the first row is read, so the Uri should name a single image.
		cursor.moveToFirst();
		String originalFilePath = cursor.getString(column_index);
		System.gc();
		Bitmap resizedBitmap = ImageRecord.decodeScaledFile(originalFilePath, width, height);

		// Fix correct orientation for Samsung galaxies
		if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
			Matrix matrix = new Matrix();
			try {
				ExifInterface exif = new ExifInterface(originalFilePath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

				// EXIF orientations 6, 3 and 8 turn the picture 90, 180 and 270 degrees; any other
				// value leaves the matrix as identity and the copy below is unrotated.
				if (orientation == 6) {
					matrix.postRotate(90);
				} else if (orientation == 3) {
					matrix.postRotate(180);
				} else if (orientation == 8) {
					matrix.postRotate(270);
				}
				resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(),
						resizedBitmap.getHeight(), matrix, true); // rotating
																											// bitmap
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String img_path = null;
		// The external cache is used when storage is mounted and the directory is available;
		// otherwise the internal cache is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& this.getExternalCacheDir() != null) {
			img_path = this.getExternalCacheDir().getPath();
		} else {
			img_path = this.getCacheDir().getPath();
		}
		File file = null;
		try {
			file = new File(URLDecoder.decode(img_path + File.separator + ".resized" + File.separator
					+ new File(originalFilePath).getName(), "UTF-8"));

			// mkdir creates only the ".resized" folder; its parent is the cache directory returned
			// above.
			file.getParentFile().mkdir();
			FileOutputStream compressedImageOutputStream = new FileOutputStream(file);
			try {
				// The stream is closed in finally even when compress throws.
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, compressedImageOutputStream);
				compressedImageOutputStream.flush();
			} finally {
				compressedImageOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.gc();
		return file;
	}

	public void setGlobalWebViewStyle(String styleStr) {
		// Affects only later setViewItemValue calls; WebViews already loaded keep their content.
		GLOBAL_WEBVIEW_STYLE = styleStr;
	}

	public void v(Object m) {
		Global.debug(m, Global.VERBOSE);
	}

	public void debug(Object m) {
		Global.debug(m, Global.ASSERT);
	}

	public void debug(Object m, int priority) {
		Global.debug(m, priority);
	}

	@Override
	public void setContentView(int resourceId) {
		// Routes through setContentView(Record, Integer), so a wrapper set by setContentLayout is
		// applied here too.
		setContentView(null, resourceId);
	}

	protected void setContentView(Record obj, Integer mainLayoutId) {
		// With a wrapper set, the wrapper becomes the content and the main layout is inflated into
		// its layoutParent view; without one, the main layout is the content.
		if (layout != null) {
			try {
				super.setContentView(layout);
				View.inflate(this, mainLayoutId, (ViewGroup) findViewById(layoutParent));
			} catch (NullPointerException e) {
				// After this error the wrapper may be shown without the main layout.
				Log.e("DalmeriaActivity", "Layout parent not found in layout.");
				e.printStackTrace();
			}
		} else {
			super.setContentView(mainLayoutId);
		}

		if (obj != null) {
			// findViewById is given the layout resource id; when no view has that id it returns
			// null and applyRecordOnLayout searches the whole decor view.
			applyRecordOnLayout(obj, findViewById(mainLayoutId));
		}
	}

	/**
	 * Attaches each rule to the view and registers it for validatePreparedInputFields. With a key,
	 * EditText text and CheckBox state load from shared preferences (defaults "" and false) and
	 * are saved back on every change; other view types are not stored.
	 */
	public View prepareField(View view, final String key, Rule... rules) {
		for (Rule rule : rules) {
			rule.setView(view);
			mValidationRules.add(rule);
		}
		if (key != null) {
			if (view instanceof EditText) {
				((EditText) view).setText(getSharedString(key, ""));
				((EditText) view).addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence data, int start, int before, int count) {
						// Fires on every keystroke, so each character typed commits the whole text
						// to preferences.
						putShared(key, data.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			} else if (view instanceof CheckBox) {
				((CheckBox) view).setChecked(getSharedBoolean(key, false));
				((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						putShared(key, isChecked);
					}
				});
			}
		}
		return view;
	}

	public View prepareField(int id, String key, Rule... rules) {
		View view = findViewById(id);
		return prepareField(view, key, rules);
	}

	public boolean validatePreparedInputFields() {
		// Rules run in registration order and only the first failing message is shown. A rule
		// fails by returning a non-null message; with no rules the form is valid.
		boolean isFormValid = true;
		for (Rule validator : mValidationRules) {
			String validatorMessage = validator.validates();
			if (validatorMessage != null) {
				showToast(validatorMessage);
				isFormValid = false;
				break;
			}
		}
		return isFormValid;
	}

	public void animateIn(View view, int animation) {
		// The animation starts only when the view was not visible, so repeated calls do not
		// restart it.
		if (view != null && view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			Animation someAnimation = AnimationUtils.loadAnimation(this, animation);
			view.startAnimation(someAnimation);
		}
	}

	public void animateIn(int id, int animation) {
		animateIn(findViewById(id), animation);
	}

	public void animateOut(final View view, int animation) {
		// The view stays VISIBLE while the animation plays and becomes GONE only in
		// onAnimationEnd.
		if (view != null && view.getVisibility() == View.VISIBLE) {
			Animation someAnimation = AnimationUtils.loadAnimation(this, animation);
			view.startAnimation(someAnimation);
			someAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
		}
	}

	public void animateOut(int id, int animation) {
		animateOut(findViewById(id), animation);
	}

	public void link(int view, String toSpan, int color, View.OnClickListener onClickListener) {
		// Shortcut that links without underline.
		link(findViewById(view), toSpan, color, false, onClickListener);
	}

	public ProgressDialog showCancelableDialog(final AsyncTask<?, ?, ?> taskToCancel,
			String message) {
		// Returns null if showing the dialog throws, so callers must check the result before using
		// it.
		ProgressDialog progressDialog = null;
		try {
			progressDialog = ProgressDialog.show(this, null, message);
			progressDialog.setCancelable(true);
			// Back cancels the dialog and interrupts the task through cancel(true); touches
			// outside do not cancel it.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					taskToCancel.cancel(true);
				}
			});
		} catch (Exception e) {
			progressDialog = null;
		}
		return progressDialog;
	}

	public void showToast(int resourceId) {
		showToast(resourceId, false);
	}

	public void showToast(int resourceId, boolean longer) {
		String message = getString(resourceId);
		if (message != null) showToast(message, longer);
		else
			Log.e("DalmeriaActivity", "Resource for toast not found.");
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String message, boolean longer) {
		Toast toast = Toast.makeText(this, message, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		// The text is centred when the toast's default view holds the standard message TextView;
		// otherwise the toast is shown as it is.
		TextView txtMessage = (TextView) toast.getView().findViewById(android.R.id.message);
		if (txtMessage != null) {
			txtMessage.setGravity(Gravity.CENTER);
		}
		toast.show();
	}

	public void showKeyboard(final View view) {
		// Focus is requested first, and the keyboard is requested 200 ms later through the view's
		// message queue.
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
	}

	public void showKeyboard(int viewId) {
		showKeyboard(findViewById(viewId));
	}

	public void hideKeyboard() {
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses R.id.content from this app's resources, so the current layout must contain that id;
		// otherwise findViewById returns null and this throws.
		keyboard.hideSoftInputFromWindow(findViewById(R.id.content).getWindowToken(), 0);
	}

	public boolean triggerIntent(String action, String url) {
		// Returns false when starting fails, for example when no activity handles the action and
		// URL.
		boolean intentOK = false;
		try {
			Intent intent = new Intent(action, Uri.parse(url));
			startActivity(intent);
			intentOK = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intentOK;
	}

	public boolean triggerIntent(String url) {
		return triggerIntent(Intent.ACTION_VIEW, url);
	}

	public void triggerAction(Class<?> activityClass, String action, Object... arguments) {
		v("Started " + activityClass.toString() + " $ " + action);
		final Intent intent = actionIntent(activityClass, action, arguments);
		this.startActivity(intent);
	}

	public View.OnClickListener triggerActionOnClick(final Class<?> activityClass, final String action,
			final Object... arguments) {
		// The same argument objects are reused on every click.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerAction(activityClass, action, arguments);
			}
		};
	}

	/**
	 * Sets the default locale and stores it as the current locale.
	 * 
	 * @param locale_code
	 */
	public void setDefaultLocale(String locale_code) {
		// Must be set before setLocale stores anything, because setLocale ignores calls while the
		// default is null.
		DEFAULT_LOCALE = locale_code;
		setLocale(DEFAULT_LOCALE);
	}

	/**
	 * A dynamic locale set method. Allows you to change the application language while it's running.
	 * 
	 * @param locale_code
	 */
	public void setLocale(String locale_code) {
		if (DEFAULT_LOCALE != null) {
			// Only stores the code; resources switch on the next updateLocale, which restartAction
			// calls before each action.
			getSharedPref().edit().putString("locale", locale_code).commit(); // save the locale as a
																																				// preference
		}
	}

	/**
	 * A getter method for getting the current locale. If no locale is set, then it returns null.
	 * 
	 * @return String
	 */
	public String getLocale() {
		// Null until a "locale" key exists in preferences, even when DEFAULT_LOCALE is set in
		// memory.
		return getSharedPref().contains("locale") ? getSharedPref().getString("locale", DEFAULT_LOCALE)
				: null;
	}

	public void updateLocale() {
		String locale = getLocale();
		if (locale != null) {
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			// Example: "SR" becomes the locale with language "sr".
			conf.locale = new Locale(locale.toLowerCase(Locale.US));
			res.updateConfiguration(conf, dm);
		}
	}

	public void hideView(int id) {

		if (findViewById(id) != null) {
			findViewById(id).setVisibility(View.GONE);
		}
	}

	public void showView(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void hideView(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	public void showView(int id) {
		if (findViewById(id) != null) {
			findViewById(id).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every link click is intercepted: webLink decides first, and when it returns false the URL
	 * opens through an ACTION_VIEW intent. Returning true keeps the WebView from navigating
	 * itself. The view with that id must be a WebView.
	 */
	public void linkWeb(int id, final WebLink webLink) {
		View view = findViewById(id);
		if (view != null) {
			WebViewClient webViewClient = new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (!webLink.getAction(view, url)) {
						triggerIntent(url);
					}
					return true;
				}
			};
			((WebView) view).setWebViewClient(webViewClient);
		}
	}

	/**
	 * Returns the DATA column of the first row; managedQuery leaves the cursor's lifecycle to the
	 * activity, so it is not closed here.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
}
