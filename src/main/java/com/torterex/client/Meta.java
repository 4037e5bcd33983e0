/*
 * Decodes a binary market-structure description into an object tree and formats request parameters
 * back into fixed-width text. A Market holds enumeration types, tables and transactions, in that
 * order; each Message holds an input Fields list and an output one, and each Field holds its type,
 * size, offset and flags. All reads go through one stream of little-endian 32-bit integers and
 * length-prefixed windows-1251 strings, so every load method must consume exactly its own part, in
 * order. After loading, Fields.analyze derives role flags, and Message.encode writes values
 * through Field.format, taking per-security decimals from Tickers.
 */
package com.torterex.client;

import com.moex.util.Caption;
import com.moex.util.Fixed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Meta {
	
	static final Charset WIN1251 = Charset.forName("windows-1251");
	static final byte ZERO = 0;
	/**
	 * Bit masks kept in Field.flags. Field.load copies only the Key, SecCode, NotNull, VarBlock
	 * and Sharp bits from the stream; the Decimals, SecBoard, MarketId, SecUnique and Asset bits
	 * are set later by Fields.analyze.
	 */
	public static final int mffKey = 0x01;
	public static final int mffSecCode = 0x02;
	public static final int mffNotNull = 0x04;
	public static final int mffVarBlock = 0x08;
	public static final int mffSharp = 0x80;
	public static final int ffFixedMask = 0x30;
	public static final int ffFixed1 = 0x10;
	public static final int ffFixed3 = 0x20;
	public static final int ffFixed4 = 0x30;
	public static final int mffDecimals = 0x0100;
	public static final int mffSecBoard = 0x0200;
	public static final int mffMarketId = 0x0400;
	public static final int mffSecUnique = 0x0800;
	public static final int mffAsset = 0x1000;
	public static final int mffContent = 0xFF02;
	public static final int mffOneChar = 0x010000;
	
	// message-level flags
	public static final int mlfKey = 0x01;
	public static final int mlfSharp = 0x02;
	public static final int mlfDecimals = 0x04;
	public static final int mlfSecBoard = 0x08;
	public static final int mlfSecCode = 0x10;
	public static final int mlfMarketId = 0x20;
	public static final int mlfSecUniq = 0x40;
	public static final int mlfVarBlock = 0x0100;
	
	/**
	 * Bits of the per-table flag word that Message.load reads only for tables.
	 */
	public static final int mmfUpdateable = 0x01;
	public static final int mmfClearOnUpdate = 0x02;
	public static final int mmfOrderBook = 0x04;

	/**
	 * Encodes the text as windows-1251 and appends a terminating zero byte, so "AB" becomes three
	 * bytes, the last one 0. Characters the charset cannot map are replaced by Charset.encode
	 * rather than raising an error.
	 */
	static byte[] win1251(String param) {
		ByteBuffer src = WIN1251.encode(param);
		int length = src.remaining();
		byte[] dest = new byte[length + 1];
		src.get(dest, 0, length);
		dest[length] = ZERO;
		return dest;
	}

	/**
	 * Builds the int from four bytes, least significant first: bytes 01 02 00 00 give 0x0201 =
	 * 513. A read past the end returns -1, which makes the OR of the four values negative, so a
	 * short read raises EOFException.
	 */
	private static int readInt(InputStream stream) throws IOException {
		int ch1 = stream.read();
		int ch2 = stream.read();
		int ch3 = stream.read();
		int ch4 = stream.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		}
		return (ch1 | (ch2 << 8) | (ch3 << 16) | (ch4 << 24));
	}
	
	/**
	 * A length prefix of zero or less yields "" and reads no more bytes. The length is checked
	 * against available() before the buffer is allocated, so a corrupt, oversized prefix fails
	 * with EOFException instead of allocating. The length counts bytes, not characters.
	 */
	private static String readStr(InputStream stream) throws IOException {
		int len = readInt(stream);
		if (len > 0) {
			if (len > stream.available()) throw new EOFException();
			byte[] buffer = new byte[len];
			int rd = stream.read(buffer);
			if (rd < len) throw new EOFException();
			return new String(buffer, WIN1251);
		} else {
			return "";
		}
	}
	
	/**
	 * Maps a stored number to an enum constant by position, so the declared order of FieldType,
	 * EnumKind and similar enums must match the stream's numbering; reordering their constants
	 * changes what is decoded.
	 */
	private static <T> T readOrdinal(InputStream stream, T[] values) throws IOException {
		int ordinal = readInt(stream);
		if ((ordinal < 0)||(ordinal >= values.length)) {
			throw new IOException("Invalid ordinal " + ordinal);
		}
		return values[ordinal];
	}
	
	/**
	 * Each entry is split at its first colon: "en:Price" gives key "en" and value "Price", and
	 * "ru:a:b" gives "ru" and "a:b". Entries with no colon are dropped. A repeated key keeps its
	 * first position but takes the last value.
	 */
	static Caption readCaption(InputStream stream) throws IOException {
		Map<String, String> items = new LinkedHashMap<>();
		for (int count = readInt(stream); count-- > 0;) {
			String temp = readStr(stream);
			int pos = temp.indexOf(':');
			if (pos < 0) continue; // skip
			items.put(temp.substring(0, pos), temp.substring(pos + 1));
		}
		return new Caption(items);
	}
	
	/**
	 * Common name, caption, description and list position for every decoded element. Its load runs
	 * first in each subclass's load, because those fields come first in the stream.
	 */
	static abstract class BaseItem {
		
		public Caption caption;
		public Caption description;
		public String name;
		public int index;

		/**
		 * Localized versions carry two caption maps. Older versions carry one string in which a
		 * NUL character separates caption from description; a NUL at position 0 does not split it,
		 * so the whole string becomes the caption. From structure version 2 on, a separate string
		 * then replaces the description.
		 */
		protected void load(InputStream stream, int version, String language,
			Factory factory) throws IOException {
			
			{
				name = readStr(stream);
				if (API.isLocalized(version)) {
					caption = readCaption(stream);
					description = readCaption(stream);
				} else {
					String temp = readStr(stream);
					int pos = temp.indexOf(0);
					if (pos > 0) {
						caption = new Caption(temp.substring(0, pos), language);
						description = new Caption(temp.substring(pos + 1), language);
					} else {
						caption = new Caption(temp, language);
						description = new Caption("", language);
					}
					if (API.justVersion(version) >= API.STRUCTURE_VERSION_2) {
						description = new Caption(readStr(stream), language);
					}
				}
				// -1 marks an item that has not yet been appended to a list; BaseList.append
				// assigns the real position.
				index = -1;
			}
		}
		
		public final Caption caption() {
			return caption;
		}
		
		public final Caption description() {
			return description;
		}
		
		public final String name() {
			return name;
		}
		
		public final int index() {
			return index;
		}
		
	}
	
	/**
	 * Keeps items in stream order, a name index, and an array snapshot for access by position.
	 * item(int) reads only the snapshot, which stays null until prepare runs after the last
	 * append. With duplicate names, every item stays in the list but find returns the later one.
	 */
	static abstract class BaseList<E extends BaseItem> implements Iterable<E> {
		
		private int count;
		final List<E> items;
		final Map<String, E> names;
		protected E[] array;

		BaseList() {
			count = 0;
			items = new ArrayList<E>();
			names = new HashMap<String, E>();
		}

		public final int size() {
			return count;
		}
		
		public E find(String name) {
			return names.get(name);
		}

		protected abstract void prepare();

		public E item(int index) {
			return array[index];
		}
		
		/**
		 * Positions are assigned in append order, so index matches the item's slot in the array
		 * built by prepare.
		 */
		void append(E item) {
			items.add(item);
			names.put(item.name, item);
			item.index = count++;
		}

		/**
		 * Reads nothing. Subclasses call it first and then read their own element count.
		 */
		protected void load(InputStream stream, int version, String language,
			Factory factory) throws IOException {
		}
		
		@Override
		public Iterator<E> iterator() {
			// The iterator is read-only, so callers cannot remove elements and desynchronise the
			// list from the name map and array.
			return Collections.unmodifiableList(items).iterator();
		}

	}
	
	/**
	 * Entry point that turns a raw structure buffer into a Market, using the factory to create
	 * fields, field lists and messages.
	 */
	static class Parser {
		
		private final Factory factory;
		
		Parser(Factory factory) {
			if (factory == null) throw new NullPointerException("factory");
			this.factory = factory;
		}
		
		public Parser() {
			this(new DefaultFactory());
		}
		
		/**
		 * Any read failure becomes ClientException UNKNOWN. A failure while closing is ignored.
		 */
		Market parse(byte[] buffer, int version, String language) throws ClientException {
			// The whole buffer is consumed as one stream; bytes left after the transactions list
			// are not checked.
			InputStream stream = new ByteArrayInputStream(buffer);
			try {
				Market market = new Market();
				market.load(stream, version, language, factory);
				return market;
			} catch (IOException err) {
				throw new ClientException(API.UNKNOWN, err);
			} finally {
				try {
					stream.close();
				} catch (IOException err) {
					// ignore
				}
			}
		}
	
	}
	
	public static class EnumItem {
		
		public final Caption caption;
		public final Caption description;
		public final String id;
		
		/**
		 * Newer record layout: id, then description, then caption. The description is read before
		 * the caption, the reverse of their field order.
		 */
		EnumItem(int version, String language, InputStream stream) throws IOException {
			id = readStr(stream);
			if (API.isLocalized(version)) {
				description = readCaption(stream);
				caption = readCaption(stream);
			} else {
				description = new Caption(readStr(stream), language);
				caption = new Caption(readStr(stream), language);
			}
		}
		
		/**
		 * Older layout packs everything into one string: a code padded to size characters, one
		 * separator character, then description and caption split by NUL. With size 2, "S
		 * \0Sell\0Sale" gives id "S", description "Sell" and caption "Sale". With no NUL, both
		 * captions share the same text. A blank code becomes a single space, and the string must
		 * be longer than size.
		 */
		EnumItem(InputStream stream, int size, String language) throws IOException {
			String temp = readStr(stream);
			String code = temp.substring(0, size).trim();
			id = (code.isEmpty() ? " " : code);
			int pos = temp.indexOf(0, size + 1);
			if (pos < 0) {
				caption = description = new Caption(temp.substring(size + 1), language);
			} else {
				description = new Caption(temp.substring(size + 1, pos), language);
				caption = new Caption(temp.substring(pos + 1), language);
			}
		}
		
	}
	
	public enum EnumKind {
	
		Check,
		Group,
		Combo
	
	};
	
	/**
	 * A named enumeration whose items are kept by id in stream order; Field.load links fields to
	 * it by name.
	 */
	public static class EnumType extends BaseItem {
		
		int size;
		EnumKind kind;
		Map<String, EnumItem> hash;
		
		EnumType() {
		}
		
		@Override
		protected void load(InputStream stream, int version, String language,
				Factory factory) throws IOException {
			super.load(stream, version, language, factory);
			// Reads the code width and the kind, then the items; size is also the code width for
			// older-version items.
			this.size = readInt(stream);
			this.kind = readOrdinal(stream, EnumKind.values());
			Map<String, EnumItem> temp = new LinkedHashMap<>();
			for (int i = readInt(stream); i > 0; i--) {
				EnumItem item = (API.justVersion(version) < API.STRUCTURE_VERSION_2) ? new EnumItem(stream, size, language) : new EnumItem(version, language, stream);
				// A repeated id replaces the earlier item's value while keeping its original
				// position.
				temp.put(item.id, item);
			}
			this.hash = Collections.unmodifiableMap(temp);
		}
		
		public final Map<String, EnumItem> items() {
			return hash;
		}
		
		/**
		 * Drops a leading 'T' only when an upper-case letter follows it: "TSide" gives "Side",
		 * while "Type" and "T" stay as they are.
		 */
		public final String getSimpleName() {
			if ((name.length() > 1)&&(name.charAt(0) == 'T')&&(Character.isUpperCase(name.charAt(1)))) {
				return name.substring(1);
			} else {
				return name;
			}
		}
		
		/**
		 * Matches by the value's toString, so a Character 'B' and the String "B" resolve alike.
		 * Null, empty text and unknown ids all give null.
		 */
		public final Caption resolve(Object value) {
			if (value == null)
				return null;
			String id = value.toString();
			if (id.isEmpty())
				return null;
			EnumItem item = hash.get(id);
			return (item == null) ? null : item.caption;
		}
		
	}
	
	public static class EnumTypes extends BaseList<EnumType> {
		
		EnumTypes() {
		}
		
		@Override
		protected void load(InputStream stream, int version, String language,
				Factory factory) throws IOException {
			super.load(stream, version, language, factory);
			for (int count = readInt(stream); count > 0; count--) {
				EnumType item = new EnumType();
				item.load(stream, version, language, factory);
				append(item);
			}
			prepare();
		}

		@Override
		protected void prepare() {
			array = new EnumType[size()];
			items.toArray(array);
		}
		
	}
	
	/**
	 * Constant order follows the stream's numbering, as read by readOrdinal.
	 */
	public enum FieldType {
		
		Char,
		Integer,
		Fixed,
		Float,
		Date,
		Time,
		FloatPoint,
		Memo;

	}
	
	/**
	 * One fixed-width column of a message. offset and size place it in the record, and decimals
	 * controls numeric scaling during formatting.
	 */
	public static class Field extends BaseItem {
		
		final Fields owner;
		int decimals;
		String defaults;
		EnumType enumeration;
		int flags;
		int offset;
		int size;
		FieldType type;
		
		/**
		 * Cached views of flags filled by analyze; all stay false until then, and later flag
		 * changes are not seen until analyze runs again.
		 */
		boolean 
			canEscape, 
			isKey,
			isOneChar,
			isDecimals,
			isSecBoard,
			isSecCode,
			isMarketId;
		
		public Field(Fields owner) {
			this.decimals = 0;
			this.defaults = "";
			this.enumeration = null;
			this.flags = 0;
			this.owner = owner;
		}
		
		@Override
		protected void load(InputStream stream, int version, String language,
				Factory factory) throws IOException {
			// Stream order: base data, size, type, decimals (version 2 and later only), the flag
			// word, the enumeration name, and default text for input lists only.
			super.load(stream, version, language, factory);
			this.size = readInt(stream);
			this.type = readOrdinal(stream, FieldType.values());
			if (API.justVersion(version) >= API.STRUCTURE_VERSION_2) {
				this.decimals = readInt(stream);
			}
			int temp = readInt(stream);
			// Older streams hold no decimals. For Fixed they come from the ffFixed bits (0x10
			// gives 1, 0x20 gives 3, 0x30 gives 4, anything else 2). Float gets -1, which
			// Fields.analyze turns into isScaleNeeded when the list has no DECIMALS field.
			if (API.justVersion(version) < API.STRUCTURE_VERSION_2) {
				switch (type) {
					case Fixed:
						switch (temp & ffFixedMask) {
							case ffFixed1:
								this.decimals = 1;
								break;
							case ffFixed3:
								this.decimals = 3;
								break;
							case ffFixed4:
								this.decimals = 4;
								break;
							default:
								this.decimals = 2;
								break;
						}
						break;
					case Float:
						this.decimals = -1;
						break;
					default:
						break;
				}
			}
			// setKey compares against the cached isKey, which is still false while loading. So a
			// set key bit is always applied here unless the message is an order book, and a clear
			// bit changes nothing.
			setKey((temp & mffKey) != 0);
			if ((temp & mffSecCode) != 0) {
				flags |= mffSecCode;
			}
			if ((temp & mffNotNull) != 0) {
				flags |= mffNotNull;
			}
			// The variable-block bit is copied to the list's flags because Message.encode checks
			// only the list-level bit before looking for repeating fields.
			if ((temp & mffVarBlock) != 0) {
				flags |= mffVarBlock;
				owner.flags |= mlfVarBlock;
			}
			if ((temp & mffSharp) != 0) {
				flags |= mffSharp;
				owner.flags |= mlfSharp;
			}
			// Single-character Char fields get mffOneChar, which analyze exposes as isOneChar.
			if ((type == FieldType.Char)&&(size == 1)) {
				flags |= mffOneChar;
			}
			String enumName = readStr(stream);
			// The lookup goes through the list, its message and its market, so enumerations must
			// already be loaded; Market.load loads them before the messages. An unknown name
			// leaves enumeration null.
			enumeration = owner.owner.owner.enumerations.find(enumName);
			if (owner.input) {
				this.defaults = readStr(stream);
			}
		}
		
		public final int decimals() {
			return decimals;
		}
		
		public String defaults() {
			return defaults;
		}
		
		public final EnumType enumeration() {
			return enumeration;
		}
		
		public final int flags() {
			return flags;
		}
		
		public final int offset() {
			return offset;
		}
		
		public final int size() {
			return size;
		}
		
		public final FieldType type() {
			return type;
		}
		
		/**
		 * Does nothing for order-book messages. Message.load sets isOrderbook before loading
		 * fields, so that test already holds during Field.load. Removing the last key field also
		 * clears the list's mlfKey bit.
		 */
		final void setKey(boolean isKey) {
			if (isKey == isKey()) return;
			Message table = owner.owner;
			if (table.isOrderbook()) {
				return;
			}
			if (isKey) {
				flags |= mffKey;
				owner.flags |= mlfKey;
				owner.keys.add(this);
			} else {
				flags &= ~mffKey;
				owner.keys.remove(this);
				if (owner.keys.isEmpty())
					owner.flags &= ~mlfKey;
			}
		}
		
		/**
		 * Must run after Fields.analyze has added the derived role bits, which is why
		 * Fields.analyze calls it only at the end of its flag changes.
		 */
		final void analyze() {
			
			this.canEscape = ((flags & mffSharp) != 0);
			this.isKey = ((flags & mffKey) != 0);
			this.isOneChar = ((flags & mffOneChar) != 0);
			this.isDecimals = ((flags & mffDecimals) != 0);
			this.isSecBoard = ((flags & mffSecBoard) != 0);
			this.isSecCode = ((flags & mffSecCode) != 0);
			this.isMarketId = ((flags & mffMarketId) != 0);
		}

		public final boolean canEscape() {
			return canEscape;
		}
		
		public final boolean isKey() {
			return isKey;
		}

		public final boolean isOneChar() {
			return isOneChar;
		}

		public final boolean isDecimals() {
			return isDecimals;
		}
		
		public final boolean isSecBoard() {
			return isSecBoard;
		}
		
		public final boolean isSecCode() {
			return isSecCode;
		}
		
		public final boolean isMarketId() {
			return isMarketId;
		}

		static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
		static final DateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");
		
		/**
		 * Writes a minus sign first, then zero-pads the digits so the total reaches space: -42
		 * with space 5 gives "-0042" and returns 5. Wider numbers are written whole, and the
		 * return value is their real length, which the caller compares with the field size.
		 */
		static int format(StringBuilder builder, int space, long value) {
			final String s;
			int l;
			if (value < 0) {
				s = Long.toString(-value);
				l = s.length() + 1;
				builder.append('-');
			} else {
				s = Long.toString(value);
				l = s.length();
			}
			for (;l < space; l++) {
				builder.append('0');
			}
			builder.append(s);
			return l;
		}
		
		/**
		 * Cuts the value toward zero at the given scale and writes the unscaled digits with no
		 * decimal point: 12.345 with 2 decimals gives 1234.
		 */
		static int formatPlain(StringBuilder builder, int space, BigDecimal value, int decimals) {
			return format(builder, space, value.setScale(decimals, RoundingMode.DOWN).unscaledValue().longValue());
		}
		
		/**
		 * A negative target scale leaves the value unchanged. Otherwise the raw value is
		 * multiplied or divided by Fixed.factor of the scale difference, so dropping digits
		 * truncates.
		 */
		static Fixed scaleTo(Fixed fixed, int scale) {
			if (scale < 0) return fixed;
			int delta = scale - fixed.scale();
			if (delta == 0) return fixed;
			if (delta > 0) {
				return Fixed.valueOf(fixed.value() * Fixed.factor(delta), scale);
			} else {
				return Fixed.valueOf(fixed.value() / Fixed.factor(-delta), scale);
			}
		}
		
		/**
		 * The sign goes before the zero padding, and the magnitude is written in Fixed's own text
		 * form, so the length counted against space includes whatever that form contains.
		 */
		static int formatFixed(StringBuilder builder, int space, Fixed value, int decimals) {
			value = scaleTo(value, decimals);
			int l = 0;
			if (value.isNegative()) {
				builder.append('-');
				value = Fixed.valueOf(-value.value(), value.scale());
				l++;
			}
			String s = value.toString();
			l += s.length();
			for (;l < space;l++) {
				builder.append('0');
			}
			builder.append(s);
			return l;
		}

		/**
		 * Appends the value and pads with spaces up to size. A null Memo becomes size zeros, and
		 * any other null becomes all spaces. For Memo, the text length goes first as a zero-padded
		 * number of width size, and the text follows without being limited or padded. Date and
		 * Time accept a Date (8 or 6 characters) or a Number; other value types append nothing.
		 * Integer 42 with size 6 gives "000042", and Char "AB" with size 4 gives "AB  ".
		 */
		final StringBuilder format(StringBuilder builder, Object value, int decimals)
			throws ClientException {
			int len;
			if (value == null) {
				if (type == FieldType.Memo) {
					format(builder, size, 0L);
					len = size;
				} else {
					len = 0;
				}
			} else {
				switch (type) {
					case Date:
						if (value instanceof Date) {
							// The shared formats are not thread-safe, so each use holds its lock.
							synchronized (DATE_FORMAT) { builder.append(DATE_FORMAT.format((Date)value)); }
							len = 8;
							break;
						}
						if (value instanceof Number) {
							len = format(builder, size, ((Number)value).longValue());
						} else {
							len = 0;
						}
						break;
					case Time:
						if (value instanceof Date) {
							synchronized (TIME_FORMAT) { builder.append(TIME_FORMAT.format((Date)value)); }
							len = 6;
							break;
						}
						if (value instanceof Number) {
							len = format(builder, size, ((Number)value).longValue());
						} else {
							len = 0;
						}
						break;
					// Float uses the decimals argument from the caller, usually the ticker's
					// scale, while Fixed further down uses the field's own decimals.
					case Float:
						if (value instanceof Fixed) {
							Fixed fixed = scaleTo((Fixed)value, decimals);
							len = format(builder, size, fixed.value());
						} else if (value instanceof BigDecimal) {
							BigDecimal decimal = (BigDecimal)value;
							len = formatPlain(builder, size, decimal, decimals);
						} else {
							BigDecimal decimal = new BigDecimal(value.toString());
							len = formatPlain(builder, size, decimal, decimals);
						}
						break;
					case FloatPoint:
						if (value instanceof BigDecimal) {
							Fixed fixed = Fixed.of((BigDecimal)value);
							len = formatFixed(builder, size, fixed, decimals);
						} else if (value instanceof Fixed) {
							Fixed fixed = (Fixed)value;
							len = formatFixed(builder, size, fixed, decimals);
						} else {
							BigDecimal decimal = new BigDecimal(value.toString());
							len = formatFixed(builder, size, Fixed.of(decimal), decimals);
						}
						break;
					case Integer: {
						// A value that is not a Number raises ClassCastException rather than
						// ClientException.
						long l = ((Number)value).longValue();
						len = format(builder, size, l);
						break;
					}
					case Fixed:
						if (value instanceof Fixed) {
							Fixed fixed = scaleTo((Fixed)value, this.decimals);
							len = format(builder, size, fixed.value());
						} else if (value instanceof BigDecimal) {
							BigDecimal decimal = (BigDecimal)value;
							len = formatPlain(builder, size, decimal, this.decimals);
						} else {
							BigDecimal decimal = new BigDecimal(value.toString());
							len = formatPlain(builder, size, decimal, this.decimals);
						}
						break;
					default: {
						String s = value.toString();
						len = s.length();
						if (type == FieldType.Memo) {
							format(builder, size, len);
							len = size;
						}
						builder.append(s);
						break;
					}
				}
				// Values are never truncated: anything wider than the field raises WRONGPARAM.
				if (len > size) {
					throw new ClientException(API.WRONGPARAM, "Too long value for " + name);
				}
			}
			while (len++ < size) {
				builder.append(' ');
			}
			return builder;
		}

		/**
		 * Formats a single value into a fresh builder.
		 */
		final String format(Object value, int decimals) throws ClientException {
			StringBuilder b = new StringBuilder();
			return format(b, value, decimals).toString();
		}
		
	}
	
	/**
	 * The ordered fields of one message side, with their running layout length and the role fields
	 * found by analyze.
	 */
	public static class Fields extends BaseList<Field> {
		
		final Message owner;
		final boolean input;
		/**
		 * Running sum of field sizes; each field's offset is the length before it. Sizes 4 and 12
		 * give offsets 0 and 4, and length 16.
		 */
		int length = 0;
		final List<Field> keys = new ArrayList<Field>();
		int flags = 0;
		
		public Field fldDecimals = null;
		public Field fldMarketID = null;
		public Field fldSecBoard = null;
		public Field fldSecCode = null;
		public Field fldSecUniq = null;
		/**
		 * Role bits that make a field essential; maxEssentialIndex ends at the last output field
		 * carrying any of them.
		 */
		static final int ESSENTIAL_FIELD_MASK = mffKey | mffSecCode | mffDecimals | mffSecBoard | mffMarketId | mffAsset;
		
		public Fields(Message owner, boolean input) {
			this.owner = owner;
			this.input = input;
		}

		@Override
		protected void load(InputStream stream, int version, String language,
			Factory factory) throws IOException {
			
			super.load(stream, version, language, factory);
			if (stream == null) return;
			int count = readInt(stream);
			while (count-- > 0) {
				Field item = factory.createField(this);
				item.load(stream, version, language, factory);
				this.append(item);
				item.offset = length;
				length += item.size;
			}
			// analyze needs every field appended first, since it builds the array snapshot and
			// looks up fields by name.
			analyze();
		}
		
		static final Set<String> BOARD_FIELD_NAMES = new HashSet<String>();
		
		static {
			BOARD_FIELD_NAMES.add("BOARDID");
			BOARD_FIELD_NAMES.add("SECBOARD");
			BOARD_FIELD_NAMES.add("INDEXBOARD");
		}
		
		boolean hasDecimals;
		boolean hasSecBoard;
		boolean hasSecCode;
		boolean hasMarketId;
		
		@Override
		protected void prepare() {
			array = new Field[size()];
			items.toArray(array);
		}
		
		/**
		 * Only the first field flagged SecCode is used. If the field just before it is named
		 * BOARDID, SECBOARD or INDEXBOARD, that field becomes the board: for [SECBOARD, SECCODE,
		 * PRICE], fldSecBoard is SECBOARD. DECIMALS, MARKETID (or else MARKETCODE) and SECUNIQ are
		 * found by exact name. ASSET is marked only when there is neither a code nor a board.
		 */
		final void analyze() {
			prepare();
			
			for (int i = 0; i < size(); i++) {
				Field f = item(i);
				if ((f.flags & mffSecCode) != 0) {
					fldSecCode = f;
					flags |= mlfSecCode;
					if (i > 0) {
						if (BOARD_FIELD_NAMES.contains(item(i - 1).name)) {
							item(i - 1).flags |= mffSecBoard;
							flags |= mlfSecBoard;
							fldSecBoard = item(i - 1);
						}
					}
					break;
				}
			}
			fldDecimals = find("DECIMALS");
			if (fldDecimals != null) {
				fldDecimals.flags |= mffDecimals;
				flags |= mlfDecimals;
			}
			fldMarketID = find("MARKETID");
			if (fldMarketID == null)
				fldMarketID = find("MARKETCODE");
			if (fldMarketID != null) {
				fldMarketID.flags |= mffMarketId;
				flags |= mlfMarketId;
			}
			fldSecUniq = find("SECUNIQ");
			if (fldSecUniq != null) {
				fldSecUniq.flags |= mffSecUnique;
				flags |= mlfSecUniq;
			}
			if ((flags & (mlfSecCode | mlfSecBoard)) == 0) {
				Field asset = find("ASSET");
				if (asset != null) {
					asset.flags |= mffAsset;
				}
			}
			
			for (int i = 0; i < size(); i++) {
				item(i).analyze();
			}
			hasDecimals = ((flags & mlfDecimals) != 0);
			hasSecBoard = ((flags & mlfSecBoard) != 0);
			hasSecCode = ((flags & mlfSecCode) != 0);
			hasMarketId = ((flags & mlfMarketId) != 0);
			
			// Without a DECIMALS field, any Float with decimals below zero means the message's
			// values need an outside scale.
			if (!hasDecimals) {
				for (int i = 0; i < size(); i++) {
					Field f = item(i);
					switch (f.type) {
						case Float:
							if (f.decimals < 0) {
								owner.isScaleNeeded = true;
							}
							break;
						default: break;
					}
				}
			}
			
			// Input lists stop here, so isSecNoBoard and maxEssentialIndex come only from output
			// fields.
			if (input) return;
			
			if ((fldSecCode != null)&&(fldSecBoard == null)) {
				owner.isSecNoBoard = true;
			}

			// Keeps the last matching position: for [SECBOARD, SECCODE, PRICE] it ends at 1. It
			// stays -1 when no output field has a role.
			for (int i = 0; i < size(); i++) {
				Field f = item(i);
				if ((f.flags & ESSENTIAL_FIELD_MASK) != 0) {
					owner.maxEssentialIndex = i;
				}
			}
		}
		
		public final boolean hasDecimals() {
			return hasDecimals;
		}
		
		public final boolean hasSecBoard() {
			return hasSecBoard;
		}
		
		public final boolean hasSecCode() {
			return hasSecCode;
		}
		
		public final boolean hasMarketId() {
			return hasMarketId;
		}
		
	}
	
	public enum TableType {
		
		None,
		SysTime,
		Stats,
		BCMessages,
		Currencies,
		Exchanges,
		Markets,
		Users,
		Firms,
		Boards,
		Securities,
		Indexes,
		Orderbooks,
		Boardbooks,
		Orders,
		Trades,
		Negdeals,
		UsTrades,
		AllTrades,
		Positions,
		Reports;
		
	}
	
	/**
	 * Matching is exact and case-sensitive, and several names share one type; names not listed
	 * give TableType.None.
	 */
	static final Map<String, TableType> KNOWN_TABLES = new HashMap<String, TableType>();
	static {
		KNOWN_TABLES.put("SYSTIME", TableType.SysTime);
		KNOWN_TABLES.put("TESYSTIME", TableType.SysTime);
		KNOWN_TABLES.put("STATS", TableType.Stats);
		KNOWN_TABLES.put("BCMESSAGES", TableType.BCMessages);
		KNOWN_TABLES.put("CURRENCY", TableType.Currencies);
		KNOWN_TABLES.put("USERS", TableType.Users);
		KNOWN_TABLES.put("FIRMS", TableType.Firms);
		KNOWN_TABLES.put("EXCHANGES", TableType.Exchanges);
		KNOWN_TABLES.put("MARKETS", TableType.Markets);
		KNOWN_TABLES.put("BOARDS", TableType.Boards);
		KNOWN_TABLES.put("SECURITIES", TableType.Securities);
		KNOWN_TABLES.put("SECS", TableType.Securities);
		KNOWN_TABLES.put("INDEXES", TableType.Indexes);
		KNOWN_TABLES.put("ORDERS", TableType.Orders);
		KNOWN_TABLES.put("EXT_ORDERS", TableType.Orders);
		KNOWN_TABLES.put("TRADES", TableType.Trades);
		KNOWN_TABLES.put("NEGDEALS", TableType.Negdeals);
		KNOWN_TABLES.put("POSITIONS", TableType.Positions);
		KNOWN_TABLES.put("USTRADES", TableType.UsTrades);
		KNOWN_TABLES.put("REPORTS", TableType.Reports);
		KNOWN_TABLES.put("ALLTRADES", TableType.AllTrades);
		KNOWN_TABLES.put("ALL_TRADES", TableType.AllTrades);
		KNOWN_TABLES.put("ORDERBOOK", TableType.Orderbooks);
		KNOWN_TABLES.put("QUOTEBOOK", TableType.Orderbooks);
		KNOWN_TABLES.put("EXT_ORDERBOOK", TableType.Orderbooks);
		KNOWN_TABLES.put("NEGDEALBOOK", TableType.Boardbooks);
		KNOWN_TABLES.put("REPO_NEGDEALBOOK", TableType.Boardbooks);
		KNOWN_TABLES.put("REPO_QUOTEBOOK", TableType.Boardbooks);
	}
	
	/**
	 * A table or transaction description holding its parameter fields and, for tables, its output
	 * fields.
	 */
	public static class Message extends BaseItem {
		
		final Market owner;
		final boolean table;
		Fields params;
		Fields output;
		TableType type = TableType.None;
		int system = 0;
		int flags;
		int maxEssentialIndex = -1;
		
		boolean clearOnUpdate, isOrderbook, isSecNoBoard, isUpdateable, isScaleNeeded;
		
		Message(Market owner, boolean table) {
			this.owner = owner;
			this.table = table;
		}
		
		@Override
		protected void load(InputStream stream, int version, String language,
				Factory factory) throws IOException {
		
			// Order matters: flags and the derived booleans are set before params load, because
			// Field.setKey consults isOrderbook. Transactions read no flag word, so their flags
			// stay 0.
			super.load(stream, version, language, factory);
			if (API.justVersion(version) >= API.STRUCTURE_VERSION_2) {
				this.system = readInt(stream);
			}
			if (table) {
				this.flags = readInt(stream);
			}
			TableType temp = KNOWN_TABLES.get(name);
			this.type = (temp == null) ? TableType.None : temp;
			this.clearOnUpdate = (this.flags & mmfClearOnUpdate) != 0;
			this.isOrderbook = (this.flags & mmfOrderBook) != 0;
			this.isUpdateable = (this.flags & mmfUpdateable) != 0;
			
			// Only params go through the factory; output is always a plain Fields, although its
			// fields are still created by factory.createField.
			params = factory.createFields(this, true);
			params.load(stream, version, language, factory);
			
			output = new Fields(this, false);
			// For transactions, the output list is never loaded, so it stays empty with no array
			// snapshot.
			if (table)
				output.load(stream, version, language, factory);
		}
		
		public final boolean isTable() {
			return table;
		}
		
		public final int flags() {
			return flags;
		}
		
		@Deprecated
		public final Fields input() {
			return params;
		}
		
		public final Fields params() {
			return params;
		}
		
		public final Fields output() {
			return output;
		}
		
		public final TableType type() {
			return type;
		}

		/**
		 * Reads the security code value by field name. With a board value present, the lookup uses
		 * board and code; otherwise it uses the code alone. It returns -1 when the message has no
		 * code field or no value.
		 */
		final int decimals(Map<String, Object> params, Tickers tickers) {
			if (this.params.hasSecCode) {
				Object paper = params.get(this.params.fldSecCode.name);
				if (paper != null) {
					Object board = this.params.hasSecBoard ? params.get(this.params.fldSecBoard.name) : null;
					if (board == null)
						return tickers.get(paper.toString(), -1);
					else
						return tickers.get(board.toString(), paper.toString(), -1);
				}
			}
			return -1;
		}
		
		/**
		 * With no values, every parameter is written as null: spaces, or zeros for Memo.
		 */
		final String encode(Map<String, Object> params, Tickers tickers) throws ClientException {
			if ((params == null)||(params.isEmpty())) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < this.params.size(); i++) {
					Field param = this.params.array[i];
					param.format(b, null, 0);
				}
				return b.toString();
			} else {
				Map<String, Object> items = new LinkedHashMap<String, Object>(params);
				StringBuilder b = new StringBuilder();
				int decimals = decimals(params, tickers);
				int groupCount = 0;
				int groupEnd = -1;
				// Scalar values of variable-block fields are wrapped into one-element arrays.
				// groupCount becomes the longest array, and groupEnd becomes the last
				// variable-block field, even one with no value.
				if ((this.params.flags & mlfVarBlock) != 0) {
					for (int i = 0; i < this.params.size(); i++) {
						Field f = this.params.item(i);
						if ((f.flags & mffVarBlock) != 0) {
							groupEnd = i;
							Object value = items.get(f.name);
							if (value == null) continue;
							int itemsCount;
							if (value.getClass().isArray()) {
								itemsCount = Array.getLength(value);
							} else {
								items.put(f.name, new Object[]{ value });
								itemsCount = 1;
							}
							if (itemsCount > groupCount) groupCount = itemsCount;
						}
					}
				}
				int groupIndex = 0;
				int groupStart = -1;
				// Fields in the variable block are written once per group item, and missing
				// entries are formatted as null. With block fields 2 and 3 holding two values and
				// one value, the order is 0, 1, 2[0], 3[0], 2[1], 3(blank), 4. Every field between
				// groupStart and groupEnd is repeated on each pass. When groupCount is 0, block
				// fields are not written at all.
				for (int i = 0; i < this.params.size(); i++) {
					Field f = this.params.item(i);
					if ((f.flags & mffVarBlock) != 0) {
						if (groupStart < 0) groupStart = i;
						if (groupIndex >= groupCount) continue;
					}
					Object value = items.get(f.name);
					if ((value != null)&&((f.flags & mffVarBlock) != 0)) {
						value = (groupIndex < Array.getLength(value)) ? Array.get(value, groupIndex) : null;
					}
					f.format(b, value, decimals);
					if (i == groupEnd) {
						// repeat the variable block for the next group item
						if (++groupIndex < groupCount) {
							i = groupStart - 1;
						}
					}
				}
				return b.toString();
			}
		}

		public final boolean isClearOnUpdate() {
			return clearOnUpdate;
		}
		
		public final boolean isScaleNeeded() {
			return isScaleNeeded;
		}
		
		public final boolean isOrderbook() {
			return isOrderbook;
		}
		
		public final boolean isUpdateable() {
			return isUpdateable;
		}
		
		final boolean isSecNoBoard() {
			return isSecNoBoard;
		}

	}
	
	/**
	 * Loads a counted run of messages of one kind through the factory and keeps them in stream
	 * order.
	 */
	public static class Messages extends BaseList<Message> {
		
		final Market owner;
		final boolean table;
		
		public Messages(Market owner, boolean table) {
			this.owner = owner;
			this.table = table;
		}
		
		@Override
		protected void load(InputStream stream, int version, String language, Factory factory)
			throws IOException {
			
			super.load(stream, version, language, factory);
			int count = readInt(stream);
			while (count-- > 0) {
				Message item = factory.createMessage(owner, table);
				item.load(stream, version, language, factory);
				append(item);
			}
			prepare();
		}

		@Override
		protected void prepare() {
			array = new Message[size()];
			items.toArray(array);
		}
		
		/**
		 * Returns the first message of that type in stream order. Passing None matches the first
		 * message whose name was not recognised.
		 */
		public final Message find(TableType type) {
			for (int i = 0; i < size(); i++) {
				if (item(i).type.equals(type))
					return item(i);
			}
			return null;
		}
		
	}

	/**
	 * Root of the decoded structure; load reads the header, then enumerations, tables and
	 * transactions, strictly in that order.
	 */
	public static class Market extends BaseItem {
		
		final EnumTypes enumerations = new EnumTypes();
		final Messages tables = new Messages(this, true);
		final Messages transactions = new Messages(this, false);
		private String msgSetNum;
		
		Market() {
		}
		
		@Override
		protected void load(InputStream stream, int version, String language, Factory factory)
			throws IOException {
			
			super.load(stream, version, language, factory);
			// Streams before structure version 4 carry no set number, so "n/a" is stored instead.
			this.msgSetNum = (API.justVersion(version) >= API.STRUCTURE_VERSION_4) ? readStr(stream) : "n/a";
			enumerations.load(stream, version, language, factory);
			tables.load(stream, version, language, factory);
			transactions.load(stream, version, language, factory);
		}
		
		public final EnumTypes enumerations() {
			return enumerations;
		}
		
		public final Messages tables() {
			return tables;
		}
		
		public final Messages transactions() {
			return transactions;
		}
		
		public final String mgsSetNum() {
			return msgSetNum;
		}
		
	}
	
	/**
	 * Creation hooks that let Parser build subclasses of Field, Fields and Message; the public
	 * Parser constructor uses DefaultFactory.
	 */
	public static interface Factory {
		
		Field createField(Fields owner);
		Fields createFields(Message owner, boolean input);
		Message createMessage(Market owner, boolean table);
		
	}
	
	public static class DefaultFactory implements Factory {
		
		@Override
		public Field createField(Fields owner) {
			return new Field(owner);
		}

		@Override
		public Fields createFields(Message owner, boolean input) {
			return new Fields(owner, input);
		}

		@Override
		public Message createMessage(Market owner, boolean table) {
			return new Message(owner, table);
		}
		
	}
	
	/**
	 * Equality and hash use only board and paper, so tickers that differ only in MarketID are
	 * equal. toString joins board and paper with a dot, as in "BRD.ABC".
	 */
	public static class Ticker {
		
		public String SecBoard = "";
		public String SecCode = "";
		public String MarketID = "";

		final void clear() {
			MarketID = "";
			SecCode = "";
			SecBoard = "";
		}
		
		/**
		 * Fills every part with "?" instead of leaving them empty.
		 */
		final void dummy() {
			MarketID = "?";
			SecCode = "?";
			SecBoard = "?";
		}
		
		public final String board() {
			return SecBoard;
		}
		
		public final String paper() {
			return SecCode;
		}
		
		@Override
		public int hashCode() {
			int hash = 7;
			hash = 41 * hash + board().hashCode();
			hash = 41 * hash + paper().hashCode();
			return hash;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (obj == this) return true;
			if (obj instanceof Ticker) {
				Ticker that = (Ticker)obj;
				return board().equals(that.board())&&paper().equals(that.paper());
			}
			return false;
		}

		@Override
		public String toString() {
			return board() + '.' + paper();
		}
		
	}
	
	/**
	 * Decimal scales per security, kept under a read-write lock in two maps: one keyed by
	 * "board.paper" and one keyed by paper alone.
	 */
	public static class Tickers {
		
		private final ReadWriteLock guard = new ReentrantReadWriteLock();
		private final Map<String, Integer> items = new HashMap<String, Integer>();
		private final Map<String, Integer> codes = new HashMap<String, Integer>();
		
		Tickers() {
			// nop
		}
		
		public boolean isEmpty() {
			guard.readLock().lock();
			try {
				return items.isEmpty();
			} finally {
				guard.readLock().unlock();
			}
		}
		
		public void clear() {
			guard.writeLock().lock();
			try {
				items.clear();
				codes.clear();
			} finally {
				guard.writeLock().unlock();
			}
		}
		
		/**
		 * Null or empty parts return the fallback without a lookup.
		 */
		public int get(String board, String paper, int fallback) {
			guard.readLock().lock();
			try {
				if ((board == null)||(board.isEmpty()))
					return fallback;
				if ((paper == null)||(paper.isEmpty()))
					return fallback;
				Integer scale = items.get(board + '.' + paper);
				return (scale == null) ? fallback : scale;
			} finally {
				guard.readLock().unlock();
			}
		}
		
		public int get(Ticker ticker, int fallback) {
			return get(ticker.board(), ticker.paper(), fallback);
		}
		
		/**
		 * Uses the paper-only map, which holds the most recent scale set for that paper on any
		 * board. After set("A","X",2) and set("B","X",4), get("X") gives 4 while get("A","X")
		 * gives 2.
		 */
		public int get(String paper, int fallback) {
			guard.readLock().lock();
			try {
				if ((paper == null)||(paper.isEmpty()))
					return fallback;
				Integer scale = codes.get(paper);
				return (scale == null) ? fallback : scale;
			} finally {
				guard.readLock().unlock();
			}
		}
		
		public void set(String board, String paper, int decimals) {
			// Null parts are rejected before the lock is taken; empty strings are accepted and
			// stored.
			if ((board == null)||(paper == null)) throw new NullPointerException();
			guard.writeLock().lock();
			try {
				items.put(board + '.' + paper, decimals);
				codes.put(paper, decimals);
			} finally {
				guard.writeLock().unlock();
			}
		}
		
		public void set(Ticker ticker, int decimals) {
			set(ticker.board(), ticker.paper(), decimals);
		}
		
	}

}
