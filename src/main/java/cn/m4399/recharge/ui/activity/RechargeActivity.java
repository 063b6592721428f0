/*
 * Hosts the recharge pages as fragments in one container and tracks the page on screen by an
 * integer id. Pages call it through FragChangedListener to switch, replace or open pages. Most
 * requests become a mode bit set (1 clears history, 2 pushes history, 4 animates) and are applied
 * in replaceFragment. replaceFragment keeps backStack in step with the FragmentManager back stack.
 * onBackPressed pops that mirror to restore the id, and finish may offer an SMS channel before it
 * reports a failed payment.
 */
package cn.m4399.recharge.ui.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.FragmentEntry;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.paycore.HistoryStore;
import cn.m4399.recharge.paycore.PayKeyCodes;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.creator.FragmentFactory;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.ui.widget.SmsHintDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Stack;

public class RechargeActivity extends FragmentActivity implements BaseFragment.FragChangedListener {
    /**
     * 当前Fragment的Id
     */
    private int currentId;
    /**
     * Fragment容器
     */
    private final int containerId = FtnnRes.RId("frag_content");

    /**
     * Holds one entry per FragmentManager back stack entry: the id of the page that was current
     * when the entry was pushed. Popping it after a back press gives the id of the page shown
     * again.
     */
    private Stack<Integer> backStack;
    /**
     * Fragments that arrived while state was saved; onPostResume opens only the most recent
     * one and leaves any older entries in the stack.
     */
    private Stack<FragmentEntry> pendingFragments;
    /**
     * True from onSaveInstanceState until the next onPostResume; while it is set,
     * openFragmentWhenReady queues pages instead of opening them.
     */
    private boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation comes from the global settings and is applied before the layout is set.
        setRequestedOrientation(RechargeSettings.getSettings().getOrientation());
        // Asks the window to be told about touches that land outside it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // Both stacks must exist before openStartPage runs, because it can push onto backStack.
        backStack = new Stack<Integer>();
        pendingFragments = new Stack<FragmentEntry>();
        setContentView(FtnnRes.RLayout("m4399_rec_page_pay_activity"));

        // 获取启动页Id，打开不同的Fragment
        int startId = getIntent().getIntExtra("dId", 67);
        openStartPage(startId);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Rect r = new Rect();
        getWindow().getDecorView().getHitRect(r);
        // A point outside the decor view's hit rect is consumed here and never reaches the views
        // or onTouchEvent.
        if (!r.contains((int) event.getX(), (int) event.getY())) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onTouchEvent only sees touches that no view consumed, so a tap on empty space hides the
        // soft keyboard on ACTION_DOWN.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden unless it was forced open.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * The main page is always shown first. A start id other than 67 is then pushed over it with
     * mode 6 (2 push history + 4 animate), so a back press returns to main and restores 67 from
     * backStack.
     */
    private void openStartPage(int startId) {
        // 显示主页
        showMainFragment();

        //如果初始Id 不是默认值 就直接打开目标fragment界面
        if (startId != 67)
            gotoNewFragment(startId, 6);
    }

    /**
     * 让返回fragment的回退栈栈同步
     */
    @Override
    public void onBackPressed() {
        // FragmentActivity pops the FragmentManager back stack here, or calls finish() when that
        // stack is empty. The id mirror is then popped to match; an empty mirror leaves currentId
        // unchanged.
        super.onBackPressed();

        if (!backStack.isEmpty()) {
            currentId = backStack.pop();
        }
    }

