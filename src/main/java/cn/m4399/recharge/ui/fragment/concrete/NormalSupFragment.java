/*
 * Amount entry page where the user either types a sum or taps one of the channel's suggested
 * amounts, each stored through setMoneyAndRefresh. A TextWatcher on the input rejects invalid
 * keystrokes, keeps the grid highlight in step with the typed value and falls back to the order
 * money when the field is emptied. Tapping a suggestion clears the field with the watcher
 * detached, then stores the suggestion. Each grid cell's selection is derived from payInfo's money
 * whenever it is bound.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.StringUtils;

/** 普通充值，可输入金额，带推荐金额列表 */
public class NormalSupFragment extends TypeFragment {


    /**
     * Rebuilt from the channel's recommendSums on every setupRmdGrid call.
     */
    protected String[] suggestedMoneys;

    protected GridView rmdGrid;
    protected EditText inputSum;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_sup_normal"), container, false);
        initViews();

        return rootView;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // 充值金额 EditText
        inputSum = (EditText) findViewByName("input_sum");
        if (inputSum != null) {
            inputSum.addTextChangedListener(inputWatcher);
        }
        // 推荐金额列表
        setupRmdGrid();
    }

    /** 设置推荐的充值金额列表 */
    private void setupRmdGrid() {
        // Split on commas; e.g. "10,50,100" yields three cells.
        suggestedMoneys = channelInfo.info.recommendSums.split(",");
        if (rmdGrid != null) {
            rmdGrid.removeAllViewsInLayout();
        }
        rmdGrid = (GridView) findViewByName("rmd_gridview");
        rmdGrid.setAdapter(new RmdAdapter());
    }

    private void highlightMatchedMoney(String inputMoney) {
        // Only the grid's current child views are visited. A button is selected when its text with
        // unit removed equals the typed text exactly, so "050" does not match "50".
        for (int i = 0; i < rmdGrid.getChildCount(); ++i) {
            Button itemButton = (Button) rmdGrid.getChildAt(i)
                    .findViewById(RId("rmd_item"));
            if (itemButton != null) {
                if (inputMoney.equals(itemButton.getText().toString().replace(unit, ""))) {
                    if (!itemButton.isSelected()) {
                        itemButton.setSelected(true);
                    }
                } else {
                    if (itemButton.isSelected()) {
                        itemButton.setSelected(false);
                    }
                }
            }
        }
    }

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String inputMoney = inputSum.getText().toString();
            // 输入为空时使用订单的金额
            if (inputMoney.equals("")) {
                setMoneyAndRefresh(Order.getInstance().getMoney());
            } else {
                // 被修改后，立刻比对是否与选择的金额值一致
                if (rmdGrid != null) {
                    highlightMatchedMoney(inputMoney);
                }
                // When payHandler rejects the input, the character just before the cursor,
                // normally the one just typed, is deleted; that edit fires this watcher again with
                // the shorter text.
                if (!payHandler.isSumInputValid(inputMoney)) {
                    int index = inputSum.getSelectionStart();
                    s.delete(index - 1, index);
                } else {
                    setMoneyAndRefresh(inputMoney);
                }
            }
        }
    };

    /** 充值金额列表的 Adapter */
    private class RmdAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return suggestedMoneys.length;
        }

        @Override
        public Object getItem(int position) {
            return suggestedMoneys[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        RLayout("m4399_rec_item_rmd"), null);
                // The tag keeps the inflated button's original colours so an enabled cell can get
                // them back after being greyed.
                convertView.setTag(((Button) convertView.findViewById(RId("rmd_item"))).getTextColors());
            }

            final Button itemButton = (Button) convertView.findViewById(RId("rmd_item"));
            // 显示数字+单位
            itemButton.setText(suggestedMoneys[position] + RStringStr("m4399_rec_unit_yuan"));
            // A recycled view gets back its enabled state, text colour and selection.
            boolean unavailable = isAmountUnavailable(suggestedMoneys[position]);
            itemButton.setEnabled(!unavailable);
            itemButton.setTextColor(unavailable ? ColorStateList.valueOf(0xffaaaaaa) : (ColorStateList) convertView.getTag());
            // Only a suggestion equal to the current money is selected.
            itemButton.setSelected(payInfo.getMoney().equals(suggestedMoneys[position]));
            // 监听选中的金额
            itemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 选中其中一个，其他的就全部改为未选中状态
                    for (int i = parent.getChildCount(); i > 0; --i) {
                        Button itemButton = (Button) parent.getChildAt(i - 1)
                                .findViewById(RId("rmd_item"));
                        if (itemButton != null) {
                            itemButton.setSelected(false);
                        }
                    }
                    itemButton.setSelected(true);
                    fillSuggestedMoney(position);
                }
            });
            return convertView;
        }

        /**
         * Greyed only when the order has a non-empty subject and the suggestion is below the order
         * money; e.g. order 30 greys "10", and unparsable text becomes -1.
         */
        private boolean isAmountUnavailable(String amount) {
            int pay = StringUtils.str2Int(amount, -1);
            int defAmount = Order.getInstance().getMoneyInt();
            return !StringUtils.isEmpty(payInfo.getSubject()) && pay < defAmount;
        }
    }

    /** 选中推荐金额时清空输入框 */
    public void fillSuggestedMoney(int position) {
        // Detaching the watcher stops setText("") from taking the empty-input branch, which would
        // store the order's money and refresh before the suggestion is set.
        inputSum.removeTextChangedListener(inputWatcher);
        inputSum.setText("");
        inputSum.clearFocus();
        inputSum.addTextChangedListener(inputWatcher);
        // 保存选择的推荐金额，然后刷新界面
        setMoneyAndRefresh(suggestedMoneys[position]);
    }
}
