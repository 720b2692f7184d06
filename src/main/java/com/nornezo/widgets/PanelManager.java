package com.nornezo.widgets;

import android.view.View;

/**
 * Slides a side panel in over a shaded background and closes it again.
 */
public final class PanelManager {
    public enum TYPE { NONE, LEFT }

    /** LEFT opens the left panel at startup. */
    public static TYPE debugType = TYPE.NONE;

    /** The next open skips the animation. */
    public boolean immediate;

    private final int duration;
    private final View background;
    private View openPanel;

    public PanelManager(int ms, View background, Object unused) {
        this.duration = ms;
        this.background = background;
    }

    public void open(View panel) {
        close();
        openPanel = panel;
        background.setVisibility(View.VISIBLE);
        panel.setVisibility(View.VISIBLE);
        panel.setTranslationX(immediate ? 0 : -panel.getResources().getDisplayMetrics().widthPixels);
        panel.animate().translationX(0).setDuration(duration);
        immediate = false;
    }

    /** Returns true when it closed an open panel. */
    public boolean close() {
        if (openPanel == null) return false;
        openPanel.animate().cancel();
        openPanel.setVisibility(View.GONE);
        background.setVisibility(View.GONE);
        openPanel = null;
        return true;
    }
}
