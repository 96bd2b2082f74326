package ashy.earl.common.task

/** A task calling a function of no arguments: the same task as SupplierTask. */
typealias KotlinClosure0<R> = SupplierTask<R>
