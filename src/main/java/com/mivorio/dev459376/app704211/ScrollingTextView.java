/*
 * A TextView that always reports itself as focused and ignores focus losses, so a marquee keeps
 * scrolling without real focus.
 */
package com.mivorio.dev459376.app704211;

import android.widget.TextView;

//Класс TextView для элемента Marquee, используется для принудительной активации скроллирования
public class ScrollingTextView extends TextView {
    //isFocused must return true for this to work.
    public ScrollingTextView(android.content.Context context,
        android.util.AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(android.content.Context context,
        android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(android.content.Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect){
        // Only focus gains are forwarded; a loss never reaches TextView, so it cannot stop the
        // marquee.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused){
        // Window focus is handled the same way: losing it, for example when a dialog opens, is
        // swallowed.
        if(focused)
            super.onWindowFocusChanged(focused);
    }
}
