/*
 * Computes frame buffer sizes and checks frame dimensions for the YV12 and NV21 camera formats
 * (plus RGB and RGBA for stream data), sorts a width and height into one of four aspect ratios,
 * and unpacks a YV12 or NV21 frame into a Y plane and an interleaved VU plane. All methods are
 * static and keep no state.
 */
package com.velviria.android.base;

import android.graphics.ImageFormat;
import android.os.Build;

public class StreamUtils {
	/**
	 * Returned by CalculatePictureRatio; ratioNone covers every other shape, squares included.
	 */
	public static enum PictureRatio {
		ratioNone,
		ratio16to9,
		ratio9to16,
		ratio4to3,
		ratio3to4;
	}

	/**
	 * Returns the byte count of one frame in the given android.graphics.ImageFormat, or -1 for any
	 * format besides RGB_565, YV12 and NV21.
	 */
	public static int  BufferSizeFromImageFormat(int width, int height, int imgfmt) {
		int bsize = -1;
		int bpp = ImageFormat.getBitsPerPixel(imgfmt);
		switch (imgfmt) {
		case ImageFormat.RGB_565:
			// bpp is 16 for RGB_565, so 640x480 needs 640*480*2 = 614,400 bytes.
			bsize = width * height * (bpp / 8);
			break;
		case ImageFormat.YV12:
			// need 16 bytes label alignement on all width pixels in one line
	        int yStride   = (width + 0xF) & ~0xF;
	        // Each chroma plane is height/2 rows of vStride, so vStride*height covers V and U
	        // together; for 100x100, yStride is 112, vStride is (56+15)&~15 = 64, and the total is
	        // 11,200 + 6,400 = 17,600.
	        int vStride = (yStride / 2 + 0xF) & ~0xF;
	        int ysize = yStride * height;
	        int vsize = vStride * height;
	        bsize = ysize + vsize;
			break;
		case ImageFormat.NV21:
			// NV21 rows round up to 8 bytes and the interleaved VU plane is half the Y plane;
			// 100x100 gives stride 104 and 10,400 + 5,200 = 15,600 bytes.
			yStride = (width + 0x7) & ~0x7;
	        ysize = yStride * height;
	        int uvsize = yStride * height / 2;
	        bsize = ysize + uvsize;
			break;
		default:
			bsize = -1;
			break;
		}
		return bsize;
	}

	/**
	 * Accepts only YV12 with width a positive multiple of 16 and NV21 with width a positive
	 * multiple of 8, each with a positive even height; RGB_565 and every other format return
	 * false.
	 */
	public static boolean CheckSizeIsLegalForImageFormat(int width, int height, int imgfmt) {
		if (imgfmt == ImageFormat.YV12) {
			if (width <= 0 || (width % 16) != 0 || height <= 0 || (height % 2) != 0) {
				return false;
			}
			// take as legal.
			return true;
		}
		else if (imgfmt == ImageFormat.NV21) {
			if (width <= 0 || (width % 8) != 0 || height <= 0 || (height % 2) != 0) {
				return false;
			}
			// take as legal.
			return true;
		}
		return false;
	}
	
	/**
	 * Same rules as the ImageFormat check for YV12 and NV21; RGB and RGBA need only a positive
	 * even width and height, and any other format is rejected.
	 */
	public static boolean CheckSizeIsLegalForStreamDataFormat(int width, int height, StreamData.PictureDescription.Format imgfmt) {
		if (imgfmt == StreamData.PictureDescription.Format.YV12) {
			if (width <= 0 || (width % 16) != 0 || height <= 0 || (height % 2) != 0) {
				return false;
			}
			// take as legal.
			return true;
		}
		else if (imgfmt == StreamData.PictureDescription.Format.NV21) {
			if (width <= 0 || (width % 8) != 0 || height <= 0 || (height % 2) != 0) {
				return false;
			}
			// take as legal.
			return true;
		}
		else if (imgfmt == StreamData.PictureDescription.Format.RGB || imgfmt == StreamData.PictureDescription.Format.RGBA) {
			if (width <= 0 || (width % 2) != 0 || height <= 0 || (height % 2) != 0) {
				return false;
			}
			// take as legal.
			return true;
		}
		return false;
	}
	
	/**
	 * Compares cross-products, so no division or rounding is needed: 1920x1080 gives 16*1080 =
	 * 17,280 = 9*1920, hence ratio16to9, and 640x480 gives ratio4to3; equal sides take the else
	 * branch and match neither portrait test.
	 */
	public static PictureRatio CalculatePictureRatio(int width, int height) {
		if (width > height) {
			if (16 * height == 9 * width)
				return PictureRatio.ratio16to9;
			if (4 * height == 3 * width)
				return PictureRatio.ratio4to3;
		}
		else {
			if (9 * height == 16 * width)
				return PictureRatio.ratio9to16;
			if (3 * height == 4 * width)
				return PictureRatio.ratio3to4;
		}
		return PictureRatio.ratioNone;
	}

	/**
	 * The luminance plane and the interleaved VU plane, without row padding. A YV12 frame (Y, V, U
	 * with 16-aligned strides) is repacked into that layout.
	 */
	public static byte[][] SplitNV21Planes(byte[] buffer, StreamData.PictureDescription desc) {
		int w = desc.width;
		int h = desc.height;
		// Output sizes assume even w and h; the VU plane holds w/2 pairs per row for h/2 rows.
		byte[] y = new byte[w * h];
		byte[] vu = new byte[w * h / 2];
		if (desc.fmt == StreamData.PictureDescription.Format.YV12) {
			int yStride = (w + 0xF) & ~0xF;
			int cStride = (yStride / 2 + 0xF) & ~0xF;
			int vOffset = yStride * h;
			// U follows V, which is h/2 rows of cStride; 100x100 gives yStride 112, cStride 64,
			// vOffset 11,200 and uOffset 14,400.
			int uOffset = vOffset + cStride * h / 2;
			// Copies only w bytes of each padded Y row, dropping the stride padding.
			for (int row = 0; row < h; ++row)
				System.arraycopy(buffer, row * yStride, y, row * w, w);
			for (int row = 0; row < h / 2; ++row) {
				for (int col = 0; col < w / 2; ++col) {
					// Each chroma pair becomes V then U within one output row of w bytes.
					vu[row * w + col * 2] = buffer[vOffset + row * cStride + col];
					vu[row * w + col * 2 + 1] = buffer[uOffset + row * cStride + col];
				}
			}
		}
		else {
			// Any other format is taken as tightly packed NV21: Y first, then VU, with no padding.
			System.arraycopy(buffer, 0, y, 0, w * h);
			System.arraycopy(buffer, w * h, vu, 0, w * h / 2);
		}
		return new byte[][] { y, vu };
	}
	
	/**
	 * timestamp is UTC time, unit: millisecond.
	 * get the value through "System.currentTimeMillis()".
	 */
	public static long  CurrentTimestamp() {
		return System.currentTimeMillis();
	}

	/**
	 * to determine what platform API feature is supported.
	 */
	public static int GetPlatformAPILevel() {
		return Build.VERSION.SDK_INT;
	}
}
