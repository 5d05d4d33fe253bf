/*
 * Groups three int-backed enums for SDK connection state, SDK error codes and playback file state.
 * Each constant carries an explicit code that is read through getValue.
 */
package com.me.relex.ui;

public interface MediaConstants {

    // 状态枚举
    public static enum SDKState {
        StateUninit(0),
        StateClosed(1),
        StateConnect(2),
        StateCacheOrPause(3),
        StateBeginLive(4),
        StateLive(5),
        StateBitrateLow(6),
        /**
         * StateBreak carries code 11 rather than 7, so getValue and ordinal differ for this
         * constant.
         */
        StateBreak(11);
        private final int value;

        SDKState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    public static enum SDKErrorCode {
        ErrorCodeNone(0),
        Error_SocketClose(1),
        Error_SocketReconnect(2),
        Error_Abort(3),
        Error_Decode(4);

        private final int value;

        SDKErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /* * 回放状态 */
    public static enum FileState {
        /**
         * FileState codes run from 0 to 10 with no gaps, so for every constant getValue equals
         * ordinal.
         */
        FileState_Unknown(0),

        FileState_Ready(1),            // 准备完毕
        FileState_Open(2),
        FileState_Close(3),
        FileState_Play(4),
        FileState_Stop(5),
        FileState_Pause(6),
        FileState_Resume(7),
        FileState_Break(8),
        FileState_Continue(9),
        FileState_Error(10);

        private final int value;

        FileState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
