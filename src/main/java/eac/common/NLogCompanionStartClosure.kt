/*
 * Supplies a Boolean-taking function object that ignores its argument and does nothing.
 */
package eac.common

internal object NLogCompanionStartClosure : (Boolean) -> Unit {
    override fun invoke(unused: Boolean) { }
}
