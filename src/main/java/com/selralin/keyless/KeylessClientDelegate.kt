/*
 * Callbacks through which KeylessClient reports connection changes and the outcome of each execute
 * call.
 */
package com.selralin.keyless

interface KeylessClientDelegate {
    fun onClientConnect(client: KeylessClient)
    fun onClientDisconnectedUnexpectedly(client: KeylessClient, error: Error)
    fun onClientOperationsSucceed()
    fun onClientOperationsFailed(operations: Set<Operation>, error: Error)
}
