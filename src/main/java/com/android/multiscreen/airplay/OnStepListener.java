package com.android.multiscreen.airplay;

/**
 * 引导页步骤回调监听
 * 
 */
public interface OnStepListener {
	/**
	 * 步骤变更监听
	 * 
	 * @param index
	 *            变更后步骤索引
	 */
	void onStepChanged(int index);
}
