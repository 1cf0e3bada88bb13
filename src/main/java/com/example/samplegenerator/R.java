package com.example.samplegenerator;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 0x7f010000;
        public static int black = 0x7f010001;
        public static int white = 0x7f010002;

        private color() {
        }
    }

    public static final class id {
        public static int bpmText = 0x7f020000;
        public static int keyLock = 0x7f020001;
        public static int liveCaptureButton = 0x7f020002;
        public static int loadButton = 0x7f020003;
        public static int loop1 = 0x7f020004;
        public static int loop12 = 0x7f020005;
        public static int loop128 = 0x7f020006;
        public static int loop16 = 0x7f020007;
        public static int loop2 = 0x7f020008;
        public static int loop20 = 0x7f020009;
        public static int loop24 = 0x7f02000a;
        public static int loop28 = 0x7f02000b;
        public static int loop32 = 0x7f02000c;
        public static int loop4 = 0x7f02000d;
        public static int loop64 = 0x7f02000e;
        public static int loop8 = 0x7f02000f;
        public static int loopOff = 0x7f020010;
        public static int oneLoopButton = 0x7f020011;
        public static int playButton = 0x7f020012;
        public static int seek = 0x7f020013;
        public static int status = 0x7f020014;
        public static int stopButton = 0x7f020015;
        public static int tempoSeek = 0x7f020016;
        public static int timeText = 0x7f020017;
        public static int trackText = 0x7f020018;
        public static int waveform = 0x7f020019;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f030000;

        private layout() {
        }
    }

    public static final class style {
        public static int Theme_SampleGenerator = 0x7f040000;

        private style() {
        }
    }
}
