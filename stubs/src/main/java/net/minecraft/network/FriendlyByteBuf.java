// Stand-in for Minecraft (host, not rebuilt): a packet buffer over a netty ByteBuf, with the
// game's var-int, string, UUID, position and byte-array forms.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.BlockPos;

/**
 * The game's FriendlyByteBuf extends netty's ByteBuf, but this one only wraps a ByteBuf and
 * forwards the methods below, so no other ByteBuf call is available on it.
 */
public class FriendlyByteBuf {
	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) {
		this.source = source;
	}

	// ---- netty's own
	public FriendlyByteBuf writeInt(int v) {
		source.writeInt(v);
		return this;
	}

	public int readInt() {
		return source.readInt();
	}

	public FriendlyByteBuf writeLong(long v) {
		source.writeLong(v);
		return this;
	}

	public long readLong() {
		return source.readLong();
	}

	public FriendlyByteBuf writeFloat(float v) {
		source.writeFloat(v);
		return this;
	}

	public float readFloat() {
		return source.readFloat();
	}

	public FriendlyByteBuf writeBoolean(boolean v) {
		source.writeBoolean(v);
		return this;
	}

	public boolean readBoolean() {
		return source.readBoolean();
	}

	public FriendlyByteBuf writeBytes(byte[] b) {
		source.writeBytes(b);
		return this;
	}

	public FriendlyByteBuf writeBytes(byte[] b, int offset, int length) {
		source.writeBytes(b, offset, length);
		return this;
	}

	public FriendlyByteBuf readBytes(byte[] into) {
		source.readBytes(into);
		return this;
	}

	public FriendlyByteBuf skipBytes(int n) {
		source.skipBytes(n);
		return this;
	}

	public boolean isReadable() {
		return source.isReadable();
	}

	public int readableBytes() {
		return source.readableBytes();
	}

	public int readerIndex() {
		return source.readerIndex();
	}

	public FriendlyByteBuf readerIndex(int index) {
		source.readerIndex(index);
		return this;
	}

	// ---- the game's forms

	/** writeVarInt */
	public FriendlyByteBuf m_130130_(int value) {
		while ((value & -128) != 0) {
			source.writeByte(value & 127 | 128);
			value >>>= 7;
		}
		source.writeByte(value);
		return this;
	}

	/** readVarInt */
	public int m_130242_() {
		int value = 0, shift = 0;
		byte b;
		do {
			b = source.readByte();
			value |= (b & 127) << shift;
			shift += 7;
			if (shift > 35)
				throw new RuntimeException("VarInt too big");
		} while ((b & 128) != 0);
		return value;
	}

	/** writeUtf, at most 32767 characters */
	public FriendlyByteBuf m_130070_(String s) {
		return m_130072_(s, 32767);
	}

	/** writeUtf with a limit */
	public FriendlyByteBuf m_130072_(String s, int maxLength) {
		if (s.length() > maxLength)
			throw new RuntimeException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		m_130130_(bytes.length);
		source.writeBytes(bytes);
		return this;
	}

	/** readUtf, at most 32767 characters */
	public String m_130277_() {
		return m_130136_(32767);
	}

	/** readUtf with a limit */
	public String m_130136_(int maxLength) {
		int byteLength = m_130242_();
		if (byteLength > maxLength * 3)
			throw new RuntimeException("The received encoded string buffer length is longer than maximum allowed (" + byteLength + " > " + maxLength * 3 + ")");
		byte[] bytes = new byte[byteLength];
		source.readBytes(bytes);
		String s = new String(bytes, StandardCharsets.UTF_8);
		if (s.length() > maxLength)
			throw new RuntimeException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
		return s;
	}

	public FriendlyByteBuf m_130077_(UUID id) {
		source.writeLong(id.getMostSignificantBits());
		source.writeLong(id.getLeastSignificantBits());
		return this;
	}

	public UUID m_130259_() {
		return new UUID(source.readLong(), source.readLong());
	}

	public FriendlyByteBuf m_130064_(BlockPos pos) {
		source.writeLong(pos.m_121878_());
		return this;
	}

	public BlockPos m_130135_() {
		return BlockPos.m_122022_(source.readLong());
	}

	/** writeByteArray */
	public FriendlyByteBuf m_130087_(byte[] bytes) {
		m_130130_(bytes.length);
		source.writeBytes(bytes);
		return this;
	}

	/** readByteArray, at most what the buffer holds */
	public byte[] m_130052_() {
		int n = m_130242_();
		if (n > source.readableBytes())
			throw new RuntimeException("ByteArray with size " + n + " is bigger than allowed " + source.readableBytes());
		byte[] bytes = new byte[n];
		source.readBytes(bytes);
		return bytes;
	}
}
