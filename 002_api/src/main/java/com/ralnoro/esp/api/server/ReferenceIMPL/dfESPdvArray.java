package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds one inline array of int32, int64 or double. Only the field that matches _arrayType is ever
 * non-null, and makeNull keeps it so.
 */
public class dfESPdvArray extends dfESPdatavarABS {
	private Integer[]	i32;
	private Long[]		i64;
	private Double[]	dbl;   
	public  enum ArrayTypes 
	   { 
		     _I32 (0), _I64 (1), _DBL (2);

		     private int type;
		     
		     ArrayTypes(int type) 
		     {
		    	 this.type=type;
		     }
		     public int value() { return this.type; }
	   }
	
	private ArrayTypes _arrayType;
	
	public dfESPdvArray(ArrayTypes aType) {
		this.makeNull(aType);
	}
	
	public dfESPdvArray(Integer N, ArrayTypes aType, Integer[] data, Integer maxArrayLength) {
		this.setValue(N, aType, data, maxArrayLength);
	}
	public dfESPdvArray(Integer N, ArrayTypes aType, Long[] data, Integer maxArrayLength) {
		this.setValue(N, aType, data, maxArrayLength);
	}
	public dfESPdvArray(Integer N, ArrayTypes aType, Double[] data, Integer maxArrayLength) {
		this.setValue(N, aType, data, maxArrayLength);
	}

	// Construct array from a bracketed, semicolon separated list of data.
	//   ArrayTypes t	An enumerated type of dfESPdvArray
	//   String s		String representing a semicolon delimited set of values.
	public dfESPdvArray(ArrayTypes t, String s) {
		// Only input wrapped in square brackets is parsed, as in "[1;2;3]". The brackets are left
		// out of every element substring. Other text leaves a null array of type t.
		makeNull(t); 
		if(s.charAt(0)=='[' && s.charAt(s.length()-1)==']') { 
			// We don't know how many elements.
			List<Integer> i32_l = null;
			List<Long>    i64_l = null;
			List<Double>  dbl_l = null;
			switch(this._arrayType) {
			case _I32: i32_l = new ArrayList<Integer>(); break;
			case _I64: i64_l = new ArrayList<Long>();	 break;
			case _DBL: dbl_l = new ArrayList<Double>();	 break;
			}
			int end = s.length()-1, start=1, index=-1;
			String val;
			// Each pass takes the text up to the next ';'. The last element runs to the closing
			// bracket, so "[4;5]" yields 4 and then 5. "[]" is an empty array, and "null" an
			// unset slot, as toString writes them.
			if(end > start) do {
				index = s.indexOf(';', start);
				if(index==-1)
					val = s.substring(start, end);
				else {
					val = s.substring(start, index);
					start=index+1;
				}
				switch(this._arrayType) {
				case _I32: i32_l.add(val.equals("null") ? null : new Integer(val)); break;
				case _I64: i64_l.add(val.equals("null") ? null : new Long(val));	break;
				case _DBL: dbl_l.add(val.equals("null") ? null : new Double(val));	break;
				}
			} while(index!=-1);
			switch(this._arrayType) {
			case _I32: this.i32 = i32_l.toArray(new Integer[i32_l.size()]); break;
			case _I64: this.i64 = i64_l.toArray(new Long[i64_l.size()]);	break;
			case _DBL: this.dbl = dbl_l.toArray(new Double[dbl_l.size()]);	break;
			}
			this._null = false;
		}
	}
	
	@Override
	public String toString() {
		String val="[]";
		if(!this._null) {
			switch(this._arrayType) {
			case _I32: val = Arrays.toString(this.i32); break;
			case _I64: val = Arrays.toString(this.i64); break;
			case _DBL: val = Arrays.toString(this.dbl); break;
			}
			// Turns Arrays.toString output into the form the String constructor reads: "[1, 2, 3]"
			// becomes "[1;2;3]".
			val=val.replace(", ",";");
		}
		return val;
	}
	
	// N is the number of defined elements
	// maxArrayLength - if greater than N, the array is allocated with that size
	public void setValue(Integer N, ArrayTypes t, Integer[] data, Integer maxArrayLength) {
		this.makeNull(t);
		if(data!=null) {
			this._null=false;
			// Allocates the larger of the two sizes. With N=2 and maxArrayLength=5 the array has 5
			// slots, and the last 3 stay null.
			int len = (maxArrayLength>N ? maxArrayLength : N);

			switch(this._arrayType) {
			case _I32: 
				this.i32 = new Integer[len];
				for(int i=0;i<N;i++) this.i32[i]=data[i];
				break; 
			case _I64: 
				this.i64 = new Long[len];
				for(int i=0;i<N;i++) this.i64[i]=new Long((long)data[i]);
				break;
			case _DBL: 
				this.dbl = new Double[len];
				for(int i=0;i<N;i++) this.dbl[i]=new Double((double)data[i]);
				break;
			}
		}
	}
	
