package com.github.rubensousa.previewseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import n0.e.a.a.a.e;
import n0.e.a.a.a.h;

public class PreviewSeekBarLayout extends e {

    public PreviewSeekBar k;

    public FrameLayout l;

    public PreviewSeekBarLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Looks up the seek bar and the preview frame among the children.
    @Override // n0.e.a.a.a.e
    public boolean a() {
        View childAt;
        // Both a seek bar and a preview frame are required, so fewer than two children can never
        // match.
        if (getChildCount() < 2) {
            return false;
        }
        int index = 0;
        boolean foundSeekBar = false;
        boolean foundFrameLayout = false;
        while (true) {
            if (index >= getChildCount()) {
                break;
            }
            childAt = getChildAt(index);
            // The seek bar check runs first, so a child matching both types counts as the seek
            // bar.
            if (childAt instanceof PreviewSeekBar) {
                this.k = (PreviewSeekBar) childAt;
                foundSeekBar = true;
            } else if (childAt instanceof FrameLayout) {
                this.l = (FrameLayout) childAt;
                foundFrameLayout = true;
            }
            // Scanning stops once both are found, and later children are ignored.
            if (foundSeekBar && foundFrameLayout) {
                // Value 1 is right-to-left, so the seek bar is mirrored to match.
                if (getResources().getConfiguration().getLayoutDirection() == 1) {
                    this.k.setLayoutDirection(1);
                }
                return true;
            }
            index++;
        }
        return foundSeekBar && foundFrameLayout;
    }

    @Override // n0.e.a.a.a.e
    public void c() {
    }

    @Override // n0.e.a.a.a.e
    public FrameLayout getPreviewFrameLayout() {
        return this.l;
    }

    @Override // n0.e.a.a.a.e
    public h getPreviewView() {
        return this.k;
    }
}
