/*
 * Holds the server's version reply that NetManager.doUpdateAppVersion returns as text: a version
 * code for comparison, a description and the package download address, read and written through
 * getters and setters.
 */
package com.solnonix.android.sdk.entity;

/**
 * 服务器返回的应用版本信息
 */
public class AppUpdate {

	/** 版本号，与本地versionCode比较 */
	private int versionCode;

	/** 版本说明 */
	private String versionDes;

	/** 安装包下载地址 */
	private String apkUrl;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionDes() {
		return versionDes;
	}

	public void setVersionDes(String versionDes) {
		this.versionDes = versionDes;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}
}
