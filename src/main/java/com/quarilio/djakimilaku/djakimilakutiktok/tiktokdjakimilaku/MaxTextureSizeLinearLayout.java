/*
 * A LinearLayout that, on a hardware-accelerated canvas, copies the canvas's largest allowed
 * bitmap width and height into MaxTextureSize. It then stops asking to be drawn, so the values are
 * read on the first draw only.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
	@Override
    public void onDraw(Canvas c) 
    {
        super.onDraw(c);
        if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) 
        {
            // A canvas without hardware acceleration leaves MaxTextureSize unchanged.
            if (c.isHardwareAccelerated()) 
            {
                MaxTextureSize.width = c.getMaximumBitmapWidth();
                MaxTextureSize.height = c.getMaximumBitmapHeight();
            }
        }
        
        // Turning drawing off here means later frames skip onDraw, so the read is not repeated.
        setWillNotDraw(true);
    }
    
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout normally skips onDraw. Clearing the flag makes the first draw happen so the
        // sizes can be read; onDraw sets the flag again.
        this.setWillNotDraw(false);
    }
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
    }
}
