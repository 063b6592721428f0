/*
 * Holds one process-wide OnInitGloabListener in a lazily created singleton; setListener replaces
 * any earlier listener, and getListener returns null until one is set.
 */
package cn.m4399.operate.support;

import cn.m4399.operate.OperateCenter;

public class InitListenerHolder {
	private static InitListenerHolder instance;

	private OperateCenter.OnInitGloabListener listener;

	public static InitListenerHolder getInstance() {
		synchronized (InitListenerHolder.class) {
			if (instance == null) {
				instance = new InitListenerHolder();
			}
		}
		return instance;
	}

	public OperateCenter.OnInitGloabListener getListener() {
		return listener;
	}

	public void setListener(OperateCenter.OnInitGloabListener listener) {
		this.listener = listener;
	}

}
