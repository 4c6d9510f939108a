/*
 * Loads plugin classes named in the app's manifest meta-data and passes the host activity's
 * lifecycle events on to them. Create builds a single instance, and its constructor scans the
 * meta-data. For each entry it creates the named ActivityPlugin through a constructor that takes
 * the hook, then files the object into one list per callback interface it implements and into a
 * map keyed by class. The activity then calls the public on... methods, and each of them walks its
 * list in registration order. Destroy clears the singleton, so a later Create scans the meta-data
 * again.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityPluginHook {

    /**
     * インスタンス.
     */
    private static ActivityPluginHook m_instance = null;

    /**
     * 初期化
     *
     * @param activity Unityのアクティビティ
     */
    public static ActivityPluginHook Create(Activity activity) {
        // Only the first call builds the hook; later calls return the existing one and ignore
        // their activity argument until Destroy has run.
        if (m_instance == null) {
            // The field is set only after the constructor returns, so while registerPlugins runs
            // the plugin constructors, Instance() still returns null; plugins have to keep the
            // hook passed to their constructor instead.
            m_instance = new ActivityPluginHook(activity);
        }
        return m_instance;
    }

    /**
     * 解放
     */
    public static void Destroy() {
        if (m_instance != null) {
            m_instance.dispose();
        }
        // Clearing the field lets the next Create build a fresh hook and scan the manifest again;
        // Instance() returns null until then.
        m_instance = null;
    }

    /**
     * インスタンス
     */
    public static ActivityPluginHook Instance() {
        // Returns null before Create and after Destroy; SgnfwUnityActivity uses the result without
        // a null check, so Create has to come first.
        return m_instance;
    }

    /**
     * Unityのアクティビティ
     */
    Activity mActivity;

    /**
     * クラスとプラグインインスタンスのマップ.
     */
    Map<Class, ActivityPlugin> pluginInstanceMap;

    /**
     * CallbackOnCreate コールバックを実装するプラグインのリスト.
     */
    List<CallbackOnCreate> onCreateList;
    /**
     * Each list holds the plugins that implement one callback interface; one plugin object can sit
     * in several lists, and each list keeps registration order.
     */
    List<CallbackOnStart> onStartList;
    List<CallbackOnRestart> onRestartList;
    List<CallbackOnResume> onResumeList;
    List<CallbackOnPause> onPauseList;
    List<CallbackOnStop> onStopList;
    List<CallbackOnDestroy> onDestroyList;
    List<CallbackOnActivityResult> onActivityResultList;
    List<CallbackOnLowMemory> onLowMemoryList;
    List<CallbackHandleIntent> handleIntentList;

    private static String TAG = "ActivityPlugin";

    /**
     * コンストラクタ.
     *
     * @param activity Unityのアクティビティ
     */
    private ActivityPluginHook(Activity activity) {
        mActivity = activity;

        // Keyed by the plugin's concrete Class, so a second manifest entry naming the same class
        // creates a second instance that replaces the map entry, while both instances stay in the
        // callback lists.
        pluginInstanceMap = new HashMap<Class, ActivityPlugin>();

        onCreateList = new ArrayList<CallbackOnCreate>();
        onStartList = new ArrayList<CallbackOnStart>();
        onRestartList = new ArrayList<CallbackOnRestart>();
        onResumeList = new ArrayList<CallbackOnResume>();
        onPauseList = new ArrayList<CallbackOnPause>();
        onStopList = new ArrayList<CallbackOnStop>();
        onDestroyList = new ArrayList<CallbackOnDestroy>();
        onActivityResultList = new ArrayList<CallbackOnActivityResult>();
        onLowMemoryList = new ArrayList<CallbackOnLowMemory>();
        handleIntentList = new ArrayList<CallbackHandleIntent>();

        // Runs last because registration appends plugins to the lists created above.
        registerPlugins();
    }

    /**
     * 解放
     */
    private void dispose() {
    }

    /**
     * Unityのアクティビティを返す.
     *
     * @return アクティビティ
     */
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * 指定のクラスに対応するインスタンスを取得する.
     *
     * @param className クラス名
     * @return アクティビティプラグインインスタンス
     */
    public ActivityPlugin getPluginInstanceForClass(String className) {
        // Returns null when the name cannot be resolved or when no plugin of exactly that class
        // was registered; naming a superclass or an interface does not match, because the map is
        // keyed by each plugin's own class.
        ActivityPlugin result = null;

        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
            if (pluginInstanceMap.containsKey(clazz)) {
                result = pluginInstanceMap.get(clazz);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * プラグインクラスを登録する.
     */
    private void registerPlugins() {
        // GET_META_DATA is needed; without it the metaData field of the returned ApplicationInfo
        // is not filled in.
        PackageManager pm = mActivity.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            if (appinfo == null) {
                return;
            }

            Bundle metaData = appinfo.metaData;
            if (metaData == null) {
                // With no meta-data nothing is registered, every list stays empty and every
                // callback method does nothing.
                return;
            }

            // プラグインクラスを列挙.
            for (String key : metaData.keySet()) {
                // Only keys with this fixed prefix name plugins; plugins are visited in the order
                // the Bundle's key set yields, and that order becomes their order in every
                // callback list.
                final String PREFIX = "jp.co.sega.sgn.common.actplugin.";
                if (key.startsWith(PREFIX)) {
                    String value = metaData.getString(key);
                    Log.i(TAG, "[" + key + "]=>[" + value + "]");
                    value = value.trim();
                    // Blank values are skipped; the trimmed value is used as a fully qualified
                    // class name.
                    if (!value.isEmpty()) {
                        // クラスのインスタンスを取得.
                        final String pluginName = value;
                        Log.d(TAG, "plugin name=\"" + pluginName + "\"");
                        Class<?> pluginClass;
                        try {
                            pluginClass = Class.forName(pluginName);
                            // Classes not assignable to ActivityPlugin are logged and skipped
                            // before any constructor runs.
                            if (ActivityPlugin.class.isAssignableFrom(pluginClass)) {
                                // インスタンス生成.
                                try {
                                    Log.d(TAG, "Creating instance of class [" + pluginName + "]");
                                    // getConstructor finds only public constructors, so the plugin
                                    // needs a public one taking exactly one ActivityPluginHook; if
                                    // none exists, NoSuchMethodException is caught below and the
                                    // plugin is skipped.
                                    Constructor<?> ctor = pluginClass.getConstructor(ActivityPluginHook.class);
                                    Object instance = ctor.newInstance(this);
                                    // 実装しているインターフェースを判定して、コールバックリストに追加する.
                                    // Each callback type is checked with isInstance, so that
                                    // interfaces inherited from a base class count as well.
                                    Class<?>[] interfaces = {CallbackOnCreate.class, CallbackOnStart.class,
                                            CallbackOnRestart.class, CallbackOnResume.class, CallbackOnPause.class,
                                            CallbackOnStop.class, CallbackOnDestroy.class,
                                            CallbackOnActivityResult.class, CallbackOnLowMemory.class,
                                            CallbackHandleIntent.class};
                                    // A plugin implementing several interfaces is added to each
                                    // matching list; for example, one implementing
                                    // CallbackOnResume and CallbackOnPause ends up only in
                                    // onResumeList and onPauseList.
                                    for (Class<?> intfc : interfaces) {
                                        if (!intfc.isInstance(instance)) {
                                            continue;
                                        } else if (intfc == CallbackOnCreate.class) {
                                            addCallbackOnCreate((CallbackOnCreate) instance);
                                        } else if (intfc == CallbackOnStart.class) {
                                            addCallbackOnStart((CallbackOnStart) instance);
                                        } else if (intfc == CallbackOnRestart.class) {
                                            addCallbackOnRestart((CallbackOnRestart) instance);
                                        } else if (intfc == CallbackOnResume.class) {
                                            addCallbackOnResume((CallbackOnResume) instance);
                                        } else if (intfc == CallbackOnPause.class) {
                                            addCallbackOnPause((CallbackOnPause) instance);
                                        } else if (intfc == CallbackOnStop.class) {
                                            addCallbackOnStop((CallbackOnStop) instance);
                                        } else if (intfc == CallbackOnDestroy.class) {
                                            addCallbackOnDestroy((CallbackOnDestroy) instance);
                                        } else if (intfc == CallbackOnActivityResult.class) {
                                            addCallbackOnActivityResult((CallbackOnActivityResult) instance);
                                        } else if (intfc == CallbackOnLowMemory.class) {
                                            addCallbackOnLowMemory((CallbackOnLowMemory) instance);
                                        } else if (intfc == CallbackHandleIntent.class) {
                                            addCallbackHandleIntent((CallbackHandleIntent) instance);
                                        }
                                    }
                                    // The map entry is made only after construction succeeds, so a
                                    // plugin whose constructor throws is in neither the map nor
                                    // any list.
                                    pluginInstanceMap.put(pluginClass, (ActivityPlugin) instance);
                                } catch (InstantiationException e) {
                                    // Each reflection failure skips only this plugin; the loop
                                    // carries on with the next key.
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                } catch (NoSuchMethodException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.e(TAG, "Class [" + pluginName + "] is not derived class of ActivityPlugin.");
                            }
                        } catch (ClassNotFoundException e) {
                            // An unresolvable class name is likewise skipped without stopping the
                            // scan.
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e1) {
            // Ignore
        }
    }


    /**
     * CallbackOnCreate インスタンスを追加.
     *
     * @param callback インスタンス
     */
    private ActivityPluginHook addCallbackOnCreate(CallbackOnCreate callback) {
        // Each add method logs the plugin's class and appends it without checking for duplicates;
        // registerPlugins ignores the returned hook.
        Log.d(TAG, "addCallbackOnCreate:" + callback.getClass().getName());
        onCreateList.add(callback);
        return this;
    }

    /**
     * CallbackOnStart インスタンスを追加.
     *
     * @param callback インスタンス
     */
    private ActivityPluginHook addCallbackOnStart(CallbackOnStart callback) {
        Log.d(TAG, "addCallbackOnStart:" + callback.getClass().getName());
        onStartList.add(callback);
        return this;
    }

    /**
     * CallbackOnRestart インスタンスを追加.
     *
     * @param callback インスタンス
     */
    private ActivityPluginHook addCallbackOnRestart(CallbackOnRestart callback) {
        Log.d(TAG, "addCallbackOnRestart:" + callback.getClass().getName());
        onRestartList.add(callback);
        return this;
    }

    /**
     * CallbackOnResume インスタンスを追加.
     *
     * @param callback インスタンス
     */
    private ActivityPluginHook addCallbackOnResume(CallbackOnResume callback) {
        Log.d(TAG, "addCallbackOnResume:" + callback.getClass().getName());
        onResumeList.add(callback);
        return this;
    }

    /**
     * CallbackOnPause インスタンスを追加.
     *
     * @param callback インスタンス
     */
    private ActivityPluginHook addCallbackOnPause(CallbackOnPause callback) {
        Log.d(TAG, "addCallbackOnPause:" + callback.getClass().getName());
        onPauseList.add(callback);
        return this;
    }

    /**
     * CallbackOnStop インスタンスを追加.
     *
     * @param callback インスタンス
     */
    private ActivityPluginHook addCallbackOnStop(CallbackOnStop callback) {
        Log.d(TAG, "addCallbackOnStop:" + callback.getClass().getName());
        onStopList.add(callback);
        return this;
    }

    /**
     * CallbackOnDestroy インスタンスを追加.
     *
     * @param callback インスタンス
     */
    private ActivityPluginHook addCallbackOnDestroy(CallbackOnDestroy callback) {
        Log.d(TAG, "addCallbackOnDestroy:" + callback.getClass().getName());
        onDestroyList.add(callback);
        return this;
    }

    /**
     * CallbackOnActivityResult インスタンスを追加.
     *
     * @param callback インスタンス
     */
    private ActivityPluginHook addCallbackOnActivityResult(CallbackOnActivityResult callback) {
        Log.d(TAG, "addCallbackOnActivityResult:" + callback.getClass().getName());
        onActivityResultList.add(callback);
        return this;
    }

    /**
     * CallbackOnLowMemory インスタンスを追加.
     *
     * @param callback インスタンス
     */
    private ActivityPluginHook addCallbackOnLowMemory(CallbackOnLowMemory callback) {
        Log.d(TAG, "addCallbackOnLowMemory:" + callback.getClass().getName());
        onLowMemoryList.add(callback);
        return this;
    }

    /**
     * CallbackHandleIntent インスタンスを追加.
     *
     * @param callback インスタンス
     */
    private ActivityPluginHook addCallbackHandleIntent(CallbackHandleIntent callback) {
        Log.d(TAG, "addCallbackHandleIntent:" + callback.getClass().getName());
        handleIntentList.add(callback);
        return this;
    }


    /*
     * コールバック
     */

    /**
     * onCreate コールバック.
     *
     * @param savedInstanceState 保存されたインスタンス
     */
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are called in list order; an exception thrown by one ends the loop and
        // propagates to the caller, so later plugins miss the event.
        for (CallbackOnCreate i : onCreateList) {
            i.onCreate(savedInstanceState);
        }
    }

    /**
     * onStart コールバック.
     */
    public void onStart() {
        for (CallbackOnStart i : onStartList) {
            i.onStart();
        }
    }

    /**
     * onRestart コールバック.
     */
    public void onRestart() {
        for (CallbackOnRestart i : onRestartList) {
            i.onRestart();
        }
    }

    /**
     * onResume コールバック.
     */
    public void onResume() {
        for (CallbackOnResume i : onResumeList) {
            i.onResume();
        }
    }

    /**
     * onPause コールバック.
     */
    public void onPause() {
        for (CallbackOnPause i : onPauseList) {
            i.onPause();
        }
    }

    /**
     * onStop コールバック.
     */
    public void onStop() {
        for (CallbackOnStop i : onStopList) {
            i.onStop();
        }
    }

    /**
     * onDestroy コールバック.
     */
    public void onDestroy() {
        for (CallbackOnDestroy i : onDestroyList) {
            i.onDestroy();
        }
    }

    /**
     * onActivityResult コールバック.
     *
     * @param requestCode 要求コード
     * @param resultCode  結果コード
     * @param data        データ
     * @return true:コールバックは処理済、false:未処理
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops at the first plugin that returns true, so later plugins never see the result; for
        // example, with three plugins where the second returns true, the third is skipped and true
        // is returned. With no plugins, or none returning true, the result is false.
        boolean result = false;
        for (CallbackOnActivityResult i : onActivityResultList) {
            boolean ret = i.onActivityResult(requestCode, resultCode, data);
            if (ret) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * onLowMemory コールバック.
     */
    public void onLowMemory() {
        for (CallbackOnLowMemory i : onLowMemoryList) {
            i.onLowMemory();
        }
    }

    /**
     * handleIntent コールバック.
     *
     * @param intent インテント
     */
    public void handleIntent(Intent intent) {
        // Every plugin receives the intent; unlike onActivityResult, no plugin can keep the others
        // from seeing it.
        for (CallbackHandleIntent i : handleIntentList) {
            i.handleIntent(intent);
        }
    }
}
