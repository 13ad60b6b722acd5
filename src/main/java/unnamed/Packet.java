package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Packet {
    private short code;
    public boolean active;
    private ByteArrayOutputStream buffer;
    private final DataOutputStream out;

    public Packet(byte[] data) {
        code = 0;
        active = false;
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
        writeBytes(data);
    }

    public Packet(short code) {
        this.code = 0;
        active = false;
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
        this.code = code;
    }

    public final void writeString(String str) {
        try {
            out.writeUTF(str.replace('\u0000', ' ').replace('~', '-'));
        }
        catch (IOException e) {
        }
    }

    public final void writeLong(long value) {
        try {
            out.writeLong(value);
        }
        catch (IOException e) {
        }
    }

    public final void writeInt(int value) {
        try {
            out.writeInt(value);
        }
        catch (IOException e) {
        }
    }

    public final void writeShort(short value) {
        try {
            out.writeShort(value);
        }
        catch (IOException e) {
        }
    }

    public final void writeByte(byte value) {
        try {
            out.writeByte(value);
        }
        catch (IOException e) {
        }
    }

    public final void writeBytes(byte[] data) {
        try {
            out.write(data);
        }
        catch (IOException e) {
        }
    }

    public final short getCode() {
        return code;
    }

    public final byte[] toByteArray() {
        return buffer.toByteArray();
    }

    public final DataOutputStream getOutput() {
        return out;
    }

    public static byte[] buildHeaderPacket(short code) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeByte(ProtocolHandler.LOCAL);
            dataStream.writeShort(code);
            dataStream.writeInt(0);
            dataStream.flush();
            return byteStream.toByteArray();
        }
        catch (IOException e) {
            return null;
        }
    }

    public static byte[] buildDataPacket(short code, byte[] payload) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeByte(ProtocolHandler.NETWORK);
            dataStream.writeShort(code);
            dataStream.writeInt(payload.length);
            dataStream.write(payload);
            dataStream.flush();
            return byteStream.toByteArray();
        }
        catch (IOException e) {
            return null;
        }
    }
}
