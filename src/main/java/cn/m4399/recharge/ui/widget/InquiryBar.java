/*
 * A bar that fetches and shows a user's balance, with an optional prefix and suffix label around
 * it. init inflates the layout and puts a spinning loading icon and a hidden result text view into
 * its content frame. startInquiry sends an amount request, and the reply replaces the spinner with
 * either the formatted balance or a grey failure text before the listener is told. setYoubiBalance
 * shows a known balance without a request, through the same display path.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.recharge.a.request.AmountRequest;
import cn.m4399.recharge.paycore.PayRequester;
import cn.m4399.recharge.paycore.PayRequester.RequestCallback;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class InquiryBar extends FrameLayout {
    private FrameLayout contentLayout;
    private ImageView loadingIcon;
    private TextView prefixView;
    private TextView suffixView;
    private TextView resultView;
    /**
     * The default of 18 is used only when the layout has no prefix view. Otherwise init replaces
     * it with that view's text size in pixels, which is later used as the balance's absolute size.
     */
    private float textSize = 18f;

    public interface OnInquiryFinishedListener {
        /**
         * 获取余额状态回调，返回码和说明，以及返回的余额
         *
         * @param isSuccess 查询是否成功
         * @param retMessage 查询返回状态说明
         * @param balance 返回余额
         */
        void onInquiryFinished(boolean isSuccess, String retMessage, String balance);
    }

    public InquiryBar(Context context) {
        super(context);
        init(context);
    }

    public InquiryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InquiryBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_inquiry_bar"), this);
        // The icon is added in code to the content frame, so the layout needs a FrameLayout with
        // the id content for the cast and addView to work.
        loadingIcon = new ImageView(getContext());
        loadingIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        loadingIcon.setImageResource(FtnnRes.RDrawable("m4399_small_circle"));
        contentLayout = (FrameLayout) findViewById(FtnnRes.RId("content"));
        contentLayout.addView(loadingIcon);
        Animation rotateAnim = AnimationUtils.loadAnimation(getContext(), FtnnRes.RAnim("m4399_rec_loading_anim"));
        loadingIcon.startAnimation(rotateAnim);
        prefixView = (TextView) findViewById(FtnnRes.RId("content_prefix"));
        suffixView = (TextView) findViewById(FtnnRes.RId("content_suffix"));
        if (prefixView != null) {
            textSize = prefixView.getTextSize();
        }
        initResultView();
    }

    private void initResultView() {
        resultView = new TextView(getContext());
        resultView.setGravity(Gravity.CENTER);
        // Starts hidden; showResultText swaps it in for the spinner.
        resultView.setVisibility(GONE);
        contentLayout.addView(resultView);
    }

    /**
     * l must not be null, since it is called after every reply, whether the request succeeded or
     * failed.
     */
    public void startInquiry(String uid, String token, String gameUnion, final OnInquiryFinishedListener l) {

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", gameUnion);

        PayRequester<String> requester = new PayRequester<>(getContext(),
                new AmountRequest(params), new RequestCallback<String>() {
            @Override
            public void onResult(boolean isSuccess, int statusCode, String retMessage, String data) {
                if (isSuccess) {
                    showBalance(data);
                } else {
                    showFailure();
                    Toast.makeText(getContext(), FtnnRes.RStringStr("m4399_rec_inquiry_fail"), Toast.LENGTH_SHORT).show();
                }
                // Called after the view has been updated, with the raw data string, on both
                // outcomes.
                l.onInquiryFinished(isSuccess, retMessage, data);
            }
        });

        requester.startWithMode(PayRequester.MODE_SILENT, FtnnRes.RStringStr("m4399_rec_fetching_youbi_balance"));
    }

    private void showBalance(String balance) {
        // The balance goes through sectionFormat with spans for bold, a color and an absolute size
        // of textSize pixels. Its size can therefore differ from the 11 sp that showResultText
        // sets on the view.
        SpannableStringBuilder spb = StringUtils.sectionFormat(balance, "%1s",
                new ForegroundColorSpan(0xFFFF7F17), new StyleSpan(Typeface.BOLD), new AbsoluteSizeSpan((int) textSize));
        showResultText(spb);
    }

    private void showFailure() {
        CharacterStyle[] styles = {new ForegroundColorSpan(0xFF999999)};
        SpannableStringBuilder spb = StringUtils.sectionFormat(FtnnRes.RStringStr("m4399_rec_inquiry_fail"), "%1s", styles);
        // Prefix and suffix hide on failure so that the grey message stands alone.
        // setInquiryPrefix or setInquirySuffix shows them again.
        if (prefixView != null) {
            prefixView.setVisibility(View.GONE);
        }
        if (suffixView != null) {
            suffixView.setVisibility(View.GONE);
        }
        showResultText(spb);
    }

    private void showResultText(SpannableStringBuilder spb) {
        loadingIcon.clearAnimation();
        loadingIcon.setVisibility(View.GONE);
        if (resultView != null) {
            // Relies on addView in initResultView having given FrameLayout.LayoutParams. The
            // margins are reset to zero on each call.
            LayoutParams lp = (LayoutParams) resultView.getLayoutParams();
            lp.width = LayoutParams.WRAP_CONTENT;
            lp.height = LayoutParams.WRAP_CONTENT;
            lp.setMargins(0, 0, 0, 0);
            resultView.setLayoutParams(lp);
            resultView.setVisibility(View.VISIBLE);
            resultView.setText(spb);
            // setTextSize(float) is in sp, while spans in the text keep their own pixel size for
            // the text they cover.
            resultView.setTextSize(11);
        }
    }

    /**
     * 设置查询详情前缀
     *
     * @param prefix 前缀
     */
    public void setInquiryPrefix(String prefix) {
        if (prefixView != null) {
            prefixView.setVisibility(View.VISIBLE);
            prefixView.setText(prefix);
        }
    }

    /**
     * 设置查询详情后缀
     *
     * @param suffix 后缀
     */
    public void setInquirySuffix(String suffix) {
        if (suffixView != null) {
            suffixView.setVisibility(View.VISIBLE);
            suffixView.setText(suffix);
        }
    }

    /**
     * 主动设置游币余额
     *
     * @param balance 游币余额
     */
    public void setYoubiBalance(final String balance) {
        String text = balance;
        // A trailing .00 is stripped, so "12.00" shows as "12" while "12.50" is kept. A null
        // balance skips this step and goes straight to showBalance.
        if (text != null && text.endsWith(".00")) {
            text = text.replace(".00", "");
        }
        showBalance(text);
    }
}
