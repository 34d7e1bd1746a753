/*
 * Application base class that keeps static access to the application context and, weakly, to the
 * current activity. Keyboard, toast and resource helpers use these. Helpers that go through ca()
 * need an activity registered by regActivity, and ca() is null before that or once the activity is
 * collected. Settings objects are loaded and saved by reflection: each declared int, long,
 * boolean, String or String[] field maps to a key equal to the field name. The SharedPreferences
 * adapters supply the actual storage.
 */
package com.velrorix.toolkit;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.velrorix.toolkit.ui.CoreActivity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

//Base app class
//All the Application object declaration should be in this
public class CoreApp extends MultiDexApplication
{
    /**
     * Set in onCreate; ctx() returns null before that.
     */
    private static Context mContext;
    /**
     * Weak, so this static does not keep a finished activity in memory.
     */
    private static WeakReference<CoreActivity> mActivity;

    public static Context ctx()
    {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    /**
     * Replaces any previously registered activity.
     */
    public static void regActivity(CoreActivity a)
    {
        mActivity = new WeakReference<>(a);
    }

    public static CoreActivity ca()
    {
        return mActivity != null ? mActivity.get() : null;
    }

    public static void toast(String s)
    {
        Toast.makeText(ctx(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runtime retention lets reflection see the annotation on fields.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface Keep
    {
    }

    /**
     * Returns "?" when the package info cannot be found.
     */
    public static String getVersion()
    {
        String version;
        try
        {
            PackageInfo pInfo = ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            version = "?";
        }
        return version;
    }

    /**
     * True only when the keyboard looks shown and the focused view has the given id.
     */
    public static boolean isKeyboardShownFor(int id)
    {
        if (isKeyboardShown())
        {
            View fc = CoreApp.ca().getCurrentFocus();
            return fc != null && fc.getId() == id;
        }
        return false;
    }

    /**
     * The keyboard counts as shown when the visible frame ends more than 100dp above the root's
     * bottom. Example: root bottom 2000px, frame bottom 1200px, density 3: 800 > 300.
     */
    public static boolean isKeyboardShown()
    {
        Rect r = new Rect();
        View rootView = CoreApp.ca().getWindow().getDecorView().getRootView();
        rootView.getWindowVisibleDisplayFrame(r);
        return (rootView.getBottom() - r.bottom) > Consts.DpToPix(100);
    }

    public static final boolean hideKeyboard()
    {
        return hideKeyboard(null);
    }

    //spoiler: deactivate active edit control
    public static final boolean hideKeyboard(View current)
    {
        CoreActivity cnt = ca();
        if (cnt == null)
            return false;
        View view = current != null ? current : cnt.getCurrentFocus();
        if (view == null)
            return false;
        InputMethodManager inputManager = (InputMethodManager) ctx().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean was_shown = isKeyboardShown();
        if (inputManager != null && (current == null || was_shown)) // if (current != null) -> if keyboard not shown , we shouln't change focus -> hideSoft turn to specified focused control
        {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return was_shown;
        }
        return false;
    }

    /**
     * Falls back to the focused view; does nothing when there is neither a view nor a registered
     * activity.
     */
    public static final void showKeyboard(View current)
    {
        if (current == null)
        {
            CoreActivity cnt = ca();
            if (cnt == null)
                return;
            current = cnt.getCurrentFocus();
        }
        if (current == null)
            return;
        InputMethodManager inputManager = (InputMethodManager) ctx().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null)
            inputManager.showSoftInput(current, 0);
    }

    /**
     * Any failure reports the device as unlocked.
     */
    public static boolean isLocked()
    {
        try
        {
            KeyguardManager myKM = (KeyguardManager) ctx().getSystemService(Context.KEYGUARD_SERVICE);
            return myKM.isKeyguardLocked();
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * From API 23 (M) the color is resolved against the app theme; older versions use the
     * theme-less overload.
     */
    public static int getResColor(int id)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ctx().getResources().getColor(id, ctx().getTheme())
                : ctx().getResources().getColor(id);
    }

    public static Drawable getResDrawable(int id)
    {
        return ctx().getResources().getDrawable(id, ctx().getTheme());
    }

    public interface SetsLoad
    {
        int loadInt(String id, int defval);
        long loadLong(String id, long defval);
        boolean loadBool(String id, boolean defval);
        String loadString(String id, String defval);
        String[] loadStringArray(String id, String[] defval);
    }

    public interface SetsSave
    {
        void saveInt(String id, int val);
        void saveLong(String id, long val);
        void saveBool(String id, boolean val);
        void saveString(String id, String val);
        void saveStringArray(String id, String[] val);
    }
    //load settings, defaults are taken from a fresh instance of the class
    protected static <T> void loadSettings(T settsinst, Class<T> clazz_T, SetsLoad lsetts)
    {
        try
        {
            T settsdef = clazz_T.newInstance();
            final Field[] settfields = clazz_T.getDeclaredFields(); //fields of Settings class
            for (Field field : settfields)
            {
                field.setAccessible(true);
                Object defval = field.get(settsdef);
                Object resval = field.get(settsinst);
                // field.get boxes primitives, so an int field's default arrives as an Integer and
                // is unboxed by the cast.
                if (field.getType() == int.class)
                    field.set(settsinst, lsetts.loadInt(field.getName(), (Integer) defval));
                else if (field.getType() == long.class)
                    field.set(settsinst, lsetts.loadLong(field.getName(),(Long) defval));
                else if (field.getType() == boolean.class)
                    field.set(settsinst, lsetts.loadBool(field.getName(),(Boolean) defval));
                else if (field.getType() == java.lang.String.class)
                {
                    field.set(settsinst, lsetts.loadString(field.getName(), (String) defval));
                }
                else if (field.getType() == java.lang.String[].class)
                {
                    field.set(settsinst, lsetts.loadStringArray(field.getName(), (String[]) defval));
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public static class FromSharedPrefs implements SetsLoad
    {
        SharedPreferences sharedPref;

        public FromSharedPrefs(SharedPreferences shp)
        {
            sharedPref = shp;
        }

        @Override
        public int loadInt(String id, int defval)
        {
            return sharedPref.getInt(id, defval);
        }

        @Override
        public long loadLong(String id, long defval)
        {
            return sharedPref.getLong(id, defval);
        }

        @Override
        public boolean loadBool(String id, boolean defval)
        {
            return sharedPref.getBoolean(id, defval);
        }

        @Override
        public String loadString(String id, String defval)
        {
            return sharedPref.getString(id, defval);
        }

        /**
         * A missing key returns defval. Otherwise null entries are dropped, and the order follows
         * the stored set's iteration order, not the order that was saved.
         */
        @Override
        public String[] loadStringArray(String id, String[] defval)
        {
            Set<String> set;
            if ((set = sharedPref.getStringSet(id, null)) != null)
            {
                //remove nulls
                ArrayList<String> strs = new ArrayList<String>();
                for (String s : set)
                {
                    if (s != null)
                        strs.add(s);
                }
                defval = new String[strs.size()];
                int i = 0;
                for (String s : strs)
                {
                    defval[i] = s;
                    i++;
                }
            }
            return defval;
        }
    }

    /**
     * Fields come from the runtime class of sinst. An exception stops the loop and shows a "!"
     * toast; fields already passed to ssetts stay written.
     */
    public static <T> void saveSettings(T sinst, SetsSave ssetts)
    {
        try
        {
            final Field[] fields = sinst.getClass().getDeclaredFields();
            for (Field field : fields)
            {
                field.setAccessible(true);
                Object val = field.get(sinst);
                if (field.getType() == int.class)
                    ssetts.saveInt(field.getName(), (Integer) val);
                else if (field.getType() == long.class)
                    ssetts.saveLong(field.getName(), (Long) val);
                else if (field.getType() == boolean.class)
                    ssetts.saveBool(field.getName(), (Boolean) val);
                else if (field.getType() == java.lang.String.class)
                    ssetts.saveString(field.getName(), (String) val);
                else if (field.getType() == java.lang.String[].class)
                    ssetts.saveStringArray(field.getName(), (String[]) val);
            }
        }
        catch (Exception e)
        {
            toast("!");
        }
    }

    /**
     * Nothing is stored until the caller commits or applies editor. Because the constructor clears
     * first, keys not written in the same save are removed on commit.
     */
    public static class ToSharedPrefs implements SetsSave
    {
        public SharedPreferences.Editor editor;

        public ToSharedPrefs(SharedPreferences shp)
        {
            editor = shp.edit();
            editor.clear(); //clear prev values
        }

        @Override
        public void saveInt(String bstr, int val)
        {
            editor.putInt(bstr, val);
        }

        @Override
        public void saveLong(String idstr, long val)
        {
            editor.putLong(idstr, val);
        }

        @Override
        public void saveBool(String bstr, boolean val)
        {
            editor.putBoolean(bstr, val);
        }

        @Override
        public void saveString(String idstr, String val)
        {
            editor.putString(idstr, val);
        }

        @Override
        public void saveStringArray(String idstr, String[] val)
        {
            // A null set stores nothing under the key, so loading later returns the default.
            if (val == null)
            {
                editor.putStringSet(idstr, null);
                return;
            }
            // A HashSet drops duplicate strings and does not keep the array's order.
            HashSet<String> set = new HashSet<String>();
            for (String str : val)
                set.add(str);
            editor.putStringSet(idstr, set);
        }
    }

    /**
     * Builds an android.resource URI addressing the resource by its numeric id.
     */
    public static Uri rawRes(int res)
    {
        return Uri.parse("android.resource://" + ctx().getPackageName() + "/" + res);
    }
}
