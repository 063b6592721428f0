/*
 * Lets the user pick one of several card pay types and one of the channel's suggested amounts,
 * then hands the money to a card confirm page. onCreate first picks fragmentId from pay history
 * and the order money. The base onCreate then runs initData for that id, and the list of card
 * types that accept the order money is built last. onCreateView inflates the page and builds two
 * grids: one marks the current card type, the other the suggestion nearest the order money.
 * Picking a card reruns initData and initViews for the new id, rebuilding payInfo, the suggestions
 * and both grids.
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
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;

/**
 * 多卡充值，带推荐金额列表；卡信息未全
 */
public class MultiCardMissFragment extends TypeFragment {

	/**
	 * Card types in fallbackCodes order whose PayTypeItem exists and passes isBelowLimit for the
	 * money; card grid positions index straight into this list.
	 */
	private ArrayList<ShortNamed> matchedCards;
	private GridView cardTypeGrid;
	private GridView rmdGrid;

	/**
	 * Refilled by initData, so it follows the current card type; e.g. a recommendSums of
	 * "10,30,50" gives three buttons.
	 */
	private String[] suggestedMoneys;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets fragmentId before super.onCreate runs initData, which looks up channelInfo and payHandler by it.
		pickDefaultCardType();
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate because it reads payInfo, which initData sets.
		loadMatchedCards();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// initViews has to run after this inflate, since the grids and button it finds by name
		// live in this layout.
		rootView = inflater.inflate(RLayout("m4399_rec_page_sup_multi_card"),
				container, false);
		initViews();
		// Called once per view creation; card switches rerun initViews but not this.
		setupNextStepButton();

