// Stands in for the list library's layout manager, its layout params and its bounds callback.
package recycler

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

interface BoundsCallback {
    fun getChildAt(i: Int): View?

    fun getParentStart(): Int

    fun getParentEnd(): Int

    fun getChildStart(view: View?): Int

    fun getChildEnd(view: View?): Int
}

/** Lays out the children of [group]: its children, width and paddings are the group's. */
class LayoutManager(private val group: ViewGroup) {
    val width: Int
        get() = group.width

    /**
     * This indexes every child of the group, whereas RecyclerView skips hidden children.
     */
    fun getChildAt(i: Int): View? = group.getChildAt(i)

    fun getPaddingLeft(): Int = group.paddingLeft

    fun getPaddingRight(): Int = group.paddingRight
}

/** Margins, and [decorInsets]: the room that item decorations take around a child. */
class LayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    @JvmField
    val decorInsets = Rect()
}
