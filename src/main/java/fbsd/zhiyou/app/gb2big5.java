/*
 * Converts text between the two encodings by table lookup. gb2big5 and big52gb first encode the
 * string in the source charset, then convert maps each two-byte code through that direction's
 * table and returns bytes in the other charset. Both tables are read from raw resources once, by
 * the first getInstance call, and that one instance is then shared by every caller.
 */
package fbsd.zhiyou.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Converts text between simplified and traditional characters. The raw table gb2big5 holds the
 * Big5 code of each GB2312 code and big52gb the GB2312 code of each Big5 code, two big-endian
 * bytes a code, row by row; 0 marks a code with no counterpart, which comes out as '?'.
 */
public class gb2big5 {
	private static gb2big5 instance = null;
	private final byte[] gbTable;
	private final byte[] big5Table;

	private gb2big5(Context context) {
		gbTable = readRaw(context, R.raw.gb2big5);
		big5Table = readRaw(context, R.raw.big52gb);
	}

	public static synchronized gb2big5 getInstance(Context context) {
		if (instance == null) {
			instance = new gb2big5(context);
		}
		return instance;
	}

	/** Returns the text in traditional characters, encoded as Big5. */
	public byte[] gb2big5(String text) {
		return convert(text.getBytes(Charset.forName("GB2312")), gbTable, false);
	}

	/** Returns the text in simplified characters, encoded as GB2312. */
	public byte[] big52gb(String text) {
		return convert(text.getBytes(Charset.forName("big5")), big5Table, true);
	}

	/**
	 * Bytes below 0x80 pass through, as does a final lead byte with no trail; every other byte
	 * starts a pair. Example: GB2312 B0 A1 gives column 0 and index ((0xB0-0xA1)*94+0)*2 = 2820,
	 * while Big5 A4 A1 gives column 0xA1-0x62 = 63, which falls right after the 63 trails
	 * 0x40-0x7E.
	 */
	private static byte[] convert(byte[] in, byte[] table, boolean fromBig5) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
		for (int i = 0; i < in.length; i++) {
			int lead = in[i] & 0xff;
			if (lead < 0x80 || i + 1 == in.length) {
				out.write(lead);
				continue;
			}
			int trail = in[++i] & 0xff;
			// GB2312 rows hold 94 codes (trail 0xA1-0xFE); Big5 rows hold 157 (trail 0x40-0x7E,
			// then 0xA1-0xFE).
			int column = !fromBig5 ? trail - 0xA1 : trail < 0x80 ? trail - 0x40 : trail - 0x62;
			int index = ((lead - 0xA1) * (fromBig5 ? 157 : 94) + column) * 2;
			// A lead below 0xA1 gives a negative index, and an index past the table's end is
			// refused, so both print '?' instead of throwing.
			if (index >= 0 && column >= 0 && index + 1 < table.length && table[index] != 0) {
				out.write(table[index]);
				out.write(table[index + 1]);
			} else {
				out.write('?');
			}
		}
		return out.toByteArray();
	}

	private static byte[] readRaw(Context context, int id) {
		InputStream is = context.getResources().openRawResource(id);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			is.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the conversion table " + id, e);
		}
	}
}
