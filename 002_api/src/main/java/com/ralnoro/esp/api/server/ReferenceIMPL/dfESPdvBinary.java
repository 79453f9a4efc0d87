/*
 * Holds an optional BINARY field value as a byte blob, taking it either as raw bytes or as Base64
 * text, and classifies the content by its leading bytes into one of the BlobTypes. Both value
 * constructors go through setValue, which copies the input, clears the null flag and runs the
 * signature check, so the type is worked out again on every new value. toString and getBase64 turn
 * the bytes back into Base64 text, and deepCopy rebuilds the value through the byte constructor.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

public class dfESPdvBinary extends dfESPdatavarABS {
	private byte[] _data;
	public  enum BlobTypes 
	   { 
		     _JPG (0),  _PNG (1), _GIF (2),   _TIFF (3), 
		     _BMP (4),  _WEBP (5),_ICO (6),   _RSTRING (7),
		     _ARRAY (8),_UNKNOWN (9);

		     private int type;
		     
		     BlobTypes(int type) 
		     {
		    	 this.type=type;
		     }
		     public int value() { return this.type; }
	   }
	private BlobTypes _blobType;
	
	public dfESPdvBinary() {
		this._null = true;
		this._type = datavar.FieldTypes.BINARY;
		this._blobType = BlobTypes._UNKNOWN;
	}

	/**
	 * The text is decoded first, and setValue then copies the decoded array a second time.
	 */
	public dfESPdvBinary(String base64) {
		this._type = datavar.FieldTypes.BINARY;
		this.setValue(Base64.decodeBase64(base64));
	}

	public dfESPdvBinary(byte[] bytes) {
		this._type = datavar.FieldTypes.BINARY;
		this.setValue(bytes);
	}

	@Override
	public String toString() {
		return this.getBase64();
	}
	public void setValue(byte[] bytes) {
		if(bytes!=null) {
			this._null=false;
			// The copy keeps later changes to the caller's array out of this value; getValue, by
			// contrast, hands out the internal array itself.
			this._data = Arrays.copyOf(bytes,bytes.length);
			this._blobType = getImageTypeByMagic();
		} else {
			// Only the flag and the type change here; _data keeps whatever it held before.
			this._null=true;
			this._blobType = BlobTypes._UNKNOWN;
		}
	}
	public byte[] getValue() {
		return this._data;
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
		// This is the raw byte count, not the Base64 length, so a 20-byte image gives 20.
		if(!(this._null || this.isPartialUpdate())) len = this._data.length;
		return len;	
	}
	public dfESPdvBinary deepCopy() {
		return this._null ? new dfESPdvBinary() : new dfESPdvBinary(this._data);
	}
	public String getBase64() {
		String b64;
		if(this._null) b64=""; 
		else b64 = new String(Base64.encodeBase64(this._data));
		return b64;
	}
	public BlobTypes getBlobType() {
		return this._blobType;
	}
	private BlobTypes getImageTypeByMagic() {
		BlobTypes type=BlobTypes._UNKNOWN;
		// Inputs shorter than 16 bytes stay _UNKNOWN, which also keeps every fixed-offset read
		// below in bounds, up to byte 11 for the RIFF check.
		if(this._data.length<16) return type;
		// The first byte only picks a branch; each branch then compares the longer signature, and
		// a mismatch leaves _UNKNOWN.
		switch(this._data[0]) {
		case (byte)0xFF:
			// case FF D8 FF: JFIF - JPG, JPEG
			byte[]JPG_magic = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF };
			if(Arrays.equals(Arrays.copyOf(this._data,3), JPG_magic))
				type=BlobTypes._JPG;
			break;
		case (byte) 0x42:
			// case 42 4D     : BMP
			if(this._data[1]==0x4D) type=BlobTypes._BMP;
			break;
		case (byte) 0x47:
			// case 47 49 46 38 37 61 or 47 49 46 38 39 61 : GIF - 1987GIF,1989/90GIF
		    String head = new String(this._data,0, 6);
		    if(head.equals("GIF87a") || head.equals("GIF89a")) type=BlobTypes._GIF;
			break;
		case (byte) 0x49:
			// case 49 49 2A 00 or 4D 4D 2A 00 :TIFF
			byte[]TIFF_E_magic = { 0x49, 0x49, 0x2A, 0x00 };
			if(Arrays.equals(Arrays.copyOf(this._data,4), TIFF_E_magic))
				type=BlobTypes._TIFF;
			break;
		case (byte) 0x4D:
			byte[]TIFF_I_magic = { 0x4D, 0x4D, 0x2A, 0x00 };
			if(Arrays.equals(Arrays.copyOf(this._data,4), TIFF_I_magic))
				type=BlobTypes._TIFF;
			break;
		case (byte) 0x89:
    		// case 89 50 4E 47 0D 0A 1A 0A        : PNG
			byte[]PNG_magic = { (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,
					(byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A };
			if(Arrays.equals(Arrays.copyOf(this._data,8), PNG_magic))
				type=BlobTypes._PNG;
			break;
		case (byte) 0x00: 
			// case 00 00 01 00 or 00 00 02 00 : ICO
			byte[]ICO_magic1 = { 0x00, 0x00, 0x01, 0x00 };
			if(Arrays.equals(Arrays.copyOf(this._data,4), ICO_magic1))
				type=BlobTypes._ICO;
			else {
				byte[]ICO_magic2 = { 0x00, 0x00, 0x02, 0x00 };
				if(Arrays.equals(Arrays.copyOf(this._data,4), ICO_magic2))
					type=BlobTypes._ICO;
			}
			break;
		case (byte) 0x52: 
			// case 52 49 46 46 ?? ?? ?? ?? 57 45 42 50 : WEBP
		    String RIFF = new String(this._data,0, 4);
		    if(RIFF.equals("RIFF")) {
			    // Bytes 4 to 7 are skipped, and only the tag at offset 8 is compared.
			    String WEBP = new String(this._data,8,4);
			    if(WEBP.equals("WEBP")) type=BlobTypes._WEBP;
		    }
			break;
		}

		return type;
	}
}
