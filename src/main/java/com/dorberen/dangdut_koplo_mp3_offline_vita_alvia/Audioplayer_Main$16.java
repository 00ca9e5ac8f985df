package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

/**
 * Forwards loaded track info to the activity for the item it was created with.
 */
final class Audioplayer_Main$16 implements TrackInfoLoader.Listener {
    final Audioplayer_Main this$0;
    final AudioItem val$aItem;
    
    Audioplayer_Main$16(Audioplayer_Main activity, AudioItem item) {
      this$0 = activity;
      val$aItem = item;
    }
    
    @Override
    public final void onLoaded(TrackInfo info)
    {
      Audioplayer_Main.access$2900(this$0, val$aItem, info);
    }
    
    @Override
    public final void onError(String message, int code)
    {
      // only the messages of result codes -3 and -1 are kept
      if ((code == -3) || (code == -1)) {
        this$0.trackInfoError = message;
      }
    }
  }
