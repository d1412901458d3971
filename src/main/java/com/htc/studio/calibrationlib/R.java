package com.htc.studio.calibrationlib;

public final class R {

    public static final class style {
        public static final int AppBaseTheme = 2131558400;
        public static final int AppTheme = 2131558401;
    }

    public static final class string {
        public static final int action_settings = 2131492872;
        public static final int app_name = 2131492873;
    }

    public static final class menu {
        public static final int calibration = 2131623936;
    }

    public static final class layout {
        public static final int activity_calibration = 2130903041;
    }

    public static final class id {
        public static final int LinearLayout = 2131296286;
        public static final int action_settings = 2131296385;
        public static final int btn_startall = 2131296288;
        public static final int btn_up = 2131296287;
    }

    public static final class drawable {
        public static final int coli_01 = 2130837517;
        public static final int coli_01_1 = 2130837518;
        public static final int coli_02 = 2130837519;
        public static final int coli_03 = 2130837520;
        public static final int coli_04 = 2130837521;
        public static final int coli_05 = 2130837522;
        public static final int coli_06 = 2130837523;
        public static final int coli_07 = 2130837524;
        public static final int coli_08 = 2130837525;
        public static final int coli_09 = 2130837526;
        public static final int coli_10 = 2130837527;
        public static final int coli_11 = 2130837528;
        public static final int coli_12 = 2130837529;
        public static final int coli_en_01 = 2130837530;
        public static final int coli_en_01_1 = 2130837531;
        public static final int coli_en_02 = 2130837532;
        public static final int coli_en_03 = 2130837533;
        public static final int coli_en_04 = 2130837534;
        public static final int coli_en_05 = 2130837535;
        public static final int coli_en_06 = 2130837536;
        public static final int coli_en_07 = 2130837537;
        public static final int coli_en_08 = 2130837538;
        public static final int coli_en_09 = 2130837539;
        public static final int coli_en_10 = 2130837540;
        public static final int coli_en_11 = 2130837541;
        public static final int coli_en_12 = 2130837542;
        public static final int coli_glass_en_01 = 2130837543;
        public static final int coli_glass_en_02 = 2130837544;
        public static final int coli_glass_en_03 = 2130837545;
        public static final int coli_glass_en_04 = 2130837546;
        public static final int coli_glass_sc_01 = 2130837547;
        public static final int coli_glass_sc_02 = 2130837548;
        public static final int coli_glass_sc_03 = 2130837549;
        public static final int coli_glass_sc_04 = 2130837550;
        public static final int coli_glass_tc_01 = 2130837551;
        public static final int coli_glass_tc_02 = 2130837552;
        public static final int coli_glass_tc_03 = 2130837553;
        public static final int coli_glass_tc_04 = 2130837554;
        public static final int coli_sc_01 = 2130837555;
        public static final int coli_sc_01_1 = 2130837556;
        public static final int coli_sc_02 = 2130837557;
        public static final int coli_sc_03 = 2130837558;
        public static final int coli_sc_04 = 2130837559;
        public static final int coli_sc_05 = 2130837560;
        public static final int coli_sc_06 = 2130837561;
        public static final int coli_sc_07 = 2130837562;
        public static final int coli_sc_08 = 2130837563;
        public static final int coli_sc_09 = 2130837564;
        public static final int coli_sc_10 = 2130837565;
        public static final int coli_sc_11 = 2130837566;
        public static final int coli_sc_12 = 2130837567;
        public static final int coli_tc_01 = 2130837568;
        public static final int coli_tc_01_1 = 2130837569;
        public static final int coli_tc_02 = 2130837570;
        public static final int coli_tc_03 = 2130837571;
        public static final int coli_tc_04 = 2130837572;
        public static final int coli_tc_05 = 2130837573;
        public static final int coli_tc_06 = 2130837574;
        public static final int coli_tc_07 = 2130837575;
        public static final int coli_tc_08 = 2130837576;
        public static final int coli_tc_09 = 2130837577;
        public static final int coli_tc_10 = 2130837578;
        public static final int coli_tc_11 = 2130837579;
        public static final int coli_tc_12 = 2130837580;
        public static final int ic_launcher = 2130837647;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131361801;
        public static final int activity_vertical_margin = 2131361802;
    }
}
