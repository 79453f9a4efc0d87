/*
 * Holds one string field value plus a null flag, typed as fixed UTF8STR or varying RUTF8STR; the
 * two length methods report its binary size, and for RUTF8STR the text's bytes are counted by
 * getBlobLength instead of lengthInBytes.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.datavar;

import java.nio.charset.Charset;

public class dfESPdvString extends dfESPdatavarABS {
   /**
    * Kept after setValue(null); only _null marks the value as absent.
    */
   private String _data = null;
   
   @Override
   public String toString() {
      return _null ? "" : _data;
   }
   
   public dfESPdvString() {
      super();
      _null = true;
      _type = datavar.FieldTypes.UTF8STR;
   }
   
   public dfESPdvString(String val) {
      _type = datavar.FieldTypes.UTF8STR;
      setValue(val);
   }
   
   public dfESPdvString(int len, byte[] val) {
      // Decodes the first len bytes as UTF-8.
      String ss = new String(val, 0, len, Charset.forName("UTF-8"));
      _type = datavar.FieldTypes.UTF8STR;
      setValue(ss);
   }
    
   public dfESPdvString(boolean varying) {
      super();
      _null = true;
      _type = varying ? datavar.FieldTypes.RUTF8STR : datavar.FieldTypes.UTF8STR;
   }
   
   public dfESPdvString(String val, boolean varying) {
      _type = varying ? datavar.FieldTypes.RUTF8STR : datavar.FieldTypes.UTF8STR;
      setValue(val);
   }
   
   public dfESPdvString(int len, byte[] val, boolean varying) {
      String ss = new String(val, 0, len, Charset.forName("UTF-8"));
      _type = varying ? datavar.FieldTypes.RUTF8STR : datavar.FieldTypes.UTF8STR;
      setValue(ss);
   }
   
   public void setValue(String val) {
      if (val != null) {
         _null = false;
         _data = val;
      } else {
         _null = true;
      }
   }

   @Override
   public String getValue() {
      // Does not check _null, so after setValue(null) this still returns the earlier string, or
      // null if none was ever set.
      return _data;
   }

   // return the number of bytes that would be used if this datavar were serialized in binary format
   @Override
   public int lengthInBytes() throws dfESPException {
      if (_null || isPartialUpdate()) {
         return 0;
      }
      // RUTF8STR always takes 10 bytes whatever the text; UTF8STR takes its UTF-8 byte count plus
      // one, so "héllo" (6 bytes) gives 7.
      return (_type == datavar.FieldTypes.RUTF8STR ?
           8 + 2 : _data.getBytes (Charset.forName("UTF-8")).length + 1
         );
   }
   
   @Override
   public int getBlobLength() throws dfESPException {
      if (_null || isPartialUpdate())
         return 0;
      else if (_type == datavar.FieldTypes.RUTF8STR) {
         // One more than the UTF-8 byte count, the same figure UTF8STR reports from lengthInBytes.
         return _data.getBytes(Charset.forName("UTF-8")).length + 1;
      }
      else
         return 0;
   }
   
   public dfESPdvString deepCopy(dfESPdvString source) {
      // Builds the copy from source alone, keeping its null state and its varying type.
      return new dfESPdvString(source._null ? null : source._data, source._type == datavar.FieldTypes.RUTF8STR);
   }
}
