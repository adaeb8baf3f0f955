/*
 * Frames a message as a 20-byte header followed by the body: a fixed 4-byte marker, one byte
 * written as 0 and skipped on read, the type, a 2-byte code, two 4-byte words written as 0 and
 * ignored on read, and a 4-byte body length. write emits that layout and read parses it back,
 * rejecting a wrong marker or a negative length.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class Packet {
    public byte type;
    public char code;
    private int length;
    public byte[] data;
    private int bytesRead;
    
    /**
     * The length is taken from data, so data must be non-null, and write sends exactly those
     * bytes.
     */
    public Packet(final int code, final int type, final byte[] data) {
        super();
        this.code = (char)code;
        this.type = (byte)type;
        this.length = (this.data = data).length;
    }
    
    public Packet() {
        super();
    }
    
    public final void read(final InputStream inputStream) throws IOException {
        this.bytesRead = 0;
        int bigEndian;
        if ((bigEndian = this.readBigEndian(inputStream, 4)) != 1397575490) {
            throw new EOFException("corrupt packet [" + bigEndian + "]");
        }
        inputStream.read();
        this.type = (byte)inputStream.read();
        // Two bytes land in bits 31 to 16, so the shift brings them down: bytes 0x01 0x02 give
        // 0x01020000 >>> 16 = 258.
        this.code = (char)(this.readBigEndian(inputStream, 2) >>> 16);
        this.readBigEndian(inputStream, 4);
        this.readBigEndian(inputStream, 4);
        this.length = this.readBigEndian(inputStream, 4);
        // A first length byte of 0x80 or more sets the sign bit, so bodies of 2^31 bytes or more
        // are refused here.
        if (this.length < 0) {
            throw new EOFException("corrupt packet length [" + this.length + "]");
        }
        // The buffer grows with the bytes actually received rather than the announced length
        final ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(this.length, 4096));
        // A stream that ends early throws an IOException naming how many body bytes arrived.
        for (int i = 0; i < this.length; ++i) {
            if ((bigEndian = inputStream.read()) == -1) {
                throw new IOException("Expected:" + this.length + " actual:" + i);
            }
            ++this.bytesRead;
            body.write(bigEndian);
        }
        this.data = body.toByteArray();
    }
    
    // Bytes are placed from the top of the int down, so shorter reads end up in the high bits
    private int readBigEndian(final InputStream inputStream, final int n) throws IOException {
        int value = 0;
        for (int i = 0; i < n; ++i) {
            final int read;
            if ((read = inputStream.read()) == -1) {
                throw new IOException("Expected: " + n + " actual:" + i);
            }
            // Byte i is shifted left by (3 - i) * 8 bits, so the four bytes 0x00 0x00 0x01 0x00
            // read as 256.
            value |= read << (3 - i << 3);
            ++this.bytesRead;
        }
        return value;
    }
    
    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        // The packet is assembled in a memory buffer and handed to the stream in one write
        // followed by a flush.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream2 = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream2.writeInt(1397575490);
        dataOutputStream2.write(0);
        dataOutputStream2.write(this.type);
        dataOutputStream2.writeChar(this.code);
        dataOutputStream2.writeInt(0);
        dataOutputStream2.writeInt(0);
        dataOutputStream2.writeInt(this.length);
        dataOutputStream2.write(this.data, 0, this.length);
        dataOutputStream2.flush();
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        dataOutputStream.write(byteArray, 0, byteArray.length);
        dataOutputStream.flush();
    }
}
