package com.zendavex.br.inject;

class YouTubeEmbedPlayer$32$1 implements Runnable {
  
  final YouTubeEmbedPlayer$32 outer;
  
  final String raw;
  
  YouTubeEmbedPlayer$32$1(YouTubeEmbedPlayer$32 outer, String paramString) {
    this.outer = outer;
    this.raw = paramString;
  }
  
  @Override
  public void run() {
    // Opens the quality panel with the raw string, using the outer activity and density.
    YouTubeEmbedPlayer.showQualityPanel(this.outer.val$activity, this.outer.val$dens, this.raw);
  }
}
