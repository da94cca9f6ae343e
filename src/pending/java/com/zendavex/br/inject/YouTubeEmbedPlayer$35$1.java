package com.zendavex.br.inject;

class YouTubeEmbedPlayer$35$1 implements Runnable {
  
  final YouTubeEmbedPlayer$35 outer;
  
  final String state;
  
  YouTubeEmbedPlayer$35$1(YouTubeEmbedPlayer$35 outer, String paramString) {
    this.outer = outer;
    this.state = paramString;
  }
  
  @Override
  public void run() {
    // Empty or "none" means no captions, and "on" means shown. Any other value means available but
    // off. The CC label is refreshed afterwards.
    if ("none".equals(this.state) || this.state.isEmpty()) {
      YouTubeEmbedPlayer.captionsAvailable = false;
      YouTubeEmbedPlayer.captionsOn = false;
    } else if ("on".equals(this.state)) {
      YouTubeEmbedPlayer.captionsAvailable = true;
      YouTubeEmbedPlayer.captionsOn = true;
    } else {
      YouTubeEmbedPlayer.captionsAvailable = true;
      YouTubeEmbedPlayer.captionsOn = false;
    } 
    YouTubeEmbedPlayer.updateCcButtonLabel();
  }
}
