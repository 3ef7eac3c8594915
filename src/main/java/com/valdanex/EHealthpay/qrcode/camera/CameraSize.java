/*
 * Mutable width and height pair for camera sizes, with a copy constructor, an area product and
 * equality on both dimensions.
 */
package com.valdanex.EHealthpay.qrcode.camera;

public class CameraSize {
	public int width;
	public int height;
	
	public CameraSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public CameraSize(CameraSize s) {
		this.width = s.width;
		this.height = s.height;
	}

	/**
	 * Plain int product, so very large dimensions can overflow.
	 */
	public int area() {
		return this.width * this.height;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CameraSize))
			return false;
		
		CameraSize s = (CameraSize)o;
		return this.width == s.width && this.height == s.height;
	}

	@Override
	public String toString() {
		// Width and height joined by x, for example 640x480.
		return this.width + "x" + this.height;
	}
}
