/*
 * Defines the numeric result codes passed to asynchronous callbacks, their display names, three
 * callback shapes carrying zero to two extra values, and ProcCode, which pairs a code with a
 * reason. The static block checks at class load that the name table has one entry per code plus a
 * trailing placeholder.
 */
package com.oe.luckysdk.framework;

public class CBS {
    public static final int PROC_SUCC = 0;
    public static final int PROC_TIMEOUT = 1;
    public static final int PROC_PARAM_ERR = 2;
    public static final int PROC_INTERNAL_ERR = 3;
    public static final int PROC_UNEXCEPTED_ERR = 4;
    public static final int PROC_NOT_SUPPORTED = 5;
    public static final int PROC_NOT_EXIST = 6;
    public static final int PROC_TOO_BUSY = 7;
    public static final int PROC_PART_SUCC = 8; // 部分成功
    public static final int PROC_PART_TIMEOUT = 9; // 部分超时
    public static final int PROC_FAILED = 10;
    public static final int PROC_REJECTED = 11;
    public static final int MAX_PROC_CODE = 12;
    /**
     * Indexed by code. The final entry, at MAX_PROC_CODE, is shown for any code outside
     * 0..MAX_PROC_CODE - 1.
     */
    private static final String procCodeNames[] = { "Succ", "Timeout", "ParamError",
            "InternalError", "UnexceptedError", "NotSupported", "NotExist", "TooBusy",
            "SuccPartly", "TimeoutPartly",  "Failed", "Rejected", "----"
    };

    static {
        // Throwing from a static initializer makes class loading fail, so a mismatched table shows
        // up on the first use of CBS.
        if (procCodeNames.length != MAX_PROC_CODE + 1) {
            throw new IllegalArgumentException(
                    "Please make sure CBS.procCodeNames.length == MAX_PROC_CODE");
        }
    }

    // 可接受ret回调的异步调用，当procCode为非0时，用reason说明原因
    public interface ProcCB {
        void Ret(int procCode, String reason);
    }

    // 可接受一个返回值的异步调用
    public interface ProcCB1<PARAM1> {
        void Ret(int procCode, String reason, PARAM1 param1);
    }

    // 可接受两个返回值的异步调用
    public interface ProcCB2<PARAM1, PARAM2> {
        void Ret(int procCode, String reason, PARAM1 param1, PARAM2 param2);
    }

    protected static class ProcCode {
        public int procCode = 0;
        public String reason = "No Reason.";

        public ProcCode(int _procCode, String _reason) {
            procCode = _procCode;
            reason = _reason;
        }

        /**
         * A reason given without a code means success.
         */
        public ProcCode(String _reason) {
            procCode = 0;
            reason = _reason;
        }

        public boolean IsSucc() {
            return procCode == PROC_SUCC;
        }

        public String toString() {
            // Example: procCode 42 or -1 prints as [----: reason], while 1 prints as [Timeout:
            // reason].
            int code = MAX_PROC_CODE;
            if (procCode >= 0 && procCode < MAX_PROC_CODE) {
                code = procCode;
            }
            return "[" + procCodeNames[code] + ": " + reason + "]";
        }
    }
}
