/*
 * Growable byte array whose logical length is kept apart from the backing array's capacity. Every
 * append and insert routes into insert(offset, byte[], length), which grows the array through
 * ensureCapacity and shifts the tail right to open a gap. clear closes a gap, copy overwrites in
 * place, find scans for a byte pattern, and toString renders the contents as hex through
 * HexString.
 */
package com.garratix.rn.utils;

public class HexByteBuffer {

	/**
	 * May be longer than length; bytes past length are spare capacity and are never read by
	 * getByteAt or getBytes().
	 */
	byte[] buffer = null;
	int length = 0;

	/**
	 * 
	 * @param initLen
	 *            初始化容量大小
	 */
	public HexByteBuffer(int initLen) {

		buffer = new byte[initLen];
	}

	/**
	 * Wraps the given array without copying, so writes through either are seen by the other until
	 * growth reallocates.
	 */
	public HexByteBuffer(byte[] bs) {
		buffer = bs;
		length = buffer.length;
	}

	public HexByteBuffer() {
		this(16);
	}

	public HexByteBuffer append(byte b) {
		return insert(length, b);
	}

	public HexByteBuffer append(byte[] b) {
		return insert(length, b);
	}

	public HexByteBuffer append(HexByteBuffer b_buffer) {
		return insert(length, b_buffer);
	}

	void ensureCapacity(final int len) {

		if (len <= buffer.length)
			return;

		// Doubles plus two, or takes the exact need if larger; e.g. capacity 16 needing 20 grows
		// to 34, needing 50 grows to 50.
		int newLen = (buffer.length << 1) + 2;
		if (len > newLen)
			newLen = len;
		byte[] newBuffer = new byte[newLen];
		// Only the first length bytes hold data, so only those are carried over.
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	/**
	 * 逐字节插入
	 * 
	 * @param offset
	 *            插入偏移量
	 * @param b
	 *            插入的字节
	 * @throws IndexOutOfBoundsException
	 */
	public HexByteBuffer insert(int offset, byte b) throws IndexOutOfBoundsException {

		return insert(offset, new byte[] { b }, 1);
	}

	/**
	 * 插入偏移量
	 * 
	 * @param offset
	 *            偏移量
	 * @param appbuffer
	 *            插入的字节数组
	 * @param length
	 *            插入的字节数
	 * @throws IndexOutOfBoundsException
	 */
	public HexByteBuffer insert(int offset, byte[] appbuffer, int length) throws IndexOutOfBoundsException {
		// offset equal to length is allowed and means append.
		if (offset > this.length || offset < 0)
			throw new IndexOutOfBoundsException();

		ensureCapacity(this.length + length);

		// Tail moves first so the new bytes don't overwrite it; e.g. length 5, inserting 2 at
		// offset 1 moves bytes 1..4 to 3..6, then fills 1..2.
		System.arraycopy(buffer, offset, buffer, offset + length, this.length - offset);

		System.arraycopy(appbuffer, 0, buffer, offset, length);
		this.length += length;
		return this;

	}

	/**
	 * 
	 * @param offset
	 *            插入偏移量
	 * @param b
	 *            插入的字节数组
	 * @throws IndexOutOfBoundsException
	 */
	public HexByteBuffer insert(int offset, byte[] b) throws IndexOutOfBoundsException {

		return insert(offset, b, b.length);
	}

	/**
	 * 
	 * @param offset
	 *            偏移量
	 * @param b_buffer
	 *            插入的缓冲区
	 * @throws IndexOutOfBoundsException
	 */
	public HexByteBuffer insert(int offset, HexByteBuffer b_buffer) throws IndexOutOfBoundsException {

		return insert(offset, b_buffer.buffer, b_buffer.length);
	}

	/**
	 * 获取一下长度
	 */
	public int length() {

		return length;
	}

	/**
	 * 获取指定位置的字节
	 * 
	 * @param offset
	 * @throws IndexOutOfBoundsException
	 */
	public byte getByteAt(int offset) throws IndexOutOfBoundsException {

		if (offset < 0 || offset >= length)
			throw new IndexOutOfBoundsException();
		return buffer[offset];
	}

	/**
	 * 删除指定长度
	 * @param offset
	 * @param len
	 * @throws IndexOutOfBoundsException
	 */
	public HexByteBuffer clear(int offset, int len) throws IndexOutOfBoundsException {

		if (offset < 0 || len < 0)
			throw new IndexOutOfBoundsException();
		if (offset + len > length)
			throw new IndexOutOfBoundsException();

		// Tail slides left over the removed range; stale bytes left past the new length are
		// outside the logical length.
		System.arraycopy(buffer, offset + len, buffer, offset, length - (offset + len));

		length -= len;
		return this;
	}

	/**
	 * 拷贝到指定偏移
	 * @param offset
	 * @param toCopy
	 * @throws IndexOutOfBoundsException
	 */
	public HexByteBuffer copy(int offset, byte[] toCopy) {
		// Overwrites only inside the current length and never grows the buffer.
		if (offset < 0 || (toCopy.length + offset) > length)
			throw new IndexOutOfBoundsException();

		System.arraycopy(toCopy, 0, buffer, offset, toCopy.length);

		return this;
	}

	public static int find(byte[] buffer, int length, byte[] beginWith, int offset) {

		// Turns length into the last start where the pattern still fits; e.g. length 10 with a
		// 3-byte pattern tries offsets up to 7, so no read passes the limit.
		length -= beginWith.length;

		match: for (; offset <= length; offset++) {
			int i = 0;

			for (; i < beginWith.length; i++) {
				// On the first mismatched byte, jumps straight to the next start offset.
				if (buffer[offset + i] != beginWith[i])
					continue match;
			}
			return offset;
		}
		return -1;
	}

	public static int find(byte[] buffer, byte[] beginWith, int offset) {

		return find(buffer, buffer.length, beginWith, offset);
	}

	public int find(byte[] beginWith, int offset) {
		return find(buffer, length, beginWith, offset);
	}

	/**
	 * 获取字节数组
	 */
	public byte[] getBytes() {

		byte[] temp = new byte[length];
		System.arraycopy(buffer, 0, temp, 0, length);
		return temp;
	}

	/**
	 * 获取字节数组
	 * @param offset
	 * @param len
	 */
	public byte[] getBytes(int offset, int len) {
		byte[] temp = new byte[len];
		System.arraycopy(buffer, offset, temp, 0, len);
		return temp;
	}

	@Override
	public String toString() {
		return HexString.hexifyByteArray(getBytes());
	}

}
