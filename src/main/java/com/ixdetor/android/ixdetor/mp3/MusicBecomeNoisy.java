/*
 * Turns the system broadcast sent when audio is about to become noisy, such as headphones being
 * unplugged, into a pause command delivered to MusicService.
 */
package com.ixdetor.android.ixdetor.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import us.zaped.android.util.log.L;

public class MusicBecomeNoisy extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			
			L.d(this.toString(), "MusicBecomeNoisy");
			Intent i = new Intent(context, MusicService.class);
			i.setAction("com.ixdetor.android.PAUSE_AUDIO_BECOMING_NOISY");
			context.startService(i);
		}
		
	}

}
