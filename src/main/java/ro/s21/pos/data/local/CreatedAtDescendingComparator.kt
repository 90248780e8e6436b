/*
 * Orders sale records newest first by swapping the arguments to compareValues on createdAt.
 */
package ro.s21.pos.data.local

internal class CreatedAtDescendingComparator : Comparator<LocalSaleRecord> {
    override fun compare(a: LocalSaleRecord, b: LocalSaleRecord) = compareValues(b.createdAt, a.createdAt)
}