	// Long array
	public void setValue(Integer N, ArrayTypes t, Long[] data, Integer maxArrayLength) {
		this.makeNull(t);
		if(data!=null) {
			this._null=false;
			int len = (maxArrayLength>N ? maxArrayLength : N);

			switch(this._arrayType) {
			case _I32: 
				this.i32 = new Integer[len];
				// Narrowing to int keeps only the low 32 bits of each value.
				for(int i=0;i<N;i++) this.i32[i]=data[i].intValue();
				break; 
			case _I64: 
				this.i64 = new Long[len];
				for(int i=0;i<N;i++) this.i64[i]=data[i];
				break;
			case _DBL: 
				this.dbl = new Double[len];
				for(int i=0;i<N;i++) this.dbl[i]=new Double((double)data[i]);
				break;
			}
		}
	}
	
	// Double array
	public void setValue(Integer N, ArrayTypes t, Double[] data, Integer maxArrayLength) {
		makeNull(t);
		if(data!=null) {
			this._null=false;
			int len = (maxArrayLength>N ? maxArrayLength : N);

			switch(this._arrayType) {
			case _I32: 
				this.i32 = new Integer[len];
				// The conversion drops the fractional part toward zero: 2.9 becomes 2 and -2.9
				// becomes -2.
				for(int i=0;i<N;i++) this.i32[i]=data[i].intValue();
				break; 
			case _I64: 
				this.i64 = new Long[len];
				for(int i=0;i<N;i++) this.i64[i]=data[i].longValue();
				break;
			case _DBL: 
				this.dbl = new Double[len];
				for(int i=0;i<N;i++) this.dbl[i]=data[i];
				break;
			}
		}
	}
	
	@Override
	public Object getValue() {
		Object obj = null;
		switch(this._arrayType) {
			case _I32: obj = this.i32; break; 
			case _I64: obj = this.i64; break; 
			case _DBL: obj = this.dbl; break; 
		}
		return obj;
	}
	

	@Override
	public int lengthInBytes() {
		int len = 0;
		if(!(this._null || this.isPartialUpdate())) len = 10;
		return len;	
	}
	@Override
	public int getBlobLength() {
		int len = 0;
		if(!(this._null || this.isPartialUpdate()))
			switch(this._arrayType) {
			// A fixed 8 bytes plus the element size times the allocated length. Three int32 slots
			// give 8+12=20, and three doubles give 8+24=32.
			case _I32: len = 8+(4*this.i32.length); break;
			case _I64: len = 8+(8*this.i64.length); break;
			case _DBL: len = 8+(8*this.dbl.length); break;
			} 
		return len;	
	}
	
	/**
	 * Passes the full allocated length as N, so null slots past the defined elements are copied as
	 * null too. A null value copies as a null array of the same type.
	 */
	public dfESPdvArray deepCopy() {
		if(this._null) return new dfESPdvArray(this._arrayType);
		dfESPdvArray obj = null;
		switch(this._arrayType) {
			case _I32: obj= new dfESPdvArray(this.i32.length,ArrayTypes._I32, this.i32, this.i32.length); break;
			case _I64: obj= new dfESPdvArray(this.i64.length,ArrayTypes._I64, this.i64, this.i64.length); break;
			case _DBL: obj= new dfESPdvArray(this.dbl.length,ArrayTypes._DBL, this.dbl, this.dbl.length); break;
		}
		return obj;
	}
	
	// Get the type of array
	public ArrayTypes getAType() {
		return this._arrayType;
	}
	
	// Get the number of elements in the array
	public int getN() {
		// Counts allocated slots, including any null ones left by a larger maxArrayLength.
		int n=0;
		switch(this._arrayType) {
		case _I32: n=this.i32.length; break;
		case _I64: n=this.i64.length; break;
		case _DBL: n=this.dbl.length; break;
		} 
		return n; 
	}
	
	public Integer[] getArrayI32() {
		return this.i32;
	}
	public Long[] getArrayI64() {
		return this.i64;
	}
	public Double[] getArrayDbl() {
		return this.dbl;
	}
	public int getI32(int idx) {
		// Unboxing a null slot throws NullPointerException.
		return this.i32[idx];
	}
	public long getI64(int idx) {
		return this.i64[idx];
	}
	public double getDbl(int idx) {
		return this.dbl[idx];
	}
	
	// Helper function for setting arrays
	private void makeNull(ArrayTypes aType) {
		// Clears all three arrays before the type is set, so changing type leaves no stale data
		// behind.
		this.i32 = null;
		this.i64 = null;
		this.dbl = null;
		this._null = true;
		this._arrayType = aType;
		
		switch(aType) {
		case _I32: this._type=datavar.FieldTypes.ARRAY_I32; break;
		case _I64: this._type=datavar.FieldTypes.ARRAY_I64; break;
		case _DBL: this._type=datavar.FieldTypes.ARRAY_DBL; break;
		}
	}

}
