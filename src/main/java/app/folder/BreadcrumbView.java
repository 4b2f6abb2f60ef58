/*
 * Builds a horizontal row of clickable crumbs, one per level of an absolute path, and keeps only
 * as many of the deepest crumbs as fit its width. setPath splits the path at each slash, shows an
 * icon for paths listed in rootIcons and a name label for the rest, and tags each crumb with its
 * File so that CrumbClickListener can open it. measureChildWithMargins sizes each crumb against
 * the full width, and onLayout then drops the leading crumbs that overflow and places the rest
 * left to right. folderPicker must be assigned before setPath is called or a long click arrives.
 */
package app.folder;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import vqp.cod.live.R;
import vqp.cod.live.widgets.folderPath;

public class BreadcrumbView extends LinearLayout implements View.OnLongClickListener {
    /**
     * Shared by all instances and keyed by absolute path; every constructor call puts the "/"
     * entry again.
     */
    public static Map<String, Integer> rootIcons = new HashMap<>();

    public folderPath folderPicker = null;

    public BreadcrumbView(Context context) {
        super(context);

        setOrientation(HORIZONTAL);
        setOnLongClickListener(this);

        rootIcons.put("/", R.drawable.home_black_24dp);
    }

    public void setPath(File path) {
        removeAllViews();

        StringBuilder lineBuilder = new StringBuilder();
        String fullPath = path.getAbsolutePath();

        // Each prefix that ends at a slash, plus the whole path, becomes a crumb:
        // "/sdcard/Download" yields "/", "/sdcard/" and "/sdcard/Download".
        for (int i = 0; i < fullPath.length(); i++) {
            char c = fullPath.charAt(i);
            lineBuilder.append(c);

            if (c == '/' || i == fullPath.length() - 1) {
                String crumbs = lineBuilder.toString();

                // File drops the trailing slash, so "/sdcard/" is looked up as "/sdcard" and
                // labelled "sdcard / ", while "/" stays "/" and matches the root icon.
                File crumbFile = new File(crumbs);

                View crumb = null;
                if (rootIcons.containsKey(crumbFile.getAbsolutePath())) {
                    crumb = new ImageButton(folderPicker.getContext());
                    ((ImageButton) crumb).setImageResource(rootIcons.get(crumbFile.getAbsolutePath()));
                } else {
                    crumb = new TextView(folderPicker.getContext());
                    String value = crumbFile.getName() + " / ";
                    ((TextView) crumb).setText(value);
                    ((TextView) crumb).setMaxLines(1);
                    ((TextView) crumb).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    ((TextView) crumb).setGravity(Gravity.CENTER_VERTICAL);

                }

                crumb.setBackground(null);


                LinearLayout.LayoutParams layout = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Zero dp converts to a zero-pixel margin, so the crumbs sit flush against each
                // other.
                layout.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, folderPicker.getResources().getDisplayMetrics());

                crumb.setLayoutParams(layout);

                // CrumbClickListener reads this tag back as the folder to open.
                crumb.setTag(crumbFile);
                crumb.setOnClickListener(new CrumbClickListener(folderPicker));
                addView(crumb);
            }
        }
        invalidate();
    }

    @Override
    public void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // widthUsed and heightUsed are ignored, so each crumb is measured against the whole width
        // minus padding and its own margins rather than the space earlier crumbs left; onLayout
        // handles any overflow.
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

        final int hpadding = getPaddingLeft() + getPaddingRight() +
                lp.leftMargin + lp.rightMargin;
        final int vpadding = getPaddingTop() + getPaddingBottom() +
                lp.topMargin + lp.bottomMargin;

        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,	hpadding,lp.width);

        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, vpadding, lp.height);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingTop = getPaddingTop();

        // Determine which views we can fit.
        if (getChildCount() > 0) {
            // Sums widths from the last crumb backwards until they exceed the measured width. With
            // a width of 300 and crumb widths 100, 120, 90 and 80, the sums 80, 170 and 290 fit
            // but 390 does not, so currentIndex ends at 3 and one leading crumb is removed.
            int endIndex = getChildCount() - 1;
            int currentIndex = 0;
            int contentSize = 0;

            do {
                final View lastVisibleChild = getChildAt(endIndex);
                contentSize += lastVisibleChild.getMeasuredWidth();
                endIndex--;
                currentIndex++;
            } while (contentSize <= getMeasuredWidth() && endIndex >= 0);

            // The last view was too big. Remove it from the count
            if (contentSize > getMeasuredWidth()) {
                currentIndex--;
            }
            // Now make sure all non-visible views are removed
            int viewCount = getChildCount();
            // Removed crumbs stay gone until the next setPath rebuilds the row.
            for (int i = 0; i < viewCount - currentIndex; i++) {
                removeViewAt(0);
            }
        }

        // The max height does not include padding.
        int paddedContentHeight = getBottom() - getTop() - paddingTop - getPaddingBottom();

        int numChildren = getChildCount();
        int childLeft = getPaddingLeft();
        int start = 0;
        int dir = 1;

        for (int i = 0; i < numChildren; i++) {
            int childIndex = start + (dir * i);

            View child = getChildAt(childIndex);
            if (child == null) {
                childLeft += 0;
            } else if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                final LayoutParams lp =
                        (LayoutParams) child.getLayoutParams();

                int childTop = paddingTop;
                // Centres the child in the height left after padding, moved down by its top margin
                // and up by its bottom margin.
                childTop += ((paddedContentHeight - childHeight) / 2) + lp.topMargin - lp.bottomMargin;

                childLeft += lp.leftMargin;
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                childLeft += childWidth + lp.rightMargin;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Shows the picker's child at index 1 and switches it to manual input; returning true
        // consumes the long click.
        folderPicker.setDisplayedChild(1);
        folderPicker.inputMode = vqp.cod.live.widgets.InputMode.MANUAL_INPUT;

        return true;
    }
}
