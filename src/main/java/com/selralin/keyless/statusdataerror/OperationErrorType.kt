/*
 * Operation kinds for status errors, with UNRECOGNIZED used for unmatched and no-permission codes.
 */
package com.selralin.keyless.statusdataerror

enum class OperationErrorType{ CHECK_IN, CHECK_OUT, IGNITION_ENABLE, IGNITION_INHIBIT, LOCK, UNLOCK_ALL, UNLOCK_DRIVER, END_BOOK_CONDITION, LOCATE, UNRECOGNIZED}
