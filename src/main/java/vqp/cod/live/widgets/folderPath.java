/*
 * Keeps one current directory and shows it in a two-page view animator. The breadcrumb view holds
 * a back reference to this bar, and the editor row's root button, path field and go button each
 * get listeners built with this bar. Every move that should reach the listener goes through
 * openDirectory, which updates the breadcrumbs, returns to the breadcrumb page and reports the new
 * directory. setCurrentDirectory moves without reporting.
 */
package vqp.cod.live.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.filebrowser.model.ScrollPosition;
import app.folder.BreadcrumbView;
import app.folder.PathEditorActionListener;
import app.folder.RootClickListener;
import app.folder.SubmitPathClickListener;
import vqp.cod.live.R;

/**
 * The folder browsers' path bar. Child 0 shows the current directory as breadcrumbs (a long press
 * switches to child 1); child 1 is a field to type a path. Each directory left for another keeps
 * the list's scroll position, which the listener gets back when that directory is shown again.
 */
public class folderPath extends ViewAnimator {

    public interface OnDirectoryChangedListener {
        void onDirectoryChanged(File dir, ScrollPosition pos);
    }

    public EditText pathInput;
    public InputMode inputMode = InputMode.BREADCRUMBS;
    private final BreadcrumbView breadcrumbs;
    /**
     * Maps the absolute path of a directory left with keepPosition to its list position. An entry
     * is removed when it is used, so each saved position is handed back only once.
     */
    private final Map<String, ScrollPosition> scrollPositions = new HashMap<>();
    private File initialDirectory = new File("/");
    /**
     * Starts at the same "/" as initialDirectory; a later setInitialDirectory does not move it.
     */
    private File currentDirectory = initialDirectory;
    private OnDirectoryChangedListener listener;

    public folderPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        breadcrumbs = new BreadcrumbView(context);
        breadcrumbs.folderPicker = this;
        addView(breadcrumbs, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout editor = new LinearLayout(context);
        Button root = new Button(context);
        root.setText("/");
        root.setOnClickListener(new RootClickListener(this));
        editor.addView(root);
        pathInput = new EditText(context);
        pathInput.setSingleLine(true);
        pathInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        pathInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        pathInput.setOnEditorActionListener(new PathEditorActionListener(this));
        // Zero width with weight 1 lets the field take all the space the two buttons leave.
        editor.addView(pathInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button submit = new Button(context);
        submit.setText(R.string.path_go);
        submit.setOnClickListener(new SubmitPathClickListener(this));
        editor.addView(submit);
        addView(editor, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        super.setDisplayedChild(whichChild);
        // Showing the editor fills the field with the current directory's absolute path, replacing
        // whatever was typed.
        if (whichChild == 1) pathInput.setText(currentDirectory.getAbsolutePath());
    }

    /** The top of the browsing: navigateUp stops there. */
    public void setInitialDirectory(String path) {
        if (path != null) initialDirectory = new File(path);
    }

    /** Shows a directory without telling the listener. */
    public void setCurrentDirectory(String path) {
        if (path == null) return;
        currentDirectory = new File(path);
        breadcrumbs.setPath(currentDirectory);
    }

    public void setOnDirectoryChangedListener(OnDirectoryChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows dir and hands the listener the scroll position it had when it was left (the top if
     * never). When keepPosition is set, position is kept for the directory being left.
     */
    public void openDirectory(File dir, ScrollPosition position, boolean keepPosition) {
        // With a null position nothing is stored, even when keepPosition is set.
        if (keepPosition && position != null) {
            scrollPositions.put(currentDirectory.getAbsolutePath(), position);
        }
        currentDirectory = dir;
        breadcrumbs.setPath(dir);
        // Any directory opened while the field is showing sends the bar back to the breadcrumbs.
        if (inputMode == InputMode.MANUAL_INPUT) {
            inputMode = InputMode.BREADCRUMBS;
            setDisplayedChild(0);
        }
        if (listener != null) {
            // Example: leaving /a for /a/b with keepPosition stores P under "/a". Going up later
            // removes that entry and hands P to the listener for /a. A directory with no entry
            // gets ScrollPosition(0, 0).
            ScrollPosition saved = scrollPositions.remove(dir.getAbsolutePath());
            listener.onDirectoryChanged(dir, saved != null ? saved : new ScrollPosition(0, 0));
        }
    }

    public void openFolder(File dir, ScrollPosition position, boolean keepPosition) {
        openDirectory(dir, position, keepPosition);
    }

    /**
     * Shows the parent directory; false when the initial directory (or the root) is shown.
     */
    public boolean navigateUp() {
        File parent = currentDirectory.getParentFile();
        // Paths are compared as absolute strings. With initial /sdcard, one step up from
        // /sdcard/Movies reaches /sdcard, and the next call returns false. A directory outside the
        // initial one climbs all the way to the root.
        if (parent == null || currentDirectory.getAbsolutePath().equals(initialDirectory.getAbsolutePath())) {
            return false;
        }
        // Going up keeps no position for the directory being left.
        openDirectory(parent, null, false);
        return true;
    }

    public boolean goBack() {
        return navigateUp();
    }

    /**
     * Opens a typed path when it is a directory; otherwise marks the field and returns false.
     */
    public boolean submitPath(String path) {
        // Surrounding blanks are trimmed; path must not be null.
        File dir = new File(path.trim());
        if (!dir.isDirectory()) {
            pathInput.setError(getContext().getString(R.string.path_not_found));
            return false;
        }
        openDirectory(dir, null, false);
        return true;
    }
}
