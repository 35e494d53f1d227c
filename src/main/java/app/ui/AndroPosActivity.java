/*
 * Base preference screen that adds the preference XML resources listed by the application object
 * and records, in a flag shared by all instances, that a shared preference changed. onCreate
 * registers this activity as a listener on the application's default SharedPreferences and
 * onDestroy unregisters it, so those two calls stay paired over the lifecycle.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

/** Common base activity for the application's preference screens.
  */
public class AndroPosActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Static, so a change seen through any instance stays visible to every later instance; nothing
   * in this class sets it back to false.
   */
  protected static boolean changed = false;
  protected boolean resourcesLoaded;

  public AndroPosActivity() {
    super();
    resourcesLoaded = false;
  }

  public boolean isChanged() {
    return changed;
  }


  public void markChanged() {
    changed = true;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }
    // When resourcesLoaded is true the inflation is skipped; otherwise each id is added in array
    // order.
    if (!resourcesLoaded) {
      for (int id : AppContext.getInstance().getPreferenceResources()) {
        addPreferencesFromResource(id);
      }
    }
    AppContext.getInstance().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }


  @Override
  public void onDestroy() {
    AppContext.getInstance().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }


  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
      String key) {
    changed = true;
  }


  @Override
  public void onStart() {
    super.onStart();
  }
}
