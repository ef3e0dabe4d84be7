/*
 * Reads the call-state string from the broadcast, maps it to a TelephonyManager call-state
 * constant, and for any state other than idle sends a "pause" action to PlayingService.
 */
package tv.zalrotor.playnow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * 전화 상태 검출, 통화 중이거나 전화 수신중이면 재생 일시 정지 시킴
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// An unrecognized state string leaves this at idle, so no pause is sent.
			int state = TelephonyManager.CALL_STATE_IDLE;
			// If the extras or the state string are missing, the call below throws; the catch logs
			// it and nothing is sent.
			String str = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
			String incomingNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
			if (str.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				state = TelephonyManager.CALL_STATE_IDLE;
				Cons.log("PhoneStateReceiver " + "CALL_STATE_IDLE");
			} else if (str.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				state = TelephonyManager.CALL_STATE_OFFHOOK;
				Cons.log("PhoneStateReceiver " + "CALL_STATE_OFFHOOK " + incomingNumber);
			} else if (str.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				state = TelephonyManager.CALL_STATE_RINGING;
				Cons.log("PhoneStateReceiver " + "CALL_STATE_RINGING " + incomingNumber);
			}
			// Only ringing and off-hook send pause; returning to idle never resumes.
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				Intent i = new Intent(context, PlayingService.class);
				i.setAction("pause");
				context.startService(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
