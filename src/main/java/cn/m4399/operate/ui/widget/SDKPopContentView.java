/*
 * Floating logo view that can be dragged, snapped to a screen edge, opened into a panel and faded
 * to a half-hidden idle look. Touches go through onInterceptTouchEvent, which moves the state to
 * WAIT_BE_DRAG once a move passes the slop; onTouchEvent then drags the window and on release
 * snaps it to an edge and saves the position. setState is the single state switch: COLLAPSE
 * schedules hideRunnable after 3 s, which leads to SLIENT and the hide animation, while EXPAND
 * opens the panel through the controller. setPopView and setController must be called before any
 * touch or state change, since these paths call both without null checks.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.core.ControlHub;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 悬浮窗内容视图，负责 logo 的拖动、贴边与展开收起
 * 
 * 
 */
public class SDKPopContentView extends LinearLayout {
	/**
	 * Indexed by the configured logo style (0 to 3); column 0 is the normal drawable and column 1
	 * the one shown after the hide animation.
	 */
	private static String[][] logoResNames = {
			{ "m4399_ope_pop_logo_one_normal",
					"m4399_ope_pop_logo_one_hide" },
			{ "m4399_ope_pop_logo_two_normal",
					"m4399_ope_pop_logo_two_hide" },
			{ "m4399_ope_pop_logo_three_normal",
					"m4399_ope_pop_logo_three_hide" },
			{ "m4399_ope_pop_logo_four_normal",
					"m4399_ope_pop_logo_four_hide" }, };
	/** 贴边时与屏幕边缘的距离 */
	private int edgeOffset = 0;
	private AssistantFloatView controller;
	private State state = State.COLLAPSE;
	private Direction direction = Direction.LEFT;
	private PopWindowHost popView;
	private ImageView logoView;
	private Activity activity;
	private PointF lastPosition;
	private float downX;
	private float downY;
	/**
	 * Pixels of travel on either axis that isBeyondSlop needs when an idle logo is released.
	 */
	private final int dragThreshold = 50;
	/**
	 * Pixels of travel on either axis before a move counts as the start of a drag.
	 */
	private int touchSlop = 35;
	private boolean logoInitialized = false;
	private int[] savedPosition = new int[2];
	private boolean hasSavedPosition = false;
	/**
	 * Posted 3000 ms after each collapse; moving into WAIT_BE_DRAG or DRAGING, or calling
	 * cancelHide, removes it.
	 */
	private Runnable hideRunnable = new Runnable() {

		@Override
		public void run() {
			setState(State.SLIENT);
		}
	};
	private Handler mHandler = new Handler();

	/** 是否由点击 logo 触发 */
	private boolean logoClicked = false;

	/**
	 * Posted by toggle when an idle logo is tapped, 380 ms after the collapse that brings the logo
	 * back.
	 */
	private Runnable expandRunnable = new Runnable() {

		@Override
		public void run() {
			setState(State.EXPAND);
		}
	};
	private int logoStyle;
	private Animation fadeAnimation;

