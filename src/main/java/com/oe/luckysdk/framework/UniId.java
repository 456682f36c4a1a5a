/*
 * Stores a 128-bit identifier as two signed longs and converts it to and from a UUID string and a
 * 16-byte big-endian array, so toBytes and the byte-array constructor round-trip. equals, hashCode
 * and compareTo all use both halves, which lets instances serve as hash map keys and be sorted.
 * Static helpers reduce a device type number to an offset within its range.
 */
package com.oe.luckysdk.framework;

import java.util.UUID;

public class UniId implements Comparable {

    private long mostSigBits = 0;
    private long leastSigBits = 0;

    @Deprecated
    public UniId() {

    }

    public UniId(long mostSigBits, long  leastSigBits) {
        this.mostSigBits = mostSigBits;
        this.leastSigBits = leastSigBits;
    }

    public UniId(String id){
        UUID t = UUID.fromString(id);
        this.mostSigBits = t.getMostSignificantBits();
        this.leastSigBits = t.getLeastSignificantBits();
    }

    public UniId(byte[] buf){
        this(buf, 0);
    }

    public UniId(byte[] buf, int start) {
        // Needs 16 bytes from start, so a 20-byte array allows start up to 4.
        if (buf == null || buf.length < start + 16) {
            throw new IllegalArgumentException("UniId must init with a valid byte[] & pos!");
        }
        fromBytes(buf, start);
    }

    private static final int[] DEV_TYPE_TO_ID_TYPE = {
            1,
            3,
            2,
            2,
    };
    public static int toDevRole(int devType) {
        return toIdIndex(devType) + 1;
    }
    public static int toIdIndex(int devType) {
            // Each range maps to an offset from its lower bound: 34900 gives 34900 - 34816 = 84,
            // and 65535 gives 1. Any negative type gives -1, for which toDevRole returns 0.
            return devType < 0 ? -1
                : devType < 32768 ? devType
                : devType < 34816 ? devType - 32768
                : devType < 36352 ? devType - 34816
                : devType < 36608 ? devType - 36352
                : devType < 36864 ? devType - 36608
                : devType < 65534 ? devType - 36864
                : devType - 65534;
    }
    static {
        // Runs when the class loads; a wrong length throws, and the class then fails to
        // initialize.
        if (DEV_TYPE_TO_ID_TYPE.length != 4) {
            throw new IllegalArgumentException("devType_2_idType must be same length to BaseDevice.MAX_DEV_ROLE!");
        }
    }
    public static final UniId random() {
        UUID t = UUID.randomUUID();
        return new UniId(t.getMostSignificantBits(), t.getLeastSignificantBits());
    }

    private void fromBytes(final byte[] buf, int start) {
        for (int i = 0; i < 8; i++) {
            mostSigBits <<= 8;
            // Byte i goes into the high half and byte i + 8 into the low half, most significant
            // first.
            mostSigBits |= (buf[i + start] & 0xff);
            leastSigBits <<= 8;
            leastSigBits |= (buf[i + start + 8] & 0xff);
        }
    }

    public UUID ToUUID(){
        return new UUID(mostSigBits, leastSigBits);
    }

    public static byte[] writeLong(byte[] buf, int bufStart, long i) {
        for (int pos = 7; pos >= 0; --pos) {
            // Fills from the last byte backwards, so 0x0102 at bufStart 0 ends with buf[6] = 0x01
            // and buf[7] = 0x02.
            buf[pos + bufStart] = (byte)(i & 0xFF);
            i >>= 8;
        }
        return buf;
    }

    public byte[] toBytes() {
        byte[] buf = new byte[16];
        writeLong(buf, 0, mostSigBits);
        writeLong(buf, 8, leastSigBits);
        return buf;
    }

    @Override
    public String toString() {
        return new UUID(mostSigBits, leastSigBits).toString();
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof UniId) {
            UniId uniId = (UniId)o;
            // The halves compare as signed longs, so an id whose top bit is set sorts before one
            // whose top bit is clear.
            return (mostSigBits != uniId.mostSigBits) ?
                    (mostSigBits > uniId.mostSigBits ? 1 : -1)
                    : Long.compare(leastSigBits, uniId.leastSigBits);
        }
        throw new ClassCastException("UniId will only be compared with UniId!");
    }

    @Override
    public boolean equals(Object obj){
        if(obj instanceof UniId){
            if(((UniId) obj).mostSigBits == this.mostSigBits && ((UniId) obj).leastSigBits == this.leastSigBits){
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes because both halves feed in. The upper 32 bits of the OR
        // result are added to its lower 32 bits.
        long hilo = mostSigBits | leastSigBits;
        return (int)((hilo >> 32) + hilo);
    }
}
