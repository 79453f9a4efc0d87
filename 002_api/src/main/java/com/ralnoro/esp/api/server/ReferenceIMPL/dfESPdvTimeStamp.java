package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

import java.util.Date;

/**
 * Timestamp datavar holding a Date, which has millisecond precision, while its long form is in
 * microseconds.
 */
public class dfESPdvTimeStamp extends dfESPdatavarABS {
   private Date _data = null;

   @Override
   public String toString() {
      return _null ? "" : dfESPlibrary.formatTsDateFormat (_data);
   }

   public dfESPdvTimeStamp() {
      super();
      _null = true;
      _type = datavar.FieldTypes.TIMESTAMP;
   }
   
   public dfESPdvTimeStamp(Date val) {
      _type = datavar.FieldTypes.TIMESTAMP;
      setValue(val);
   }
   
   public void setValue(Date val) {
      if (val != null) {
         _null = false;
         _data = val;
      } else
        _null = true;
   }
   
   // value is given in microseconds
   public void setValue(long val) {
      _null = false;
      // Sub-millisecond digits are dropped, e.g. 1500999 becomes 1500 ms.
      _data = new Date(val/1000L);
   }

   @Override
   public Date getValue() {
      return _data;
   }

   // value in microseconds
   public long asLong() {
      // Always a multiple of 1000, since the Date only holds milliseconds.
      return _data.getTime()*1000L;
   }
   // return the number of bytes that would be used if this datavar were serialized in binary format
   @Override
   public int lengthInBytes() {
      // A non-null timestamp serializes as a fixed 8-byte value; a partial update takes none.
      return (_null || isPartialUpdate()) ? 0 : 8;
   }
   
   @Override
   public int getBlobLength() {
      return 0;
   }
}
