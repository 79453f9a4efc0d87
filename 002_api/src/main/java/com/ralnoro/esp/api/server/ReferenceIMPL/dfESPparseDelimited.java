/*
 * Splits one line into fields around a delimiter character, one field per call: getFirst stores
 * the line and resets the cursor, then each getNext scans from the shared _strIndex to the next
 * unquoted, unescaped delimiter and returns that field, or null once the end was reached. Leading
 * spaces are skipped, trailing unquoted spaces trimmed, double quotes keep delimiters and spaces
 * inside a field, and a backslash takes the next character literally. getFirst must come first,
 * since _str starts null.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

class dfESPparseDelimited {

   public dfESPparseDelimited(char delimiter) {
      _delimiter = delimiter;
   }

   public String getFirst(String source) {
      _strIndex = 0;
      _fldIndex = 0;
      _fld = null;
      _eos = false;
      _str = source;
      return getNext();
   }

   /**
    * For a, "b,c" ,d\,e with ',' successive calls return a, then b,c, then d,e, and then null.
    */
   public String getNext() {
      ScanState state = ScanState.stripping;
      ScanState stateLast = ScanState.stripping;
      char ch = 0;
      _fldIndex = 0;
      _fld = null;
      int trimFldIndex = -1;
      int escCount = 0;
      boolean wasQuoted = false;

      // Once the end of the line was reached, every further call returns null.
      if (_eos)
         return null;
      do {
         if (_strIndex < _str.length())
            ch = _str.charAt(_strIndex);
         else
            ch = 0; // NULL terminator
         switch (state) {

            case stripping :
                  if (ch == ' ')
                     _strIndex += 1;
                  else
                     state = ScanState.normal;
                  break;

            case normal :
                  switch (ch) {
                     case 0 :
                        state = ScanState.terminal;
                        _eos = true;
                        break;

                     case '"' :
                        state = ScanState.quoted;
                        _strIndex += 1;
                        escCount = 0;
                        break;

                     case '\\' :
                        stateLast = state;
                        state = ScanState.escaped;
                        _strIndex += 1;
                        break;

                     default :
                        // An empty unquoted field, as in the middle of "a,,b", ends here with _fld
                        // still null and is returned as null, the same value that marks the end of
                        // the line.
                        if (ch == _delimiter) {
                           state = ScanState.terminal;
                           _strIndex += 1;
                        } else {
                           if (ch == ' ') {
                              // Marks where a run of trailing spaces began; any later non-space,
                              // quoted or escaped character cancels it. For "ab  ," it is set to 2
                              // and the field is cut to "ab".
                              if (trimFldIndex == -1)
                                 trimFldIndex = _fldIndex;
                           } else
                              trimFldIndex = -1;
                           pushChar();
                        }
                  }
                  break;

            case quoted :
                  trimFldIndex = -1;
                  switch (ch) {
                     case '"' :
                        state = ScanState.normal;
                        _strIndex += 1;
                        // escCount counts characters pushed since the opening quote, so only an
                        // empty pair "" sets wasQuoted, letting the field come back as "" instead
                        // of null.
                        if (escCount == 0)
                           wasQuoted = true;
                        break;

                     case '\\' :
                        stateLast = state;
                        state = ScanState.escaped;
                        _strIndex += 1;
                        break;

                     case 0 :
                        // An unclosed quote ends the field at the end of the string.
                        state = ScanState.terminal;
                        _eos = true;
                        break;

                     default :
                           pushChar();
                           escCount += 1;
                  }
                  break;

            case escaped :
                  trimFldIndex = -1;
                  // A backslash at the end of the string escapes nothing.
                  if (_strIndex < _str.length())
                     pushChar();
                  state = stateLast;
                  stateLast = ScanState.escaped;
                  break;
            case terminal :
               if (_fld != null) {
                  if (trimFldIndex == -1
                      )
                     _fld = _fld.substring(0, _fldIndex);
                  else
                     _fld = _fld.substring(0, trimFldIndex);
               } else if (wasQuoted)
                  _fld = "";
               return _fld;
         }
      } while (true);
   }

   /**
    * Builds the field one character at a time and advances both cursors, so _fldIndex stays equal
    * to _fld's length and the terminal substring keeps the whole field unless trimming applies.
    */
   private void pushChar() {
      if (_fld == null)
         _fld = _str.substring(_strIndex, _strIndex+1);
      else
         _fld += _str.charAt(_strIndex);
      _fldIndex += 1;
      _strIndex += 1;
   }




   private char     _delimiter;
   private String   _str;
   private int      _strIndex;
   private String   _fld;
   private int      _fldIndex;
   boolean          _eos;

   private enum ScanState {

        stripping
      , normal
      , quoted               // inside quotes
      , escaped              // character following \ in string
      , terminal             // end of field reached
   }
   
} // class def
