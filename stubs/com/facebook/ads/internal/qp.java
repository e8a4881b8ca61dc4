// Stand-in for the ad SDK's base of a plugin view laid over a video: a() and b() run on attach and detach.
package com.facebook.ads.internal;

import android.content.Context;
import android.widget.RelativeLayout;

public class qp
  extends RelativeLayout
  implements qo
{
  private qi videoView;
  
  public qp(Context context)
  {
    super(context);
  }
  
  @Override
  public void a(qi videoView)
  {
    this.videoView = videoView;
    a();
  }
  
  @Override
  public void b(qi videoView)
  {
    b();
    this.videoView = null;
  }
  
  protected void a() {}
  
  protected void b() {}
  
  protected qi getVideoView()
  {
    return this.videoView;
  }
}
