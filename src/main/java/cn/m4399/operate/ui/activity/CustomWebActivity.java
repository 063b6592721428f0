/*
 * Shows one CustomWebFragment full-screen, loading the URL taken from the launching intent's
 * "custom.web.url" extra. onCreate builds the container view in code, adds the fragment to it and
 * finishes the activity when the fragment reports onClose. Back key presses are forwarded to the
 * fragment.
 */
package cn.m4399.operate.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.WebFragmentListener;
import cn.m4399.recharge.utils.common.FtnnRes;

public class CustomWebActivity extends FragmentActivity {

    /**
     * The container view gets this id, and the fragment transaction adds into the view with the
     * same id, so the two uses must match.
     */
    private int layoutId = 0x43990001;

    private String webUrl;

    CustomWebFragment webFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(OperateCenter.getInstance().getConfig()
                .getOrientation());

        LinearLayout layout = new LinearLayout(this);
        layout.setId(layoutId);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        webFragment = new CustomWebFragment();
        webFragment.setTitle(FtnnRes
                .RStringStr("m4399_ope_game_store"));
        webUrl = getIntent().getStringExtra("custom.web.url");
        webFragment.setUrl(webUrl);
        webFragment.setListener(new WebFragmentListener() {
            @Override
            public void onClose(CustomWebFragment customFragment) {
                super.onClose(customFragment);
                CustomWebActivity.this.finish();
            }
        });
        getSupportFragmentManager().beginTransaction()
                .add(layoutId, webFragment).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截返回并处理返回
        if (keyCode == KeyEvent.KEYCODE_BACK && webFragment != null) {
            webFragment.handleBack();
        }
        return false;
    }
}
