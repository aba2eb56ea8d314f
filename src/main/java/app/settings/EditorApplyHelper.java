package app.settings;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Saves SharedPreferences.Editor changes with apply() when available, else with commit(). */

public abstract class EditorApplyHelper {

  public static final Method applyMethod;
  static {
    Method m;
    try {
      // This is looked up once at class load; null means apply() is absent and every save uses
      // commit().
      m = SharedPreferences.Editor.class.getMethod("apply");
    }
    catch (NoSuchMethodException e) {
      m = null;
    }
    applyMethod = m;
  }

  /**
   * Calls apply() via reflection and falls back to commit() if that is not possible.
   *
   * @param editor editor whose changes are saved
   */
  public static void applyOrCommit(SharedPreferences.Editor editor) {
    if (applyMethod != null) {
      try {
        // If apply() throws or cannot be called, the changes are still saved by commit() below.
        applyMethod.invoke(editor);
        return;
      }
      catch (InvocationTargetException e) {
        // fine, go with commit
      }
      catch (IllegalAccessException e) {
        // fine, go with commit
      }
    }
    editor.commit();
  }
}
