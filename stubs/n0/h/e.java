// Stand-in for the rating prompt library's button listener (android-rate OnClickButtonListener).
package n0.h;

public interface e {
    /** which is the DialogInterface button that was pressed */
    void a(int which);
}