	public SDKPopContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once; the value indexes logoResNames, so it has to be between 0 and 3.
		logoStyle = OperateCenter.getInstance().getConfig().getPopLogoStyle();
		fadeAnimation = new AlphaAnimation(1.0f, 0.6f);
		fadeAnimation.setDuration(3000);
		fadeAnimation.setRepeatCount(0);
	}

	public void setPopView(PopWindowHost popView) {
		this.popView = popView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The logo child is looked up on the first measure pass and only once; methods that use
		// logoView depend on this having happened.
		if (!logoInitialized) {
			initLogo();
			logoInitialized = true;
		}
	}

	private void initLogo() {

		logoView = (ImageView) findViewById(FtnnRes.RId("pop_window_logo"));
		logoView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logoClicked = true;
				toggle();
			}
		});

		/** 设置 logo 图标 */
		String logoResName = logoResNames[logoStyle][0];
		// Starts with the normal drawable; the hidden one is set only at the end of
		// startHideAnimation.
		logoView.setImageResource(FtnnRes.RDrawable(logoResName));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();

		// A touch outside the view toggles the panel and is never intercepted.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			toggle();
		} else {
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				downX = x;
				downY = y;
				// Any new press wakes an idle logo, replacing its half-hidden look with the normal
				// one.
				if (state == State.SLIENT) {
					setState(State.COLLAPSE);
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				if (state == State.WAIT_BE_DRAG) {
					setState(State.COLLAPSE);
				} else if (state == State.SLIENT && isBeyondSlop(downX, downY, x, y)) {
					toggle();
				}

				break;
			}

			case MotionEvent.ACTION_MOVE: {
				int dx = (int) Math.abs(x - downX);
				int dy = (int) Math.abs(y - downY);
				// Example: a press at (10, 10) moved to (50, 12) gives dx 40 > 35, so the gesture
				// becomes a drag.
				boolean shouldInterceptTouch = dx > touchSlop || dy > touchSlop;
				if (shouldInterceptTouch) {
					if (state != State.EXPAND) {
						setState(State.WAIT_BE_DRAG);
						controller.onDragStart();
					}
					// Reached only if the state was EXPAND before the first check, because that
					// check leaves the state at WAIT_BE_DRAG; an open panel is closed before
					// dragging starts.
					if (state == State.EXPAND) {

						setState(State.COLLAPSE);
						setState(State.WAIT_BE_DRAG);
						controller.onDragStart();
					}
				}
				break;
			}
			}

			// Returning true once in WAIT_BE_DRAG sends the rest of the gesture to onTouchEvent.
			return state == State.WAIT_BE_DRAG;
		}
		return false;
	}

	private boolean isBeyondSlop(float downX, float downY, float targetX, float targetY) {
		// Either axis alone is enough; for example, 60 px of vertical travel with no horizontal
		// travel passes.
		return Math.abs(downY - targetY) >= dragThreshold
				|| Math.abs(downX - targetX) >= dragThreshold;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN: {
			// A press on the view while the panel is open closes it and consumes the event.
			if (state == State.EXPAND) {
				toggle();
				return true;
			}
			break;
		}

		case MotionEvent.ACTION_UP: {
			// Release order matters: collapsing first schedules the hide, then the logo is snapped
			// to an edge, and only after that is the final screen location saved.
			if (state == State.DRAGING) {
				setState(State.COLLAPSE);
				resolveEdge(event);
				savePosition();
			}
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (state != State.WAIT_BE_DRAG && state != State.DRAGING) {
				break;
			}
			final int xCur = (int) event.getRawX();
			final int yCur = (int) event.getRawY();
			// Set directly rather than through setState; the hide runnable was already removed
			// when WAIT_BE_DRAG was entered.
			state = State.DRAGING;
			updatePosition(xCur, yCur, -1, -1);
			break;
		}
		default:
			break;
		}
		return false;
	}

	private void savePosition() {
		SharedPreferences.Editor edit = ControlHub.getInstance().getPrefs().edit();
		int[] location = new int[2];
		getLocationOnScreen(location);
		// Stores this view's on-screen top-left corner as floats; commit writes synchronously.
		edit.putFloat("x_position", location[0]);
		edit.putFloat("y_position", location[1]);
		edit.commit();
	}

	public void setState(State newState) {
		switch (newState) {
		case WAIT_BE_DRAG:
			state = State.WAIT_BE_DRAG;
			mHandler.removeCallbacks(hideRunnable);
			break;
		case EXPAND:
			state = State.EXPAND;
			startExpandAnimation();
			break;
		case COLLAPSE:
			// The previous state is captured before it is overwritten so onStateChanged can pick
			// the animation and panel callbacks.
			final State preState = state;
			state = State.COLLAPSE;
			onStateChanged(preState);
			break;
		case DRAGING:
			state = State.DRAGING;
			mHandler.removeCallbacks(hideRunnable);
			break;
		case SLIENT:
			state = State.SLIENT;
			startHideAnimation();
			break;
		}
	}

	private void startHideAnimation() {
		AnimationSet animationSet;

		Animation first;
		Animation second;

		animationSet = new AnimationSet(true);
		// The logo width sets both distances. Example on the LEFT edge with width 100: first moves
		// 0 to -100 over 150 ms, second adds 0 to +50 from 150 ms, so the logo stays shifted 50
		// px, half its width, past the edge.
		float width = logoView.getWidth();

		if (direction == Direction.BOTTOM) {
			first = new TranslateAnimation(0, 0, 0, width);
			second = new TranslateAnimation(0, 0, 0, -(width / 2));
		} else if (direction == Direction.RIGHT) {
			first = new TranslateAnimation(0, width, 0, 0);
			second = new TranslateAnimation(0, -(width / 2), 0, 0);
		} else if (direction == Direction.TOP) {
			first = new TranslateAnimation(0, 0, 0, -width);
			second = new TranslateAnimation(0, 0, 0, width / 2);
		} else {
			first = new TranslateAnimation(0, -width, 0, 0);
			// LEFT is also used for any direction not matched above.
			second = new TranslateAnimation(0, width / 2, 0, 0);
		}
		first.setDuration(150);
		first.setFillAfter(true);
		animationSet.addAnimation(first);
		
		// The set's end callback swaps in the hidden drawable once both steps, 300 ms in all, have
		// finished.
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				logoView.setImageResource(FtnnRes
						.RDrawable(logoResNames[logoStyle][1]));
			}
		});

		second.setStartOffset(150);
		second.setDuration(150);
		first.setFillAfter(true);
		animationSet.addAnimation(second);
		animationSet.setFillAfter(true);
		logoView.startAnimation(animationSet);
	}

	private void onStateChanged(State preState) {
		// A saved position is applied only for a collapse that follows a logo click; the flag is
		// cleared so it is used once.
		if (logoClicked) {
			restorePosition();
			logoClicked = false;
		}
		// The controller hears about a closed panel only when it was open and the activity is
		// still alive.
		if (preState == State.EXPAND && null != activity && !activity.isFinishing()) {
			controller.onPanelClosed();
		}

		mHandler.removeCallbacks(hideRunnable);
		popView.onCollapse();

		String logoResName = logoResNames[logoStyle][0];
		logoView.setImageResource(FtnnRes.RDrawable(logoResName));

		// Coming back from idle slides the logo back by half its width, undoing the hide
		// animation's net offset; other collapses play the 3 s fade to 60% opacity.
		if (preState == State.SLIENT) {
			Animation first;
			if (direction == Direction.BOTTOM) {
				first = new TranslateAnimation(0, 0, logoView.getWidth() / 2, 0);
			} else if (direction == Direction.RIGHT) {
				first = new TranslateAnimation(logoView.getWidth() / 2, 0, 0, 0);
			} else if (direction == Direction.TOP) {
				first = new TranslateAnimation(0, 0, -logoView.getWidth() / 2, 0);
			} else {
				first = new TranslateAnimation(-logoView.getWidth() / 2, 0, 0, 0);
			}
			first.setDuration(150);
			first.setFillAfter(true);
			logoView.startAnimation(first);
		} else if (state != State.EXPAND) {
			fadeAnimation.reset();
			logoView.startAnimation(fadeAnimation);
		}

		// Every collapse restarts the 3 s countdown to the idle look.
		mHandler.postDelayed(hideRunnable, 3000);

	}

	private void startExpandAnimation() {

		mHandler.removeCallbacks(hideRunnable);
		controller.onPanelOpening();
		int[] location = new int[2];
		getLocationOnScreen(location);
		// The controller turns the logo's screen position and edge into a panel position; if it
		// returns null, the window stays where it is and lastPosition is not recorded.
		PointF position = controller.getPanelPosition(direction, location[0], location[1]);
		if (null != position) {
			// Remembered so the controller's restore callback can move the window back after the
			// panel closes.
			lastPosition = new PointF(location[0], location[1]);
			popView.updateLayout((int) position.x, (int) position.y, -1, -1);
			invalidate();
		}
		controller.openPanel(direction);

		popView.onExpand();
		// Stops the fade only if it is the animation currently attached to the logo.
		if (logoView.getAnimation() == fadeAnimation) {
			fadeAnimation.cancel();
		}
	}

	private void updatePosition(int x, int y, int w, int h) {
		int screenHeight = SdkEnvironment.getInstance().getDeviceInfo().getHeight();
		// x and y are treated as the logo's center. Example with a 100 px logo on a 1920 px
		// screen: y 1950 clamps to 1870, giving a top of 1820; x 20 gives a left of max(0, -30) =
		// 0.
		int maxY = screenHeight - logoView.getHeight() / 2;
		int halfHeight = logoView.getHeight() / 2;
		int halfWidth = logoView.getWidth() / 2;
		if (y > maxY) {
			y = maxY;
		} else if (y < halfHeight) {
			y = halfHeight;
		}
		popView.updateLayout(Math.max(0, x - halfWidth), y - halfHeight, w, h);
	}

	/**
	 * 恢复拖拽位置
	 */
	private void restorePosition() {
		// Applies savedPosition once, then clears the flag so later collapses leave the window
		// alone.
		if (hasSavedPosition) {
			popView.updateLayout(savedPosition[0], savedPosition[1], -1, -1);
			hasSavedPosition = false;
		}
	}

	/**
	 * 松手之后，找到距离较近的边位置，进行位置校正
	 */
	private void resolveEdge(MotionEvent evt) {
		int yCur = (int) evt.getRawY();
		int xCur = (int) evt.getRawX();
		// Band index from findEdge: 1 snaps left, 2 right, 3 bottom, anything else top.
		int position = findEdge(xCur, yCur);
		if (position == 1) {
			direction = Direction.LEFT;
			xCur = edgeOffset;
		} else if (position == 2) {
			direction = Direction.RIGHT;
			xCur = SdkEnvironment.getInstance().getDeviceInfo().getWidth() - edgeOffset;
		} else if (position == 3) {
			direction = Direction.BOTTOM;
			// Set to the full height; updatePosition then clamps it so the whole logo stays on
			// screen.
			yCur = SdkEnvironment.getInstance().getDeviceInfo().getHeight();
		} else {
			direction = Direction.TOP;
			yCur = 0;
		}
		moveTo(xCur, yCur);
	}

	private void moveTo(int x, int y) {
		controller.onMoved(x, y);
		updatePosition(x, y, -1, -1);
	}

	private int findEdge(int x, int y) {
		int width = SdkEnvironment.getInstance().getDeviceInfo().getWidth();
		int height = SdkEnvironment.getInstance().getDeviceInfo().getHeight();
		// Example for a 1080x1920 screen: w = 540 and h = 320, so band 0 is y 0 to 320, bands 1
		// and 2 split y 320 to 1600 at x 540, and band 3 is y 1600 to 1920.
		int w = width >> 1;

		// 屏幕纵向分为 6 等份，上下各占一份，中间区域分为左右两半
		int h = height / 6;

		// Rect.contains excludes the right and bottom edges, so a point at x equal to the width or
		// y equal to the height matches no band.
		for (int i = 0; i < 4; i++) {
			int left, top, right, bottom;
			Rect rect = new Rect();
			if (i == 0) {
				left = 0;
				top = 0;
				right = width;
				bottom = h;
			} else if (i == 1 || i == 2) {
				left = (i - 1) * w;
				top = h;
				right = i * w;
				bottom = height - h;
			} else {
				left = 0;
				top = height - h;
				right = width;
				bottom = height;
			}
			rect.set(left, top, right, bottom);
			if (rect.contains(x, y)) {
				return i;
			}
		}

		// A point in no band falls back to 0, which resolveEdge treats as the top edge.
		return 0;
	}

	public static enum State {
		// 可拖动状态
		WAIT_BE_DRAG,
		// 展开状态
		EXPAND,
		// 收起状态
		COLLAPSE,
		// 拖拽中
		DRAGING,
		// 静默状态，即平时状态
		SLIENT;

	}

	public static enum Direction {
		// 顶部
		TOP,
		// 左部
		LEFT,
		// 右部
		RIGHT,
		// 底部
		BOTTOM;
	}

	public void toggle() {
		// DRAGING and WAIT_BE_DRAG are ignored, so a toggle during a drag does nothing.
		if (state == State.EXPAND) {
			setState(State.COLLAPSE);
		} else if (state == State.COLLAPSE) {
			setState(State.EXPAND);
		} else if (state == State.SLIENT) {
			setState(State.COLLAPSE);
			// Opening waits 380 ms, after the 150 ms slide-back started by this collapse.
			mHandler.postDelayed(expandRunnable, 380);
		}
	}

	/**
	 * 点击“后退”键时，若处于展开状态则收起
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the down and the up event of Back are consumed while the panel is open; otherwise
		// normal dispatch runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (State.EXPAND == state) {
				setState(State.COLLAPSE);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * cancel hide runnable .
	 */
	public void cancelHide() {
		mHandler.removeCallbacks(hideRunnable);
	}
	
	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	/**
	 * Registers the controller's callbacks here, so a controller set later replaces both
	 * listeners' target.
	 */
	public void setController(AssistantFloatView controller) {
		this.controller = controller;
		this.controller
				.setOnCollapseListener(new OnCollapseListener() {

					@Override
					public void onCollapse() {
						setState(SDKPopContentView.State.COLLAPSE);
					}
				});
		
		this.controller
				.setOnPositionRestoreListener(new OnPositionRestoreListener() {

					@Override
					public void onRestore() {
						// Moves the window back to where it was before the panel opened, and only
						// once per recorded position.
						if (lastPosition != null) {
							popView.updateLayout((int) lastPosition.x, (int) lastPosition.y, -1, -1);
							lastPosition = null;
						}
					}
				});
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
