/*
 * Customises the main activity by plugging in custom helper subclasses and extra lifecycle hooks.
 * initialHelpers fills a name-keyed map and an ordered list with the same helpers.
 * doPreBrowserStart runs each helper's static loadEarly before the browser starts. onLibraryLoaded
 * sets up the OES renderer adapter, which onResume and onPause then forward to after the base
 * handlers, alongside recording statistics page start and end.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.os.Bundle;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class TvMainActivityCustom extends TvMainActivity {
    @Override
    public 	void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XiaomiStatistics.initialize(that);
    }

    @Override
    public void onResume() {
        super.onResume();
        OESRendererAdapter.getInstance().onResume();
        XiaomiStatistics.recordPageStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        OESRendererAdapter.getInstance().onPause();
        XiaomiStatistics.recordPageEnd();
    }

    @Override
    protected void initialHelpers() {
        // 1. 初始化各模块对象
        mModulesHelperMap.put("BrowserHelper", new BrowserHelperCustom(this));         // 启动Browser
        mModuleHelperListInOrder.add(getHelper("BrowserHelper"));
        mModulesHelperMap.put("InputHelper", new InputHelperCustom(this));             // 事件监听、处理
        mModuleHelperListInOrder.add(getHelper("InputHelper"));
        mModulesHelperMap.put("UtilsHelper", new UtilsHelperCustom(this));             // 脚本、SystemApi
        mModuleHelperListInOrder.add(getHelper("UtilsHelper"));
        mModulesHelperMap.put("CastLinkerHelper", new CastLinkerHelperCustom(this));   // 与CastLinker的交互
        mModuleHelperListInOrder.add(getHelper("CastLinkerHelper"));
        mModulesHelperMap.put("UiHelper", new UiHelperCustom(this));                   // 公用UI交互显示
        mModuleHelperListInOrder.add(getHelper("UiHelper"));
        mModulesHelperMap.put("ThirdPartyHelper", new ThirdPartyHelperCustom(this));    // 第三方服务
        mModuleHelperListInOrder.add(getHelper("ThirdPartyHelper"));
        mModulesHelperMap.put("SoftwareUpdaterHelper", new SoftwareUpdaterHelperCustom(this));    // 软件升级模块初始化
        mModuleHelperListInOrder.add(getHelper("SoftwareUpdaterHelper"));
    }

    @Override
    protected void doPreBrowserStart() {
        // These run before browser start. ThirdPartyHelperCustom.loadEarly in particular must run
        // here, because the helper it builds is registered later in onBrowserReady.
        BaseHelperCustom.loadEarly(that);
        BrowserHelperCustom.loadEarly(that);
        UiHelperCustom.loadEarly(this);
        ThirdPartyHelperCustom.loadEarly(this);
        //增加远程调试功能 (debug builds only: the port takes no password)
        if (DyLoadConstantsDup.getMarketCode(this) == DyLoadConstantsDup.MarketCodeForDebug) {
            getRuntimeProxy().appendSwitchWithValue("remote-debugging-port", "9666");
        }
    }

    @Override
    protected void exitSeldaNix() {
        // Base exit work runs first, then all activities are finished and the process is ended.
        super.exitSeldaNix();
        finishAll();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onBrowserTabSwitchEvent(String new_tab_name) {
        // The cast holds because initialHelpers stores a BrowserHelperCustom under this name.
        BrowserHelperCustom browser_helper = (BrowserHelperCustom) mModulesHelperMap.
                get("BrowserHelper");
        // 注册Url变更回调（主要是主屏和视频点播间的通讯）
        browser_helper.registerUrlChangeListener(new_tab_name);
    }

    @Override
    protected void initBaseHelper(){
        // Base miscellaneous Module
        mModulesHelperMap.put("BaseHelper", new BaseHelperCustom(this));                 // 通用功能模块，不属于任何模块
    }

    @Override
    protected void onLibraryLoaded() {
        // The adapter is set up before the base library-loaded work runs.
        OESRendererAdapter.getInstance().OnCreate(this);
        super.onLibraryLoaded();
    }
}
