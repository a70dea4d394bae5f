package com.solnonix.qzsport.gpstracker;

import com.solnonix.qzsport.gpstracker.ILocationInfo;

/**
 * 运动记录服务的回调：运动ID、每个定位点（高德坐标）、运动时间（毫秒）、目标达成
 */
interface ILocationUpdatedCallback {
	void onSportIdUpdated(long sportId);
	void onLocationUpdated(in ILocationInfo info);
	void onSportTimeUpdated(long sportTime);
	void onSportTargetReached(long sportId);
}
