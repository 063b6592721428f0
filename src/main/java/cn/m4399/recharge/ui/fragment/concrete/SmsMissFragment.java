/*
 * Shows the channel's fixed SMS amounts as a grid of buttons, keeps one of them selected and
 * passes each choice to setMoneyAndRefresh. onCreateView inflates the page, and initViews then
 * splits the channel's comma-separated amount list into amounts, attaches an AmountAdapter and
 * preselects the amount matched to payInfo's money. The adapter starts from the same matched
 * index, so the highlighted button agrees with the preset money. When pay is called, fragment ids
 * 80, 79 and the primary SMS code move to SmsCfmFragment with the chosen money, and every other id
 * uses the inherited pay.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.paycore.PayKeyCodes;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.SmsCfmFragment;
import cn.m4399.recharge.utils.common.StringUtils;

public class SmsMissFragment extends TypeFragment {
    /**
     * Amount strings in display order; adapter positions index straight into this array, so it has
     * to be filled before the adapter is attached.
     */
    protected String[] amounts;
    protected GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The inherited onCreateView runs first, and this page's layout is then inflated and
        // assigned to rootView, replacing whatever the superclass put there.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(
                RLayout("m4399_rec_page_sup_sms_miss"), container, false);

        initViews();

        setupPayButton();

        return rootView;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // setupGrid has to run before selectDefaultAmount, because that method reads amounts.
        setupGrid();

        selectDefaultAmount();
    }

    private void setupPayButton() {
        Button pay = (Button) findViewByName("goto_pay");
        if (pay != null) {
            pay.setText(RString("m4399_rec_next_step"));
        }
    }

    private void selectDefaultAmount() {
        // The index returned by StringUtils.findMatchestSum for payInfo's money picks the grid
        // amount, so the money that is set is always one of the listed amounts.
        int index = StringUtils.findMatchestSum(
                payInfo.getMoney(), amounts);

        setMoneyAndRefresh(amounts[index]);
    }

    private void setupGrid() {
        // split keeps empty middle entries but drops trailing ones, so "10,20,50" gives three
        // buttons.
        amounts = channelInfo.info.amountList.split(",");

        // A grid left from an earlier initViews call is emptied before the view is looked up
        // again.
        if (null != gridView) {
            gridView.removeAllViewsInLayout();
        }
        gridView = (GridView) findViewByName("rmd_gridview");

        // A fresh adapter also recomputes selectedIndex from the current money.
        gridView.setAdapter(new AmountAdapter());
    }

    @Override
    protected void pay() {
        // these pay types confirm the SMS payment on a separate page
        if (fragmentId == 80
                || fragmentId == 79
                || fragmentId == PayKeyCodes.primarySmsCode) {
            // The chosen money travels as the "money" argument, and the confirmation page reads it
            // in initData; fragmentId is passed with the page to switchFragment.
            Bundle args = new Bundle();
            args.putString("money", payInfo.getMoney());

            BaseFragment next = new SmsCfmFragment();
            next.setArguments(args);

            listener.switchFragment(next, fragmentId);
        } else {
            super.pay();
        }
    }

    /**
     * Draws each amount as a button and keeps a single selection, which starts at the same matched
     * index that selectDefaultAmount uses.
     */
    private class AmountAdapter extends BaseAdapter {
        private int selectedIndex = StringUtils.findMatchestSum(
                payInfo.getMoney(), amounts);

        @Override
        public int getCount() {
            return amounts.length;
        }

        @Override
        public Object getItem(int position) {
            return amounts[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(RLayout("m4399_rec_item_rmd"), null);
                // The button's original text colours are stored as the view's tag on first
                // inflation, so a recycled view that was drawn with the fixed disabled colour can
                // get them back.
                convertView.setTag(((Button) convertView.findViewById(RId("rmd_item"))).getTextColors());
            }

            final Button itemButton = (Button) convertView
                    .findViewById(RId("rmd_item"));
            // A recycled view gets back its enabled state and text colour.
            boolean unavailable = isUnavailable(amounts[position]);
            itemButton.setEnabled(!unavailable);
            itemButton.setTextColor(unavailable ? ColorStateList.valueOf(0xffaaaaaa) : (ColorStateList) convertView.getTag());
            itemButton.setText(new StringBuilder(String.valueOf(amounts[position]))
                    .append(unit).toString());

            // Set and cleared here, so a recycled view keeps no old highlight.
            itemButton.setSelected(position == selectedIndex);
            itemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the item that is already selected does nothing, so the money is not
                    // set again.
                    if (selectedIndex != position) {
                        // getChildAt indexes visible children, so the first visible position is
                        // taken off; an item scrolled off screen has no child.
                        View selectedItem = parent.getChildAt(selectedIndex - ((GridView) parent).getFirstVisiblePosition());
                        Button selectedButton = selectedItem == null ? null : (Button) selectedItem
                                .findViewById(RId("rmd_item"));
                        if (selectedButton != null) {
                            selectedButton.setSelected(false);
                        }
                        itemButton.setSelected(true);
                        setMoneyAndRefresh(amounts[position]);

                        // Updated last, because the lookup of the old button above needs the
                        // previous index.
                        selectedIndex = position;
                    }
                }
            });

            return convertView;
        }

        /**
         * Unavailable only while payInfo has a non-empty subject and the amount is below
         * Order.getInstance()'s integer money; with order money 30, "10" and "20" are disabled
         * while "30" and "50" stay enabled, and with no subject every amount is enabled.
         */
        private boolean isUnavailable(String amountToCheck) {
            // An amount that str2Int can't parse becomes -1, so it counts as below any positive
            // order money.
            int amountval = StringUtils.str2Int(amountToCheck, -1);
            int amount = Order.getInstance().getMoneyInt();

            String orderSubject = payInfo.getSubject();

            return !StringUtils.isEmpty(orderSubject) && amountval < amount;
        }
    }
}
