/*
 * Ad record that is both the adInfo table row, through the Column, Id and Table annotations read
 * by the ORM, and a Parcelable, so it can be passed between Android components. Twelve fields are
 * annotated as columns; defaultIocnId is not annotated, so it travels through the parcel but is
 * never stored.
 */
package com.quarero.carnet.vt.app.main.message.db.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

/**
 * 广告信息
 * 
 */
@Table(name = "adInfo")
public class Adinfo implements Parcelable {
	/******** table field ********/

	/** 主键id **/
	@Column(name = "id")
	@Id
	public int id;

	/** 广告Id **/
	@Column(name = "adId")
	public String adId;

	/** 标题 **/
	@Column(name = "title")
	public String title;

	/** 开始时间 **/
	@Column(name = "startTime")
	public String startTime;

	/** 结束时间 **/
	@Column(name = "endTime")
	public String endTime;

	/** 状态(PREVIEW：待发布 ACTIVE：发布 INACTIVE) **/
	@Column(name = "status")
	public String status;

	/** 展示时长 **/
	@Column(name = "displayTime")
	public String displayTime;

	/**
	 * 位置(BANNER_PAGE|MESSAGE_CENTER|START_PAGE)
	 * **/
	@Column(name = "location")
	public String location;

	/** 图片url **/
	@Column(name = "adUrl")
	public String adUrl;

	/** 描述 **/
	@Column(name = "describe")
	public String describe;

	/** 跳转url **/
	@Column(name = "downloadUrl")
	public String downloadUrl;

	/**
	 * 更新时间 date
	 */
	@Column(name = "updateDate")
	public String updateDate;

	/******** table field ********/
	/******** logic field ********/
	/** 默认图标 **/
	public int defaultIocnId;

	/******** logic field ********/

	public Adinfo() {
		// Fields stay at Java defaults (0 and null) until the DAO or the JSON parser fills them.
		super();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is the wire format: the Parcel constructor must read the same fields
		// with the same types in exactly this order, or every later field is shifted.
		dest.writeInt(this.id);
		dest.writeString(this.adId);
		dest.writeString(this.title);
		dest.writeString(this.startTime);
		dest.writeString(this.endTime);
		dest.writeString(this.status);
		dest.writeString(this.displayTime);
		dest.writeString(this.location);
		dest.writeString(this.adUrl);
		dest.writeString(this.describe);
		dest.writeString(this.downloadUrl);
		dest.writeString(this.updateDate);
		dest.writeInt(this.defaultIocnId);
	}

	/**
	 * Mirrors writeToParcel field by field, so adding a field means adding it at the same position
	 * in both methods.
	 */
	public Adinfo(Parcel in) {
		this.id = in.readInt();
		this.adId = in.readString();
		this.title = in.readString();
		this.startTime = in.readString();
		this.endTime = in.readString();
		this.status = in.readString();
		this.displayTime = in.readString();
		this.location = in.readString();
		this.adUrl = in.readString();
		this.describe = in.readString();
		this.downloadUrl = in.readString();
		this.updateDate = in.readString();
		this.defaultIocnId = in.readInt();
	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild Adinfo objects and arrays from
	 * a Parcel.
	 */
	public static final Parcelable.Creator<Adinfo> CREATOR = new Parcelable.Creator<Adinfo>() {
		public Adinfo createFromParcel(Parcel source) {
			return new Adinfo(source);
		}

		public Adinfo[] newArray(int size) {
			return new Adinfo[size];
		}
	};
}
