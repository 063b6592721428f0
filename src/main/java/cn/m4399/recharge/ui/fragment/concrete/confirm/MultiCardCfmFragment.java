/*
 * Confirmation page for a card payment, opened with the chosen money as its "money" argument.
 * initData copies that money into payInfo. initViews fills the indicator from the channel's price
 * text with one colour span and sets the previous-step label. pay copies the serial and passwd
 * fields into payInfo's extra1 and extra2 before handing over to the inherited pay.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class MultiCardCfmFragment extends TypeFragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(
                RLayout("m4399_rec_page_confirm_multi_card"), container, false);

        initViews();

        return rootView;
    }

    @Override
    protected void initData() {
        super.initData();

        // Without an arguments bundle the exception is swallowed and payInfo's money is left
        // unchanged.
        try {
            String money = getArguments().getString("money");
            payInfo.setMoney(money);
        } catch (Exception e) {
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        setupIndicator();

        setupBackText();
    }

    protected void setupIndicator() {
        TextView tip = (TextView) findViewByName("card_inidicator");
        if (tip != null) {
            // priceText and the indicator template go to StringUtils.sectionFormat together with
            // this single colour span.
            CharacterStyle style[] = {
                new ForegroundColorSpan(0xFFFF7F17)
            };
            tip.setText(StringUtils.sectionFormat(channelInfo.info.priceText,
                    RStringStr("m4399_rec_multi_card_indicator"), style));
        }
    }

    private void setupBackText() {
        TextView backText = (TextView) findViewByName("back_text");
        if (backText != null) {
            backText.setText(RStringStr("m4399_rec_previous_step"));
        }
    }

    @Override
    protected void pay() {
        EditText editText;
        editText = (EditText) findViewByName("serial");
        if (editText != null) {
            // A field missing from the layout leaves its extra untouched; otherwise the text is
            // copied as typed, with no trimming.
            payInfo.setExtra1(editText.getText().toString());
        }
        editText = (EditText) findViewByName("passwd");
        if (editText != null) {
            payInfo.setExtra2(editText.getText().toString());
        }

        // super.pay runs only after both extras are set, so it sees the entered card data.
        super.pay();
    }
}
