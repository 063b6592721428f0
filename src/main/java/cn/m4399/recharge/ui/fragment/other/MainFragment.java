/*
 * Shows the main recharge page: the order's sum, subject, unit and role name, plus a grid with one
 * cell per payment icon available for that sum. initData copies the current order, refreshes which
 * pay types are enabled for its money and builds the SparseArray of icons. The grid adapter and
 * the click listener both read that array by position, so cell N and click N refer to the same
 * icon. A click either opens the icon's first usable pay type through the fragment listener or,
 * for a shut-down icon, shows its server notice in a dialog. Icon images load asynchronously, and
 * shut-down icons get a subscript overlay.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.paycore.AppEnvironment;
import cn.m4399.recharge.paycore.HistoryStore;
import cn.m4399.recharge.paycore.PayIconVector;
import cn.m4399.recharge.paycore.PayTypeVector;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayTypeItem;
import cn.m4399.recharge.subjecttext.FormatterFactory;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.MessageDialog;
import cn.m4399.recharge.utils.common.FtnnLog;

public class MainFragment extends BaseFragment {

    private GridView paymentGrid;
    /**
     * Set from Order.getInstance().copy() in initData; every bind method reads its money or user
     * name from here.
     */
    private Order payInfo;
    private FormatterFactory.Formatter subjectFormatter;

    /**
     * Icons for the current sum, keyed by int; SparseArray keeps keys in ascending order, so
     * valueAt(position) walks them in key order and position 0 holds the smallest key.
     */
    private SparseArray<PayIco> payments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching; the fragment framework adds rootView to container itself.
        rootView = inflater.inflate(RLayout("m4399_rec_page_main"), container, false);
        initViews();

        // count up the display times for scheme first launch
        HistoryStore.incrementLaunchCount();
        return rootView;
    }

    @Override
    protected void initData() {
        payInfo = Order.getInstance().copy();
        // Type availability is refreshed for this sum before the icons are built, since the click
        // handler reads each type's enabled and isShutDown state.
        PayTypeVector.updateEnabled(payInfo.getMoney());
        // Returns the icons available for this money; the grid shows exactly these entries, in key
        // order.
        payments = PayIconVector.updateAvailability(payInfo.getMoney());
        // Initialize subject formatter.
        subjectFormatter = FormatterFactory.create();
    }

    protected void initViews() {
        initPaymentGrid();
        bindSum();
        bindSubject();
        bindUnit();
        bindRoleInfo();
    }

    private void bindSum() {
        TextView moneyView = (TextView) findViewByName("sum");
        if (moneyView != null) {
            // Shows the money string as stored in the order; only the subject gets the formatted
            // form.
            moneyView.setText(payInfo.getMoney());
        }
    }

    private void bindSubject() {
        // Subject is the composition for sum and pre-defined subject.
        String sum = subjectFormatter.format(payInfo.getMoney());
        // The subject resource is a format template whose placeholder receives the formatted sum.
        String subject = String.format(RStringStr("m4399_rec_good_subject"), sum);
        TextView subjectView = (TextView) findViewByName("subject");
        if (subjectView != null) {
            subjectView.setText(subject);
        }
    }

    private void bindUnit() {
        TextView unitView = (TextView) findViewByName("unit");
        if (unitView != null) {
            unitView.setText(RString("m4399_rec_unit_yuan"));
        }
    }

    private void bindRoleInfo() {
        TextView roleInfoView = (TextView) findViewByName("role_info");
        if (roleInfoView != null) {
            roleInfoView.setText(payInfo.getUname());
        }
    }

    private void initPaymentGrid() {
        paymentGrid = (GridView) findViewByName("payment_gridview");
        // getCount reads payments, so payments has to be built before the grid lays out its cells.
        paymentGrid.setAdapter(new PaymentAdapter());
        paymentGrid.setOnItemClickListener(new PaymentItemClickListener());
    }

    private class PaymentItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Uses valueAt, like the adapter, so the clicked position maps to the same icon the
            // cell displays.
            PayIco payIco = payments.valueAt(position);
            FtnnLog.v("MainFragment", payIco);
            // An icon that is not shut down is opened through its first type that is enabled but
            // not shut down; if none matches, nothing happens.
            if (!payIco.isShutDown()) {
                // payTypeIds are tried in list order, and a lookup that returns null is skipped.
                for (Integer typeId : payIco.payTypeIds) {
                    PayTypeItem paymentChannel = PayTypeVector.getById(typeId);
                    if (paymentChannel != null && paymentChannel.enabled && !paymentChannel.isShutDown()) {
                        // The pay type id is handed to the listener, which picks the next page
                        // from it.
                        listener.switchToFragment(typeId);
                        break;
                    }
                }
            } else {
                // NOTE : There are not usable payment type. Show server notice
                showMessageDialog(payIco.shutdownNotice);
            }
        }

    }

    private void showMessageDialog(String message) {
        MessageDialog messageDialog = new MessageDialog(getActivity());
        // The title is the mt title template filled with the channel string.
        messageDialog.setTitle(String.format(RStringStr("m4399_rec_mt_title"), RStringStr("m4399_rec_mt_channel")));
        messageDialog.setMessage(message);
        messageDialog.show();
    }

    /**
     * Adapter of payment gridview.
     */
    private class PaymentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One cell per entry in payments; an empty array leaves the grid empty.
            return payments.size();
        }

        @Override
        public Object getItem(int position) {
            return payments.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since payments is only ever read by position here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PayIco payIco = payments.valueAt(position);
            if (convertView == null) {
                // Rows are recycled, so a convertView still holds state from its previous icon;
                // that is why visibility, image and label are all set again on every call.
                convertView = LayoutInflater.from(getActivity()).inflate(RLayout("m4399_rec_item_payment"), null);
            }

            // Special case for first launch for pay scheme.
            boolean invisible = payIco.isPrimary && HistoryStore.isFirstLaunch();
            // INVISIBLE keeps the cell's slot in the grid, so the other icons do not shift while
            // the primary one is hidden.
            convertView.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);

            final ImageView icoView = (ImageView) convertView.findViewById(RId("item_image"));
            icoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The load is asynchronous; the listener captures icoView and payIco and sets a
            // drawable only when a bitmap actually arrived.
            AppEnvironment.getImageLoader().loadImage(payIco.icoUrl, AppEnvironment.getDisplayOptions(),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {

                                // create an LayerDrawable
                                Drawable iconDrawable = buildIconDrawable(payIco.isShutDown(), loadedImage);

                                icoView.setImageDrawable(iconDrawable);
                            }
                        }
                    });

            TextView labelView = (TextView) convertView.findViewById(RId("item_text"));
            labelView.setText(payIco.name);

            return convertView;
        }
    }

    /**
     * Wraps the bitmap in a BitmapDrawable built with the app's Resources so it scales for the
     * device density; an icon that is not shut down gets that drawable alone.
     */
    private Drawable buildIconDrawable(boolean isShutDown, Bitmap loadedImage) {
        // create an LayerDrawable
        Drawable iconDrawable = new BitmapDrawable(AppEnvironment.getAppContext().getResources(), loadedImage);
        // Shut-down icons get the subscript drawable layered on top of the icon bitmap.
        if (isShutDown) {
            Drawable[] array =
                    new Drawable[] { iconDrawable,
                            AppEnvironment.getAppContext().getResources().getDrawable(
                                    RDrawable("m4399_rec_mt_subscript")) };
            // LayerDrawable draws its layers in array order, so the subscript at index 1 is
            // painted over the icon at index 0, and both fill the drawable's bounds.
            iconDrawable = new LayerDrawable(array);
        }

        return iconDrawable;
    }
}
