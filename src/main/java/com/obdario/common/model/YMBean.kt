package com.obdario.common.model

import com.orm.SugarRecord

/**
 * Base of the beans kept in the local Sugar database (save, delete, id).
 */
open class YMBean : SugarRecord()
