package eac.execute

interface ITaskProvider {

    val task: Task?
}