    /**
     * On the first qualifying exit from a non-SMS, set page, an exit dialog offers the primary
     * SMS channel instead of leaving; otherwise the failure is reported and the activity closes.
     */
    @Override
    public void finish() {
        // 显示首次退出提示
        if (HistoryStore.isFirstLaunch()
                && !PayKeyCodes.smsCodes.contains(currentId)
                && currentId != PayKeyCodes.primarySmsCode
                && !HistoryStore.isFirstRun()) {
            // A primary SMS type of -1 skips the dialog, and so does a creator that returns null.
            final int primarySmsType = RechargeSettings.getSettings().getPrimarySms();
            if (primarySmsType != -1) {
                // 首选的短代通道
                final TypeFragment payFragment = FragmentFactory.createFragment(
                        primarySmsType, RechargeActivity.this);
                if (payFragment != null) {
                    // While the dialog is showing, the activity stays open and the two buttons
                    // decide the outcome.
                    final SmsHintDialog dialog = new SmsHintDialog(RechargeActivity.this);
                    dialog.setCancelListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            notifyPayFailed();
                            // Calls FragmentActivity.finish directly, which bypasses this override
                            // so the dialog cannot appear again.
                            RechargeActivity.super.finish();
                        }
                    });
                    dialog.setPayListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the SMS page over the main page instead of exiting, and no
                            // failure is reported.
                            showPayFragment(payFragment, primarySmsType);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // The launch count is bumped only when the dialog is actually shown.
                    HistoryStore.incrementLaunchCount();
                    return;
                }
            }
        }

        // Reached when any condition fails or when no SMS page can be created.
        notifyPayFailed();
        super.finish();
    }

    private void notifyPayFailed() {
        // Nothing is reported on the first run; otherwise the static pay listener gets failure
        // code 6001 with its message from PayResult.
        if (!HistoryStore.isFirstRun()) {
            final String errMsg = PayResult.getMessage(this, 6001);
            RechargeCenter.sOnPayFinishedListener.onPayFinished(false,
                    6001, errMsg);
        }
    }

    private void showPayFragment(TypeFragment fragment, int fragId) {
        // 若非充值中心，先回到充值中心，然后根据需要打开相关充值
        if (currentId != 67) {
            clearBackStack();

            // 显示充值中心
            showMainFragment();
        }

        replaceFragment(fragment, fragId, 6);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        paused = false;
        // A queued page opens with mode 1, so it replaces all history.
        if (!pendingFragments.isEmpty()) {
            FragmentEntry entry = pendingFragments.pop();
            if (entry != null) openFragment(entry.getFragment(), entry.getId());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        paused = true;
    }

    /**
     * 显示主页
     */
    private void showMainFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final MainFragment mainFragment = new MainFragment();
        // The main page is not added to the back stack, so it is the bottom of history; its id 67
        // is recorded directly rather than through replaceFragment.
        fragmentTransaction.replace(containerId, mainFragment);
        fragmentTransaction.commit();
        setCurrentId(67);
    }

    /**
     * 打开新的Fragment
     *
     * @param newId 打开的Fragment的Id
     * @param mode  按位组合：1为清空回退栈, 2为放进回退栈, 4为使用切换动画
     */
    private void gotoNewFragment(int newId, int mode) {
        FtnnLog.v("RechargeActivity gotoNewFragment()",
                "gotoNewFragment id :  " + newId + "  mode :  " + mode);
        // A null result (unknown channel, no creator, or creator failure) makes replaceFragment do
        // nothing.
        Fragment newFragment = FragmentFactory.createFragment(newId, this);
        replaceFragment(newFragment, newId, mode);
    }

    /**
     * 替换当前正在现实的Fragment
     *
     * @param fragment 要替换的Fragment
     * @param fragId   新Fragment的Id
     * @param mode     按位组合：1为清空回退栈, 2为放进回退栈, 4为使用切换动画
     */
    private void replaceFragment(Fragment fragment, int fragId, int mode) {
        // A null fragment changes nothing, not even currentId.
        if (fragment != null) {
            // Clearing runs before the new transaction is begun, so the queued pops run ahead of
            // the new replace.
            if (isClearStackMode(mode)) clearBackStack();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (isAnimatedMode(mode))
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.replace(containerId, fragment);
            if (isBackStackMode(mode)) {
                // The pushed name and the mirror entry are the outgoing page's id, because
                // currentId is updated only after the commit. Example: mode 6 on page 67 opening
                // 72 pushes 67, then sets currentId to 72.
                fragmentTransaction.addToBackStack(String.valueOf(currentId));
                backStack.add(currentId);
            }

            // The commit is accepted even after state was saved, but this change is lost if the
            // activity is later restored from that state.
            fragmentTransaction.commitAllowingStateLoss();
            //更新当前Id
            currentId = fragId;
        }
    }

    /**
     * 清除回退栈表
     */
    private void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count does not drop during the loop and one pop is
        // queued per entry; backStack is cleared with it.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        backStack.clear();
    }

    /**
     * Each helper tests one bit of mode. Mode 6 (binary 110) sets only the back-stack and
     * animation bits; mode 1 sets only the clear bit.
     */
    private boolean isClearStackMode(int mode) {
        return (mode & 1) == 1;
    }

    private boolean isBackStackMode(int mode) {
        return (mode & 2) == 2;
    }

    private boolean isAnimatedMode(int mode) {
        return (mode & 4) == 4;
    }

    //-------------------------------------子Fragment交互实现 -------------------------------------//

    /**
     * 获取当前Fragment的Id
     *
     * @return 当前Fragment的Id
     */
    @Override
    public final int getCurrentId() {
        return currentId;
    }

    @Override
    public void setCurrentId(int fragId) {
        currentId = fragId;
    }

    /**
     * 回到主页面
     */
    @Override
    public void backToMain() {
        clearBackStack();
        showMainFragment();
    }

    /**
     * 打开某个类型的Fragment
     *
     * @param fragId 类型Id
     */
    @Override
    public void switchToFragment(int fragId) {
        // Asking for the page already shown does nothing, so no duplicate history entry is pushed.
        if (fragId != currentId) {
            gotoNewFragment(fragId, 6);
        }
    }

    /**
     * 替换当前Fragment
     *
     * @param fragment 新的Fragment
     */
    @Override
    public void switchFragment(BaseFragment fragment, int fragId) {
        replaceFragment(fragment, fragId, 6);
    }

    @Override
    public void openFragmentWhenReady(BaseFragment fragment, int id) {
        // While state is saved, the request is queued for onPostResume; otherwise the page opens
        // now.
        if (!paused) openFragment(fragment, id);
        else pendingFragments.add(new FragmentEntry(fragment, id));
    }

    /**
     * 打开Fragment，不放进回退栈表，清空回退栈表
     *
     * @param fragment 新的Fragment
     * @param id       Fragment的Id
     */
    @Override
    public void openFragment(BaseFragment fragment, int id) {
        // Mode 1 clears history and pushes nothing, so a back press from this page has no fragment
        // to pop and goes to finish().
        replaceFragment(fragment, id, 1);
    }
}
