package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying the track info could
 * not be read.
 */
final class Audioplayer_Main$19 implements Runnable {
    final Audioplayer_Main this$0;
    
    Audioplayer_Main$19(Audioplayer_Main activity) {
      this$0 = activity;
    }
    
    @Override
    public final void run()
    {
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
  }
