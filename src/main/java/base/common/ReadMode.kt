/*
 * A read-mode enum whose only value is DEFAULT.
 */
package base.common

enum class ReadMode {
    DEFAULT
}
