package com.zendavex.br.inject;

class YouTubeEmbedPlayer$8 implements Runnable {
  @Override
  public void run() {
    // Clears the shared advancing flag when this posted task runs.
    YouTubeEmbedPlayer.advancing = false;
  }
}
