/*
 * Base for the recharge pages. On attach it takes the host activity as its FragChangedListener,
 * replacing a do-nothing default; it then calls initData in onCreate and binds the shared cancel
 * and hotline buttons in onActivityCreated. Subclasses must set rootView before onActivityCreated,
 * because lookups by resource name go through it. It also provides a pay throttle, a call-confirm
 * dialog, a message dialog and helpers that resolve resources by name.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.subjecttext.FormatterFactory;
import cn.m4399.recharge.ui.widget.MessageDialog;
import cn.m4399.recharge.ui.widget.AskPhoneDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public abstract class BaseFragment extends Fragment {
    protected FormatterFactory.Formatter formatter;
    protected View rootView;
    protected Order payInfo;
    /**
     * Time in ms of the last accepted pay attempt; 0 means none yet, and it is reset on every
     * attach.
     */
    private long lastPayTime = 0;

    /**
     * 活动界面改变的监听回调
     */
    protected FragChangedListener listener = new FragChangedListener() {

        @Override
        public void backToMain() {
        }

        @Override
        public void switchToFragment(int fragId) {
        }

        @Override
        public void switchFragment(BaseFragment fragment, int fragId) {
        }

        @Override
        public void openFragmentWhenReady(BaseFragment fragment, int id) {
        }

        @Override
        public void openFragment(BaseFragment fragment, int id) {
        }

        @Override
        public int getCurrentId() {
            // Before attach, the page id reads as 0.
            return 0;
        }

        @Override
        public void setCurrentId(int fragId) {
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run, so initData can read the host's current page id through
        // listener.
        initData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement FragChangedListener; otherwise attaching fails with
            // a ClassCastException that names the activity.
            listener = (FragChangedListener) activity;
            lastPayTime = 0;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragChangedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 设置监听这样就不用每次都要写监听方法了
        bindClickListeners();
    }

    protected void bindClickListeners() {
        // 立即返回
        LinearLayout btn = (LinearLayout) findViewByName("sdk_cancel");
        if (btn != null) {
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivity();
                }
            });
        }
        // 客服电话
        TextView telPhone = (TextView) findViewByName("sdk_telephone");
        if (telPhone != null) {
            telPhone.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number dialed is whatever the hotline view shows, read at click time.
                    final String tel = ((TextView) v).getText().toString();
                    showCallConfirm(tel);
                }
            });
        }

    }

    /**
     * Returns the host's currentId at call time. replaceFragment sets it right after committing,
     * before the new fragment is created.
     */
    public final int getFragmentId() {
        return listener.getCurrentId();
    }

    /**
     * 显示通话对话框
     *
     * @param tel 电话号
     */
    protected void showCallConfirm(final String tel) {
        final AskPhoneDialog dialog = new AskPhoneDialog(getActivity());
        dialog.setTelNumber(tel);
        dialog.setNotNowListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCallNowListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone(tel);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void callPhone(String tel) {
        Uri uri = Uri.parse("tel:" + tel);
        // ACTION_CALL dials at once and needs the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        intent.setData(uri);
        startActivity(intent);
    }

    protected void showMessageDialog(String title, String message) {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(title);
        // The message text passes through StringUtils.pucToSBC before display.
        dialog.setMessage(StringUtils.pucToSBC(message));
        dialog.show();
    }

    //初始化数据
    protected abstract void initData();

    /**
     * 结束Activity
     */
    public void finishActivity() {
        getActivity().finish();
    }

    protected boolean checkPayInterval() {
        long now = System.currentTimeMillis();
        // Example: attempts at t, t+2000 and t+2600 ms. The first is accepted and stored. The
        // second is refused (2000 is not over 2500) and keeps the stored time. The third is
        // accepted (2600 is over 2500).
        if (lastPayTime == 0) {
            lastPayTime = now;
        } else {
            long interval = now - lastPayTime;
            if (interval > 2500L) {
                lastPayTime = now;
            } else {
                Toast.makeText(getActivity(), RStringStr("m4399_rec_too_frequent_pay"), Toast.LENGTH_LONG)
                        .show();
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves a resource id by name and type through FtnnRes; the helpers below fix the type.
     */
    public static int R(String name, String type) {
        return FtnnRes.R(name, type);
    }

    public static int RString(String resName) {
        return R(resName, "string");
    }

    public static String RStringStr(String resName) {
        return FtnnRes.RStringStr(resName);
    }

    public static int RLayout(String resName) {
        return R(resName, "layout");
    }

    public static int RDrawable(String resName) {
        return R(resName, "drawable");
    }

    public static int RId(String resName) {
        return R(resName, "id");
    }

    /**
     * Needs rootView to be set. findViewById gives null when no view matches, and callers here
     * check for it.
     */
    protected View findViewByName(String idName) {
        return rootView.findViewById(RId(idName));
    }

    protected String getPayErrorMessage(int payError) {
        return PayResult.getMessage(getActivity(), payError);
    }

    /**
     * Navigation contract the host activity implements; pages use it to read or set the current id
     * and to switch, replace or open pages.
     */
    public interface FragChangedListener {
        int getCurrentId();

        void setCurrentId(int fragId);

        void backToMain();

        void switchToFragment(int fragId);

        void switchFragment(BaseFragment fragment, int fragId);

        void openFragmentWhenReady(BaseFragment fragment, int id);

        void openFragment(BaseFragment fragment, int id);
    }

}
