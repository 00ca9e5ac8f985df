package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

/**
 * Shows the info dialog with only the item's title and description, blanking every metadata field.
 */
final class Audioplayer_Main$18 implements Runnable {
    final Audioplayer_Main this$0;
    final AudioItem val$aItem;
    
    Audioplayer_Main$18(Audioplayer_Main activity, AudioItem item) {
      this$0 = activity;
      val$aItem = item;
    }
    
    @Override
    public final void run()
    {
      this$0.removeDialog(3);
      Audioplayer_Main.access$4500(this$0);
      Audioplayer_Main.access$4700(this$0);
      this$0.infoTitle = val$aItem.title;
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
      this$0.infoComment = "";
      this$0.infoDescription = val$aItem.description;
      Audioplayer_Main.access$4300(this$0);
      this$0.infoDialogShown = true;
      this$0.showDialog(2);
    }
  }
