/*
 * Turns a status report's operation code and error value into a StatusDataErrorItem that carries
 * an operation type and a readable message. A fixed table is filled once when the companion
 * initializes, keyed by the code and value written one after the other as decimal digits. A lookup
 * checks the no-permission code 3344 first, then the table. When neither matches, it builds a new
 * UNRECOGNIZED item.
 */
package com.selralin.keyless.statusdataerror

import unnamed.CarshareMessaging

class StatusDataProvider {

    /**
     * The table and all methods live in the companion, so callers use
     * StatusDataProvider.getStatusDataItem without creating an instance.
     */
    companion object{

        // Keyed by the operation code followed by the error value, e.g. 3346 and 1 give 33461
        private val statusDataMap = HashMap<Int, StatusDataErrorItem >()

        /**
         * Runs once when the companion is first initialized, so the table is full before any
         * lookup; no other code writes to the private map afterwards.
         */
        init {
            //CHECK IN ERRORS
            statusDataMap[33461] = StatusDataErrorItem(OperationErrorType.CHECK_IN, 3346, 1,"Check-In failed - could not authenticate")
            // Entries may be added in any order because each key is distinct; here value 3 is put
            // before value 2 with no effect on lookups.
            statusDataMap[33463] = StatusDataErrorItem(OperationErrorType.CHECK_IN, 3346, 3,"Check-In failed due to invalid start or end time")
            statusDataMap[33462] = StatusDataErrorItem(OperationErrorType.CHECK_IN, 3346, 2,"Check-In failed due to no device time")
            statusDataMap[33464] = StatusDataErrorItem(OperationErrorType.CHECK_IN, 3346, 4,"Check-In failed due to invalid Device ID")
            statusDataMap[33465] = StatusDataErrorItem(OperationErrorType.CHECK_IN, 3346, 5,"Check-In failed due to invalid device serial number")
            statusDataMap[33466] = StatusDataErrorItem(OperationErrorType.CHECK_IN, 3346, 6,"Check-In failed due to no public keys on device")
            statusDataMap[33467] = StatusDataErrorItem(OperationErrorType.CHECK_IN, 3346, 7,"Check-In failed due to reservation already in progress")
            statusDataMap[33468] = StatusDataErrorItem(OperationErrorType.CHECK_IN, 3346, 8,"Check-in failed due to reservation expiry")


            //CHECK OUT ERRORS
            statusDataMap[33471] = StatusDataErrorItem(OperationErrorType.CHECK_OUT, 3347, 1,"Check-Out failed due to End Book Conditions")
            // Value 1 only says that end-book conditions blocked check-out; the specific reasons
            // are the separate 3355 entries further down.
            statusDataMap[33472] = StatusDataErrorItem(OperationErrorType.CHECK_OUT, 3347, 2,"Check-Out failed")

            //LOCK ERRORS
            statusDataMap[33481] = StatusDataErrorItem(OperationErrorType.LOCK, 3348, 1,"Lock failed due to: Operation Already In Progress")
            statusDataMap[33482] = StatusDataErrorItem(OperationErrorType.LOCK, 3348, 2,"Lock failed due to: Vehicle Error")
            statusDataMap[33483] = StatusDataErrorItem(OperationErrorType.LOCK, 3348, 3,"Lock failed due to: Feedback Timeout")
            statusDataMap[33484] = StatusDataErrorItem(OperationErrorType.LOCK, 3348, 4,"Lock failed due to: Keyfob Errors")


            //UNLOCK DRIVER ERRORS
            statusDataMap[33491] = StatusDataErrorItem(OperationErrorType.UNLOCK_DRIVER, 3349, 1,"Unlock-Driver failed due to: Operation Already In Progress")
            statusDataMap[33492] = StatusDataErrorItem(OperationErrorType.UNLOCK_DRIVER, 3349, 2,"Unlock-Driver failed due to: Vehicle Error")
            statusDataMap[33493] = StatusDataErrorItem(OperationErrorType.UNLOCK_DRIVER, 3349, 3,"Unlock-Driver failed due to: Feedback Timeout")
            statusDataMap[33494] = StatusDataErrorItem(OperationErrorType.UNLOCK_DRIVER, 3349, 4,"Unlock-Driver failed due to: Keyfob Errors")


            //UNLOCK ALL ERRORS
            statusDataMap[33501] = StatusDataErrorItem(OperationErrorType.UNLOCK_ALL, 3350, 1,"Unlock-All failed due to: Operation Already In Progress")
            statusDataMap[33502] = StatusDataErrorItem(OperationErrorType.UNLOCK_ALL, 3350, 2,"Unlock-All failed due to: Vehicle Error")
            statusDataMap[33503] = StatusDataErrorItem(OperationErrorType.UNLOCK_ALL, 3350, 3,"Unlock-All failed due to: Feedback Timeout")
            statusDataMap[33504] = StatusDataErrorItem(OperationErrorType.UNLOCK_ALL, 3350, 4,"Unlock-All failed due to: Keyfob Errors")


            //LOCATE ERRORS
            statusDataMap[33511] = StatusDataErrorItem(OperationErrorType.LOCATE, 3351, 1,"Locate failed due to: Command In Progress")
            statusDataMap[33512] = StatusDataErrorItem(OperationErrorType.LOCATE, 3351, 2,"Locate failed due to: Vehicle Error")
            statusDataMap[33513] = StatusDataErrorItem(OperationErrorType.LOCATE, 3351, 3,"Locate failed due to: Keyfob Error")
            statusDataMap[33514] = StatusDataErrorItem(OperationErrorType.LOCATE, 3351, 4,"Locate failed due to: Cannot locate while other reservation in progress")

            //IGNITION INHIBIT ERRORS
            statusDataMap[33521] = StatusDataErrorItem(OperationErrorType.IGNITION_INHIBIT, 3352, 1,"Ignition Inhibit failed due to: Error")
            statusDataMap[33522] = StatusDataErrorItem(OperationErrorType.IGNITION_INHIBIT, 3352, 2,"Ignition Inhibit failed due to: Ignition On")

            //IGNITION ENABLE ERRORS
            statusDataMap[33531] = StatusDataErrorItem(OperationErrorType.IGNITION_ENABLE, 3353, 1,"Ignition Enable failed due to: Error")

            //END BOOK CONDITION ERRORS
            statusDataMap[33551] = StatusDataErrorItem(OperationErrorType.END_BOOK_CONDITION, 3355, 1,"Check-Out failed due to Endbook Condition: Warning - No GPS")
            // These are typed END_BOOK_CONDITION, yet their messages begin with Check-Out,
            // matching the general 33471 entry they give detail for.
            statusDataMap[33552] = StatusDataErrorItem(OperationErrorType.END_BOOK_CONDITION, 3355, 2,"Check-Out failed due to Endbook Condition: Incorrect Location")
            statusDataMap[33553] = StatusDataErrorItem(OperationErrorType.END_BOOK_CONDITION, 3355, 3,"Check-Out failed due to Endbook Condition: No Fuel Found")
            statusDataMap[33554] = StatusDataErrorItem(OperationErrorType.END_BOOK_CONDITION, 3355, 4,"Check-Out failed due to Endbook Condition: Low Fuel")
            statusDataMap[33555] = StatusDataErrorItem(OperationErrorType.END_BOOK_CONDITION, 3355, 5,"Check-Out failed due to Endbook Condition: Ignition On")

        }

        /**
         * Joins the two numbers as decimal text and parses the result, so 3346 and 1 give "33461"
         * and then 33461, while value 10 gives 334610, which has no entry. A negative value such
         * as -1 gives "3346-1", and a result beyond Int range cannot be parsed either, so toInt
         * throws NumberFormatException in both cases.
         */
        fun parseKey(id: Int, value: Int)  : Int {
            return ("$id$value").toInt()
        }

        /**
         * Takes the message's id as the code and its value as the error value, then hands both to
         * the Int overload below.
         */
        fun getStatusDataItem(statusData : CarshareMessaging.StatusData) : StatusDataErrorItem {
            return getStatusDataItem(statusData.id, statusData.value)
        }

        /**
         * Never returns null: every input ends as the 3344 item, a stored table entry, or the
         * newly built fallback item.
         */
        fun getStatusDataItem(code : Int, value : Int)  : StatusDataErrorItem {

            // 3344 means no permission, whatever the value
            return if(code == 3344){
                // Checked before the table, so 3344 never goes through parseKey. The item is built
                // fresh on each call and keeps the caller's value, whatever it is.
                StatusDataErrorItem(OperationErrorType.UNRECOGNIZED, code, value, "Operations failed due to no permission")
            } else {
                // A hit returns the single instance stored in the table, which every caller
                // shares. A miss builds a new UNRECOGNIZED item with the given code and value;
                // code 3354, for example, has no entries and always misses.
                statusDataMap[parseKey(code, value)] ?: StatusDataErrorItem(OperationErrorType.UNRECOGNIZED, code, value, "Unrecognized Error")
            }
        }
    }
}
