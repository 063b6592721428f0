/*
 * Adds a youbi balance line to the NormalUnsupFragment page using its own youbi layout.
 * onCreateView inflates the layout, runs initViews and shows the inquiring prefix on the inquiry
 * bar. After the activity is created, queryBalance reads the value held by YoubiExchangeImpl,
 * which YbSupFragment shares. It either starts an inquiry through the bar or shows that value. On
 * success it switches the labels and saves the returned balance.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.payment.YoubiExchangeImpl;
import cn.m4399.recharge.ui.widget.InquiryBar;

public class YbUnsupFragment extends NormalUnsupFragment {
    /**
     * Set in initInquiryBar and stays null when the layout has no inquiry_bar view.
     */
    private InquiryBar inquiryBar;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(
                RLayout("m4399_rec_page_unsup_youbi"), container, false);

        initViews();

        initInquiryBar();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Done in onActivityCreated, after onCreateView has looked up the inquiry bar.
        queryBalance();
    }

    private void initInquiryBar() {
        inquiryBar = (InquiryBar) findViewByName("inquiry_bar");
        if (inquiryBar != null) {
            inquiryBar.setInquiryPrefix(RStringStr("m4399_rec_youbi_inquiring"));
        }
    }

    private void queryBalance() {
        String youbiBalance = YoubiExchangeImpl.getYoubiBalance();
        // Only the "UninquiryYoubi" marker triggers a query; any other value is shown as the
        // balance.
        if ("UninquiryYoubi".equals(youbiBalance)
                && null != inquiryBar) {
            // The payer's uid and token and the settings' game union go with the inquiry, and the
            // listener handles the bar's result.
            inquiryBar.startInquiry(payInfo.getUid(), payInfo.getToken(),
                    RechargeSettings.getSettings().getGameUnion(),
                    new InquiryBar.OnInquiryFinishedListener() {
                        @Override
                        public void onInquiryFinished(boolean isSuccess, String retMessage, String balance) {
                            if (isSuccess) {
                                setInquiryLabels();
                                // Saving the result lets the next youbi page show it without
                                // asking again, while a failed inquiry leaves the marker for a
                                // retry.
                                YoubiExchangeImpl.setYoubiBalance(balance);
                            }
                        }
                    });
            // The inquiring prefix stays visible until the listener swaps the labels.
            return;
        }

        setInquiryLabels();
        inquiryBar.setYoubiBalance(youbiBalance);
    }

    private void setInquiryLabels() {
        // Shared by the inquiry result and the held-balance path, so both show the same prefix and
        // youbi unit.
        inquiryBar.setInquiryPrefix(RStringStr("m4399_rec_youbi_prefix"));
        inquiryBar.setInquirySuffix(RStringStr("m4399_rec_unit_youbi"));
    }
}
