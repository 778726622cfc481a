package com.obterex.sdk.rum;

/**
 * Wrapper class for the resource files under res/
 */
public final class R {
    /**
     * Wrapper of string resource files
     */
    public static final class string {
        public static final int fp__error_0 = 0x7f0700a0;
        public static final int fp__error_0100 = 0x7f0700a1;
        public static final int fp__error_0101 = 0x7f0700a2;
        public static final int fp__error_0102 = 0x7f070184;
        public static final int fp__error_0103 = 0x7f0700a3;
        public static final int fp__error_0104 = 0x7f0700a4;
        public static final int fp__error_1101 = 0x7f0700a5;
        public static final int fp__error_1102 = 0x7f0700a6;
        public static final int fp__error_1103 = 0x7f0700a7;
        public static final int fp__error_1104 = 0x7f0700a8;
        public static final int fp__error_1105 = 0x7f0700a9;
        public static final int fp__error_1106 = 0x7f0700aa;
        public static final int fp__error_1107 = 0x7f0700ab;
        public static final int fp__error_1108 = 0x7f0700ac;
        public static final int fp__error_1109 = 0x7f0700ad;
        public static final int fp__error_1110 = 0x7f0700ae;
        public static final int fp__error_1111 = 0x7f0700af;
        public static final int fp__error_1112 = 0x7f0700b0;
        public static final int fp__error_1113 = 0x7f0700b1;
        public static final int fp__error_1114 = 0x7f0700b2;
        public static final int fp__error_1115 = 0x7f0700b3;
        public static final int fp__error_1116 = 0x7f0700b4;
        public static final int fp__error_1117 = 0x7f0700b5;
        public static final int fp__error_1118 = 0x7f0700b6;
        public static final int fp__error_1119 = 0x7f0700b7;
        public static final int fp__error_1120 = 0x7f0700b8;
        public static final int fp__error_1121 = 0x7f0700b9;
        public static final int fp__error_1122 = 0x7f0700ba;
        public static final int fp__error_1123 = 0x7f0700bb;
        public static final int fp__error_1124 = 0x7f0700bc;
        public static final int fp__error_1125 = 0x7f0700bd;
        public static final int fp__error_1126 = 0x7f0700be;
        public static final int fp__error_1127 = 0x7f0700bf;
        public static final int fp__error_1128 = 0x7f0700c0;
        public static final int fp__error_1129 = 0x7f0700c1;
        public static final int fp__error_1130 = 0x7f0700c2;
        public static final int fp__error_1131 = 0x7f0700c3;
        public static final int fp__error_1132 = 0x7f0700c4;
        public static final int fp__error_1133 = 0x7f0700c5;
        public static final int fp__error_1200 = 0x7f0700c6;
        public static final int fp__error_1201 = 0x7f0700c7;
        public static final int fp__error_1202 = 0x7f0700c8;
        public static final int fp__error_1203 = 0x7f0700c9;
        public static final int fp__error_1204 = 0x7f0700ca;
        public static final int fp__error_1205 = 0x7f0700cb;
        public static final int fp__error_1206 = 0x7f0700cc;
        public static final int fp__error_1207 = 0x7f0700cd;
        public static final int fp__error_1208 = 0x7f0700ce;
        public static final int fp__error_2000 = 0x7f0700cf;
        public static final int fp__error_2001 = 0x7f0700d0;
        public static final int fp__error_2002 = 0x7f0700d1;
        public static final int fp__error_2003 = 0x7f0700d2;
        public static final int fp__error_2004 = 0x7f0700d3;
        public static final int fp__error_2005 = 0x7f0700d4;
        public static final int fp__error_2006 = 0x7f0700d5;
        public static final int fp__error_2007 = 0x7f0700d6;
        public static final int fp__error_2008 = 0x7f0700d7;
        public static final int fp__error_2100 = 0x7f0700d8;
        public static final int fp__error_2101 = 0x7f0700d9;
        public static final int fp__error_2102 = 0x7f0700da;
        public static final int fp__error_2103 = 0x7f0700db;
        public static final int fp__error_2104 = 0x7f0700dc;
        public static final int fp__error_2105 = 0x7f0700dd;
        public static final int fp__error_2106 = 0x7f0700de;
        public static final int fp__error_2107 = 0x7f0700df;
        public static final int fp__error_2108 = 0x7f0700e0;
        public static final int fp__error_2200 = 0x7f0700e1;
        public static final int fp__error_2201 = 0x7f0700e2;
        public static final int fp__error_2202 = 0x7f0700e3;
        public static final int fp__error_2203 = 0x7f0700e4;
        public static final int fp__error_2204 = 0x7f0700e5;
        public static final int fp__error_2205 = 0x7f0700e6;
        public static final int fp__error_2206 = 0x7f0700e7;
        public static final int fp__error_2207 = 0x7f0700e8;
        public static final int fp__error_2208 = 0x7f0700e9;
        public static final int fp__error_2209 = 0x7f0700ea;
        public static final int fp__error_2210 = 0x7f0700eb;
        public static final int fp__error_2211 = 0x7f0700ec;
        public static final int fp__error_2300 = 0x7f0700ed;
        public static final int fp__error_2301 = 0x7f0700ee;
        public static final int fp__error_2302 = 0x7f0700ef;
        public static final int fp__error_2303 = 0x7f0700f0;
        public static final int fp__error_3000 = 0x7f0700f1;
        public static final int fp__error_3001 = 0x7f0700f2;
        public static final int fp__error_3002 = 0x7f0700f3;
        public static final int fp__error_3003 = 0x7f0700f4;
        public static final int fp__error_3100 = 0x7f0700f5;
        public static final int fp__error_3101 = 0x7f0700f6;
        public static final int fp__error_3102 = 0x7f0700f7;
        public static final int fp__error_3103 = 0x7f0700f8;
        public static final int fp__error_3200 = 0x7f0700f9;
        public static final int fp__error_3201 = 0x7f0700fa;
        public static final int fp__error_3202 = 0x7f0700fb;
        public static final int fp__error_3203 = 0x7f0700fc;
        public static final int fp__error_9999 = 0x7f0700fd;
    }
    /**
     * Wrapper of array resource files
     */
    public static final class array {
        public static final int helpshift_categories=0x7f080000;
        public static final int helpshift_tags=0x7f080001;
    }

}
