package cn.uc.paysdk.lib.utils;

import android.app.PendingIntent;
import android.telephony.SmsManager;

public class SMSUtils {

    /**
     * Sends the text to the port; the intents are fired when it is sent and when it is delivered.
     */
    public static void sendMessage(String port, String text, PendingIntent sentIntent, PendingIntent deliveredIntent) {
        SmsManager.getDefault().sendTextMessage(port, null, text, sentIntent, deliveredIntent);
    }
}
