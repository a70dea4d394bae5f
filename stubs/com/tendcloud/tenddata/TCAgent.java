package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for TalkingData's analytics agent (an outside analytics service, not served here):
 * events are only logged.
 */
public class TCAgent {

	public static void onEvent(Context context, String eventId, String label) {
		Log.d("TCAgent", eventId + "/" + label);
	}
}
