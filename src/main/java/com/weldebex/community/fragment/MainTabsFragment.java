/*
 * Hosts the three tabs, home, found and me, in R.id.content and switches between them when a tab
 * icon or its row is tapped. setTabSelection calls switchFragment to swap fragments and
 * switchSelectImage to highlight the tab. Fragments are detached rather than removed, and are
 * found again by tag through the FragmentManager. curFragmentTag records the visible tab and is
 * saved across recreation. Attach and detach steps collect in mFragmentTransaction until
 * commitTransactions commits them. onCreate also starts the push service.
 */
package com.weldebex.community.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.weldebex.community.R;
import com.weldebex.community.receiver.BaiduPushUtils;

public class MainTabsFragment extends FragmentActivity implements
        View.OnClickListener {
    ImageView tab_one, tab_two, tab_three;
    TextView tv_tab_home, tv_tab_my, tv_tab_found;
    HomeFragment homeFragment;
    FoundFragment foundFragment;
    MeFragment meFragment;
    private FragmentManager fragmentManager;
    /**
     * The transaction shared by the attach and detach helpers; null means none is open.
     * commitTransactions commits and clears it only when it holds operations, so an empty
     * transaction stays open and is reused.
     */
    private FragmentTransaction mFragmentTransaction;
    /**
     * The tag of the visible tab. switchFragment compares against it to ignore reselection and
     * detaches its fragment before showing the next one.
     */
    private String curFragmentTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home);
        init();

        fragmentManager = getSupportFragmentManager();
        // The home tab is set up first, and then a saved tag, if there is one, overrides
        // curFragmentTag.
        setCurrentFragment();
        // After a recreation the restored fragments stay; the tab shown before is current again.
        if (savedInstanceState != null) {
            curFragmentTag = savedInstanceState.getString("curFragmentTag", curFragmentTag);
            switchSelectImage(curFragmentTag);
        }

        BaiduPushUtils.logStringCache = BaiduPushUtils.getLogText(getApplicationContext());
        // Push: 以apikey的方式登录
        PushManager.startWork(getApplicationContext(),
                0,
                "YOUR_BAIDU_PUSH_API_KEY");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the same tab is highlighted after recreation.
        outState.putString("curFragmentTag", curFragmentTag);
    }

    /**
     * 初始化Tab控件
     */
    void init() {
        tab_one = (ImageView) findViewById(R.id.iv_home_shouye);
        tv_tab_home = (TextView) findViewById(R.id.tv_home_shouye);
        tab_one.setOnClickListener(this);
        // The icon and its enclosing row both take clicks, and onClick maps both ids to the same
        // tag.
        findViewById(R.id.rl_home_shouye).setOnClickListener(this);
        tab_two = (ImageView) findViewById(R.id.iv_home_faxian);
        tv_tab_found = (TextView) findViewById(R.id.tv_home_faxian);
        tab_two.setOnClickListener(this);
        findViewById(R.id.rl_home_faxian).setOnClickListener(this);
        tab_three = (ImageView) findViewById(R.id.iv_home_me);
        tv_tab_my = (TextView) findViewById(R.id.tv_home_me);
        tab_three.setOnClickListener(this);
        findViewById(R.id.rl_home_me).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_home_shouye:
            case R.id.iv_home_shouye:
                setTabSelection(BaseFragment.FG_HOME);
                break;

            case R.id.rl_home_faxian:
            case R.id.iv_home_faxian:
                setTabSelection(BaseFragment.FG_FOUND);
                break;
            case R.id.rl_home_me:
            case R.id.iv_home_me:
                setTabSelection(BaseFragment.FG_ME);
                break;
            default:
                break;
        }
    }

    /**
     * 切换到首页Tab
     */
    public void gotoHome() {
        setTabSelection(BaseFragment.FG_HOME);
    }

    /**
     * 切换Tab
     *
     * @param tag
     */
    public void setTabSelection(String tag) {
        // The switch steps that follow are recorded in this transaction. ensureTransaction opens a
        // new one, with a fade, only when none is open.
        mFragmentTransaction = fragmentManager.beginTransaction();
        Log.e("setTagSele", "currentTag" + curFragmentTag + "-----tag----"
                + tag);
        if (TextUtils.equals(tag, BaseFragment.FG_HOME)) {
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
            }
        } else if (TextUtils.equals(tag, BaseFragment.FG_FOUND)) {
            if (foundFragment == null) {
                foundFragment = new FoundFragment();
            }
        } else if (TextUtils.equals(tag, BaseFragment.FG_ME)) {
            if (meFragment == null) {
                meFragment = new MeFragment();
            }
        }
        // switchFragment resolves fragments by tag through getFragment, and switchSelectImage then
        // highlights the matching tab.
        switchFragment(tag);
        switchSelectImage(tag);
    }

    /**
     * 更新Tab的选中图标和文字颜色
     *
     * @param tag
     */
    private void switchSelectImage(String tag) {

        // All tabs are first reset to their normal icon and color, so exactly one is highlighted;
        // an unknown tag leaves none highlighted.
        tab_one.setImageResource(R.drawable.tabbar_home);
        tab_two.setImageResource(R.drawable.tabbar_find);
        tab_three.setImageResource(R.drawable.tabbar_my);

        tv_tab_home.setTextColor(getResources().getColor(R.color.tabber_color_normal));
        tv_tab_found.setTextColor(getResources().getColor(R.color.tabber_color_normal));
        tv_tab_my.setTextColor(getResources().getColor(R.color.tabber_color_normal));
        if (TextUtils.equals(tag, BaseFragment.FG_HOME)) {
            tab_one.setImageResource(R.drawable.tabbar_home_1);
            tv_tab_home.setTextColor(getResources().getColor(R.color.tabber_color_selected));
        } else if (TextUtils.equals(tag, BaseFragment.FG_FOUND)) {
            tab_two.setImageResource(R.drawable.tabbar_find_1);
            tv_tab_found.setTextColor(getResources().getColor(R.color.tabber_color_selected));
        } else if (TextUtils.equals(tag, BaseFragment.FG_ME)) {
            tab_three.setImageResource(R.drawable.tabbar_my_1);
            tv_tab_my.setTextColor(getResources().getColor(R.color.tabber_color_selected));
        }
    }

    /**
     * 开始设置Fragment
     */
    private void setCurrentFragment() {
        // The home fragment is added under the FG_HOME tag, so getFragment can find it again by
        // tag. One restored from saved state is reused, not added again.
        mFragmentTransaction = fragmentManager.beginTransaction();
        // A home fragment restored from saved state is reused rather than added again; in that
        // case nothing is committed.
        homeFragment = (HomeFragment) fragmentManager.findFragmentByTag(BaseFragment.FG_HOME);
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
            mFragmentTransaction.add(R.id.content, homeFragment, BaseFragment.FG_HOME);
            commitTransactions();
        }
        curFragmentTag = BaseFragment.FG_HOME;
    }

    private void commitTransactions() {
        // An empty transaction is neither committed nor cleared.
        if (mFragmentTransaction != null && !mFragmentTransaction.isEmpty()) {
            mFragmentTransaction.commit();
            mFragmentTransaction = null;
        }
    }

    public void switchFragment(String tag) {
        // Reselecting the visible tab does nothing. For home to found: home is detached, found is
        // attached or added, curFragmentTag becomes found, and both steps are committed together.
        if (!TextUtils.equals(tag, curFragmentTag)) {
            if (curFragmentTag != null) {
                detachFragment(getFragment(curFragmentTag));
            }
            attachFragment(R.id.content, getFragment(tag), tag);
            // Set even when getFragment returned null for an unknown tag, in which case the old
            // tab was detached and nothing was attached.
            curFragmentTag = tag;
            commitTransactions();
        }
    }

    private void attachFragment(int layout, Fragment f, String tag) {
        if (f != null) {
            // A detached fragment is reattached, which keeps its instance. One never added is
            // added under its tag so findFragmentByTag finds it later. A fragment already added
            // and attached is left alone.
            if (f.isDetached()) {
                ensureTransaction();
                mFragmentTransaction.attach(f);
            } else if (!f.isAdded()) {
                ensureTransaction();
                mFragmentTransaction.add(layout, f, tag);
            }
        }
    }

    private void detachFragment(Fragment f) {
        // Fragments that are already detached are skipped, so no empty detach step is recorded.
        if (f != null && !f.isDetached()) {
            ensureTransaction();
            mFragmentTransaction.detach(f);
        }
    }

    private FragmentTransaction ensureTransaction() {
        if (mFragmentTransaction == null) {
            mFragmentTransaction = fragmentManager.beginTransaction();
            mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        return mFragmentTransaction;
    }

    private Fragment getFragment(String tag) {
        // The manager is searched by tag first, so a tab keeps one instance across switches;
        // newInstance runs only on the first visit and returns null for an unknown tag.
        Fragment f = fragmentManager.findFragmentByTag(tag);
        if (f == null) {
            f = BaseFragment.newInstance(getApplicationContext(), tag);
        }
        return f;
    }
}
