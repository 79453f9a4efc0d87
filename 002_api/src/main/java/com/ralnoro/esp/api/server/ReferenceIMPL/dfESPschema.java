package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.datavar;
import com.ralnoro.esp.api.server.datavar.FieldTypes;
import com.ralnoro.esp.api.server.schema;

import java.util.ArrayList;

/** Definition of event schema
 * 
 * This class describes the arrangement and types of event fields.
 * 
 * There are multiple index sets:
 * ext: the external index (how a user indexes the fields)
 * int: the internal index (dfESP puts the key fields first)
 */
public class dfESPschema implements schema {
	// _fields holds the name of the entity, e.g., "opcode", "flag", "symbol"
	ArrayList<String> _fields;
	
	// types(i) holds the FieldTypes (dfESPdatavar) of the ith entity
	ArrayList<datavar.FieldTypes> _types;
	
	// keys(i) holds true if the ith entity is a key, false otherwise
	ArrayList<Boolean> _keys;
	
	// count of key fields
	int _keyCount;
	
	// external index to internal index
	ArrayList<Integer> _e2i;
	
	// internal index to external index
	ArrayList<Integer> _i2e;

	/** Constructor for schema.
	 * 
	 * The string schema is a list of comma seperated schema items
	 * Each schema item is of the form name:type
	 * The name is a string giving an entity name.
	 * A name in the schema string can postfix an asterisk (*) to indicate that 
	 * the field is a key.
	 * The type is a double, int64 or int32, date, stamp, string, blob, money, rstring,
	 * array(i32), array(i64) or array(dbl).
	 * Blanks around the name and the type are ignored.
	 * 
	 * For example:
	 * "isin*:string,price:double,volume:int64,trantime*:date"
	 * 
	 * This describes two primary key entities:
	 *     isin: string, primary key; trantime: date, primary key
	 * and two non-key entities:
	 *     price: double precision float; volume: int64
	 * 
	 * @param  schemaString  components of a schema, comma separated
	 * @throws dfESPException  if schema spec string cannot be parsed
	 */
	public dfESPschema(String schemaString) throws dfESPException {
		// An empty string still yields one item, which fails the name:type check below. A null
		// string throws NullPointerException.
		String [] s = schemaString.split(",");
		_keys   = new ArrayList<Boolean>(s.length);
		_types  = new  ArrayList<FieldTypes>(s.length);
		_fields = new  ArrayList<String>(s.length);
		_e2i = new  ArrayList<Integer>(s.length);
		_i2e = new  ArrayList<Integer>(s.length);
		
		for( int i=0; i<s.length; i++ ) {
			String [] p = s[i].split(":");
			// An item with no colon, more than one colon, or an empty type such as "a:" is
			// rejected here.
			if( p.length != 2 ) {
				String message = dfESPlibrary.logMessage(dfESPmessages.Server_0007,"dfESPschema::dfESPschema()",s[i]);
				throw new dfESPException(message);
			}
			String name = p[0].trim();
			String type = p[1].trim();
			
			// Only one trailing asterisk is removed. Duplicate names are not checked.
			if( name.endsWith("*") ) {
				_keys.add(i,Boolean.valueOf(true));
				name = name.substring(0,name.length()-1);
			} else {
				_keys.add(i,Boolean.valueOf(false));
			}
			_fields.add(i,name);
			// An unrecognised type does not throw. It is stored as UNKNOWN and serialized back as
			// "unknown".
			FieldTypes t = string2type(type);
			_types.add(i,t);
		}
		
		/*
		 * The field entities are stored internally with the key fields first, followed by
		 * all of the remaining fields. This ordering is used to store data inside various
		 * objects. It can be thought of as an internal swizzling of the field order.
		 */
		int j = 0;
		for( int i=0; i<s.length; i++ ) {
			if( _keys.get(i) ) {
				_i2e.add(Integer.valueOf(i));
				j++;
			}
		}
		// This must be set before the next loops, because non-key internal slots start at
		// _keyCount.
		_keyCount = j;
		for( int i=0; i<s.length; i++ ) {
			if( !_keys.get(i) ) {
				_i2e.add(Integer.valueOf(i));
			}
		}
		
		// Worked example for "isin*:string,price:double,volume:int64,trantime*:date": _i2e is
		// [0,3,1,2] and _e2i is [0,2,3,1], so each list inverts the other. Key fields keep their
		// relative order, and so do non-key fields.
		for( int ie = 0, ii = 0, i=_keyCount; ie < s.length; ie++ ) {
			if( _keys.get(ie) ) {
				_e2i.add(ie,Integer.valueOf(ii));
				ii++;
			} else {
				_e2i.add(ie,Integer.valueOf(i));
				i++;
			}
		}
	}
	
