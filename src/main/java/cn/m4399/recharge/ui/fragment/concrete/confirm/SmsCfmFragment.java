/*
 * Confirmation page for an SMS payment that shows the price, goods name, support hotline and
 * instructions, and starts paying when goto_pay is tapped. initData turns the fragment id into a
 * PayTypeItem config and a PayFlow from PayChannelFactory. It then works on a copy of the shared
 * Order whose money is replaced by the "money" argument. The setup steps called from initViews
 * read that copy and the config. goNext sets the formatted goods name as the subject and, if a
 * handler exists and checkPayInterval agrees, hands the order to beginPay with a switcher that
 * forwards page changes to listener.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayTypeItem;
import cn.m4399.recharge.model.callback.FragmentSwitcher;
import cn.m4399.recharge.a.b.factory.PayChannelFactory;
import cn.m4399.recharge.pay.flow.PayFlow;
import cn.m4399.recharge.subjecttext.FormatterFactory;
import cn.m4399.recharge.paycore.PayTypeVector;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class SmsCfmFragment extends BaseFragment {
    /**
     * Taken from Order.getInstance().copy(); this page changes money and subject only on this
     * object.
     */
    protected Order order;
    /**
     * goNext does nothing while this is null.
     */
    protected PayFlow payHandler;
    protected String unit;
    protected String goodName;
    protected int payType;
    /**
     * Pay type settings; the unit, hotline, instruction link, instruction title and intro all come
     * from its info.
     */
    public PayTypeItem config;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_confirm_sms"), container, false);

        initViews();

        return rootView;
    }

    @Override
    protected void initData() {
        // The fragment id serves as the pay type, and it selects both the config and the pay flow.
        payType = getFragmentId();
        config = PayTypeVector.getById(payType);
        payHandler = PayChannelFactory.create(getActivity(), payType);
        unit = config.info.unit;
        formatter = FormatterFactory.create();

        order = Order.getInstance().copy();
        // Computed from the order's money before the argument replaces it; setupGoodName
        // recomputes it from the new money.
        goodName = formatter.format(order.getMoney());

        // Without an arguments bundle the exception is swallowed and the copy keeps the shared
        // order's money.
        try {
            String money = getArguments().getString("money");
            order.setMoney(money);
        } catch (Exception e) {
        }
    }

    protected void initViews() {
        setupBackText();
        setupTitle();
        setupPrice();
        setupGoodName();
        setupHotline();
        setupInstruction();
    }

    private void setupBackText() {
        TextView backText = (TextView) findViewByName("back_text");
        if (backText != null) {
            backText.setText(RStringStr("m4399_rec_previous_step"));
        }
    }

    protected void setupTitle() {
        TextView title = (TextView) findViewByName("sdk_title");
        if (title != null) {
            title.setText(RString("m4399_rec_sms_cfm_title"));
        }
    }

    protected void setupPrice() {
        TextView smsGoodprice = (TextView) findViewByName("sms_good_fee");
        if (smsGoodprice != null) {
            // The price is drawn 10 pixels larger than the view's text, so 14px text gives a 24px
            // price.
            float size = smsGoodprice.getTextSize() + 10;
            String price = new StringBuilder(String.valueOf(order.getMoney())).append(unit).toString();
            CharacterStyle style[] = {
                new ForegroundColorSpan(0xFFFF7F17),
                new AbsoluteSizeSpan((int) size)
            };
            smsGoodprice.setText(StringUtils.sectionFormat(price, RStringStr("m4399_rec_sms_good_price"), style));
        }
    }

    protected void setupGoodName() {
        // Recomputed so the goods name follows the money taken from the arguments, not the earlier
        // value from initData.
        goodName = formatter.format(order.getMoney());

        // String.format puts the goods name into the localized template.
        String smsGoodname = String.format(RStringStr("m4399_rec_sms_good_name"), goodName);
        TextView goodNameView = (TextView) rootView.findViewById(RId("sms_good_name"));
        if (goodNameView != null) {
            goodNameView.setText(smsGoodname);
        }
    }

    protected void setupHotline() {
        String hotline = config.info.hotline;
        CharacterStyle style[] = {
            // blue
            new ForegroundColorSpan(0xFF32BEFF),
            new UnderlineSpan()
        };
        // The hotline is underlined and coloured inside the hotline template.
        SpannableStringBuilder spanString = StringUtils.sectionFormat(hotline, RStringStr("m4399_rec_sms_hotline"), style);

        TextView smsHotline = (TextView) findViewByName("sms_hotline");
        if (smsHotline != null && config != null) {
            smsHotline.setText(spanString);
        }
        TextView supportPhone = (TextView) findViewByName("sdk_telephone");
        if (supportPhone != null && config != null) {
            // Setting the paint flags to UNDERLINE_TEXT_FLAG underlines the number.
            supportPhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            supportPhone.setText(config.info.hotline);
        }
    }

    protected void setupInstruction() {
        TextView instruction = (TextView) findViewByName("sdk_instruction");
        if (instruction != null) {
            instruction.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            String instructionText = config.info.instructionLink;
            // An empty instruction link keeps whatever text the layout already has.
            if (!StringUtils.isEmpty(instructionText)) {
                instruction.setText(instructionText);
            }
        }
    }

    @Override
    protected void bindClickListeners() {
        LinearLayout otherType = (LinearLayout) findViewByName("other_type");
        if (otherType != null) {
            otherType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The other-type row goes back to the previous page through a back press.
                    getActivity().onBackPressed();
                }
            });
        }

        TextView support = (TextView) findViewByName("sms_hotline");
        if (support != null) {
            support.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hotline row offers to call config's hotline.
                    showCallConfirm(config.info.hotline);
                }
            });
        }

        TextView telephone = (TextView) findViewByName("sdk_telephone");
        if (telephone != null) {
            telephone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView telephoneView = (TextView) v;

                    // The telephone view offers to call the text it shows, which setupHotline set
                    // to the same hotline.
                    showCallConfirm(telephoneView.getText().toString());
                }
            });
        }
        TextView instruction = (TextView) findViewByName("sdk_instruction");
        if (null != instruction) {
            instruction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = config.info.intro;

                    // Shows the channel's intro in a dialog under its instruction title.
                    showMessageDialog(config.info.instructionTitle, message);
                }
            });
        }
        Button addMoney = (Button) findViewByName("goto_pay");
        if (addMoney != null) {
            addMoney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goNext();
                }
            });
        }
    }

    protected void goNext() {
        // The subject is set just before paying, so beginPay gets the goods name for the current
        // money.
        order.setSubject(goodName);

        // checkPayInterval is evaluated only when a handler exists, and if either check fails
        // nothing happens.
        if (null != payHandler && checkPayInterval()) {
            // Both switcher calls go unchanged to listener, so the pay flow changes pages through
            // this fragment's listener.
            payHandler.beginPay(order, new FragmentSwitcher() {
                @Override
                public void openFragment(BaseFragment fragment, int id) {
                    listener.openFragment(fragment, id);
                }

                @Override
                public void openFragmentWhenReady(BaseFragment fragment, int id) {
                    listener.openFragmentWhenReady(fragment, id);
                }
            });
        }
    }

    @Override
    protected View findViewByName(String resName) {
        // Looks a view up by resource name inside this page's rootView.
        return rootView.findViewById(RId(resName));
    }
}
