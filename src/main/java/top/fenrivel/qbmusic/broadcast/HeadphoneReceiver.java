/*
 * Turns the system's audio-becoming-noisy broadcast, which arrives when audio output is about to
 * leave the headphones, into a broadcast carrying MusicControlReceiver's pause action; other
 * actions delivered here are ignored.
 */
package top.fenrivel.qbmusic.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * 耳机拔出时暂停播放：发送 MusicControlReceiver 处理的暂停广播
 */
public class HeadphoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            System.out.println("耳机已拔出，暂停播放");
            Intent intentPause = new Intent(MusicControlReceiver.INTENT_PAUSE_ACTION);
            // Limits delivery to this app's own package, so the pause broadcast reaches only this
            // app's receivers.
            intentPause.setPackage(context.getPackageName());
            context.sendBroadcast(intentPause);
        }
    }
}
