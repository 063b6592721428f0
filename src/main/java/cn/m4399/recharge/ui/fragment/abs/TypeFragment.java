/*
 * Base for a single payment channel page. initData looks up the channel by the host's current page
 * id, builds its PayFlow from PayChannelFactory and keeps the Order from
 * Order.getInstance().copy() as this page's order. initViews then fills the shared views, and
 * showSubject must run before pay, because pay takes the formatted subject from it. pay is
 * throttled by checkPayInterval and hands the order to the PayFlow with a switcher that forwards
 * page openings to the host activity.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.graphics.Paint;
import android.view.View;
import android.view.View.OnClickListener;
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
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 充值界面的购买
 */

public abstract class TypeFragment extends BaseFragment {
    protected int fragmentId;
    protected PayTypeItem channelInfo;
    protected String subject;
    protected String unit;
    protected PayFlow payHandler;

    @Override
    protected void bindClickListeners() {
        super.bindClickListeners();
        // 切换其他类型充值
        LinearLayout otherType = (LinearLayout) findViewByName("other_type");
        if (otherType != null) {
            otherType.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back press pops this page off the host's history.
                    getActivity().onBackPressed();
                }
            });
        }
        // 购买按钮监听
        Button payBtn = (Button) findViewByName("goto_pay");
        if (payBtn != null) {
            payBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pay();
                }
            });
        }

        TextView instruction = (TextView) findViewByName("sdk_instruction");
        if (instruction != null) {
            instruction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // channelInfo is set in initData, before the listeners are bound.
                    final String content = channelInfo.info.intro;
                    showMessageDialog(channelInfo.info.instructionTitle, content);
                }
            });
        }
    }

    @Override
    protected void initData() {
        fragmentId = getFragmentId();
        // The id must name a known channel, because channelInfo.info is read on the next lines.
        channelInfo = PayTypeVector.getById(fragmentId);
        payHandler = PayChannelFactory.create(getActivity(), fragmentId);
        unit = channelInfo.info.unit;
        formatter = FormatterFactory.create();
        payInfo = Order.getInstance().copy();
    }


    /**
     * Subclasses call this once rootView exists. showMoney and showSubject read payInfo, and
     * showSubject stores the subject that pay uses.
     */
    protected void initViews() {
        showTitle();
        showMoney();
        showSubject();
        showUnit();
        showRoleInfo();
        showTelephone();
        showInstruction();
    }

    protected void showTitle() {
        TextView title = (TextView) findViewByName("sdk_title");
        if (title != null) {
            title.setText(channelInfo.info.pageTitle);
        }
    }

    protected void showMoney() {
        TextView money = (TextView) rootView.findViewById(RId("sum"));
        if (money != null) {
            money.setText(payInfo.getMoney());
        }
    }

    protected void showSubject() {
        // The subject is derived from the current money by the formatter and stored for pay.
        subject = formatter.format(payInfo.getMoney());
        String text = String.format(RStringStr("m4399_rec_good_subject"), subject);
        TextView subjectView = (TextView) rootView.findViewById(RId("subject"));
        if (subjectView != null) {
            subjectView.setText(text);
        }
    }

    protected void showUnit() {
        unit = channelInfo.info.unit;
        TextView unitView = (TextView) findViewByName("unit");
        if (unitView != null) {
            unitView.setText(unit);
        }
    }

    protected void showRoleInfo() {
        TextView role = (TextView) findViewByName("role_info");
        if (role != null) {
            role.setText(payInfo.getUname());
        }
    }

    public void showTelephone() {
        TextView telephone = (TextView) findViewByName("sdk_telephone");
        // The hotline is shown only when channelInfo is set.
        if (telephone != null && channelInfo != null) {
            telephone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            telephone.setText(channelInfo.info.hotline);
        }
    }

    protected void showInstruction() {
        TextView instruction = (TextView) findViewByName("sdk_instruction");
        if (instruction != null) {
            instruction.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            String text = channelInfo.info.instructionLink;
            // An empty link keeps the text the layout already has.
            if (!StringUtils.isEmpty(text)) {
                instruction.setText(text);
            }
        }
    }

    /**
     * A money change refreshes both money and subject, so the stored subject matches the new
     * amount when pay runs.
     */
    protected void setMoneyAndRefresh(String money) {
        payInfo.setMoney(money);
        showMoney();
        showSubject();
    }

    protected void pay() {
        payInfo.setSubject(subject);
        // A null PayFlow or a refused interval skips paying, but the subject has already been
        // written.
        if (payHandler != null) {
            if (checkPayInterval()) {
                // The switcher lets the flow open pages through the host: openFragment opens at
                // once and clears history, while openFragmentWhenReady waits while state is saved.
                payHandler.beginPay(payInfo, new FragmentSwitcher() {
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
    }
}
