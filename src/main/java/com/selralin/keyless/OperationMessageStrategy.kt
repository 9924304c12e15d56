/*
 * Passes a sent message's outcome to the client's delegate, adding its operations on failure;
 * nothing happens when no delegate is set.
 */
package com.selralin.keyless

data class OperationMessageStrategy(val client: KeylessClient, val operations: Set<Operation>): MessageStrategy {

    override fun onSuccess() {
        client.delegate?.onClientOperationsSucceed()
    }
    override fun onFailure(error: Error) {
        client.delegate?.onClientOperationsFailed(operations, error)
    }
}
