/*
 * Converts strings to and from GZIP-compressed byte arrays, using UTF-8 for the text. For any
 * non-empty string, decompress(compress(s)) returns s. Both methods log exceptions instead of
 * throwing them. Each method creates its own streams, so no state is shared between calls.
 */
package kd.hr.hies.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 超长文本压缩工具类（支持GZ压缩、解压）
 */
public class TextCompressUtil {

	private static final Log LOGGER = LogFactory.getLog(TextCompressUtil.class);

	private static final String ENCODE = "utf-8";

	/**
	 * 文本gz压缩，空文本返回null
	 */
	public static byte[] compress(String str) {
		// Null and empty input both return null, and decompress(null) also returns null, so an
		// empty string comes back as null rather than "".
		if (str == null || str.isEmpty()) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes(ENCODE));
		} catch (Exception e) {
			LOGGER.error("GZipUtils.compress error", e);
		} finally {
			if (null != gzip) {
				try {
					// Closing the GZIP stream writes the remaining compressed data and the GZIP
					// trailer, so out holds a complete stream only after this step; that is why
					// toByteArray runs after the finally block.
					gzip.close();
				} catch (Exception e) {
					LOGGER.error("GZipUtils.compress gzip close error", e);
				}
			}
		}
		return out.toByteArray();
	}

	/**
	 * 文本gz解压缩，失败时返回null
	 */
	public static String decompress(byte[] compressedStr) {
		if (compressedStr == null) {
			return null;
		}
		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		GZIPInputStream gZipIns = null;
		String decompressed = null;
		try {
			out = new ByteArrayOutputStream();
			in = new ByteArrayInputStream(compressedStr);
			gZipIns = new GZIPInputStream(in);
			byte[] buffer = new byte[1024];
			int offset;
			// read returns how many bytes it produced, which can be fewer than 1024, so only that
			// count is copied; -1 marks the end of the stream.
			while ((offset = gZipIns.read(buffer)) != -1) {
				out.write(buffer, 0, offset);
			}
			// All bytes are collected before decoding, so a multi-byte UTF-8 character split
			// across two 1024-byte chunks still decodes correctly.
			decompressed = new String(out.toByteArray(), ENCODE);
		} catch (Exception e) {
			// On a bad GZIP header or corrupt data, decompressed stays null and the method returns
			// null.
			LOGGER.error("GZipUtils.decompress error", e);
		} finally {
			if (null != gZipIns) {
				try {
					gZipIns.close();
				} catch (Exception e) {
					LOGGER.error("GZipUtils.decompress gZipIns close error", e);
				}
			}
			if (null != in) {
				try {
					in.close();
				} catch (Exception e) {
					LOGGER.error("GZipUtils.decompress in close error", e);
				}
			}
			if (null != out) {
				try {
					out.close();
				} catch (Exception e) {
					LOGGER.error("GZipUtils.decompress out close error", e);
				}
			}
		}
		return decompressed;
	}
}
