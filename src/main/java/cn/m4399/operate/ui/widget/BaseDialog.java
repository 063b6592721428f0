/*
 * Shows a modal dialog whose title, message, optional icon and up to two buttons come from a
 * DialogParams object. After construction the caller passes the params to applyParams or
 * applyParamsWithListeners, which inflates the shared layout, fills the header and then the
 * buttons, in that order. Button listeners must be set before that call, because bindButtons reads
 * them to decide which single button to show and which clicks to wire. Each apply call inflates a
 * fresh layout and replaces the dialog content.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class BaseDialog extends Dialog {
	
	/** 对话框公共视图，控件引用，指向这个布局 */
	protected View contentView; 
	
	/** 标题公共视图 */
	private RelativeLayout titleContainer; 
	
	protected Button leftButton;
	
	protected Button rightButton;  
	
	protected TextView titleView; 
	
	protected ImageView titleLogo; 
	
	protected TextView messageView; 
	
	protected Context mContext;
	
	/**
	 * Kept after apply so that subclasses overriding bindButtons can read the same params.
	 */
	protected DialogParams params ;
	
	@Override
	public void setContentView(int layoutResID) {
	}
	/**
	 * 左按钮监听器
	 */
	protected LeftButtonListener leftListener ;
	
	/**
	 * 右按钮监听器
	 */
	protected RightButtonListener rightListener;
	
	/**
	 * Has an effect only if called before an apply call, since bindButtons wires the click
	 * handlers at that time.
	 */
	public void setRightListener(RightButtonListener rightListener) {
		this.rightListener = rightListener;
	}
	
	
	public void setLeftListener(LeftButtonListener leftListener) {
		this.leftListener = leftListener;
	}


	/**
	 * 应用参数{@link DialogParams}，并初始化视图
	 * @param params
	 */
	public   void applyParams(DialogParams params) {
		this.params = params;
		// init must run first: bindHeader and bindButtons look up their views inside the
		// contentView that init inflates.
		init();
		bindHeader();
		bindButtons();
	}
	
	public void applyParamsWithListeners(DialogParams params,
			final RightButtonListener rightListener, final LeftButtonListener leftListener) {
		this.params = params;
		this.rightListener = rightListener;
		this.leftListener = leftListener;
		init();
		bindHeader();
		bindButtons();
	}


	/**
	 * 对对话框头部进行赋值操作
	 */
	private void bindHeader() {
		 titleContainer    = (RelativeLayout) contentView.findViewById(FtnnRes.RId("dialog_title_container"));
		 messageView	   = (TextView) contentView.findViewById(FtnnRes.RId("tv_dialog_msg"));
		 titleView         = (TextView) titleContainer.findViewById(FtnnRes.RId("tv_dialog_title"));
		 titleLogo         = (ImageView) titleContainer.findViewById(FtnnRes.RId("iv_dialog_title_logo"));
		 
		 messageView.setText(params.message);
		 titleView.setText(params.title);
		 // The icon follows params.iconResId; for example, a dialog built with iconResId 0 shows
		 // only the title text.
		 if(params.iconResId == 0){
			 //图标传入0则不显示图标
			 titleLogo.setVisibility(View.GONE);
		 }else{
			 titleLogo.setVisibility(View.VISIBLE);
			 titleLogo.setImageResource(params.iconResId);
		 }
	}
	

	protected  void bindButtons(){
		// buttonTexts must be non-null; its length, not the listeners, picks the case below.
		final  int buttonCount = params.buttonTexts.length;
		   leftButton    = (Button) contentView.findViewById(FtnnRes.RId("btn_dialog_left"));
		   rightButton   = (Button) contentView.findViewById(FtnnRes.RId("btn_dialog_right"));
		   
		   switch (buttonCount) {
			case 2:
				leftButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);
				leftButton.setText(params.buttonTexts[0]);
				rightButton.setText(params.buttonTexts[1]);
				bindRightClick();
				bindLeftClick();
				break;
			
			case 1:
				// With one button text the left listener wins; if neither listener is set, no text
				// is placed and no click is wired.
				if(leftListener != null){
					rightButton.setVisibility(View.GONE);
					leftButton.setText(params.buttonTexts[0]);
					bindLeftClick();
				}else if (rightListener != null) {
					leftButton.setVisibility(View.GONE);
					rightButton.setText(params.buttonTexts[0]);
					bindRightClick();
				}
				break;

			// Falls through into default, which only breaks; lengths above two leave both buttons
			// as the layout defines them.
			case 0:
				leftButton.setVisibility(View.GONE);
				rightButton.setVisibility(View.GONE);
				
			default:
				break;
				
			}
		
	}



	private  void bindLeftClick(){
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Called with no null check, so any button wired here needs its listener set.
				leftListener.onLeftClick();
			}
		});
	}
	
	private  void bindRightClick(){
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				rightListener.onRightClick();
			}
		});
	}

     
	
	public BaseDialog(Context context) {

		super(context, FtnnRes.RStyle("m4399DialogStyle"));
		// The window feature must be requested before any content is set, which init does later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context ;
	}

	 private void init(){
		// Inflated without a parent, so the dialog window becomes its parent once it is set as
		// content.
		contentView = LayoutInflater.from(mContext).inflate(FtnnRes.RLayout("m4399_ope_dialog_common"), null);
		setContentView(contentView);
		// Only a false value changes anything; true keeps whatever cancelable state the dialog
		// already has.
		if (!params.closable) {
			setCancelable(false);
		}
	 }
	
	
	/**
	 * 左边按钮事件监听器
	 */
	public interface LeftButtonListener{
		public void onLeftClick();
	}
	
	/**
	 * 右边按钮事件监听器
	 */
	public interface RightButtonListener{
		public void onRightClick();
	}

	/**
	 * 对话框参数类
	 * 
	 */
	public static class DialogParams{
		
		public String title;
		public String message;
		/**
		 * 按钮上的文字
		 */
		public String[] buttonTexts;
		/**
		 * Drawable resource id for the title logo; 0 hides the logo.
		 */
		public int iconResId;
		/**
		 * 默认为true。
		 */
		public boolean closable=true;
		public boolean compel;
		
		
	}
	
}
