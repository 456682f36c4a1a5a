/*
 * Static UI helpers that use a handler and context stored once by init. Most helpers read those
 * fields, so init must run before them. Toast overloads post to the handler and reuse one shared
 * Toast. The preference helpers read and write private SharedPreferences files by name.
 * runOnSubThread hands work to the SDK task pool, and showBottomDialog builds a full-width
 * immersive dialog pinned to the bottom. The rest cover the keyboard, dp conversion, screen width,
 * navigation-bar detection and opening a URL.
 */
package com.cyritia.cust.gardenlight.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.oe.luckysdk.UiUtil;
import com.oe.luckysdk.utils.TaskPool;
import com.cyritia.cust.gardenlight.R;

import java.lang.reflect.Method;

public class UiUtils {
    private static Handler mHandler;
    private static Context mContext;
    private static boolean inited = false;
    /**
     * One toast shared by every showToast overload; each call changes its text and shows it again
     * instead of making a new one.
     */
    private static Toast toast;

    /**
     * Only the first call counts; later calls change nothing, including the handler and context.
     */
    public static void init(Handler handler, Context context) {
        if (!inited) {
            mHandler = handler;
            mContext = context;
            inited = true;
            toast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Null until init has run.
     */
    public static Context getApplicationContext() {
        return mContext;
    }

    public static Drawable getDrawable(@DrawableRes int id) {
        return mContext.getResources().getDrawable(id);
    }

    public static String getString(@StringRes int id) {
        return mContext.getResources().getString(id);
    }

    public static @ColorInt int getColor(@ColorRes int id) {
        return mContext.getResources().getColor(id);
    }

    /**
     * Maps the flag to LENGTH_LONG or LENGTH_SHORT.
     */
    public static void showToast(String message, boolean longTime) {
        showToast(message, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static void showToast(int messageId, boolean longTime) {
        showToast(messageId, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    /**
     * Posting lets any thread call this; text and duration are set inside the posted task, so each
     * task applies its own message when it runs.
     */
    public static void showToast(String message, int duration) {
        mHandler.post(() -> {
            toast.setText(message);
            toast.setDuration(duration);
            toast.show();
        });
    }

    public static void showToast(int messageId, int duration) {
        mHandler.post(() -> {
            toast.setText(messageId);
            toast.setDuration(duration);
            toast.show();
        });
    }

    /**
     * Focus is requested before the keyboard is shown; any exception is ignored.
     */
    public static void showKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                view.requestFocus();
                imm.showSoftInput(view, 0);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unlike showToast, builds a fresh Toast for the given view on each call.
     */
    public static void showCustomToast(@NonNull View view, @IntRange(from = Toast.LENGTH_SHORT, to = Toast.LENGTH_LONG) int duration) {
        post(() -> {
            Toast toast = new Toast(mContext);
            toast.setView(view);
            toast.setDuration(duration);
            toast.show();
        });
    }

    /**
     * Private wrappers around the stored handler.
     */
    private static void post(Runnable r) {
        mHandler.post(r);
    }

    private static void postDelay(Runnable r, long delay) {
        mHandler.postDelayed(r, delay);
    }

    private static void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }

    /**
     * Runs the task on the task pool only when called on the main thread. From any other thread it
     * runs at once on the caller's thread, and the caller waits until it finishes.
     */
    public static void runOnSubThread(@NonNull Runnable task) {
        boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (onMainThread) {
            TaskPool.DefTaskPool().PushTask(task);
        } else {
            task.run();
        }
    }

    /**
     * Always queues on the pool with the delay, whatever the calling thread; same behaviour as
     * runOnSubThreadDelayed.
     */
    public static void runOnSubThread(@NonNull Runnable task, long delay) {
        TaskPool.DefTaskPool().PushTask(task, delay);
    }

    public static void runOnSubThreadDelayed(@NonNull Runnable task, long delay) {
        TaskPool.DefTaskPool().PushTask(task, delay);
    }


    public static void easyAnim(View v) {
        UiUtil.EasyAnims
                .Anims(v, new UiUtil.EasyAnims.Conf().AmpLv(1.02f))
                .start();
    }

    /**
     * 获取当前的配置参数
     */
    public static int getSharedPreferences(String path, String key, int defaultValue) {
        // MODE_PRIVATE file named by path; defaultValue comes back when the key is missing.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(path, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }

    /**
     * 获取当前的配置参数
     */
    public static String getSharedPreferences(String path, String key, String defaultValue) {
        SharedPreferences sharedPreferences = mContext
                .getSharedPreferences(path, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }

    public static void putSharedPreferences(String path, String key, int values) {
        SharedPreferences sharedPreferences = mContext
                .getSharedPreferences(path, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the new value can be read back at once.
        sharedPreferences.edit().putInt(key, values).apply();
    }

    public static void putSharedPreferences(String path, String key, String values) {
        SharedPreferences sharedPreferences = mContext
                .getSharedPreferences(path, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(key, values).apply();
    }

    /**
     * Boolean form of the same lookup; defaultValue comes back when the key is missing.
     */
    public static boolean getSharedPreferences(String path, String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = mContext
                .getSharedPreferences(path, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);

    }

    public static void putSharedPreferences(String path, String key, boolean values) {
        SharedPreferences sharedPreferences = mContext
                .getSharedPreferences(path, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(key, values).apply();

    }


    /**
     * 底部弹窗
     */
    public static Dialog showBottomDialog(Context activity, int contentView, OnDialogCreate onCreate) {
        // Navigation is hidden before show. The listener sets the immersive flags again on every
        // system UI change, so bars the system brings back are hidden again. Sticky immersive is
        // used from KitKat on, low profile below.
        Dialog sheetDialog = null;
        AlertDialog alertDialog = new AlertDialog.Builder(activity).setView(contentView).create();
        alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        alertDialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            int uiOptions;
            uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // keep navigation bars hidden
            } else {
                uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
            alertDialog.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        });
        // Window changes below come after show(), when the dialog has laid out its window, so the
        // width and gravity set here take effect.
        alertDialog.show();
        Window window = alertDialog.getWindow();
        // Returns null here even though the dialog is already on screen.
        if (window == null) {
            return null;
        }
        sheetDialog = alertDialog;
        // Zero padding removes the decor view's inset, so content reaches both screen edges.
        int paddingdp = 0;
        window.getDecorView().setPadding(dp2px(paddingdp), dp2px(paddingdp), dp2px(paddingdp), dp2px(paddingdp));
        window.getDecorView().setBackgroundColor(0xffffffff);
        // The callback runs before the attributes are read. Its attribute changes stay except
        // alpha, gravity, y, width and height, which are set next.
        if (onCreate != null) {
            onCreate.onDialogCreate(sheetDialog, window);
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.98f;
        lp.gravity = Gravity.BOTTOM;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.BottomAnimation);
        // Outside touches cancel by default; the overload below can override this.
        sheetDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    /**
     * Same dialog with an explicit outside-touch choice; nothing is set when the first call
     * returned null.
     */
    public static Dialog showBottomDialog(Context activity, int contentView, boolean cancelableOutside, OnDialogCreate onCreate) {
        Dialog b = showBottomDialog(activity, contentView, onCreate);
        if (b != null) {
            b.setCanceledOnTouchOutside(cancelableOutside);
        }
        return b;
    }

    public interface OnDialogCreate {
        void onDialogCreate(Dialog dialog, Window window);
    }

    /**
     * Hides the soft keyboard for the window that owns windowToken.
     */
    public static void hideKeyBoard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) UiUtils.getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Same steps as showKeyboard, but without its null check or exception catch.
     */
    public static void showKeyBoard(View v) {
        InputMethodManager imm = (InputMethodManager) UiUtils.getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        v.requestFocus();
        imm.showSoftInput(v, 0);
    }

    /**
     * Truncates rather than rounds; at density 1.5, 3dp gives 4.5 and returns 4.
     */
    public static int dp2px(float dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, mContext.getResources().getDisplayMetrics());
        return (int) px;
    }

    /**
     * Width in pixels of the default display, read through the stored context.
     */
    public static int getScreenWidth() {
        WindowManager windowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Starts from the framework's config_showNavigationBar resource. The system property read by
     * reflection then overrides it: "1" forces false and "0" forces true. Any other value, or a
     * reflection failure, keeps the resource value.
     */
    public static boolean hasNavigationBar(Activity activity) {
        boolean hasNavigationBar = false;
        Resources rs = activity.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool",
                "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    /**
     * Opens the URL with ACTION_VIEW; startActivity throws if no installed app handles the URI.
     */
    public static void jumpTo(String url, Activity act) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        act.startActivity(intent);
    }

}
