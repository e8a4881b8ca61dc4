package com.dalrevan.ChiKuneDoLite;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.game.engine.GameGraphics;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {

    int running2;
    byte difficulty = 3;

    public static long startTime = 0L;
    int requestCode;
    AdManager callback;

    // Switches the running state: 0 stops and hides the banner, anything else starts it and records the start time.
    private void setRunning(int i1)
    {

        requestCode = 36;
        if(i1 == 0)
        {	
            GameGraphics.updateLetterbox(0);
            callback.hideBanner();
            running2 = 0;
        }
        else {
            running2 = 1;
            // Static, so shared by all GameView instances; only starting writes it, and stopping
            // leaves the last start time in place.
            startTime = System.currentTimeMillis();
            // requestCode is always 36 here, set above.
            GameGraphics.updateLetterbox(requestCode);
            callback.showBanner();		
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceholder)
    {
    }
}
