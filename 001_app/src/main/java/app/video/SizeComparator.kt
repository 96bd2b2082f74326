/*
 * Orders patches by descending videoWH, so the largest area comes first.
 */
package app.video

import java.util.Comparator

class SizeComparator : Comparator<PatchVideo> {
    override fun compare(o1: PatchVideo, o2: PatchVideo): Int {
        return compareValues(o2.videoWH, o1.videoWH)
    }
}
