/*
 * Lets the user choose one of several card pay types while the money stays the order's, with no
 * amount grid. onCreate picks fragmentId from pay history and isMoneyAllowed, the base onCreate
 * runs initData for that id, and loadMatchedCards then collects the fallback card types that
 * accept the order money. onCreateView inflates the page and builds the card grid. Choosing a card
 * reruns initData and initViews for the new id, and pay sends the money to the card confirm page
 * under that id.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import cn.m4399.recharge.a.b.factory.PayChannelFactory;
import cn.m4399.recharge.paycore.HistoryStore;
import cn.m4399.recharge.paycore.PayKeyCodes;
import cn.m4399.recharge.paycore.PayTypeVector;
import cn.m4399.recharge.model.ShortNamed;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayTypeItem;
import cn.m4399.recharge.subjecttext.FormatterFactory;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.MultiCardCfmFragment;

import java.util.ArrayList;

/** 多卡充值，无推荐金额列表 */
public class MultiCardUnsupFragment extends TypeFragment {

	/**
	 * Fallback card types, in fallbackCodes order, that exist and pass isMoneyAllowed; the grid's
	 * positions map one to one onto this list.
	 */
	private ArrayList<ShortNamed> matchedCards;
	private GridView cardTypeGrid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets fragmentId before super.onCreate runs initData, which looks up channelInfo and payHandler by it.
		pickDefaultCardType();
		super.onCreate(savedInstanceState);
		loadMatchedCards();
	}

	/** 选择卡类型 */
	private void pickDefaultCardType() {
		boolean isFirstTimeToPay = HistoryStore.getTimes() == 0;
		String money = Order.getInstance().getMoney();
		if (isFirstTimeToPay) {
			fragmentId = findFirstPayableType();
		} else { // 不是第一次支付
			int storedType = HistoryStore.getType();
			// Only a stored type in localCodes that still exists and passes isMoneyAllowed is
			// reused; every other case falls through to findFirstPayableType.
			if (PayKeyCodes.localCodes.contains(storedType)) { // 本地卡类型
				PayTypeItem storedCard = PayTypeVector.getById(storedType);
				if (storedCard != null && storedCard.isMoneyAllowed(money)) {
					fragmentId = storedType;
				} else {
					// 上次选择的卡类型对于当前金额不可用
					fragmentId = findFirstPayableType();
				}
			} else { // 上次选择的不是本地卡类型
				fragmentId = findFirstPayableType();
			}
		}
	}

	/**
	 * 查找可用的第一个支付类型
	 * 
	 * @return 可用的第一个支付类型的 code，都不可用时为 68
	 */
	private int findFirstPayableType() {
		// payInfo is not set yet when this runs, so the shared Order supplies the money.
		String money = Order.getInstance().getMoney();
		for (int i = 0; i < PayKeyCodes.fallbackCodes.length; ++i) {
			int payCode = PayKeyCodes.fallbackCodes[i];
			PayTypeItem permitCard = PayTypeVector.getById(payCode);
			// 方式存在，且金额在方式的范围内
			if (permitCard != null && permitCard.isMoneyAllowed(money)) {
				return payCode;
			}
		}
		// Fallback when no code qualifies; if 68 is then absent from matchedCards, CardAdapter
		// leaves selectedPos at 0.
		return 68;
	}

	@Override
	protected void initData() {
		// Rerun on every card switch, so payInfo restarts from Order.getInstance().copy() and
		// channelInfo must exist for the new fragmentId.
		payInfo = Order.getInstance().copy();
		channelInfo = PayTypeVector.getById(fragmentId);
		payHandler = PayChannelFactory.create(getActivity(), fragmentId);
		unit = channelInfo.info.unit;
		formatter = FormatterFactory.create();
	}

	/** 获取支持的点卡类型 */
	private void loadMatchedCards() {
		// Same filter and order as findFirstPayableType, applied to payInfo's money instead of the
		// shared Order's.
		String money = payInfo.getMoney();
		matchedCards = new ArrayList<ShortNamed>();
		ShortNamed card = null;
		int index = 0;
		for (int i = 0; i < PayKeyCodes.fallbackCodes.length; ++i) {
			int fallbackCode = PayKeyCodes.fallbackCodes[i];
			PayTypeItem permitCard = PayTypeVector.getById(fallbackCode);
			// 方式为空，或超出了方式的金额范围，则跳过
			if (permitCard != null && permitCard.isMoneyAllowed(money)) {
				card = new ShortNamed(fallbackCode, permitCard.info.shortName);
				// index tracks the list size, so each match is appended.
				matchedCards.add(index, card);
				index++;
			}
		}
	}

	private void setupNextStepButton() {
		Button next = (Button) findViewByName("goto_pay");
		if (next != null) {
			next.setText(RString("m4399_rec_next_step"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(RLayout("m4399_rec_page_unsup_multi_card"),
				container, false);
		initViews();
		setupNextStepButton();

		return rootView;
	}

	@Override
	protected void initViews() {
		super.initViews();
		// 卡类型列表
		setupCardTypeGrid();
	}

	/** 设置点卡列表 */
	protected void setupCardTypeGrid() {
		if (cardTypeGrid != null) {
			// Matters on reruns after a card switch: the old grid's children are cleared before
			// the fresh adapter is set.
			cardTypeGrid.removeAllViewsInLayout();
		}

		cardTypeGrid = (GridView) findViewByName("card_type_gridview");
		cardTypeGrid.setAdapter(new CardAdapter());
	}

	/** 切换点卡类型 */
	private void onCardSelected(int position) {
		// The id is updated before initData and initViews, which both depend on it to load the new
		// channel and rebuild the grid.
		fragmentId = matchedCards.get(position).number;
		listener.setCurrentId(fragmentId);
		initData();
		initViews();
	}

	@Override
	protected void pay() {
		Bundle bundle = new Bundle();
		bundle.putString("money", payInfo.getMoney());
		// The confirm page receives only the money; the chosen type is passed as the id to
		// switchFragment.
		BaseFragment confirm = new MultiCardCfmFragment();
		confirm.setArguments(bundle);
		listener.switchFragment(confirm, fragmentId);
	}

	/** 点卡类型列表的 Adapter */
	private class CardAdapter extends BaseAdapter {
		/**
		 * Index in matchedCards of fragmentId, or 0 when none matches.
		 */
		private int selectedPos;

		public CardAdapter() {
			for (int i = 0; i < matchedCards.size(); ++i) {
				if (matchedCards.get(i).number == fragmentId) {
					selectedPos = i;
					break;
				}
			}
		}

		@Override
		public int getCount() {
			return matchedCards.size();
		}

		@Override
		public Object getItem(int position) {
			return matchedCards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						RLayout("m4399_rec_item_card"), null);
			}

			final Button itemButton = (Button) convertView
					.findViewById(RId("rmd_item"));
			ShortNamed card = matchedCards.get(position);
			// 首个使用单独的背景
			if (position == 0) {
				itemButton
						.setBackgroundResource(RDrawable("m4399_rec_card_first_btn_bg"));
			}
			itemButton.setText(card.shortName);
			if (position == selectedPos) {
				itemButton.setSelected(true);
			}
			// 监听选中的点卡类型
			itemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap on the current card is ignored; any other tap deselects the button at
					// selectedPos among the parent's children and loads the new type.
					if (selectedPos != position) {
						Button previous = (Button) parent
								.getChildAt(selectedPos)
								.findViewById(RId("rmd_item"));
						// 恢复为未选中状态
						if (previous != null) {
							previous.setSelected(false);
						}
						itemButton.setSelected(true);
						onCardSelected(position);
						selectedPos = position;
					}
				}
			});
			return convertView;
		}
	}

}
