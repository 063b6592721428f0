/*
 * Adds a youbi balance line to the NormalSupFragment page using the youbi layout. onCreateView
 * inflates that layout, runs initViews, sets the amount hint and shows the inquiring prefix on the
 * inquiry bar. Once the activity exists, queryBalance either starts an inquiry through the bar or
 * shows the value already held by YoubiExchangeImpl, which YbUnsupFragment reads and writes as
 * well. A successful inquiry swaps in the balance labels and stores the result there.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.payment.YoubiExchangeImpl;
import cn.m4399.recharge.ui.widget.InquiryBar;

public class YbSupFragment extends NormalSupFragment {
    /**
     * Set in initInquiryBar and stays null when the layout has no inquiry_bar view.
     */
    private InquiryBar inquiryBar;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(
                RLayout("m4399_rec_page_sup_youbi"), container, false);

        initViews();

        // Runs after initViews, so the hint goes onto the input field that the inherited setup
        // provides.
        setupHint();

        initInquiryBar();

        return rootView;
    }

    private void initInquiryBar() {
        inquiryBar = (InquiryBar) findViewByName("inquiry_bar");
        if (inquiryBar != null) {
            inquiryBar.setInquiryPrefix(RStringStr("m4399_rec_youbi_inquiring"));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Waits for onActivityCreated, so the inquiry bar found in onCreateView is already in
        // place.
        queryBalance();
    }

    private void queryBalance() {
        String youbiBalance = YoubiExchangeImpl.getYoubiBalance();
        // The shared balance caches the last result across pages; only the "UninquiryYoubi" marker
        // starts a network query.
        if ("UninquiryYoubi".equals(youbiBalance)
                && null != inquiryBar) {
            // The payer's uid and token and the settings' game union go with the inquiry, and the
            // listener runs when the bar reports a result.
            inquiryBar.startInquiry(payInfo.getUid(), payInfo.getToken(),
                    RechargeSettings.getSettings().getGameUnion(),
                    new InquiryBar.OnInquiryFinishedListener() {
                        @Override
                        public void onInquiryFinished(boolean isSuccess, String retMessage, String balance) {
                            if (isSuccess) {
                                setInquiryLabels();
                                // Caching the balance stops later pages from querying again; on
                                // failure the marker is kept, so the next page retries.
                                YoubiExchangeImpl.setYoubiBalance(balance);
                            }
                        }
                    });
            // Returning here leaves the inquiring prefix on screen until a successful result swaps
            // the labels.
            return;
        }

        // A held value is shown directly with the balance labels, and no inquiry is made.
        setInquiryLabels();
        inquiryBar.setYoubiBalance(youbiBalance);
    }

    private void setupHint() {
        // inputSum comes from the superclass, and the hint is set only when it exists.
        if (null != inputSum) {
            inputSum.setHint(RString("m4399_rec_youbi_edittext_hint"));
        }
    }

    private void setInquiryLabels() {
        // Replaces the inquiring prefix with the balance prefix and adds the youbi unit suffix;
        // used both after a successful inquiry and for a held balance.
        inquiryBar.setInquiryPrefix(RStringStr("m4399_rec_youbi_prefix"));
        inquiryBar.setInquirySuffix(RStringStr("m4399_rec_unit_youbi"));
    }
}
