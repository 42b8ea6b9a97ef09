// Stand-in for the sliding-menu library's SlidingMenu, which is not served by any registry here.
// A plain working one: it holds the activity's content and the menu (behind) view; the menu is
// hidden until showMenu(), then shown on the left over the content, as wide as the screen less
// the behind offset, with the shadow drawable at its edge; showContent() hides it. No animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final LinearLayout behind;
    private final View shadow;
    private View content;

    public SlidingMenu(Context context) {
        super(context);
        behind = new LinearLayout(context);
        behind.setOrientation(LinearLayout.HORIZONTAL);
        shadow = new View(context);
        behind.addView(shadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
        behind.setVisibility(View.GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    public void setContent(View view) {
        if (content != null) removeView(content);
        content = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        if (behind.getChildCount() > 1) behind.removeViewAt(0);
        behind.addView(view, 0, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    // The menu is always on the left, opened by showMenu(), and drawn without fading.
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setShadowWidthRes(int res_id) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(res_id);
    }

    public void setShadowDrawable(int res_id) {
        shadow.setBackgroundResource(res_id);
    }

    public void setBehindOffsetRes(int res_id) {
        int offset = getResources().getDimensionPixelSize(res_id);
        int width = getResources().getDisplayMetrics().widthPixels - offset;
        behind.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    public void showMenu() {
        behind.setVisibility(View.VISIBLE);
        behind.bringToFront();
    }

    public void showContent() {
        behind.setVisibility(View.GONE);
    }
}
