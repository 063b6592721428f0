/*
 * Checks that RechargeCenter.pay, after init with a two-type config given inline, starts
 * RechargeActivity and that the payment grid lists the configured names in the expected order. It
 * builds the host activity, settings and order itself and does not use StubServer.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RechargeCenterTest {

    @Test
    public void payOpensRechargePageListingConfiguredPayTypes() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        new RechargeSettings.Builder().setGameUnion("u1").setGameName("Cake").setPrimarySms(-1).create();
        RechargeCenter center = new RechargeCenter(game);
        // Keys are pay type ids; "77" has sdk_rank 1 and "76" has rank 2, which matches the order
        // the final assert expects.
        center.init(new JSONObject("{\"77\": {\"sdk_name\": \"Alipay\", \"sdk_rank\": 1, \"sdk_pay_type\": 1,"
                + " \"sdk_allow_money\": \"1-5000\", \"sdk_hand_money\": \"1-5000\", \"ico_url\": \"\"},"
                + " \"76\": {\"sdk_name\": \"Online bank\", \"sdk_rank\": 2, \"sdk_pay_type\": 2,"
                + " \"sdk_allow_money\": \"10-5000\", \"sdk_hand_money\": \"10-5000\", \"ico_url\": \"\"}}"));
        HashMap<String, String> order = new HashMap<String, String>();
        order.put("uid", "42");
        order.put("uname", "player");
        order.put("token", "tk");
        order.put("server", "s1");
        order.put("mark", "m1");
        // An amount of 10 lies inside both types' sdk_allow_money ranges, "1-5000" and "10-5000".
        order.put("je", "10");
        order.put("subject", "gems");
        order.put("device_info", "{}");

        // The listener does nothing, because this test checks only the page that opens.
        center.pay(game, order, new RechargeCenter.OnPayFinishedListener() {
            @Override
            public void onPayFinished(boolean success, int code, String description) {
            }
        });

        // No wait is needed here: the started intent is read straight after pay returns.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(RechargeActivity.class.getName(), started.getComponent().getClassName());
        RechargeActivity page = Robolectric.buildActivity(RechargeActivity.class, started).setup().get();
        // Idling runs work the page posted during setup before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) page.findViewById(FtnnRes.RId("payment_gridview"));
        ListAdapter adapter = grid.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new item view for each position, from
            // which the item_text label is read.
            TextView label = (TextView) adapter.getView(i, null, grid).findViewById(FtnnRes.RId("item_text"));
            names.add(label.getText().toString());
        }
        assertEquals(Arrays.asList("Alipay", "Online bank"), names);
    }
}
