package coil.request

/** Stand-in for coil's ErrorResult: the failure of one image request. */
class ErrorResult(val throwable: Throwable)
