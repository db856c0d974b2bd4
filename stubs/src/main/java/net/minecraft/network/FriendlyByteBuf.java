// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf (older, decompiled names): a netty
// buffer with Minecraft's value encodings (strings and arrays carry an int length first).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String text) {
        return m_130087_(text.getBytes(StandardCharsets.UTF_8));
    }

    /** readUtf */
    public String m_130277_() {
        return new String(m_130052_(), StandardCharsets.UTF_8);
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        // A four-byte int length in this stub, where Minecraft writes a VarInt, so these bytes
        // differ from the game's; the game's maximum lengths are not checked either.
        source.writeInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readByteArray */
    public byte[] m_130052_() {
        byte[] bytes = new byte[source.readInt()];
        source.readBytes(bytes);
        return bytes;
    }

    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        // A fixed four-byte ordinal in this stub; Minecraft writes enum ordinals and collection
        // sizes as VarInts.
        return writeInt(value.ordinal());
    }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[readInt()];
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    /** writeCollection */
    public <T> void m_236828_(Collection<T> values, BiConsumer<FriendlyByteBuf, T> writer) {
        writeInt(values.size());
        for (T value : values) writer.accept(this, value);
    }

    /** readCollection */
    public <T, C extends Collection<T>> C m_236838_(IntFunction<C> factory, Function<FriendlyByteBuf, T> reader) {
        int size = readInt();
        C values = factory.apply(size);
        for (int i = 0; i < size; i++) values.add(reader.apply(this));
        return values;
    }

    /** writeNullable */
    public <T> void m_236821_(T value, BiConsumer<FriendlyByteBuf, T> writer) {
        writeBoolean(value != null);
        if (value != null) writer.accept(this, value);
    }

    /** readNullable */
    public <T> T m_236868_(Function<FriendlyByteBuf, T> reader) {
        return readBoolean() ? reader.apply(this) : null;
    }
}
