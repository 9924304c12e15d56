/*
 * An Error that carries several status error items as one list.
 */
package com.selralin.keyless.statusdataerror

import com.selralin.keyless.Error

class StatusDataError(val errorList : List<StatusDataErrorItem>) : Error()
