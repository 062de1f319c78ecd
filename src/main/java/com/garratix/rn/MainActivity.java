/*
 * Switches two fragments in one container. onCreate, the tab clicks and a "goto_home" intent all
 * go through showTab, which adds missing fragments, sets visibility and lifecycle caps, marks the
 * selected tab and stores it. forground passes the app's return to the foreground on to the home
 * fragment.
 */
package com.garratix.rn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import base.BaseAppCompatActivity;

import com.garratix.rn.home.HomeFragment;
import com.garratix.rn.home.MqttUtils;
import com.garratix.rn.mine.MyFragment;

import tool.DisplayUtil;
import tool.PreferenceUtils;

/**
 * 主页面：底部导航在首页(HomeFragment)和我的(MyFragment)之间切换。两个 Fragment 各只创建一次，
 * 切换时 show/hide，首页列表保持不变。当前选项卡写入 "selected_tab"：1 首页，2 我的
 * （StartWebViewActivity.refreshHome 读取它）。隐藏的"我的"停在 STARTED，每次显示时回到 RESUMED，
 * 它的 onResume 重新取资料和存储用量。
 */
public class MainActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private static final String TAG_HOME = "home";
    private static final String TAG_MINE = "mine";
    private static final int TAB_HOME = 1;
    private static final int TAB_MINE = 2;

    private HomeFragment homeFragment;
    private MyFragment myFragment;
    private View itemDevice;
    private View itemMe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stored in a static field before any fragment is created.
        DisplayUtil.screenWidthPx = getResources().getDisplayMetrics().widthPixels;

        itemDevice = findViewById(R.id.item_device);
        itemMe = findViewById(R.id.item_me);
        itemDevice.setOnClickListener(this);
        itemMe.setOnClickListener(this);

        // 页面重建时 FragmentManager 已恢复了 Fragment，按 tag 取回，避免重复添加
        FragmentManager fragmentManager = getSupportFragmentManager();
        homeFragment = (HomeFragment) fragmentManager.findFragmentByTag(TAG_HOME);
        myFragment = (MyFragment) fragmentManager.findFragmentByTag(TAG_MINE);
        // After the screen is recreated, showTab only adds fragments that are still null. The tab
        // shown is always home.
        showTab(TAB_HOME);
        // 已登录：连接 MQTT（刚登录时应用已在前台，ALiApplication 的 onFront 不会再连）
        MqttUtils.getInstance(this).connect();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item_device) {
            showTab(TAB_HOME);
        } else if (v.getId() == R.id.item_me) {
            showTab(TAB_MINE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that started
        // the screen.
        setIntent(intent);
        if (intent.getBooleanExtra("goto_home", false)) {
            showTab(TAB_HOME);
        }
    }

    /**
     * 应用回到前台时由 ALiApplication 调用，转交给首页。
     */
    public void forground() {
        if (homeFragment != null && homeFragment.isAdded()) {
            homeFragment.actResume();
        }
    }

    private void showTab(int tab) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Home is added in the first transaction even when the mine tab is requested, so
        // hide(homeFragment) below never gets null.
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
            transaction.add(R.id.fragmentContainer, homeFragment, TAG_HOME);
        }
        if (tab == TAB_MINE && myFragment == null) {
            myFragment = new MyFragment();
            transaction.add(R.id.fragmentContainer, myFragment, TAG_MINE);
        }
        if (tab == TAB_HOME) {
            transaction.show(homeFragment);
            if (myFragment != null) {
                transaction.hide(myFragment);
                // Without this cap the hidden fragment would stay resumed, and its onResume would
                // not run again when it is shown.
                transaction.setMaxLifecycle(myFragment, Lifecycle.State.STARTED);
            }
        } else {
            transaction.show(myFragment);
            transaction.setMaxLifecycle(myFragment, Lifecycle.State.RESUMED);
            transaction.hide(homeFragment);
        }
        // commit runs the transaction later, so the tab highlights and the stored tab below change
        // before the fragments actually switch.
        transaction.commit();

        itemDevice.setSelected(tab == TAB_HOME);
        itemMe.setSelected(tab == TAB_MINE);
        PreferenceUtils.getInstance().setIntValue("selected_tab", tab);
    }
}
