/*
 * DAO over the adInfo table. Writes are upserts keyed by adId. The three readers run the same
 * query, keeping rows whose start and end window contains the current time and whose status is
 * ACTIVE or PREVIEW. They differ only in location and row limit, and return the newest updateDate
 * first.
 */
package com.quarero.carnet.vt.app.main.message.db.dao;

import android.content.Context;

import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;
import com.quarero.carnet.common.util.DateUtil;
import com.quarero.carnet.common.util.LogUtil;
import com.quarero.carnet.vt.app.main.message.db.AdConstant;
import com.quarero.carnet.vt.app.main.message.db.DBCarNetHelper;
import com.quarero.carnet.vt.app.main.message.db.bean.Adinfo;

import java.util.List;

public class AdinfoDao extends BaseDaoImpl<Adinfo> {


	public AdinfoDao(Context context) {
		super(new DBCarNetHelper(context));
	}

	/**
	 * 添加广告信息
	 *
	 * @param info
	 * @return
	 */
	public long addAdInfo(Adinfo info) {
		// Looks up an existing row with the same adId; at most one is considered, the most
		// recently updated.
		List<Adinfo> list = find(null, "adId = ?",
				new String[] { info.adId }, null, null, "updateDate desc", "1");
		if (list != null && list.size() > 0) {
			Adinfo tempInfo = list.get(0);
			// Reusing the stored primary key turns the save into an overwrite: if adId "A1"
			// already sits at id 5, row 5 is updated and 5 is returned.
			info.id = tempInfo.id;
			update(info);
			return info.id;
		} else {
			return insert(info);
		}

	}

	/**
	 * 获取banner图
	 *
	 * @return
	 */
	public List<Adinfo> getBanners() {
		String dateNow = DateUtil.getCurrentDateTime();
		// Times are compared as text, so the window check depends on stored times and DateUtil's
		// string sharing a sortable format.
		List<Adinfo> listInfo = find(
				null,
				"startTime <= ? and endTime >= ? and status in (?,?) and location = ?",
				new String[] { dateNow, dateNow, AdConstant.AdStatus.ACTIVE,
						AdConstant.AdStatus.PREVIEW, AdConstant.AdLocation.BANNER_PAGE }, null, null,
				"updateDate desc", "7");
		LogUtil.e("Banners : "+listInfo.size());
		return listInfo;
	}

	/**
	 * 获取启动页广告
	 *
	 * @return
	 */
	public Adinfo getStartpage() {
		String dateNow = DateUtil.getCurrentDateTime();
		List<Adinfo> list =  find(
				null,
				"startTime <= ? and endTime >= ? and status in (?,?) and location = ?",
				new String[] { dateNow, dateNow, AdConstant.AdStatus.ACTIVE,
						AdConstant.AdStatus.PREVIEW, AdConstant.AdLocation.START_PAGE }, null, null,
				"updateDate desc", "1");
		LogUtil.e("Startpage : "+list.size());
		// Returns null when no start-page ad is currently valid.
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * 获取消息列表
	 *
	 * @return
	 */
	public List<Adinfo> getMessageList() {
		String dateNow = DateUtil.getCurrentDateTime();
		List<Adinfo> list =  find(
				null,
				"startTime <= ? and endTime >= ? and status in (?,?) and location = ?",
				new String[] { dateNow, dateNow, AdConstant.AdStatus.ACTIVE,
						AdConstant.AdStatus.PREVIEW, AdConstant.AdLocation.MESSAGE_CENTER }, null, null,
				"updateDate desc", "100");
		LogUtil.e("MessageList : "+list.size());
		return list;
	}


	public void delAll(){
		// Keeps only PREVIEW rows, so a refresh wipes active and cancelled ads but preserves those
		// awaiting publication.
		execSql("delete from adInfo where status!='PREVIEW'",new String[]{});
	}

}
