/*
 * Defines a provider contract whose single method yields a Task or null.
 */
package eac.execute

interface ITaskProvider {

    fun getTask(): Task?
}
