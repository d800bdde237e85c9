/*
 * Creates an active media session that receives media-button presses and forwards each key-down
 * event to one optional listener as an action and a key code. The constructor sets up the session
 * straight away. The listener can be attached later through the setter, and presses that arrive
 * before then are only logged. Call release once the owner is done with the session; after that
 * the field is null, so later release calls do nothing.
 */
package top.fenrivel.qbmusic.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

public class MediaSessionManager {
    private MediaSessionCompat mediaSession;
    private SystemMediaControlListener systemMediaControlListener;
    public MediaSessionManager(Context context) {
        // 初始化并设置MediaSession
        mediaSession = new MediaSessionCompat(context, "YourMediaSessionTag");
        mediaSession.setCallback(new MediaSessionCallback());
        mediaSession.setActive(true);
        // This flag asks the session to receive media-button events, and those events reach
        // MediaSessionCallback below.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
    }

    public void release() {
        if (mediaSession != null){
            mediaSession.release();
            mediaSession = null;
        }
    }

    // 重写MediaSession.Callback的onMediaButtonEvent方法
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            System.out.println("----播放控制---");
            // Only key-down is forwarded, so a single press gives one listener call instead of two
            // calls for down and up.
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                int action = keyEvent.getAction();
                int keyCode = keyEvent.getKeyCode();
                System.out.println("event.getKeyCode() keyCode : " + keyCode);
                // The switch has only a default branch, so every key code goes to the listener
                // unchanged.
                switch (keyEvent.getKeyCode()) {
                    default:
                        if(systemMediaControlListener != null){
                            systemMediaControlListener.onMediaButtonEvent(action,keyCode);
                        }
                        break;
                }
            }
            // Delegating to the superclass keeps the library's default media-button handling and
            // uses its return value.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    }

    public interface SystemMediaControlListener {
        void onMediaButtonEvent(int action,int keyCode);
    }

    public void setSystemMediaControlListener(SystemMediaControlListener systemMediaControlListener) {
        this.systemMediaControlListener = systemMediaControlListener;
    }
}
