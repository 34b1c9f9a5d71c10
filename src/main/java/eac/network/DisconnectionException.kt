package eac.network

/**
 * The peer has closed the connection
 */
class DisconnectionException : Exception("Connection is closed")
