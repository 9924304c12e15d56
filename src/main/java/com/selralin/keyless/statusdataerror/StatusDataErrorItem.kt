/*
 * One status error as an Error: its operation type, numeric code, error value and readable
 * message.
 */
package com.selralin.keyless.statusdataerror

import com.selralin.keyless.Error

class StatusDataErrorItem(val operationType: OperationErrorType, val code: Int, val value: Int, override val message : String) : Error()
