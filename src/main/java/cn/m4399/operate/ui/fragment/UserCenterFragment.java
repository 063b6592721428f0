/*
 * Drives a user-center screen with a header and three lists. The header shows the nickname or
 * name, account type, avatar and a cached balance. The lists are an information-center row whose
 * red dot follows PersonalMessageCenter state, an account list (complaints, bind phone, change
 * password) and a logout row. Clicks go to a host-supplied UserCenterListener. Bind phone and
 * change password first POST to the server and hand on the returned URL. The fragment registers as
 * a state listener in onCreate and unregisters in onDestroy. The balance string survives
 * instance-state saves, with "-1" meaning it has not been queried yet.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.support.PersonalMessageCenter;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.operate.ui.widget.NavigationBarView;
import cn.m4399.operate.ui.widget.UserInfoView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterFragment extends Fragment implements
		PersonalMessageCenter.StateListener {
	/**
	 * The three lists and the header view are found in onCreateView; setupActionLists and
	 * showUserInfo dereference them, so both must run after the lookups.
	 */
	ListView informationCenterList = null;
	ListView accountCenterList = null;
	ListView logoutList = null;
	UserInfoView userInfoView = null;

	/**
	 * Set by setActionListener. The logout and switch-user paths check it for null. The complaint
	 * and request-success paths call it directly, so it must be set before those rows are clicked.
	 */
	private UserCenterListener actionListener = null;

	private NavigationBarView navigationBar = null;

	private MyProgressDialog progressDialog = null;

	// "-1" means the balance has not been queried yet
	private String youbiBalance = "-1";

	/**
	 * Overwritten from UserInfo in showUserInfo. accountItemListener compares it with the default
	 * value, "qq" and "weibo" to decide between sending a request and showing a warning toast.
	 */
	private String accountType = "4399";

	/**
	 * Written only while setupActionLists builds row 1 for a non-third-party account; for
	 * third-party accounts it keeps whatever value it had before.
	 */
	private boolean hasBoundPhone = false;

	/**
	 * Backing list of the information-center adapter, holding one row at index 0. onStateChanged
	 * edits that map in place and relies on the adapter still pointing at this same list object.
	 */
	List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

	/**
	 * The listener is added here and removed in onDestroy.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PersonalMessageCenter.getInstance().addListener(this);

	}

	/**
	 * The balance is saved here and read back by onViewStateRestored.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("youbi_balance", this.youbiBalance);

		super.onSaveInstanceState(outState);
	}

	public void onViewStateRestored(Bundle savedInstanceState) {
		// The containsKey guard keeps the "-1" sentinel when no balance was saved, so a later
		// showUserInfo still triggers a query.
		if (savedInstanceState != null && savedInstanceState.containsKey("youbi_balance")) {
			this.youbiBalance = savedInstanceState.getString("youbi_balance");
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root_view = inflater.inflate(
				FtnnRes.RLayout("m4399_ope_fragment_usercenter"), container,
				false);

		this.navigationBar = (NavigationBarView) root_view
				.findViewById(FtnnRes.RId("usercenter_navigation_bar"));
		this.navigationBar
				.setTitle(getString(FtnnRes
						.RString("m4399_ope_usercenter_nav_title")));

		this.informationCenterList = (ListView) root_view
				.findViewById(FtnnRes
						.RId("usercenter_action_list_view_information_center"));
		this.accountCenterList = (ListView) root_view.findViewById(FtnnRes
				.RId("usercenter_action_list_view_account_center"));
		this.logoutList = (ListView) root_view
				.findViewById(FtnnRes
						.RId("usercenter_action_list_view_complaints_center"));

		setupActionLists();
		this.userInfoView = (UserInfoView) root_view.findViewById(FtnnRes
				.RId("usercenter_userinfo_view"));
		// showUserInfo dereferences userInfoView, so it has to follow the lookup just above.
		setupBackButton();
		showUserInfo(getActivity());
		bindUserInfoListener();

		// The dialog is created last. showProgress and hideProgress check it for null, so they do
		// nothing if called before this point.
		progressDialog = MyProgressDialog.create(getActivity(),
				FtnnRes.RStringStr("m4399_ope_loading_page"));

		return root_view;
	}

	@SuppressLint("NewApi")
	private void setupActionLists() {
		// This reads the account type from UserInfo directly, not from the accountType field,
		// which showUserInfo has not yet refreshed on the first call. Any type other than the
		// default literal counts as third-party.
		boolean isThirdPartyAccount = (!SdkEnvironment.getInstance()
				.getUserInfo().getAccountType().equals("4399"));

		Map<String, Object> item = new HashMap<String, Object>();

		item.put("title", FtnnRes.RStringStr("m4399_ope_usercenter_information_center"));
		// Seeds the red dot from the environment flag; onStateChanged replaces it later.
		if (SdkEnvironment.getInstance().isPersonalMessageUpdated()) {
			item.put("imageview",
					FtnnRes.RDrawable("m4399_ope_sign_red_dot"));
		}

		// The list is cleared and refilled instead of replaced because refreshUserCenter calls
		// this method again, and onStateChanged reads dataList.get(0).
		this.dataList.clear();
		this.dataList.add(item);

		// The key array and the view-id array pair up by position: "title" fills the title view,
		// "gray_title" the gray title, and so on.
		SimpleAdapter adapter = new SimpleAdapter(this.getActivity(),
				this.dataList, FtnnRes
						.RLayout("m4399_ope_view_information_notify"),
				new String[] { "title", "gray_title", "subTitle", "imageview" },
				new int[] {
						FtnnRes
								.RId("usercenter_action_item_title"),
						FtnnRes
								.RId("usercenter_action_item_gray_title"),
						FtnnRes
								.RId("usercenter_action_item_sub_title"),
						FtnnRes
								.RId("usercenter_action_image_dot") });
		this.informationCenterList.setAdapter(adapter);
		informationCenterList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		this.informationCenterList
				.setOnItemClickListener(informationItemListener);

		PersonalMessageCenter.getInstance().refreshMessages();
		adapter.notifyDataSetChanged();
		RelativeLayout layout = (RelativeLayout) adapter.getView(0, null,
				informationCenterList);
		ImageView img = (ImageView) layout.findViewById(FtnnRes
				.RId("usercenter_action_image_dot"));
		img.setVisibility(View.VISIBLE);


		// The account list's data is rebuilt on every call, so refreshUserCenter picks up a newly
		// bound phone or a changed account type.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// The row index is also the click position read by accountItemListener: 0 complaints, 1
		// bind phone, 2 change password.
		for (int i = 0; i < 3; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			switch (i) {
			case 0:
				map.put("title", FtnnRes
								.RStringStr("m4399_ope_usercenter_complains_center"));
				break;
			case 1:
				// Third-party accounts show the row only as gray text, with title and subtitle
				// blanked.
				if (isThirdPartyAccount) {
					map.put("gray_title",
							FtnnRes
									.RStringStr("m4399_ope_usercenter_action_bind_phone"));
					map.put("title", "");
					map.put("subTitle", "");
				} else {
					map.put("title", getString(FtnnRes.RString("m4399_ope_usercenter_action_bind_phone")));
					String phoneBinded = SdkEnvironment.getInstance()
							.getUserInfo().getBindedPhone();
					// A non-empty bound phone number becomes the subtitle and sets hasBoundPhone.
					// A null or empty number shows a prompt subtitle and clears the flag.
					if ((phoneBinded != null) && (!phoneBinded.equals(""))) {
						this.hasBoundPhone = true;
						map.put("subTitle", phoneBinded);
					} else {
						this.hasBoundPhone = false;
						map.put("subTitle", FtnnRes
										.RStringStr("m4399_ope_usercenter_action_bind_phone_sub_title"));
					}
				}
				break;
			case 2:
				if (isThirdPartyAccount) {
					map.put("gray_title",
							FtnnRes
									.RStringStr("m4399_ope_usercenter_action_change_pwd"));
				} else {
					map.put("title", FtnnRes
									.RStringStr("m4399_ope_usercenter_action_change_pwd"));
				}
				break;
			}

			data.add(map);

		}

		// This uses the same row layout and key mapping as the logout list below, minus the image
		// dot.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this.getActivity(),
				data,
				FtnnRes.RLayout("m4399_ope_view_usercenter_action_list"),
				new String[] { "title", "gray_title", "subTitle" }, new int[] {
						FtnnRes.RId("usercenter_action_item_title"),
						FtnnRes.RId("usercenter_action_item_gray_title"),
						FtnnRes.RId("usercenter_action_item_sub_title") });
		this.accountCenterList.setAdapter(simpleAdapter);

		accountCenterList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		this.accountCenterList.setOnItemClickListener(accountItemListener);

		// A one-row list whose only position, 0, is handled by logoutItemListener.
		Map<String, Object> logoutMap = new HashMap<String, Object>();
		List<Map<String, Object>> logoutData = new ArrayList<Map<String, Object>>();
		logoutMap.put("title", getString(FtnnRes
				.RString("m4399_ope_usercenter_action_logout")));
		logoutData.add(logoutMap);

		SimpleAdapter logoutAdapter = new SimpleAdapter(this.getActivity(),
				logoutData,
				FtnnRes.RLayout("m4399_ope_view_usercenter_action_list"),
				new String[] { "title", "gray_title", "subTitle" }, new int[] {
						FtnnRes.RId("usercenter_action_item_title"),
						FtnnRes.RId("usercenter_action_item_gray_title"),
						FtnnRes.RId("usercenter_action_item_sub_title") });

		this.logoutList.setAdapter(logoutAdapter);

		logoutList.setOverScrollMode(View.OVER_SCROLL_NEVER);

		this.logoutList.setOnItemClickListener(logoutItemListener);
	}


	/**
	 * Callbacks the host implements. URLs come either from a server response (change password,
	 * bind phone) or are built in this fragment (complaint pages).
	 */
	public interface UserCenterListener {

		public void openChangePassword(String url);

		public void openBindPhone(String url);

		public void openSwitchUser();

		public void confirmLogout();

		public void openComplaintList(String url);

		public void openComplaintAdd(String url, String postData);
	}

	public void setActionListener(UserCenterListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * Only position 0 exists in the information list. A click resets the message center before
	 * opening the complaint list, so the dot state is cleared first.
	 */
	private AdapterView.OnItemClickListener informationItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			switch (position) {
				case 0:
					PersonalMessageCenter.getInstance().resetAndMarkOnline();
					String action_url = "https://m.gamesdk.example/openapi/complaint-list.html";
					String param_str = "?gamekey="
							+ SdkEnvironment.getInstance().getGameInfo()
									.getGameKey() + "&state="
							+ SdkEnvironment.getInstance().getUserInfo().getState();
					// The query is built from the game key and user state, plus a random double in
					// [0, 500). For example, gamekey K and state S give
					// "?gamekey=K&state=S&random=" followed by a value such as 123.4.
					action_url += param_str + "&random=" + Math.random() * 500;
	
					actionListener.openComplaintList(action_url);
					break;
			}
		}

	};

	private AdapterView.OnItemClickListener logoutItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			switch (position) {
			case 0:

				if (UserCenterFragment.this.actionListener != null) {
					UserCenterFragment.this.actionListener
							.confirmLogout();
				}
				break;

			}
		}

	};

	/**
	 * Positions follow the row order built in setupActionLists: 0 complaints, 1 bind phone, 2
	 * change password.
	 */
	private AdapterView.OnItemClickListener accountItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0:
				String url = "https://m.gamesdk.example/openapi/complaint-add.html";
				// The complaint form receives the environment's device JSON and the user state as
				// a single form-style string.
				String postData = "device="
						+ SdkEnvironment.getInstance().getJsonWithUid()
						+ " &state="
						+ SdkEnvironment.getInstance().getUserInfo().getState();
				actionListener.openComplaintAdd(url, postData);
				break;
			case 1:
				// An already bound phone only shows a toast, and no request is sent. Otherwise the
				// default account type sends the request, and qq, weibo and any other type each
				// get their own warning.
				if (UserCenterFragment.this.hasBoundPhone) {
					UserCenterFragment.this
							.showToast(FtnnRes
									.RStringStr("m4399_ope_usercenter_action_bind_phone_exist"));
				} else {
					if (UserCenterFragment.this.accountType.equals("4399")) {
						requestBindPhone();
					} else {
						if (UserCenterFragment.this.accountType.equals("qq")) {
							UserCenterFragment.this
									.showToast(FtnnRes
											.RStringStr("m4399_ope_usercenter_action_unenable_qq_warning"));
						} else if (UserCenterFragment.this.accountType.equals("weibo")) {
							UserCenterFragment.this
									.showToast(FtnnRes
											.RStringStr("m4399_ope_usercenter_action_unenable_sina_weibo_warning"));
						} else {
							UserCenterFragment.this
									.showToast(FtnnRes
											.RStringStr("m4399_ope_usercenter_action_unenable_unknow_account_warning"));
						}
					}
				}

				break;
			case 2:
				// Change password uses the same account-type dispatch but has no bound-phone
				// check.
				if (UserCenterFragment.this.accountType.equals("4399")) {
					requestChangePassword();
				} else {
					if (UserCenterFragment.this.accountType.equals("qq")) {
						UserCenterFragment.this
								.showToast(FtnnRes
										.RStringStr("m4399_ope_usercenter_action_unenable_qq_warning"));
					} else if (UserCenterFragment.this.accountType.equals("weibo")) {
						UserCenterFragment.this
								.showToast(FtnnRes
										.RStringStr("m4399_ope_usercenter_action_unenable_sina_weibo_warning"));
					} else {
						UserCenterFragment.this
								.showToast(FtnnRes
										.RStringStr("m4399_ope_usercenter_action_unenable_unknow_account_warning"));
					}
				}
				break;
			}
		}

		// POSTs device JSON, state and topbar=true. onStart shows the progress dialog and onFinish
		// hides it. Code "100" passes the "result" URL to the listener. Any other code does
		// nothing. A missing "code" or "result" field raises JSONException, which shows an error
		// toast. The JSON-body failure callback shows the same toast.
		private void requestChangePassword() {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("device", SdkEnvironment.getInstance().getJsonWithUid());
			params.put("state", SdkEnvironment.getInstance().getUserInfo().getState());
			params.put("topbar", "true");
	
			client.post("https://m.gamesdk.example/openapi/oauth-ChangePassword.html",
					params, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								String code = response.getString("code");
								if (code.equals("100")) {
									String openUrl = response.getString("result");
									UserCenterFragment.this.actionListener
											.openChangePassword(openUrl);
								}
							} catch (JSONException e) {
								UserCenterFragment.this
										.showToast(FtnnRes
												.RStringStr("m4399_ope_error_known"));
							}
	
						}
	
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							UserCenterFragment.this
									.showToast(FtnnRes
											.RStringStr("m4399_ope_error_known"));
						}
	
						@Override
						public void onStart() {
							super.onStart();
							UserCenterFragment.this.showProgress();
						}
	
						@Override
						public void onFinish() {
							UserCenterFragment.this.hideProgress();
							super.onFinish();
						}
	
					});
		}
	
		// Same request and response handling as requestChangePassword, but with the bind-phone
		// endpoint and openBindPhone as the success callback.
		private void requestBindPhone() {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("device", SdkEnvironment.getInstance().getJsonWithUid());
			params.put("state", SdkEnvironment.getInstance().getUserInfo().getState());
			params.put("topbar", "true");
	
			client.post("https://m.gamesdk.example/openapi/oauth-BindPhone.html",
					params, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								String code = response.getString("code");
								if (code.equals("100")) {
									String openUrl = response.getString("result");
									UserCenterFragment.this.actionListener
											.openBindPhone(openUrl);
								}
							} catch (JSONException e) {
								UserCenterFragment.this
										.showToast(FtnnRes
												.RStringStr("m4399_ope_error_known"));
							}
	
						}
	
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							UserCenterFragment.this
									.showToast(FtnnRes
											.RStringStr("m4399_ope_error_known"));
						}
	
						@Override
						public void onStart() {
							super.onStart();
							UserCenterFragment.this.showProgress();
						}
	
						@Override
						public void onFinish() {
							UserCenterFragment.this.hideProgress();
							super.onFinish();
						}
	
					});
		}
	};

	/**
	 * The isShowing check prevents calling show on a dialog that is already up when requests
	 * overlap.
	 */
	private void showProgress() {
		if (this.progressDialog != null) {
			if (!this.progressDialog.isShowing()) {
				this.progressDialog.show();
			}
		}
	}

	private void hideProgress() {
		if (this.progressDialog != null) {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
		}
	}


	/**
	 * Public refresh entry point: rebuilds the header, asks for a fresh balance even if one is
	 * cached, and rebuilds all three lists.
	 */
	public void refreshUserCenter() {
		showUserInfo(getActivity());
		queryYoubiBalance();
		setupActionLists();
	}

	private void setupBackButton() {
		Button back_button = (Button) this.navigationBar.findViewById(FtnnRes
				.RId("back_to_game"));
		View.OnClickListener back_to_game_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back finishes the hosting activity rather than popping this fragment.
				getActivity().finish();
			}
		};
		back_button.setOnClickListener(back_to_game_listener);
	}

	private void showToast(String message) {
		Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void showUserInfo(Context context) {
		UserInfo userInfo = SdkEnvironment.getInstance().getUserInfo();
		String user_nick = userInfo.getNick();
		String username = userInfo.getName();
		// The nickname wins, and the account name is the fallback. If both are empty, the header
		// nickname keeps its previous text.
		if (!StringUtils.isEmpty(user_nick)) {
			this.userInfoView.setNickname(user_nick);
		} else if (!StringUtils.isEmpty(username)) {
			this.userInfoView.setNickname(username);
		}
		this.userInfoView.setAccountType(userInfo.getAccountType());
		this.accountType = userInfo.getAccountType();
		this.userInfoView.setUsername(username);
		// The sentinel means no successful inquiry has happened yet, so one is started. Otherwise
		// the cached value is shown without a network call.
		if (this.youbiBalance.equals("-1")) {
			queryYoubiBalance();
		} else {
			this.userInfoView.setYoubiBalance(this.youbiBalance);
		}
		// The avatar is drawn rounded with radius 360. The default avatar is shown for an empty
		// URI or a failed load, and the image is cached in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(360))
				.showImageForEmptyUri(
						FtnnRes.RDrawable("m4399_ope_avatar_default"))
				.showImageOnFail(
						FtnnRes.RDrawable("m4399_ope_avatar_default"))
				.cacheInMemory(true).cacheOnDisk(true).build();

		ImageLoader.getInstance().displayImage(userInfo.getAvatar(),
				this.userInfoView.getAvatar(), options);

	}

	private void queryYoubiBalance() {
		UserInfo userInfo = SdkEnvironment.getInstance().getUserInfo();

		this.userInfoView.startInquiry(userInfo.getUid(),
				userInfo.getAccessToken(), SdkEnvironment.getInstance()
						.getGameInfo().getGameUnion(),
				new InquiryBar.OnInquiryFinishedListener() {

					@Override
					public void onInquiryFinished(boolean action_status,
							String message, String details) {
						// Failed inquiries leave youbiBalance unchanged. On success every ".00" is
						// removed, so "12.00" becomes "12" while "12.50" stays as it is.
						if (action_status) {
							String balance = details.replace(".00", "");
							UserCenterFragment.this.youbiBalance = balance;
							UserCenterFragment.this.userInfoView
									.setYoubiBalance(UserCenterFragment.this.youbiBalance);
						}
					}
				});
	}

	private void bindUserInfoListener() {
		if (this.userInfoView != null) {
			// Switching user is forwarded only when a host listener is set; otherwise the tap is
			// ignored.
			this.userInfoView.setSwitchUserListener(new UserInfoView.OnSwitchUserListener() {
				@Override
				public void onSwitchUser() {
					if (UserCenterFragment.this.actionListener != null) {
						UserCenterFragment.this.actionListener.openSwitchUser();
					}

				}

			});
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters here to match the registration in onCreate, so callbacks stop once the
		// fragment is destroyed.
		PersonalMessageCenter.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onStateChanged(int state) {
		// The row map at index 0 is edited in place and the adapter is then notified. This needs
		// setupActionLists to have run so the list has an adapter and dataList has a row. States 1
		// and 2 show the red dot; every state refreshes the subtitle from the current message.
		SimpleAdapter adapter = (SimpleAdapter) this.informationCenterList
				.getAdapter();
		Map<String, Object> map = this.dataList.get(0);
		// states 1 and 2 show the red dot
		if (state == 1
				|| state == 2) {
			map.put("imageview", FtnnRes.RDrawable("m4399_ope_sign_red_dot"));
			map.put("subTitle", PersonalMessageCenter.getInstance()
					.getMessage());
			adapter.notifyDataSetChanged();
		} else {
			map.put("imageview", FtnnRes.RDrawable(""));
			map.put("subTitle", PersonalMessageCenter.getInstance()
					.getMessage());
			adapter.notifyDataSetChanged();
		}
	}
}
