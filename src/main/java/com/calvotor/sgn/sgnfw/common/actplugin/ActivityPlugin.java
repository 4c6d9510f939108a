package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * ActivityPluginHook が生成するプラグインの基底クラス.
 * 派生クラスは public な (ActivityPluginHook) コンストラクタを持ち、必要なコールバックインターフェースを実装する.
 */
public abstract class ActivityPlugin {

    /**
     * コンストラクタ.
     *
     * @param activityPluginHook プラグインを生成したフック
     */
    public ActivityPlugin(ActivityPluginHook activityPluginHook) {
    }
}
