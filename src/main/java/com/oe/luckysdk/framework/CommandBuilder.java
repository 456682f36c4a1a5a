/*
 * Builds ten-byte command frames that start with the same two bytes, and decodes typed attribute
 * values. buildColorCommand puts 0x00 in byte 3, RGB in bytes 4-6 and cool/warm levels in bytes
 * 7-8. buildOnOffCommand puts 0x01 in byte 3 and a fade flag and fade time in bytes 4-5. Attribute
 * keeps a type byte and raw value bytes, and reads them as unsigned 8- or 16-bit numbers, a MAC or
 * volts.
 */
package com.oe.luckysdk.framework;

import com.oe.luckysdk.utils.Hex;
import com.oe.luckysdk.utils.Util;

public abstract class CommandBuilder {
    public static final int[] COMMAND_IDS = {
            0x7801, 0x7802, 0x7803, 0x7804, 0x7805, 0x7806, 0x7807, 0x7808, 0x7809, 0x780A, 0x780B, 0x780C, 0x780D, 0x780E,
            0x780F, 0x7810, 0x7811, 0x7812, 0x7813, 0x7814, 0x7815, 0x7816, 0x7817, 0x7818, 0x7819, 0x781A, 0x781B, 0x781C, 0x781D, 0x781E, 0x781F };

    private static final double MIN_DIM = Math.pow(0.25, 2);
    private static final double MAX_DIM = Math.pow(1.0, 2) - MIN_DIM;

    public static byte[] buildColorCommand(
            Util.UIColor color, Util.CoolWarm whiteTemp, double dimming) {
        // Returns null only when both inputs are null. If just one is given, the bytes of the
        // other stay zero.
        if (color == null && whiteTemp == null) {
            return null;
        }

        if (color != null) {
            color = new Util.UIColor(color.hue(),
                    color.sat(),
                    color.brt());
        }

        if (whiteTemp != null) {
            Util.CoolWarm temp =
                    new Util.CoolWarm(whiteTemp.warmRatio,
                            whiteTemp.brt);
            temp.c = whiteTemp.c;
            temp.w = whiteTemp.w;
            whiteTemp = temp;
        }

        // Brightness comes from the color when present, else from the white temperature. A
        // negative dimming forces delta to 1.0.
        double brt = color != null ? color.brt() : whiteTemp.brt;
        double delta = dimming >= 0 ? Math.abs(dimming - brt) : 1.0;
        // Brightness within 0.00001 of zero is snapped to exactly 0, which skips the fade
        // calculation below.
        if (Math.abs(brt) < 0.00001) brt = 0;

        // Caps delta at 0.6, scales it to 0..1 and inverts it: delta 0.3 gives k = 0.5, and delta
        // 0.6 or more gives 0. With brt 0.5 the fade time below is then 0.5 * 12 * 0.125 + 4 =
        // 4.75.
        double k = 1.0 - (delta > 0.6 ? 0.6 : delta) / 0.6;

        // computed but not sent in the command
        if (brt != 0) {
            double fadeTime = k * 12.0 * Math.pow(1.0 - brt, 3.0) + 4.0;
        }

        byte[] buff = new byte[]{
                (byte)0x55, (byte) 0xaa,
                0, 0x00,
                0, 0, 0,
                0,
                0,
                0
        };

        if (color != null) {
            // Each channel is narrowed to one byte, keeping only its low 8 bits, so 255 is stored
            // as 0xFF (-1 as a signed byte).
            buff[4] = (byte)color.R();
            buff[5] = (byte)color.G();
            buff[6] = (byte)color.B();
        }

        if (whiteTemp != null) {
            buff[7] = (byte)whiteTemp.c;
            buff[8] = (byte)whiteTemp.w;
        }

        return buff;
    }

    public static byte[] buildOnOffCommand(boolean fadeIn, int fadeTime, boolean max) {
        byte[] buff = new byte[]{
                (byte)0x55, (byte) 0xAA,
                0, 0x01,
                0,
                0,
                0,
                0,
                0,
                0
        };
        buff[4] = (byte) (fadeIn ? 1 : 0);
        // Only the low 8 bits of fadeTime are kept, so 300 is stored as 44. Bytes 6-9 stay zero.
        buff[5] = (byte) fadeTime;

        return buff;
    }

    public static class Attribute {
        public byte type = 0;
        /**
         * Defaults to six zero bytes. The 16-bit accessors need at least two bytes and getU8 needs
         * one.
         */
        public byte[] value = new byte[6];

        public Attribute() {

        }

        public Attribute(byte type, byte[] value) {
            this.type = type;
            this.value = value;
        }

        public byte[] getMac() {
            // The value bytes count as a MAC only for type 0; any other type gives null.
            return type == 0 ? value : null;
        }

        public int getU16() {
            // Reads the first two bytes big-endian as unsigned, so {0x0C, 0xE4} gives 3300, which
            // getHwVolts turns into 3.3.
            return (0xff & value[0]) << 8 | (0xff & value[1]);
        }

        public int getU8() {
            return (0xff & value[0]);
        }

        public int getTtl() {
            return getU8();
        }

        public int getNetId() {
            return getU16();
        }

        public int getChipTemp() {
            return getU16();
        }

        public double getHwVolts() {
            return getU16() / 1000.0;
        }

        public int getTxPower() {
            return getU16();
        }

        @Override
        public String toString() {
            switch (type) {
                case 0x00: {
                    return "{ type: MAC, value: " + Hex.encodeHexStr(getMac()) + " }";
                }
                case 0x01: {
                    return "{ type: TTL, value: " +  getTtl() +  " }";
                }
                case 0x02: {
                    return "{ type: NET_ID, value: " +  getNetId() +
                            "/" +  Integer.toHexString(getNetId()) + " }";
                }
                case 0x03: {
                    return "{ type: CHIP_TEMP, value: " +  getChipTemp() + " }";
                }
                case 0x04: {
                    return "{ type: HW_VOL, value: " +  getHwVolts() + " }";
                }
                case 0x05: {
                    return "{ type: TX_POWER, value: " + getTxPower() +
                            "/" + Integer.toHexString(getTxPower()) + " }";
                }
                default: {
                    // Unknown types print the type byte as a signed int, so 0x80 shows as -128.
                    return "{ CmdId: " + (int) type + ", args: " + Hex.encodeHexStr(value) + " }";
                }
            }
        }
    }



}
