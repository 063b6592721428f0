/*
 * Shows the outcome of one payment: the pay type's title, a success or failure icon inlined before
 * the result message, an optional tip, the order number and, for failures with the flag off, a
 * button back to the main page. initData reads the pay type from the fragment id and the PayResult
 * parcel from the arguments. onCreateView then inflates the page, sizes it for the configured
 * orientation and binds each view from those fields. The help link opens a web help dialog, and
 * bindTitle is protected, so a subclass can replace the title.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.paycore.AppEnvironment;
import cn.m4399.recharge.paycore.PayTypeVector;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayTypeItem;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.FtnnHelpWebDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 支付结果基类。
 * 
 */
public class PayResultFragment extends BaseFragment {

    /**
     * Set in initData from the fragment id; channel is the matching pay type, and bindTitle reads
     * its page title.
     */
    protected int channelId;
    protected PayTypeItem channel;
    /**
     * Read from the "pay_result" parcelable argument; every bind method after bindTitle depends on
     * it.
     */
    protected PayResult payResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_pay_result"), container, false);
        // Sizing runs before initViews, on the layout params that inflate created from container.
        adjustLayoutSize();
        initViews();
        return rootView;
    }

    private void adjustLayoutSize() {
        final ViewGroup.LayoutParams params = rootView.getLayoutParams();
        int width = AppEnvironment.getAppContext().getResources()
                .getDimensionPixelSize(FtnnRes.R("m4399_rec_page_width", "dimen"));
        int height = AppEnvironment.getAppContext().getResources()
                .getDimensionPixelSize(FtnnRes.R("m4399_rec_page_height", "dimen"));

        // large and small are the bigger and smaller of the two page dimensions; for example,
        // width 600 and height 400 give large 600 and small 400, so landscape gets 600x400 and
        // portrait gets 400x600.
        int large = width >= height ? width : height;
        int small = width > height ? height : width;

        int orientation = RechargeSettings.getSettings().getOrientation();
        // 使用横屏，宽度是大尺寸，高度是小尺寸
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                && orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            params.width = large;
            params.height = small;
        } else { // 竖屏，宽度是小尺寸，高度是大尺寸
            params.width = small;
            params.height = large;
        }

        // Setting the params again makes the view request a layout with the new sizes.
        rootView.setLayoutParams(params);
    }

    @Override
    protected void bindClickListeners() {
        // The base listeners are bound first; the help link is optional and is skipped if the
        // layout lacks it.
        super.bindClickListeners();

        TextView helpView = (TextView) findViewByName("sdk_help_link");
        if (helpView != null) {
            helpView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showHelpDialog();
                }
            });
        }
    }

    @Override
    protected void initData() {
        channelId = getFragmentId();
        channel = PayTypeVector.getById(channelId);
        // The arguments must hold a PayResult under "pay_result".
        payResult = getArguments().getParcelable("pay_result");
        payInfo = Order.getInstance().copy();
    }

    protected void initViews() {
        bindTitle();
        bindResultText();
        bindWarmTip();
        bindOrderNo();
        bindRetryButton();
    }

    protected void bindTitle() {
        TextView titleView = (TextView) findViewByName("sdk_title");
        if (titleView != null) {
            titleView.setText(channel.info.pageTitle);
        }
    }

    private void bindResultText() {
        int drawableId =
                payResult.isSuccessOrProcessing() ? RDrawable("m4399_rec_pay_success") : RDrawable("m4399_rec_pay_failed");
        TextView resultView = (TextView) findViewByName("pay_result");
        if (resultView != null) {
            // Set the image icon and insert it to title text
            Drawable drawable = AppEnvironment.getAppContext().getResources().getDrawable(drawableId);
            int size = (int) resultView.getTextSize();
            // The icon is sized to the text's pixel size so it sits in the line like one more
            // glyph.
            drawable.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
            SpannableStringBuilder ssb = new SpannableStringBuilder("[image] " + payResult.getMsg());
            // The span covers indices 0 to 7, the seven characters of "[image]". The placeholder
            // is drawn as the icon, and the following space stays as a gap before the message.
            ssb.setSpan(span, 0, "[image] ".length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            resultView.setText(ssb);
        }
    }

    private void bindWarmTip() {
        TextView tipView = (TextView) findViewByName("warm_tip");
        String warmTip = payResult.getExtra();
        // With an empty tip, the view keeps whatever visibility the layout gives it.
        if (tipView != null && !StringUtils.isEmpty(warmTip)) {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(warmTip);
        }
    }

    private void bindOrderNo() {
        // Index the views needs update.
        TextView orderView = (TextView) findViewByName("pay_eorder");
        String detail = payResult.getDetail();
        // The layout text of pay_eorder serves as the format template, so it must contain a
        // placeholder such as %s for the detail.
        String orderFormat = orderView.getText().toString();
        if (!StringUtils.isEmpty(detail)) {
            orderView.setVisibility(View.VISIBLE);
            orderView.setText(String.format(orderFormat, detail));
        } else {
            // Without a detail, both the prefix label and the order number are hidden.
            TextView prefixView = (TextView) findViewByName("pay_order_prefix");
            if (prefixView != null) {
                prefixView.setVisibility(View.GONE);
            }
            orderView.setVisibility(View.GONE);
        }
    }

    private void bindRetryButton() {
        Button payAgain = (Button) findViewByName("goto_pay");
        // The button shows only when the flag is off and the result is a failure.
        boolean flagOff = payResult.isFlagOff();
        if (payAgain != null) {
            // Clicking returns to the main page, where another pay type can be chosen.
            if (flagOff && !payResult.isSuccessOrProcessing()) {
                payAgain.setVisibility(View.VISIBLE);
                payAgain.setText(RString("m4399_rec_try_other_payment"));
                payAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.backToMain();
                    }
                });
            } else {
                payAgain.setVisibility(View.GONE);
            }
        }
    }

    public void showHelpDialog() {
        DialogFragment helpDialogFragment = FtnnHelpWebDialog.newInstance();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The dialog is shown through the activity's support FragmentManager under the tag
        // "HelpWebDialog".
        helpDialogFragment.show(fm, "HelpWebDialog");
    }

}
