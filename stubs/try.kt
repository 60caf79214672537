// Stand-in for the host's Try: the result or the exception of a computation.
package jetbrains.jetpass.core.lang

sealed class Try<out T> {
    class Success<T>(val value: T) : Try<T>()
    class Failure(val exception: Exception) : Try<Nothing>()

    companion object {
        fun <T> compute(block: () -> T): Try<T> = try {
            Success(block())
        } catch (e: Exception) {
            Failure(e)
        }
    }
}
