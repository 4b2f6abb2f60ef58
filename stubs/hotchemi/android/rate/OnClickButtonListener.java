// Stand-in for the rating prompt library's button listener (android-rate OnClickButtonListener).
package hotchemi.android.rate;

public interface OnClickButtonListener {
    /** which is the DialogInterface button that was pressed */
    void onClickButton(int which);
}
