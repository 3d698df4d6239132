package com.dalmeria.halooglasi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.Dispatcher;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.Wait;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Opens screens as the app does, with their action intents, and reads what they show.
 */
public final class Screens {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the action's screen from its action intent, and waits for its loads. */
	public static <T extends Activity> T open(Class<T> screen, String action, Object... arguments) {
		return start(screen, DalmeriaActivity.actionIntent(app(), screen, action, arguments));
	}

	/** Starts the screen the last started intent names, through Dispatcher when it goes there. */
	public static Activity follow() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent.getComponent().getClassName().equals(Dispatcher.class.getName())) {
			start(Dispatcher.class, intent);
			intent = shadowOf(app()).getNextStartedActivity();
		}
		try {
			return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	/** Stores a login as IndexActivity does after the backend accepted it. */
	public static void signIn(int id, String email, String password) {
		app().getSharedPreferences("halooglasi", Application.MODE_PRIVATE).edit().putBoolean("isLoged", true).putString("email", email)
				.putString("securepassword", Global.md5(email + password + "HASH_SALT_PLACEHOLDER"))
				.putString("korisnikID", String.valueOf(id)).commit();
	}

	/** Runs the main looper until the background work has had time to land. */
	public static void settle() {
		final long end = System.currentTimeMillis() + 300;
		Wait.until(() -> System.currentTimeMillis() > end);
	}

	public static void until(BooleanSupplier condition) {
		Wait.until(condition);
	}

	/** The shown texts of the window, one a line. */
	public static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		collect(view, texts);
		return texts.toString();
	}

	public static String dialogTexts() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