	/**
	 * Matching is exact and case-sensitive, after the caller has trimmed the text.
	 */
	private FieldTypes string2type(String type) {
		if( 0 == type.compareTo("int32" )  )  return FieldTypes.INT32;
		if( 0 == type.compareTo("int64" )  )  return FieldTypes.INT64;
		if( 0 == type.compareTo("double")  )  return FieldTypes.DOUBLE;
		if( 0 == type.compareTo("date"  )  )  return FieldTypes.DATETIME;
		if( 0 == type.compareTo("stamp" )  )  return FieldTypes.TIMESTAMP;
		if( 0 == type.compareTo("string")  )  return FieldTypes.UTF8STR;
		if( 0 == type.compareTo("money" )  )  return FieldTypes.MONEY;
		if( 0 == type.compareTo("blob"  )  )  return FieldTypes.BINARY;
		if( 0 == type.compareTo("rstring") )  return FieldTypes.RUTF8STR;
		if( 0 == type.compareTo("array(i32)") ) return FieldTypes.ARRAY_I32;
		if( 0 == type.compareTo("array(i64)") ) return FieldTypes.ARRAY_I64;
		if( 0 == type.compareTo("array(dbl)") ) return FieldTypes.ARRAY_DBL;
		return FieldTypes.UNKNOWN;
	}
	
	private String type2string(datavar.FieldTypes ft) {
		switch (ft) {
		case INT32:
			return "int32";

		case INT64:
			return "int64";
			
		case DOUBLE:
			return "double";
			
		case DATETIME:
			return "date";
			
		case TIMESTAMP:
			return "stamp";
			
		case UTF8STR:
			return "string";
		
		case MONEY:
			return "money";
			
		case BINARY:
			return "blob";
			
		case RUTF8STR:
			return "rstring";
			
		case ARRAY_I32:
			return "array(i32)";
			
		case ARRAY_I64:
			return "array(i64)";
			
		case ARRAY_DBL:
			return "array(dbl)";
					
		// The following are illegal inputs
		default:
		case UNKNOWN:
			return "unknown";
		}
	}
	
	@Override
	public int getNumFields() {return  _fields.size();}
	
	@Override
	public int getNumKeyFields() {return _keyCount;}
	
	/**
	 * These getters return the internal lists, not copies, so changes made by callers alter this
	 * schema.
	 */
	@Override
	public ArrayList<String> getNames() {return _fields;}
	
	@Override
	public ArrayList<datavar.FieldTypes> getTypes() {return _types;}
	
	@Override
	public ArrayList<Boolean> getKeys() {return _keys;}
	
	@Override
	public ArrayList<Integer> getExt2Intperm() {return _e2i;}
	
	@Override
	public ArrayList<Integer> getInt2Extperm() {return _i2e;}
	
	/** Convert a schema to a serialized string
	 * 
	 * @return serialized schema
	 */
	@Override public String serialize() {
		// Fields are written in external order with blanks dropped, so the result parses back to
		// the same fields, keys and types.
		StringBuilder b = new StringBuilder();
		for( int i=0; i<_fields.size(); i++) {
			if( i != 0 ) b.append(',');
			b.append(_fields.get(i));
			if( _keys.get(i) ) b.append('*');
			b.append(':');
			b.append(type2string(_types.get(i)));
		}
		
		return b.toString();
	}
	
	/**
	 * An index outside 0..getNumFields()-1 throws IndexOutOfBoundsException.
	 */
	@Override
	public Integer int2extIndex(int i) { return _i2e.get(i); }
	
	@Override
	public Integer ext2intIndex(int e) { return _e2i.get(e); }

}
