package eac.common

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Small helpers shared by the library
 */
object Tools {
    /**
     * The first up, non-loopback IPv4 address of this machine
     */
    val inetAddress: InetAddress?
        get() = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }

    /**
     * Runs the block
     * @return The error thrown by the block or null
     */
    fun tryCatch(block: () -> Unit): Throwable? = try {
        block()
        null
    } catch (e: Throwable) { e }

    /**
     * Sleeps for the given milliseconds, an interruption ends the sleep
     */
    fun sleep(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) { }
    }

    /**
     * The broadcast address of the interface holding the address
     */
    fun getBroadcast(address: InetAddress?): InetAddress? {
        if (address == null) return null
        return NetworkInterface.getByInetAddress(address)?.interfaceAddresses
            ?.firstOrNull { it.address == address }?.broadcast
    }

    /**
     * Replaces each `{}` of the message in order by the next argument
     */
    fun apply(message: String?, args: List<Any?>): String? {
        if (message == null) return null
        val sb = StringBuilder()
        var start = 0
        for (arg in args) {
            val index = message.indexOf("{}", start)
            if (index < 0) break
            sb.append(message, start, index).append(arg)
            start = index + 2
        }
        return sb.append(message, start, message.length).toString()
    }

    /**
     * Replaces each `{}` of the message in order by the next argument
     */
    fun apply(message: String?, vararg args: Any?): String? = apply(message, args.asList())

    /**
     * Replaces each `{}` of the string in order by the next argument
     */
    @JvmName("applyTo")
    fun String.apply(vararg args: Any?): String = Tools.apply(this, args.asList())!!
}
