package com.zendavex.br.inject;

import android.graphics.Bitmap;

class YouTubeEmbedPlayer$7$1 implements Runnable {
  
  final YouTubeEmbedPlayer$7 outer;
  
  final Bitmap finalBmp;
  
  YouTubeEmbedPlayer$7$1(YouTubeEmbedPlayer$7 outer, Bitmap paramBitmap) {
    this.outer = outer;
    this.finalBmp = paramBitmap;
  }
  
  @Override
  public void run() {
    if (this.finalBmp == null)
      return; 
    // The tag must still equal the loaded URL. If the view was reused for another URL, this bitmap
    // is dropped.
    if (!this.outer.val$url.equals(String.valueOf(this.outer.val$imageView.getTag())))
      return; 
    try {
      this.outer.val$imageView.setImageBitmap(this.finalBmp);
    } catch (Throwable t) {}
  }
}
