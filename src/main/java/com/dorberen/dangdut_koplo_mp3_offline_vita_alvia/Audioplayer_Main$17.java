package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

/**
 * Fills the activity's info fields for one item and then shows dialog 2.
 */
final class Audioplayer_Main$17 implements TrackMetadataCallback {
    final Audioplayer_Main this$0;
    final AudioItem val$aItem;
    
    Audioplayer_Main$17(Audioplayer_Main activity, AudioItem item) {
      this$0 = activity;
      val$aItem = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
      this$0.removeDialog(3);
      Audioplayer_Main.access$4500(this$0);
      this$0.infoTitle = val$aItem.title;
      if (metadata != null)
      {
        this$0.infoArtist = metadata.artist;
        this$0.infoAlbum = metadata.album;
        this$0.infoYear = metadata.year;
      }
      else
      {
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
      }
      this$0.infoComment = "";
      this$0.infoDescription = val$aItem.description;
      Audioplayer_Main.access$4300(this$0);
      // The flag and every info field are set before showDialog(2) is called.
      this$0.infoDialogShown = true;
      Audioplayer_Main.access$4700(this$0);
      this$0.showDialog(2);
    }
  }
