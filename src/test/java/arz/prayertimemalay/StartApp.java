/*
 * Finds the package's first launcher activity through the package manager, creates it through
 * setup as a launch would, and prints the text of every non-empty TextView in its window. The view
 * tree is walked depth first, so output follows the layout's child order.
 */
package arz.prayertimemalay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints what its screen shows (README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("arz.prayertimemalay");
		// get(0) throws if no launcher activity is declared for the package.
		ResolveInfo first = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> activity = Class.forName(first.activityInfo.name).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(activity, launch).setup().get();
		System.out.println("Screen of " + activity.getSimpleName() + ":");
		print(screen.getWindow().getDecorView());
	}

	/**
	 * A view is printed before its children are visited, and empty TextViews print nothing.
	 */
	static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
