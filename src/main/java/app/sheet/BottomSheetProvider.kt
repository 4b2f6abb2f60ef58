package app.sheet

import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Gives access to the underlying bottom sheet.
 */
interface BottomSheetProvider {
    /**
     * Lets callers read or change the sheet's state directly.
     */
    fun getBottomSheet(): BottomSheetBehavior<*>
}
