/*
 * String keys for the ad store: module names, the status values the DAO filters on (only ACTIVE
 * and PREVIEW rows are read, and everything but PREVIEW is purged on refresh), and the location
 * values that decide which screen an ad belongs to.
 */
package com.quarero.carnet.vt.app.main.message.db;

public class AdConstant {
	
	public static final String FROMWITCH = "fromWitch";
	/** Module **/
	public static class ModuleKey {

		/**推送的异常信息-风险事件**/
		public static final String MONITORINFO = "monitorInfo";
		/**推送的通知**/
		public static final String INFORM = "inform";
		/**系统推送广告信息**/
		public static final String ADINFO = "adinfo";

	}

	/** ADStatus **/
	public static class AdStatus {

		/** 待发布 **/
		public static final String PREVIEW = "PREVIEW";
		/** 发布状态 **/
		public static final String ACTIVE = "ACTIVE";
		/** 取消状态 **/
		public static final String INACTIVE = "INACTIVE";
	}
	
	/** AdLocation **/
	public static class AdLocation {

		/** banner页面 **/
		public static final String BANNER_PAGE = "BANNER_PAGE";
		/** 消息中心 **/
		public static final String MESSAGE_CENTER = "MESSAGE_CENTER";
		/** 启动页面 **/
		public static final String START_PAGE = "START_PAGE";
	}


}
