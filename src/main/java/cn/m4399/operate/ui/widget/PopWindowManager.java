/*
 * Builds the icon buttons of the floating pop window and shows an unread dot on the user-center
 * icon. fillPopItems appends items in a fixed order, the count item first and the close item last,
 * picking the middle ones from the game's channel, forum and switch settings. The one shared
 * instance registers with PersonalMessageCenter, whose state changes reach onStateChanged, and
 * hasUnread lets the dot appear once until setPopListener re-arms it. fillPopItems must run before
 * a state change arrives, and setPopListener before the close icon is clicked, since those
 * handlers use countItem and popListener.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.core.ControlHub;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.support.PersonalMessageCenter;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.operate.utils.DisplayUtils;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.List;

public class PopWindowManager implements PersonalMessageCenter.StateListener {

    private Context mContext;

    /**
     * Built when the class loads, so the listener registration in the constructor happens at that
     * point too.
     */
    private static PopWindowManager instance = new PopWindowManager();

    public PopWindowManager() {
        // Field initializers run before the constructor body, so this true replaces the false
        // given in the later field declaration.
        hasUnread = true;
        PersonalMessageCenter.getInstance().addListener(this);
    }

    public static PopWindowManager getInstance() {
        return instance;
    }

    private boolean hasUnread = false;

    /**
     * The context stored here is the one the count and close clicks use later. For example,
     * channelId 0 with forumsId 7 yields count, game circle, close, while channelId 3 with only
     * detailSwitch 1 yields count, website, close.
     */
    public void fillPopItems(Context context, List<RelativeLayout> popItems) {
        mContext = context;
        GameInfo gameInfo = SdkEnvironment.getInstance().getGameInfo();
        int channelId = gameInfo.getChannelId();
        int forumsId = gameInfo.getForcumsId();
        int detailSwitch = gameInfo.getDetailSwitch();
        int giftSwitch = gameInfo.getGiftSwitch();
        int strategySwitch = gameInfo.getStrategySwitch();
        popItems.add(createCountItem());
        if (channelId > 0) {
            if (detailSwitch == 1) {
                popItems.add(createWebsiteItem());
            }
            if (forumsId > 0) {
                popItems.add(createGameCircleItem());
            }
            if (strategySwitch == 1) {
                popItems.add(createRaidersItem());
            }
            if (giftSwitch == 1) {
                popItems.add(createGiftItem());
            }
        } else if (forumsId > 0) {
            popItems.add(createGameCircleItem());
        }
        popItems.add(createCloseItem());
    }

    private ControlHub popListener;
    /**
     * Evaluated once at construction: a 43 dp square icon with 5 dp padding on each side.
     */
    private int iconSize = DisplayUtils.dip2px(43);
    private int iconPadding = DisplayUtils.dip2px(5);

    public void setPopListener(ControlHub listener) {
        hasUnread = true;
        this.popListener = listener;
    }

    /**
     * Inflates from the application context rather than mContext, and binds the click to the inner
     * image, not the returned layout.
     */
    private RelativeLayout createItem(String imageId, View.OnClickListener listener) {
        View iconView = LayoutInflater.from(OperateCenter.getInstance().getConfig().getAppContext())
                .inflate(FtnnRes.RLayout("m4399_ope_expand_view"), null);
        RelativeLayout.LayoutParams iconLayout;
        ImageView imageView = (ImageView) iconView.findViewById(FtnnRes.RId("pop_window_view"));
        iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        iconLayout = new RelativeLayout.LayoutParams(iconSize, iconSize);
        imageView.setLayoutParams(iconLayout);
        imageView.setBackgroundResource(FtnnRes.RDrawable(imageId));
        imageView.setOnClickListener(listener);
        return (RelativeLayout) iconView;
    }
 
    RelativeLayout countItem = null;

    /**
     * Stored in a field because onStateChanged looks up the dot inside it; a later fillPopItems
     * call replaces it.
     */
    private RelativeLayout createCountItem() {
        countItem = createItem("m4399_ope_pop_expand_count", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the dot and clearing hasUnread stops a later state 2 from showing it
                // again until setPopListener runs.
                countItem.findViewById(FtnnRes.RId("pop_window_view_sign_dot")).setVisibility(View.GONE);
                hasUnread = false;
                ControlHub.openUserCenter(mContext);
            }
        });

        return countItem;
    }

    @Override
    public void onStateChanged(int state) {
        ImageView countView = (ImageView) countItem.findViewById(FtnnRes.RId("pop_window_view_sign_dot"));
        // Only state 2 shows the dot, and only while hasUnread is set; clearing the flag makes
        // repeated notifications do nothing.
        if (state == 2 && hasUnread) {
            hasUnread = false;
            countView.setVisibility(View.VISIBLE);
        }
    }

    private RelativeLayout createGameCircleItem() {
        return createItem("m4399_ope_pop_expand_game_circle", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlHub.getInstance().openGameCircle();
            }
        });
    }

    private RelativeLayout createWebsiteItem() {
        return createItem("m4399_ope_pop_expand_website", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlHub.getInstance().openWebsite();

            }
        });
    }

    private RelativeLayout createRaidersItem() {
        return createItem("m4399_ope_pop_expand_raiders", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ControlHub.getInstance().openRaiders();

            }
        });
    }

    private RelativeLayout createGiftItem() {
        return createItem("m4399_ope_pop_expand_gift", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ControlHub.getInstance().openGift();

            }
        });
    }

    private RelativeLayout createCloseItem() {
        return createItem("m4399_ope_pop_expand_close", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the window through the ControlHub given to setPopListener, then shows a
                // long toast.
                popListener.hidePopWindow();
                int messageId = FtnnRes.RString("m4399_ope_pop_close_toast");
                Toast.makeText(mContext, messageId, Toast.LENGTH_LONG).show();
            }
        });
    }
}
