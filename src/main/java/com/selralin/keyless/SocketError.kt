/*
 * Socket error hierarchy, in which NotConnected is one shared instance.
 */
package com.selralin.keyless

open class SocketError : Error() {
    object NotConnected : SocketError()
}