		return rootView;
	}

	@Override
	protected void initData() {
		// Each call, including every card switch, restarts from Order.getInstance().copy(), so a
		// suggestion stored in payInfo is lost until selectDefaultMoney stores one again.
		payInfo = Order.getInstance().copy();
		channelInfo = PayTypeVector.getById(fragmentId);
		payHandler = PayChannelFactory.create(getActivity(), fragmentId);
		// Needs a PayTypeVector entry for fragmentId; channelInfo is dereferenced without a null
		// check.
		unit = channelInfo.info.unit;
		formatter = FormatterFactory.create();
		// 推荐的充值金额
		suggestedMoneys = channelInfo.info.recommendSums.split(",");
	}

	/** 选择卡类型 */
	private void pickDefaultCardType() {
		// With no past payments the stored history type is not consulted at all.
		boolean isFirstTimeToPay = HistoryStore.getTimes() == 0;
		String money = Order.getInstance().getMoney();
		if (isFirstTimeToPay) {
			fragmentId = findFirstPayableType();
		} else { // 不是第一次支付
			int storedType = HistoryStore.getType();
			// The stored type is kept only if it is in localCodes, still has a PayTypeItem and
			// passes isBelowLimit for the order money; each other path takes the first payable
			// fallback type.
			if (PayKeyCodes.localCodes.contains(storedType)) { // 本地卡类型
				PayTypeItem storedCard = PayTypeVector.getById(storedType);
				if (storedCard != null && storedCard.isBelowLimit(money)) {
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
		// Reads the shared Order rather than payInfo, because pickDefaultCardType calls this
		// before initData has set payInfo.
		String money = Order.getInstance().getMoney();
		for (int i = 0; i < PayKeyCodes.fallbackCodes.length; ++i) {
			int payCode = PayKeyCodes.fallbackCodes[i];
			PayTypeItem permitCard = PayTypeVector.getById(payCode);
			// 方式存在，且金额在方式的范围内
			if (permitCard != null && permitCard.isBelowLimit(money)) {
				return payCode;
			}
		}
		// When no fallback code qualifies, 68 is returned as is; if it is not in matchedCards,
		// CardAdapter finds no match and leaves selectedPos at 0.
		return 68;
	}

	/** 获取支持的点卡类型 */
	private void loadMatchedCards() {
		// Uses the same existence and isBelowLimit test, in the same fallbackCodes order, as
		// findFirstPayableType, but against payInfo's money.
		String money = payInfo.getMoney();
		matchedCards = new ArrayList<ShortNamed>();
		ShortNamed card = null;
		int index = 0;
		for (int i = 0; i < PayKeyCodes.fallbackCodes.length; ++i) {
			int fallbackCode = PayKeyCodes.fallbackCodes[i];
			PayTypeItem permitCard = PayTypeVector.getById(fallbackCode);
			// 方式为空，或超出了方式的金额范围，则跳过
			if (permitCard != null && permitCard.isBelowLimit(money)) {
				card = new ShortNamed(fallbackCode, permitCard.info.shortName);
				// index always equals the list size here, so this appends.
				matchedCards.add(index, card);
				index++;
			}
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		// 卡类型列表
		setupCardTypeGrid();
		// 推荐金额列表
		setupRmdGrid();
		// 设置默认的金额
		selectDefaultMoney();
	}

	private void setupNextStepButton() {
		Button next = (Button) findViewByName("goto_pay");
		if (next != null) {
			next.setText(RString("m4399_rec_next_step"));
		}
	}

	/** 默认选中与订单金额最接近的推荐金额 */
	private void selectDefaultMoney() {
		// StringUtils.findMatchestSum picks the suggestion closest to the order money; RmdAdapter,
		// built just before, computes the same index, so the highlighted button matches the money
		// stored here.
		int index = StringUtils.findMatchestSum(payInfo.getMoney(), suggestedMoneys);
		setMoneyAndRefresh(suggestedMoneys[index]);
	}

	/** 设置点卡列表 */
	protected void setupCardTypeGrid() {
		if (cardTypeGrid != null) {
			// On a rerun after a card switch, the old grid's children are cleared before a new
			// adapter replaces the old one.
			cardTypeGrid.removeAllViewsInLayout();
		}

		cardTypeGrid = (GridView) findViewByName("card_type_gridview");
		cardTypeGrid.setAdapter(new CardAdapter());
	}

	/** 切换点卡类型 */
	private void onCardSelected(int position) {
		// fragmentId must change first: initData looks up the channel and suggestions by it, and
		// initViews then rebuilds both grids and the default money for the new type.
		fragmentId = matchedCards.get(position).number;
		listener.setCurrentId(fragmentId);
		initData();
		initViews();
	}

	/** 创建推荐的金额列表选择 */
	private void setupRmdGrid() {
		if (rmdGrid != null) {
			rmdGrid.removeAllViewsInLayout();
		}

		rmdGrid = (GridView) findViewByName("rmd_gridview");
		rmdGrid.setAdapter(new RmdAdapter());
	}

	@Override
	protected void pay() {
		Bundle bundle = new Bundle();
		bundle.putString("money", payInfo.getMoney());
		// Only the money travels in the arguments; the card type reaches the next page as the id
		// given to switchFragment.
		BaseFragment confirm = new MultiCardCfmFragment();
		confirm.setArguments(bundle);
		listener.switchFragment(confirm, fragmentId);
	}

	/** 点卡类型列表的 Adapter */
	private class CardAdapter extends BaseAdapter {
		/**
		 * Position of fragmentId in matchedCards; stays 0 when no entry matches.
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
					// Tapping the already selected card does nothing; otherwise the old button is
					// found by selectedPos among the parent's children and deselected before the
					// new type is loaded.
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

	/** 充值金额列表的 Adapter */
	private class RmdAdapter extends BaseAdapter {
		/**
		 * Index of the highlighted suggestion, starting at the one closest to payInfo's money.
		 */
		private int selectedPos;

		public RmdAdapter() {
			String money = payInfo.getMoney();
			selectedPos = StringUtils.findMatchestSum(money, suggestedMoneys);
		}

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
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						RLayout("m4399_rec_item_rmd"), null);
				// The tag keeps the layout's own text colours, saved once per inflated view, so a
				// greyed button can be restored when recycled.
				convertView.setTag(((Button) convertView.findViewById(RId("rmd_item"))).getTextColors());
			}

			final Button itemButton = (Button) convertView
					.findViewById(RId("rmd_item"));
			// Suggestions below the order money are greyed out, but only when the order has a
			// subject; a recycled view gets back its enabled state and text colour.
			boolean unavailable = isAmountUnavailable(suggestedMoneys[position]);
			itemButton.setEnabled(!unavailable);
			itemButton.setTextColor(unavailable ? ColorStateList.valueOf(0xffaaaaaa) : (ColorStateList) convertView.getTag());
			// 显示数字+单位
			itemButton.setText(suggestedMoneys[position] + unit);
			// Set both ways on every bind so a recycled view never carries an old selection.
			itemButton.setSelected(position == selectedPos);
			// 监听选中的金额
			itemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (selectedPos != position) {
						// Children count from the first visible item; one scrolled off has none.
						View previousItem = parent.getChildAt(selectedPos - ((GridView) parent).getFirstVisiblePosition());
						Button previous = previousItem == null ? null : (Button) previousItem
								.findViewById(RId("rmd_item"));
						if (previous != null) {
							previous.setSelected(false);
						}
						itemButton.setSelected(true);
						// The raw suggestion, without the unit, becomes the money.
						setMoneyAndRefresh(suggestedMoneys[position]);
						selectedPos = position;
					}
				}
			});
			return convertView;
		}

		/**
		 * True only when the order has a non-empty subject and the suggestion is below the order
		 * money; e.g. order 30 with a subject makes "10" unavailable. Text that fails to parse
		 * becomes -1, below any non-negative order money.
		 */
		private boolean isAmountUnavailable(String amount) {
			int pay = StringUtils.str2Int(amount, -1);
			// 默认金额 (the order's; payInfo holds the chosen suggestion)
			int defAmount = Order.getInstance().getMoneyInt();
			return !StringUtils.isEmpty(payInfo.getSubject()) && pay < defAmount;
		}
	}
}
