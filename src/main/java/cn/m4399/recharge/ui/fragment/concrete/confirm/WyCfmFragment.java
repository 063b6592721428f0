/*
 * Bank-choice confirmation page that reads the banks from the pay config, shows them as a grid of
 * buttons and records the chosen bank's code in payInfo's extra3. initData copies the "money"
 * argument into payInfo and then parses the banks, so banks is filled before initViews builds the
 * grid. The adapter keeps one selection, starting at the first bank. It writes extra3 both when
 * the selected row is bound and when another row is tapped, so a code is recorded even if the user
 * taps nothing.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.recharge.paycore.PayConfigLoader;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class WyCfmFragment extends TypeFragment {
    protected GridView gridView;
    /**
     * Starts empty, so the grid shows no rows when the config gives no banks.
     */
    protected BankItem[] banks = new BankItem[0];

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(
                RLayout("m4399_rec_page_confirm_wangyin"), container, false);

        initViews();

        return rootView;
    }

    @Override
    protected void initData() {
        super.initData();

        // Without an arguments bundle the exception is swallowed and payInfo's money stays as it
        // was.
        try {
            String money = getArguments().getString("money");
            payInfo.setMoney(money);
        } catch (Exception e) {
        }

        parseBanks();
    }

    private void parseBanks() {
        JSONObject config = PayConfigLoader.getInstance().getPayConfig();
        String banksStr = null;
        if (null != config) {
            JSONObject wangYinField = config.optJSONObject("710");
            if (null != wangYinField) {
                // "code,name" pairs separated by '|'
                banksStr = wangYinField.optString("bank");
            }
        }
        // optString returns "" for a missing key; banks stays empty when the config, the "710"
        // object or its bank list is missing.
        if (!StringUtils.isEmpty(banksStr)) {
            // For example, "A,Bank A|B,Bank B" gives two items with codes A and B.
            String[] bankEntries = banksStr.split("\\|");
            // banks is replaced rather than appended to, so each parse starts fresh.
            banks = new BankItem[bankEntries.length];
            for (int i = 0; i < bankEntries.length; i++) {
                // Only the first two comma-separated parts are used, and any further part is
                // ignored.
                String[] parts = bankEntries[i].split(",");

                banks[i] = new BankItem(parts[0], parts[1]);
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        setupGrid();

        setupBackText();
    }

    private void setupBackText() {
        TextView backText = (TextView) findViewByName("back_text");
        if (backText != null) {
            backText.setText(RStringStr("m4399_rec_previous_step"));
        }
    }

    private void setupGrid() {
        // An earlier grid is emptied, and the new adapter resets the selection to the first bank.
        if (null != gridView) {
            gridView.removeAllViewsInLayout();
        }
        gridView = (GridView) findViewByName("rmd_gridview");

        gridView.setAdapter(new BankAdapter());
    }

    /**
     * A bank's code, which goes into extra3, and its name, which labels the button.
     */
    public final class BankItem {
        public String code;
        public String name;

        public BankItem(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    private class BankAdapter extends BaseAdapter {
        /**
         * Index of the highlighted bank; 0 makes the first bank the default choice.
         */
        public int selectedIndex = 0;

        @Override
        public int getCount() {
            return banks.length;
        }

        @Override
        public Object getItem(int position) {
            return banks[position];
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
            }

            final Button itemButton = (Button) convertView
                    .findViewById(RId("rmd_item"));
            itemButton.setText(banks[position].name);
            // Set or cleared on every bind, so a recycled button never carries a stale highlight.
            itemButton.setSelected(position == selectedIndex);
            if (position == selectedIndex) {
                // Binding the selected row (the first bank until another is chosen) sets its
                // code, so extra3 is filled without a tap and stays the chosen bank.
                payInfo.setExtra3(banks[position].code);
            }
            itemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the bank that is already selected changes nothing.
                    if (selectedIndex != position) {
                        // getChildAt uses visible child order, so the first visible position is
                        // taken off; a row scrolled off screen has no child.
                        View selectedItem = parent.getChildAt(selectedIndex - ((GridView) parent).getFirstVisiblePosition());
                        Button selectedButton = selectedItem == null ? null : (Button) selectedItem
                                .findViewById(RId("rmd_item"));
                        if (selectedButton != null) {
                            selectedButton.setSelected(false);
                        }
                        itemButton.setSelected(true);
                        // extra3 now holds the tapped bank's code.
                        payInfo.setExtra3(banks[position].code);

                        // Updated last, because finding the old button above needs the previous
                        // index.
                        selectedIndex = position;
                    }
                }
            });

            return convertView;
        }
    }
}
