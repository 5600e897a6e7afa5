package com.norsazo.tachosafe.api.core.helper;

import lombok.Data;

/*********************************************************************
 *  g2RecordHeaderType
 *
 *  acts as header of a g2 RecorInfo record
 *
 *********************************************************************/
@Data
class g2RecordHeaderType {
    byte recType = 0;
    short recSize = 0;
    short recCount = 0;
}
