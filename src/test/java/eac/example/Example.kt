package eac.example

import eac.common.NLog
import eac.network.Connection
import eac.network.PackageReceiver
import eac.network.PackageSender
import eac.network.Server
import eac.network.TcpReconnect
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Example: logs each step to the log server (host and port from the arguments), runs a package echo server
 * and a reconnecting client that sends two packages and prints the answers
 */
fun main(args: Array<String>) {
    NLog.connect(args.getOrElse(0) { "127.0.0.1" }, args.getOrNull(1)?.toInt() ?: 5140, "example")

    // A free port is found, then released for the server.
    val port = ServerSocket(0).use { it.localPort }
    val server = Server(port, Server.Protocol.TCP).setOnConnected { connection ->
        val sender = PackageSender()
        // Each connection gets its own sender, and the echo is sent back on it.
        PackageReceiver(connection) { _, data -> sender.send("echo: ${String(data)}") }
        sender.register(connection)
    }
    server.start()
    NLog.i("Server started on port $port")

    val answers = CountDownLatch(2)
    val client = TcpReconnect("127.0.0.1", port)
    PackageReceiver(client) { _: Connection, data ->
        println(String(data))
        NLog.i("Answer: ${String(data)}")
        answers.countDown()
    }
    val sender = PackageSender(client)
    sender.send("first")
    sender.send("second")
    NLog.i("Two packages sent")
    // Waits up to 5 s and logs either outcome.
    val answered = answers.await(5, TimeUnit.SECONDS)
    NLog.i(if (answered) "Both answers received" else "Answers missing")

    client.shutdown()
    server.shutdown()
    // Let the log queue drain before stopping
    Thread.sleep(300)
    NLog.shutdown()
}
